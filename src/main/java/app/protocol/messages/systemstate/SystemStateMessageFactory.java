/*
 * Decodes a system-state reply: after checking for a BasePacket and rewinding it, parseSystemState
 * reads one count followed by six ints into a SystemStateMessage.
 */
package app.protocol.messages.systemstate;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class SystemStateMessageFactory implements MessageDecoder {

    @Override
    public Message2 decode(Frame frame) {
        if (!(frame instanceof BasePacket)) {
            throw new IllegalArgumentException("Can't create SystemStateMessageFactory from " + frame);
        }

        BasePacket ssPacket = (BasePacket)frame;

        ssPacket.rewind();
        return parseSystemState(ssPacket);
    }

    public SystemStateMessage parseSystemState (BasePacket packet) {
        SystemStateMessage message = new SystemStateMessage();
        message.setFirstValue(packet.readCount());
        message.setSecondValue(packet.readInt());
        message.setThirdValue(packet.readInt());
        // The sixth and seventh values are read before the fourth and fifth, so in the packet they
        // precede them; reordering these lines would swap values between fields.
        message.setSixthValue(packet.readInt());
        message.setSeventhValue(packet.readInt());
        message.setFourthValue(packet.readInt());
        message.setFifthValue(packet.readInt());
        return message;
    }
}
