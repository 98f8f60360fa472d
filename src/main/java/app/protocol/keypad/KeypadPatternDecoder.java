/*
 * Decodes a keypad pattern reply: the BasePacket is rewound and one readCount value becomes the
 * KeypadPatternMessage pattern. Any other Frame type raises IllegalArgumentException.
 */
package app.protocol.keypad;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class KeypadPatternDecoder implements MessageDecoder {

    public Message2 decode(Frame frame) {

        BasePacket packet;
        if (frame instanceof BasePacket) {
            packet = (BasePacket) frame;
        } else {
            throw new IllegalArgumentException("Can't create KeypadPatternMessageFactory from " + frame);
        }
        // Start from the read start so the pattern is the packet's first value.
        packet.rewind();

        KeypadPatternMessage keypadPatternMsg = new KeypadPatternMessage();
        keypadPatternMsg.setPattern(packet.readCount());

        return keypadPatternMsg;
    }
}
