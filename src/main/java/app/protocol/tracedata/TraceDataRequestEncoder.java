/*
 * Builds a trace data request CommandPacket with command value 0xc0 and kind 0x2e, followed by the
 * offset and then the length as two shorts.
 */
package app.protocol.tracedata;

import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class TraceDataRequestEncoder implements MessageEncoder {
    public Frame encode(Message2 message) {

        TraceDataRequestMessage m = null;
        if (message instanceof TraceDataRequestMessage) {
            m = (TraceDataRequestMessage) message;
        } else {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        CommandPacket frame = new CommandPacket(0xff);
        frame.setCommandValue(0xc0);
        frame.setKind((byte) 0x2e);
        // The short casts keep only the low 16 bits, so an offset of 70000 is sent as 4464 (70000
        // minus 65536).
        frame.writeShort((short) m.getOffset());
        frame.writeShort((short) m.getLength());
        return frame;
    }
}
