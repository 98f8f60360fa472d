/*
 * Splits one byte into fields of 3, 3 and 2 bits, eight bits in all, read and written through
 * FieldBase.
 */
package app.field;

import app.field.base.BitField;
import app.field.base.FieldBase;

public class MixedFields extends FieldBase {
	public BitField first = new BitField(this, 3);
	public BitField second = new BitField(this, 3);
	public BitField third = new BitField(this, 2);
}
