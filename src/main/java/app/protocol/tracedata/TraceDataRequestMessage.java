/*
 * Exposes the offset and length that TraceDataRequestEncoder writes as two shorts.
 */
package app.protocol.tracedata;

import app.protocol.Message2;

public class TraceDataRequestMessage implements Message2 {

    private int offset;
    private int length;

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

}
