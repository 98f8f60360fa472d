/*
 * Builds an echo request CommandPacket with command value 0xc0 and kind 0x3e, then writes the
 * message payload as one int; anything but a DoEchoMessage raises IllegalArgumentException.
 */
package app.protocol.doecho;

import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class DoEchoEncoder implements MessageEncoder {
   public Frame encode(Message2 message) {

        DoEchoMessage m = null;
        if (message instanceof DoEchoMessage) {
            m = (DoEchoMessage) message;
        } else {
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        CommandPacket frame = new CommandPacket(0xff);
        frame.setCommandValue(0xc0);
        frame.setKind((byte) 0x3e);
        // DoEchoDecoder reads the payload of a reply with readCount, not readInt.
        frame.writeInt(m.getPayload());
        return frame;
    }
}
