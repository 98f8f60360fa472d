/*
 * Turns a formula typed as text into an exp4j expression over room measurements, and caches one
 * Evaluation per formula string. evaluate scans the text in a small state machine. It copies
 * numbers and operators, replaces each word with a variable name, and appends either a unit suffix
 * for the plan's length unit or, for a bracketed unit, a scale factor. An unknown word, a parse
 * exception or an invalid expression all give the shared zero formula. An Evaluation later sets
 * each variable from its MeasureSource for a level and room metrics, then evaluates.
 */
package app.floorplan.edge;

import app.floorplan.edge.Plan.LengthUnit;
import app.measure.label.LabelFormatter.MeasureKind;
import app.measure.label.LabelFormatter.MeasureSource;
import app.measure.label.LabelFormatter.UnitKind;
import app.measure.label.RoomGeometry.RoomMetrics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

public final class UnitFormula {

	/**
	 * Bracketed unit names; the first factor is multiplied onto length terms and the second onto
	 * area terms, and a factor of exactly 1 appends nothing. Bracket text is lowercased before
	 * lookup.
	 */
	private enum Unit {
		M("m", 0.01, 1),
		M2("m2", 0.01, 1),
		Ms2("m\u00b2", 0.01, 1),
		CM("cm", 1, 10000),
		CM2("cm2", 1, 10000),
		CMs2("cm\u00b2", 1, 10000),
		FT("ft", 0.03280839895013123, 10.76391),
		IN("in", 0.39370078740157477, 1550.0031000062);
		private String symbol;
		private double toMeters;
		private double toSquareMeters;

		Unit(String symbol, double toMeters, double toSquareMeters) {
			this.symbol = symbol;
			this.toMeters = toMeters;
			this.toSquareMeters = toSquareMeters;
		}
	}

	/**
	 * hasVariable is true when any term is a VariableTerm; only evaluateWithOffset reads it.
	 */
	public static final class Evaluation {
		private final Expression expression;
		private final Set<MeasureSource> terms;
		private boolean hasVariable;

		private Evaluation(Expression expression, Set<MeasureSource> terms) {
			this.expression = expression;
			this.terms = terms;
			for (MeasureSource term : terms) {
				if (term instanceof VariableTerm) {
					hasVariable = true;
					break;
				}
			}
		}

