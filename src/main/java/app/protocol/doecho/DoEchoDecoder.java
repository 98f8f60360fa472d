/*
 * Decodes an echo reply: after rewinding the BasePacket, a single readCount value becomes the
 * DoEchoMessage payload. Frames of any other type raise IllegalArgumentException.
 */
package app.protocol.doecho;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class DoEchoDecoder implements MessageDecoder {
    public Message2 decode(Frame frame) {
        BasePacket packet;
        if (frame instanceof  BasePacket) {
            packet = (BasePacket) frame;
        } else {
            throw new IllegalArgumentException("Can't create DoEchoMessage from " + frame);
        }
        // Restart at the packet's read start so an earlier read cannot shift the payload.
        packet.rewind();

        DoEchoMessage DoEchoMessage = new DoEchoMessage();
        DoEchoMessage.setPayload(packet.readCount());

        return DoEchoMessage;
    }
}
