/*
 * Lays out four 8-bit fields, 32 bits in all, so one int can be set or read through FieldBase.
 */
package app.field;

import app.field.base.BitField;
import app.field.base.FieldBase;

public class QuadByteField extends FieldBase {
	public BitField first = new BitField(this, 8);
	public BitField second = new BitField(this, 8);
	public BitField third = new BitField(this, 8);
	public BitField fourth = new BitField(this, 8);	
}
