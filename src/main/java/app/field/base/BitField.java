/*
 * Packs small unsigned values into a shared long. Each field takes its bit position from the
 * owner's running offset, masks values to its width when they are set, and shifts them in and out
 * of the long.
 */
package app.field.base;

/**
 * One field of a FieldBase layout: it takes the next width bits of its owner, in declaration order,
 * starting at the lowest bit.
 */
public class BitField {
	private final int position;
	private final int width;
	private int value;

	public BitField(FieldBase owner, int width) {
		// The owner's offset is read and then advanced, so a 3-bit field declared after a 5-bit
		// one sits at bits 5 to 7.
		this.position = owner.offset;
		this.width = width;
		owner.offset += width;
		owner.add(this);
	}

	public int getValue() {
		return value;
	}

	// keeps only the bits that fit the width
	public void setValue(int value) {
		this.value = (int) (value & mask());
	}

	public byte toByte() {
		return (byte) value;
	}

	public long toBits() {
		return ((long) value) << position;
	}

	public void fromBits(long bits) {
		value = (int) ((bits >>> position) & mask());
	}

	private long mask() {
		return (1L << width) - 1;
	}
}
