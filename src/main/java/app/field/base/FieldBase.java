/*
 * Treats a value as the list of its BitFields. Reading ORs each field's toBits() into one long,
 * and writing passes the whole value to every field. The narrower getters truncate that long, and
 * the narrower setters zero-extend their argument before calling setLong.
 */
package app.field.base;

import java.util.ArrayList;

public abstract class FieldBase extends ArrayList<BitField> {
	protected int offset = 0;	
	
	public byte getByte() {
		return (byte) getInt();
	}
	public long getLong() {
		long result = 0;
		for (BitField field : this)
			result = result | field.toBits();
		return result;
	}
	public int getInt() {
		return (int) getLong();
	}
	public int getValue() {
		return getInt();
	}
	public void setByte(byte value) {
		// Masking keeps a negative byte from sign-extending: (byte) -128 reaches setLong as 128,
		// not -128, so the high bits stay zero.
		setLong(value & 0xff);
	}
	// every field takes its own bits from the whole value
	public void setLong(long value) {
		for (BitField field : this)
			field.fromBits(value); 
	}
	public void setShort(short value) {
		setLong(value & 0xffff);
	}
	public void setInt(int value) {
		setLong(value & 0xffffffffL);
	}
	@Override
	public String toString() {
		return Integer.toBinaryString(getInt());
	}
}
