/*
 * Byte-buffer link that can be read, written, closed and checked for connection.
 */
package app.protocol;

import java.io.IOException;

public interface Connection {
    int read2(byte[] buffer) throws IOException;

    void write2(byte[] buffer) throws IOException;

    void closeConnection();

    boolean isConnected();
}
