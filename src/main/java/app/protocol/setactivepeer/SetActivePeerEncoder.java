/*
 * Builds a CommandPacket with command value 0xc0 and kind 0x3d whose body is three single bytes:
 * active peer, activity status and channel number, in that order.
 */
package app.protocol.setactivepeer;

import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class SetActivePeerEncoder implements MessageEncoder {
    public Frame encode(Message2 message) {

        SetActivePeerMessage m = null;
        if (message instanceof SetActivePeerMessage) {
            m = (SetActivePeerMessage) message;
        } else {
            throw new IllegalArgumentException("Can't create SetActivePeer frame from " + message);
        }

        CommandPacket frame = new CommandPacket(0xff);
        frame.setCommandValue(0xc0);
        frame.setKind((byte) 0x3d);
        // Each cast keeps only the low eight bits, so an int of 300 (0x12C) is sent as 0x2C, that
        // is 44.
        frame.writeByte((byte) m.getEnumActivePeer());
        frame.writeByte((byte) m.getComActivityStatus());
        frame.writeByte((byte) m.getByteChannelNumber());

        return frame;
    }
}
