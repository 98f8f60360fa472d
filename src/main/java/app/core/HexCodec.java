/*
 * Decodes pairs of hex digits into bytes, high nibble first, so "1F" gives 1 << 4 | 15 = 31; a
 * trailing odd character is ignored.
 */
package app.core;

public class HexCodec {
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] bytes = new byte[len/2];
        char[] chars = hex.toCharArray();
        for(int i = 0; i < bytes.length; i++) {
            int f = hexDigit(chars[i * 2]) << 4;
            bytes[i] = (byte)(hexDigit(chars[i * 2 + 1]) | f);
        }
        return bytes;
    }

    public static byte hexDigit(char c) {
        // Only digits and uppercase A-F are found; any other character gives -1.
        return (byte)"0123456789ABCDEF".indexOf(c);
    }
}
