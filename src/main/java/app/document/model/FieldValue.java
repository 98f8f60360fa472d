/*
 * Defines how a form field's value is checked, persisted and presented. The apply method clamps or
 * passes a new value and returns it in an ApplyResult. The write method emits an int tag followed
 * by the constructor arguments, and describe hands the settings to AppServices.properties.
 * ValueFactory.create reads that tag and rebuilds the matching class from the same arguments, so
 * each write and its case in create must list fields in the same order. LinkedRangeValue also
 * pushes derived values to other fields through the PageHandler set by attachHandler.
 */
package app.document.model;

import app.floorplan.edge.Plan;
import app.render.AppServices;
import app.render.ExportWriter;

public interface FieldValue {

	ApplyResult apply(Object value);

	void write(DataStream stream);

	void attachHandler(PageHandler handler);

	Object describe();

	final class ValueFactory {

		/**
		 * Reads the tag, then the payload. Java evaluates arguments left to right, so the reads
		 * happen in the order each write method emits them, for example min before max for tag 3.
		 */
		public static FieldValue create(DataStream stream) {
			int typeId = stream.readInt();
			switch (typeId) {
				case 0:
					return new NullValue();
				case 1:
					return new DecimalValue();
				case 2:
					return new IntegerValue();
				case 3:
					return new RangeValue(stream.readDouble(), stream.readDouble());
				case 4:
					return new ExtendedRangeValue(stream.readDouble(), stream.readDouble(), stream.readDouble());
				case 5:
					return new IndexValue(stream.readInt(), stream.readInt());
				case 6:
					return new FormattedRangeValue(stream.readString(), stream.readString(), stream.readDouble(), stream.readDouble());
				case 7:
					return new LinkedRangeValue(stream.readDouble(), stream.readDouble(), stream.readDouble(), stream.readInt(),
							stream.readString(), stream.readString(), stream.readString());
				// An unknown tag yields null instead of throwing, after consuming only the tag.
				default:
					return null;
			}
		}

	}

	abstract class BaseValue implements FieldValue {

		/**
		 * Set by attachHandler; only LinkedRangeValue reads it, and it stays null until attached.
		 */
		protected PageHandler handler;

		@Override
		public void attachHandler(PageHandler handler) {
			this.handler = handler;
		}
	}

	/**
	 * Outcome of apply; every apply here reports changed as true along with the possibly clamped
	 * value.
	 */
	final class ApplyResult {

		public final boolean changed;
		public final Object value;

		private ApplyResult(boolean changed, Object value) {
			this.changed = changed;
			this.value = value;
		}
	}

	final class NullValue extends BaseValue {

		@Override
		public ApplyResult apply(Object value) {
			// Accepts any value, including null, unchanged.
			return new ApplyResult(true, value);
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(0);
		}

		@Override
		public Object describe() {
			return null;
		}
	}

	final class DecimalValue extends BaseValue {

		@Override
		public FieldValue.ApplyResult apply(Object value) {
			// The cast unboxes a Double, so null or any other type throws; the result of
			// Plan.clampWidth replaces the input.
			value = Plan.clampWidth((double) value);
			return new ApplyResult(true, value);
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(1);
		}

		@Override
		public Object describe() {
			return AppServices.properties.end();
		}
	}

	final class IntegerValue extends BaseValue {

		@Override
		public ApplyResult apply(Object value) {
			double v = Plan.clampWidthLimit((double) value);
			return new ApplyResult(true, v);
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(2);
		}

		@Override
		public Object describe() {
			return AppServices.properties.begin();
		}
	}

	class RangeValue extends BaseValue {

		protected final double min;
		protected final double max;

