/*
 * Splits one byte into four 2-bit fields, so setByte and getByte move all eight bits through them
 * together.
 */
package app.field;

import app.field.base.BitField;
import app.field.base.FieldBase;

public class PackedBits extends FieldBase {
	public BitField first = new BitField(this, 2);
	public BitField second = new BitField(this, 2);
	public BitField third = new BitField(this, 2);
	public BitField fourth = new BitField(this, 2);
}
