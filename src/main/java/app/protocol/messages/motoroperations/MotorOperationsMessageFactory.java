/*
 * Decodes a motor-operations reply by checking the frame is a BasePacket and rewinding it; no
 * payload bytes are read, so every result is a new, default MotorOperationsInputMessage.
 */
package app.protocol.messages.motoroperations;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class MotorOperationsMessageFactory implements MessageDecoder {

    @Override
    public Message2 decode(Frame frame) {
        if (!(frame instanceof BasePacket)) {
            throw new IllegalArgumentException("Can't create MotorOperationsMessageFactory from " + frame);
        }

        BasePacket moPacket = (BasePacket)frame;

        moPacket.rewind();
        return new MotorOperationsInputMessage();
    }
}