		public RangeValue(double min, double max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public FieldValue.ApplyResult apply(Object value) {
			// Clamps to the range: with min 0 and max 10, 12.5 becomes 10 and -3 becomes 0. If min
			// exceeds max, the max check runs last and wins.
			double v = (Double) value;
			if (v < this.min) {
				v = this.min;
			}
			if (v > this.max) {
				v = this.max;
			}
			return new ApplyResult(true, v);
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(3);
			stream.writeDouble(this.min);
			stream.writeDouble(this.max);
		}

		@Override
		public Object describe() {
			return AppServices.properties.writePoint(this.min, this.max);
		}

	}

	/**
	 * Inherits the clamping apply, so extra takes no part in it; extra is only persisted after min
	 * and max and shown by describe.
	 */
	final class ExtendedRangeValue extends RangeValue {

		private final double extra;

		public ExtendedRangeValue(double min, double max, double extra) {
			super(min, max);
			this.extra = extra;
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(4);
			stream.writeDouble(this.min);
			stream.writeDouble(this.max);
			stream.writeDouble(this.extra);
		}

		@Override
		public Object describe() {
			return AppServices.properties.writeNumber(this.extra);
		}
	}

	final class IndexValue extends BaseValue {

		private final int first;
		private final int second;
		/**
		 * The source is not persisted, so an instance rebuilt by create has a null source.
		 */
		private final ExportWriter.PairVisitor source;

		public IndexValue(int first, int second) {
			this(first, second, null);
		}

		public IndexValue(int first, int second, ExportWriter.PairVisitor source) {
			this.first = first;
			this.second = second;
			this.source = source;
		}

		@Override
		public FieldValue.ApplyResult apply(Object value) {
			return new ApplyResult(true, value);
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(5);
			stream.writeInt(this.first);
			stream.writeInt(this.second);
		}

		@Override
		public Object describe() {
			return AppServices.properties.writeRange(this.first, this.second, this.source);
		}
	}

	final class FormattedRangeValue extends BaseValue {

		private final String pattern;
		private final String displayPattern;
		private final double min;
		private final double max;

		public FormattedRangeValue(String pattern, String displayPattern, double min, double max) {
			this.pattern = pattern;
			this.displayPattern = displayPattern;
			this.min = min;
			this.max = max;
		}

		public FormattedRangeValue(String pattern, double min, double max) {
			this(pattern, pattern, min, max);
		}

		/**
		 * Uses pattern for both patterns. With strict, values may go down to -Double.MAX_VALUE;
		 * otherwise the lower bound is 0. The upper bound is always Double.MAX_VALUE.
		 */
		public FormattedRangeValue(boolean strict, String pattern) {
			this(pattern, strict ? -Double.MAX_VALUE : 0, Double.MAX_VALUE);
		}

		/**
		 * The stored pattern carries a quoted percent suffix, while the display pattern is the
		 * bare number pattern.
		 */
		public static FormattedRangeValue percentValue(double min, double max) {
			return new FormattedRangeValue("#.##'%'", "#.##", min, max);
		}


		/**
		 * Like percentValue, but with a degree sign suffix in the stored pattern.
		 */
		public static FormattedRangeValue degreeValue(double min, double max) {
			return new FormattedRangeValue("#.##'\u00b0'", "#.##", min, max);
		}


		@Override
		public FieldValue.ApplyResult apply(Object value) {
			double v = (double) value;
			if (v < this.min) {
				v = this.min;
			}
			if (v > this.max) {
				v = this.max;
			}
			return new ApplyResult(true, v);
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(6);
			stream.writeString(this.pattern);
			stream.writeString(this.displayPattern);
			stream.writeDouble(this.min);
			stream.writeDouble(this.max);
		}

		@Override
		public Object describe() {
			return AppServices.properties.writeText(this.pattern, this.displayPattern, this.min, this.max);
		}
	}

	/**
	 * Clamps its own value, then rewrites a linked field through the handler; start is only
	 * persisted.
	 */
	final class LinkedRangeValue extends BaseValue {

		private final double start;
		private final double min;
		private final double max;
		private final int mode;
		private final String firstField;
		private final String secondField;
		private final String thirdField;

