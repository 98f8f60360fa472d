/*
 * Moves bytes between streams in 8192-byte chunks: a plain copy to the end, a copy of a fixed
 * count that fails on an early end, and a copy that hashes the bytes with SHA-1 as they pass. The
 * write helpers send a whole byte array, or a string's UTF-8 bytes, and flush at once. No method
 * here closes a stream.
 */
package app.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StreamUtils {
    private StreamUtils() {
    }

    /** Copies until the end of the input; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /** Copies exactly count bytes, leaving the rest of the input unread. */
    public static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            // A read never asks for more than remains, so bytes past count stay in the input.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) {
                // Running out early is an error, and the message gives how many bytes were still
                // owed: 100 wanted with 60 read reports 40 missing.
                throw new EOFException(count + " bytes missing");
            }
            out.write(buffer, 0, n);
            count -= n;
        }
    }

    /** Copies until the end of the input and returns the SHA-1 of the bytes, in lower-case hex. */
    public static String copyWithSha1(InputStream in, OutputStream out) throws IOException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 provider is reported as an IOException, so callers deal with a
            // single exception type.
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            sha1.update(buffer, 0, n);
            out.write(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1.digest()) {
            // Each byte becomes two zero-padded hex digits, so the 20-byte digest gives 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void writeBytes(byte[] bytes, OutputStream out) throws IOException {
        out.write(bytes);
        out.flush();
    }

    public static void writeString(String text, OutputStream out) throws IOException {
        writeBytes(text.getBytes(StandardCharsets.UTF_8), out);
    }
}
