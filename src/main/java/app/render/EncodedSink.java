/*
 * StreamTarget implements this over one stream, flushing text before it hands out the stream.
 */
package app.render;

import java.io.OutputStream;

/**
 * Text output that can also take raw bytes, as an image written inline into a drawing.
 */
public interface EncodedSink {

    void writeText(String text);

    OutputStream openStream();
}