		public LinkedRangeValue(double start, double min, double max, int mode,
								String firstField, String secondField, String thirdField) {
			this.start = start;
			this.min = min;
			this.max = max;
			this.mode = mode;
			this.firstField = firstField;
			this.secondField = secondField;
			this.thirdField = thirdField;
		}

		/**
		 * The handler must be attached first, and the linked fields must hold Double values,
		 * because each getValue result is unboxed as double.
		 */
		@Override
		public FieldValue.ApplyResult apply(Object value) {
			double v = (double) value;
			if (v < this.min) {
				v = this.min;
			}
			if (v > this.max) {
				v = this.max;
			}
			// When the absolute value of mode is below 10, firstField and thirdField are linked. A
			// positive mode sets third to first minus v (first 5 and v 2 give third 3), and a
			// negative mode sets first to v plus third.
			if (Math.abs(this.mode) < 10) {
				if (this.mode > 0) {

					this.handler.setValue(this.thirdField, (double) this.handler.getValue(this.firstField) - v);

				} else if (this.mode < 0) {

					this.handler.setValue(this.firstField, v + (double) this.handler.getValue(this.thirdField));

				} else {

					// Mode 0 picks a direction from thirdField: when it is 0 or negative,
					// firstField is recomputed; otherwise thirdField is.
					double left = (double) this.handler.getValue(this.thirdField);

					if (left <= 0) {
						this.handler.setValue(this.firstField, v + (double) this.handler.getValue(this.thirdField));
					} else {
						this.handler.setValue(this.thirdField, (double) this.handler.getValue(this.firstField) - v);
					}
				}

			} else {
				// When the absolute value of mode is 10 or more, secondField is the anchor. A
				// positive mode sets third to v minus second (second 1.5 and v 4 give 2.5), and a
				// negative mode sets first to second plus v.
				if (this.mode > 0) {
					this.handler.setValue(this.thirdField, v - (double) this.handler.getValue(this.secondField));
				} else {
				    this.handler.setValue(this.firstField, (double) this.handler.getValue(this.secondField) + v);
				}
			}
			return new ApplyResult(true, v);
		}

		@Override
		public void write(DataStream stream) {
			stream.writeInt(7);
			stream.writeDouble(this.start);
			stream.writeDouble(this.min);
			stream.writeDouble(this.max);
			stream.writeInt(this.mode);
			stream.writeString(this.firstField);
			stream.writeString(this.secondField);
			stream.writeString(this.thirdField);
		}

		@Override
		public Object describe() {
			return AppServices.properties.writePoint(this.min, this.max);
		}
	}

	/**
	 * Its cells and source appear only through describe; write throws IllegalStateException, so a
	 * field using this codec cannot be persisted.
	 */
	final class TableValue extends BaseValue {

		private final int[] ids;
		private final String[][] cells;
		private final ExportWriter.IntVisitor source;

		public TableValue(int[] ids, String[][] cells, ExportWriter.IntVisitor source) {
			this.ids = ids;
			this.cells = cells;
			this.source = source;
		}

		@Override
		public FieldValue.ApplyResult apply(Object value) {
			return new ApplyResult(true, value);
		}

		@Override
		public void write(DataStream stream) {
			throw new IllegalStateException();
		}

		@Override
		public Object describe() {
			return AppServices.properties.writeTable(this.ids, this.cells, this.source);
		}

	}

	/**
	 * Like TableValue, this exists only in memory, because write throws IllegalStateException.
	 */
	final class SelectValue extends BaseValue {

		private final int[] ids;
		private final String[] labels;

		public SelectValue(int[] ids, String[] labels) {
			this.ids = ids;
			this.labels = labels;
		}

		@Override
		public FieldValue.ApplyResult apply(Object value) {
			return new ApplyResult(true, value);
		}

		@Override
		public void write(DataStream stream) {
			throw new IllegalStateException();
		}

		@Override
		public Object describe() {
			return AppServices.properties.writeHeader(this.ids, this.labels);
		}


	}
}
