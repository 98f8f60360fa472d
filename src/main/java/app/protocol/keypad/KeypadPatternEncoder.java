/*
 * Builds a CommandPacket with command value 0xc0 and kind 0x1b carrying the pattern as one int. A
 * non-KeypadPatternMessage raises IllegalArgumentException.
 */
package app.protocol.keypad;

import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class KeypadPatternEncoder implements MessageEncoder {
    @Override
    public Frame encode(Message2 message) {

        KeypadPatternMessage m = null;
        if (message instanceof KeypadPatternMessage) {
            m = (KeypadPatternMessage) message;
        } else {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        CommandPacket frame = new CommandPacket(0xff);
        frame.setCommandValue(0xc0);
        // Among the encoders sharing command value 0xc0 only this kind byte differs: echo uses
        // 0x3e, RTC timestamp 0x10.
        frame.setKind((byte) 0x1b);
        frame.writeInt(m.getPattern());
        return frame;
    }
}
