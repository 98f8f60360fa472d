/*
 * Holds two 8-bit fields and returns their combined value as a short by keeping the low 16 bits of
 * getInt.
 */
package app.field;

import app.field.base.BitField;
import app.field.base.FieldBase;

public class ShortField extends FieldBase {
	public BitField first = new BitField(this, 8);
	public BitField second = new BitField(this, 8);
	public short readShort(){
		return (short)super.getInt();
	}
}
