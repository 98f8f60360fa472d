/*
 * Wraps a whole incoming BasePacket as trace data: toMessage stores the result of toBytes in a
 * TraceDataMessage without parsing any fields. Unlike the other decoders it does not rewind the
 * packet first.
 */
package app.protocol.tracedata;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class TraceDataInputDecoder implements MessageDecoder {

    public Message2 decode(Frame frame) {

        BasePacket packet;
        if (frame instanceof BasePacket) {
            packet = (BasePacket) frame;
        } else {
            throw new IllegalArgumentException("Can't create TraceDataInputMessage from " + frame);
        }
        return toMessage(packet);
    }

    /**
     * Callable directly with a BasePacket, bypassing decode's type check.
     */
    public TraceDataMessage toMessage(BasePacket packet) {
        TraceDataMessage traceDataMessage = new TraceDataMessage();
        traceDataMessage.setRawData(packet.toBytes());
        return traceDataMessage;
    }
}
