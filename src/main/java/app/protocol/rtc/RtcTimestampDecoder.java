/*
 * Decodes an RTC timestamp reply: the BasePacket is rewound and one readCount value is stored as
 * the message's seconds. Any other Frame type raises IllegalArgumentException.
 */
package app.protocol.rtc;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class RtcTimestampDecoder implements MessageDecoder{

    public Message2 decode(Frame frame) {

        BasePacket packet;
        if (frame instanceof BasePacket) {
            packet = (BasePacket) frame;
        } else {
            throw new IllegalArgumentException("Can't create RTCTimestampMessage from " + frame);
        }
        // Start from the read start so the seconds value is the packet's first value.
        packet.rewind();

        RtcTimestampMessage rtcTimestampMessage = new RtcTimestampMessage();
        rtcTimestampMessage.setSeconds(packet.readCount());

        return rtcTimestampMessage;
    }
}
