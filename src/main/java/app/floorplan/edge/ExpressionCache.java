/*
 * Aggregates a level's titled furniture and openings into per-title counts and summed
 * measurements, then evaluates arithmetic expressions with exp4j after replacing their identifiers
 * with those aggregates. The aggregates are built lazily: evaluate and getTotal rebuild everything
 * first whenever the dirty flag is set, which happens at construction and after invalidate or
 * invalidateFor. Each evaluated result is memoised per expression string in one of two maps chosen
 * by useCount. adjust patches a single sum and the total, and drops the affected memoised sum
 * results, without a full rebuild.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.chart.shape.Furniture;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Cached aggregate lookups that power expression variable substitution.
 */
public final class ExpressionCache {
    private final Level owner;
    /**
     * Number of contributing items per title; furniture and openings with the same title share one
     * entry.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    /**
     * Per title, the summed furniture perimeters and opening widths.
     */
    private final Map<String, Double> sums = new HashMap<>();
    /**
     * Memoised results of evaluate with useCount true, keyed by the raw expression text.
     */
    private final Map<String, Double> cacheWithBlanks = new HashMap<>();
    /**
     * Memoised results of evaluate with useCount false; adjust removes entries here because it
     * changes only sums.
     */
    private final Map<String, Double> cacheWithoutBlanks = new HashMap<>();
    private double total;
    /**
     * Starts true so the first evaluate or getTotal builds the aggregates.
     */
    private boolean dirty = true;

    ExpressionCache(Level owner) {
        this.owner = owner;
    }

    private static void appendSubstitution(
            StringBuilder sb,
            String expression,
            int functionStart,
            int argumentStart,
            int argumentEnd,
            Map<String, ? extends Object> cache) {
        // Copies the text between the previous token and this identifier as it is, keeping
        // operators, numbers and spaces.
        sb.append(expression.substring(functionStart, argumentStart));
        Object replacement = cache.get(expression.substring(argumentStart, argumentEnd));
        // A title missing from the map becomes 0, so an unknown identifier evaluates as zero
        // instead of failing the parse.
        if (replacement == null) {
            replacement = 0;
        }

        sb.append(replacement);
    }

    private static boolean isIdentifierChar(char ch, boolean acceptDigits) {
        return ch == '_' || Character.isLetter(ch) || acceptDigits && Character.isDigit(ch);
    }

    /**
     * Rebuilds the cache by iterating the level furniture and openings.
     */
    private void rebuild() {
        this.counts.clear();
        this.sums.clear();
        this.cacheWithBlanks.clear();
        this.cacheWithoutBlanks.clear();
        this.total = 0.0;

        for (Furniture entry : this.owner.furniture.items()) {
            String name;
            if (entry.isMultiColor() || Geometry.isBlank(name = entry.getTitle())) {
                continue;
            }

            Integer count = this.counts.get(name);
            this.counts.put(name, count == null ? 1 : count + 1);

            Double sum = this.sums.get(name);
            double value = entry.getPerimeter();
            this.sums.put(name, (sum == null ? 0.0 : sum) + value);

            // Each furniture item adds only its perimeter to the total.
            this.total += value;
        }

        for (Opening opening : this.owner.walls.list()) {
            // The negated comparison also skips an end offset that is NaN.
            if (!(opening.getOffsetEnd() > 0.0)) {
                continue;
            }

            String title = opening.getTitle();
            // An opening whose offset is greater than its wall's thickness is left out.
            if (Geometry.isBlank(title) || opening.getOffset() > opening.getWall().getThickness()) {
                continue;
            }

            Integer count = this.counts.get(title);
            this.counts.put(title, count == null ? 1 : count + 1);

            Double sum = this.sums.get(title);
            double value = opening.getWidth();
            this.sums.put(title, (sum == null ? 0.0 : sum) + value);
            this.total += value;
        }

        this.dirty = false;
    }

    public double evaluate(String expression, boolean useCount) {
        if (this.dirty) {
            this.rebuild();
        }

        // Counts and sums give different results for the same text, so each mode keeps its own
        // memo.
        Map<String, Double> cache = useCount ? this.cacheWithBlanks : this.cacheWithoutBlanks;
        Double cached = cache.get(expression);
        if (cached != null) {
            return cached;
        }

        StringBuilder sb = new StringBuilder();
        int lastIndex = 0;
        int tokenStart = -1;

        // A token starts at a letter or underscore and may then continue with digits, so numeric
        // literals pass through unchanged. For "Door*2" with Door counted 3 times, the text
        // becomes "3*2" and evaluates to 6.0.
        for (int i = 0; i < expression.length(); i++) {
            char ch = expression.charAt(i);
            if (tokenStart == -1) {
                if (isIdentifierChar(ch, false)) {
                    tokenStart = i;
                }
                continue;
            }

            // The terminating character is not copied here; lastIndex points at it so the next
            // copy includes it.
            if (!isIdentifierChar(ch, true)) {
                appendSubstitution(sb, expression, lastIndex, tokenStart, i, useCount ? this.counts : this.sums);
                lastIndex = i;
                tokenStart = -1;
            }
        }

        // A token that runs to the end of the string has no terminator, so it is flushed here.
        if (tokenStart == -1) {
            sb.append(expression.substring(lastIndex));
        } else {
            appendSubstitution(sb, expression, lastIndex, tokenStart, expression.length(), useCount ? this.counts : this.sums);
        }

        double value;
        try {
            // Commas become dots after substitution, so commas written in the expression act as
            // decimal separators.
            ExpressionBuilder parser = new ExpressionBuilder(sb.toString().replace(',', '.'));
            Expression node = parser.build();
            // Passing false skips exp4j's check that variables are set. An invalid expression
            // yields 0.0, as does any exception, and that 0.0 is memoised like any other result.
            value = node.validate(false).isValid() ? node.evaluate() : 0.0;
        } catch (Exception ex) {
            value = 0.0;
        }

        cache.put(expression, value);
        return value;
    }

    public void invalidate() {
        this.dirty = true;
    }

    /**
     * Null nodes are ignored. The cache is marked dirty as soon as any opening of a node's owner
     * has a non-blank title; otherwise it stays as it is.
     */
    public void invalidateFor(Node... nodes) {
        for (Node node : nodes) {
            if (node != null) {
                for (Opening opening : node.getOwner().all()) {
                    if (!Geometry.isBlank(opening.getTitle())) {
                        this.invalidate();
                        return;
                    }
                }
            }
        }
    }

    public double getTotal() {
        if (this.dirty) {
            this.rebuild();
        }

        return this.total;
    }

    /**
     * A zero amount returns early, so memoised results are kept. If the cache is dirty, the next
     * rebuild recomputes sums from the level and the adjustment is lost.
     */
    public void adjust(String token, double amount) {
        if (amount == 0.0) {
            return;
        }

        Double stored = this.sums.get(token);
        this.sums.put(token, (stored == null ? 0.0 : stored) + amount);

        Iterator<String> expressionIterator = this.cacheWithoutBlanks.keySet().iterator();
        while (expressionIterator.hasNext()) {
            String expression = expressionIterator.next();
            // Matching is by substring, so any expression containing the token text is dropped,
            // including one where it is part of a longer identifier.
            if (expression.contains(token)) {
                expressionIterator.remove();
            }
        }

        // Counts and cacheWithBlanks are left untouched because only sums change.
        this.total += amount;
    }
}
