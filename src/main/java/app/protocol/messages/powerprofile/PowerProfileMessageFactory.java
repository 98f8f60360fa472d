/*
 * Decodes a power-profile reply: after checking for a BasePacket and rewinding it,
 * parsePowerProfile reads one byte as the profile number and then four ints, in order, into the
 * first to fourth values of a PowerProfileInputMessage.
 */
package app.protocol.messages.powerprofile;

import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class PowerProfileMessageFactory implements MessageDecoder {

    class PowerProfileReadPayload extends FieldBase {
        public BitField profileNumber = new BitField(this,8);
    }

    @Override
    public Message2 decode(Frame frame) {
        if (!(frame instanceof BasePacket)) {
            throw new IllegalArgumentException("Can't create PowerProfileMessageFactory from " + frame);
        }

        BasePacket ppPacket = (BasePacket)frame;

        ppPacket.rewind();
        return parsePowerProfile(ppPacket);
    }

    public PowerProfileInputMessage parsePowerProfile (BasePacket packet) {
        PowerProfileInputMessage message = new PowerProfileInputMessage();
        PowerProfileReadPayload readPayload = new PowerProfileReadPayload();
        // setByte loads the whole byte into the one 8-bit field, so profileNumber gets all eight
        // bits.
        readPayload.setByte(packet.readByte());
        message.setProfileNumber(readPayload.profileNumber.getValue());
        // The four int reads follow the profile byte, and their order decides which value lands in
        // which setter.
        message.setFirstValue(packet.readInt());
        message.setSecondValue(packet.readInt());
        message.setThirdValue(packet.readInt());
        message.setFourthValue(packet.readInt());
        return message;
    }
}
