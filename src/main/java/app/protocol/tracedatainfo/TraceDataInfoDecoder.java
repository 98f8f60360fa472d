/*
 * Decodes trace data information from a BasePacket in wire order: three single-byte version
 * numbers (major, minor, patch), then payload size and erase cycles via readInt, then the CRC-32
 * via readCount. The reads are sequential, so reordering the setter calls would shift every later
 * field.
 */
package app.protocol.tracedatainfo;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;
import app.util.ByteUtils;

public class TraceDataInfoDecoder implements MessageDecoder {
    @Override
    public Message2 decode(Frame frame) {

        BasePacket packet;

        if (frame instanceof BasePacket) {
            packet = (BasePacket) frame;
        } else {
            throw new IllegalArgumentException("Can't create TraceDataInfoMessage from " + frame);
        }
        // Rewind so the first version byte is read from the packet's read start.
        packet.rewind();

        TraceDataInfoMessage traceDataInfoMessage = new TraceDataInfoMessage();
        traceDataInfoMessage.setVersionMajor(ByteUtils.toInt(packet.readByte()));
        traceDataInfoMessage.setVersionMinor(ByteUtils.toInt(packet.readByte()));
        traceDataInfoMessage.setVersionPatch(ByteUtils.toInt(packet.readByte()));

        traceDataInfoMessage.setPayloadSize(packet.readInt());
        traceDataInfoMessage.setEraseCycles(packet.readInt());
        traceDataInfoMessage.setCrc32(packet.readCount());

        return traceDataInfoMessage;
    }
}