		public double evaluateExpression(Level level, RoomMetrics metrics) {
			// Identity check against the shared fallback, which has no variables to set.
			if (expression == ZERO_FORMULA) {
				return 0;
			}
			try {
				for (MeasureSource term : terms) {
					// Each term's value is bound under its suffix, the same name declared when the
					// expression was built. Any exception is printed and the result falls back to
					// 0.
					expression.setVariable(term.getSuffix(), term.getValue(level, metrics, null));
				}
				return expression.evaluate();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Ignores the expression: a negative total wall area is returned as is, otherwise floor
		 * area is added, plus the room manager total when any term is a VariableTerm.
		 */
		public double evaluateWithOffset(Level level, RoomMetrics metrics) {
			double wallArea = level.getTotalArea();
			if (wallArea < 0) {
				return wallArea;
			}
			return wallArea + metrics.getFloorArea() + (hasVariable ? level.roomManager.getTotal() : 0);
		}
	}

	/**
	 * NONE copies numbers and operators, INVAR is inside a word, WAIT_UNIT follows a word, and
	 * INUNIT is inside square brackets.
	 */
	private enum ParseState {NONE, INVAR, WAIT_UNIT, INUNIT};

	/**
	 * A length or count term whose value comes from the level's room manager under unitName; the
	 * text argument is ignored.
	 */
	private static class VariableTerm implements MeasureSource {
		private final String key;

		private final String unitName;

		private boolean isCount;

		private VariableTerm(String suffix, String name, boolean isCount) {
			// Colons are replaced by underscores so the key can serve as an exp4j variable name.
			this.key = suffix.replace(':', '_');
			this.unitName = name;
			this.isCount = isCount;
		}

		@Override
		public String getSuffix() {
			return key;
		}

		@Override
		public UnitKind getUnitKind() {
			return isCount ? UnitKind.UNITLESS : UnitKind.LENGTH;
		}

		@Override
		public double getValue(Level level, RoomMetrics metrics, String text) {
			return level.roomManager.evaluate(unitName, isCount);
		}

	}
	private static final Map<String, Unit> UNIT_BY_NAME = new HashMap<String, Unit>();

	static {
		for (Unit unit : Unit.values()) {
			UNIT_BY_NAME.put(unit.symbol, unit);
		}
	}

	/**
	 * The shared fallback expression, compared by identity in evaluateExpression.
	 */
	private static final Expression ZERO_FORMULA = (new ExpressionBuilder("0")).build();
	private static final Map<String, Evaluation> parsedCache = new HashMap<String, Evaluation>();

	/**
	 * The LENGTH and COUNT prefix tests run before the exact-match loop, so a word starting with
	 * either suffix always becomes a VariableTerm, named from index digits - 1 onward. Other words
	 * must equal a MeasureKind suffix exactly; anything else returns null, which voids the whole
	 * formula.
	 */
	private static MeasureSource parseUnitTerm(String key) {
		MeasureKind kind = MeasureKind.LENGTH;
		if (key.startsWith(kind.getSuffix())) {
			return new VariableTerm(key, key.substring(kind.digits - 1), false);
		}
		kind = MeasureKind.COUNT;
		if (key.startsWith(kind.getSuffix())) {
			return new VariableTerm(key, key.substring(kind.digits - 1), true);
		}
		for (MeasureKind value : MeasureKind.values()) {
			if (key.equals(value.getSuffix())) {
				return value;
			}
		}
		return null;
	}

	public static void evictCached(String value) {
		parsedCache.remove(value);
	}

	/**
	 * The cache is keyed by text alone, so a later call with a different length unit gets the
	 * evaluation built for the first one until evictCached removes it.
	 */
	public static Evaluation evaluate(String value, LengthUnit lengthUnit) {
		Evaluation evaluation = parsedCache.get(value);
		if (evaluation == null) {
			Expression expression;
			Set<MeasureSource> terms = new HashSet<MeasureSource>();
			Set<String> names = new HashSet<String>();
			try {
				StringBuilder builder = new StringBuilder(value.length());
				ParseState parseState = ParseState.NONE;
				int start = 0;
				int length = value.length();
				MeasureSource term = null;
				UnitKind kind = null;
				// The loop runs one step past the end with c = 0 as an end marker, so a word at
				// the very end of the text is still closed and handled.
				for (int i = 0; i <= length; i++) {
					char c = (i < length) ? value.charAt(i) : 0;
					// Only these characters, or the end marker, end a word. Digits and spaces do
					// not, so the key is the trimmed text up to the next operator or bracket; in
					// "wall2 + 3" the key is "wall2".
					boolean classified = (c == 0 || c == '+' || c == '-' || c == '*' || c == '/' || c == '^' || c == '(' || c == ')' || c == '[' || c == ']');
					boolean isLetter = (c != 0) && Character.isLetter(c);
					boolean isWhitespace = (c != 0) && Character.isWhitespace(c);
					switch (parseState) {
						case NONE:
							if (isLetter) {
								parseState = ParseState.INVAR;
								start = i;
							} else if (!isWhitespace && c != 0) {
								// Commas become decimal points so "1,5" parses as 1.5; whitespace
								// outside words is dropped.
								if (c == ',') {
									c = '.';
								}
								builder.append(c);
							}
							break;
						case INVAR:
							if (isLetter || c == ':') {
								// Skip.
							} else if (classified) {
								String key = value.substring(start, i).trim();
								term = parseUnitTerm(key);
								if (term == null) {
									// An unknown word replaces the whole formula with "0" and
									// clears the variables; setting i to length ends the loop
									// after this step.
									builder.setLength(0);
									builder.append("0");
									terms.clear();
									names.clear();
									i = length;
								} else {
									terms.add(term);
									names.add(term.getSuffix());
									// The word becomes its variable name. Unless a '[' follows,
									// the unit kind's suffix for the plan's length unit is
									// appended next, then the operator that ended the word.
									builder.append(term.getSuffix());
									kind = term.getUnitKind();
									if (isWhitespace) {
										parseState = ParseState.WAIT_UNIT;
									} else if (c == '[') {
										parseState = ParseState.INUNIT;
										start = i + 1;
									} else {
										term.getUnitKind().appendSuffix(builder, lengthUnit);
										if (c != 0) {
											builder.append(c);
										}
										parseState = ParseState.NONE;
									}
								}
							}
							break;
						case WAIT_UNIT:
							if (isWhitespace) {
								// Skip.
							} else if (c == '[') {
								// A '[' here still opens a unit; any other character closes the
								// term with its automatic suffix, as in INVAR.
								parseState = ParseState.INUNIT;
								start = i + 1;
							} else {
								if (term != null) {
									term.getUnitKind().appendSuffix(builder, lengthUnit);
								}
								if (c != 0) {
									builder.append(c);
								}
								parseState = ParseState.NONE;
							}
							break;
						case INUNIT:
							// Explicit enclosing unit
							if (isWhitespace) {
								// Skip.
							} else if (c == ']') {
								parseState = ParseState.NONE;
								// Characters inside the brackets are not copied. An unknown unit
								// name falls back to feet or metres depending on whether the
								// length unit is imperial.
								String key = value.substring(start, i).trim().toLowerCase();
								Unit unit = UNIT_BY_NAME.get(key);
								if (unit == null) {
									unit = lengthUnit.imperial ? Unit.FT : Unit.M;
								}
								double scale = 1;
								// Only area and length terms are scaled; any other kind keeps a
								// scale of 1 and gets nothing appended. An area term followed by
								// "[cm]" gets "*10000.0" appended.
								switch (kind) {
									case AREA:
										scale = unit.toSquareMeters;
										break;
									case LENGTH:
										scale = unit.toMeters;
										break;
								}
								if (scale != 1) {
									builder.append("*");
									builder.append(scale);
								}
							}
							break;
						default:
					}
				}
				ExpressionBuilder parser = new ExpressionBuilder(builder.toString());
				parser.variables(names);
				expression = parser.build();
				// validate(false) checks the structure without requiring the variables to have
				// values yet.
				if (!expression.validate(false).isValid()) {
					expression = ZERO_FORMULA;
				}
			} catch (Exception e) {
				e.printStackTrace();
				expression = ZERO_FORMULA;
			}
			// Failed parses are cached too, as zero evaluations, so the same bad text is not
			// parsed again.
			parsedCache.put(value, evaluation = new Evaluation(expression, terms));
		}
		return evaluation;
	}

}
