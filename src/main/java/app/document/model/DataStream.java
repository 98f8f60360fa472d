/*
 * Sequential typed reader and writer; values must be read back in the same order and types they
 * were written.
 */
package app.document.model;

public interface DataStream {

	double readDouble();

	byte readByte();

	long readLong();

	int readInt();

	String readString();

	void writeString(String s);

	void writeDouble(double d);

	void writeByte(byte v);

	void writeLong(long d);

	void writeInt(int r);

}
