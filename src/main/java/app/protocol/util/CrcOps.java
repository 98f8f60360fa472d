/*
 * Computes 8-bit and 16-bit checksums of a whole byte array, and exposes single-byte steps for
 * 8-bit and 32-bit running checksums, all seeded from initialCrc.
 */
package app.protocol.util;

/**
 * Frame checksums, most significant bit first with no final xor, so running a frame with its own
 * checksum appended through the same steps ends at zero.
 */
public class CrcOps {
	/**
	 * Each width keeps only the low bits of this seed: checksumByte through the byte cast,
	 * checksum through the 0xffff mask. crcUpdate takes no seed, so its callers pass the starting
	 * value.
	 */
	public static final int initialCrc = 0xAAAAAAAA;
	private static final int CRC8_POLYNOMIAL = 0xA6;
	private static final int CRC16_POLYNOMIAL = 0xBAAD;
	private static final int CRC32_POLYNOMIAL = 0x04C11DB7;

	public static byte crcStep(byte data, byte crc) {
		int result = (crc ^ data) & 0xff;
		for (int i = 0; i < 8; i++) {
			result = (result & 0x80) != 0 ? (result << 1) ^ CRC8_POLYNOMIAL : result << 1;
		}
		return (byte) result;
	}

	public static int crcUpdate(byte data, int crc) {
		crc ^= (data & 0xff) << 24;
		for (int i = 0; i < 8; i++) {
			// A negative int has its top bit set, which is the bit that decides whether the
			// polynomial is folded in.
			crc = crc < 0 ? (crc << 1) ^ CRC32_POLYNOMIAL : crc << 1;
		}
		return crc;
	}

	public static byte checksumByte(byte[] data) {
		byte crc = (byte) initialCrc;
		for (byte b : data) {
			crc = crcStep(b, crc);
		}
		return crc;
	}

	public static short checksum(byte[] data) {
		int crc = initialCrc & 0xffff;
		for (byte b : data) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ CRC16_POLYNOMIAL : crc << 1;
			}
		}
		return (short) crc;
	}
}
