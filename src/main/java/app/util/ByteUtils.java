package app.util;

public class ByteUtils {
	/**
	 * Reads a byte as unsigned, 0..255.
	 */
	public static int toInt(byte value) {
		return value & 0xff;
	}
}
