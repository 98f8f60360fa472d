/*
 * Builds a CommandPacket with command value 0xc0 and kind 0x10, then writes the seconds value as
 * one int; passing anything but an RtcTimestampMessage raises IllegalArgumentException.
 */
package app.protocol.rtc;

import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class RtcTimestampEncoder implements MessageEncoder {

    public Frame encode(Message2 message) {
        RtcTimestampMessage m = null;
        if (message instanceof RtcTimestampMessage) {
            m = (RtcTimestampMessage) message;
        } else {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        CommandPacket frame = new CommandPacket(0xff);
        frame.setCommandValue(0xc0);
        frame.setKind((byte) 0x10);
        frame.writeInt(m.getSeconds());
        return frame;
    }

}
