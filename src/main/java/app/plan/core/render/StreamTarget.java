/*
 * Puts UTF-8 text and raw bytes on one OutputStream in call order. writeText only buffers in the
 * PrintWriter, and openStream flushes that buffer before handing out the stream, so bytes written
 * there land after all earlier text.
 */
package app.plan.core.render;

import app.render.EncodedSink;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * UTF-8 text written to a stream, which inline images write their encoded bytes to as well.
 */
public class StreamTarget implements EncodedSink {
    private final OutputStream stream;
    private final PrintWriter writer;

    public StreamTarget(OutputStream stream) throws UnsupportedEncodingException {
        this.stream = stream;
        this.writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
    }

    @Override
    public void writeText(String text) {
        writer.write(text);
    }

    /** The stream itself, after the text written so far. */
    @Override
    public OutputStream openStream() {
        writer.flush();
        return stream;
    }
}
