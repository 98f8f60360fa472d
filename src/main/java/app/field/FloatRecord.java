/*
 * Groups four 8-bit fields into 32 bits and reinterprets the combined int, bit for bit, as an IEEE
 * 754 float.
 */
package app.field;

import app.field.base.BitField;
import app.field.base.FieldBase;

public class FloatRecord extends FieldBase {
	public BitField first = new BitField(this, 8);
	public BitField second = new BitField(this, 8);
	public BitField third = new BitField(this, 8);
	public BitField fourth = new BitField(this, 8);
	
	public float readFloat(){
		return Float.intBitsToFloat(super.getInt());
	}
}
