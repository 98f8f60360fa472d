/*
 * Both write forms do nothing, so every byte written is dropped and no write ever throws.
 */
package app.core;

import java.io.OutputStream;

/** Discards everything written to it. */
public class NullOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
