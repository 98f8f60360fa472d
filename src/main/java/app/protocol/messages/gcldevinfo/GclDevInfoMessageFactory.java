/*
 * Decodes a device-info reply from a BasePacket: after rewinding, it reads one sub-command byte,
 * then a zero-terminated text of at most 16 bytes, and returns both in a GclDevInfoInputMessage.
 */
package app.protocol.messages.gcldevinfo;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

import java.io.UnsupportedEncodingException;

public class GclDevInfoMessageFactory implements MessageDecoder {
    @Override
    public Message2 decode(Frame frame) {
        if (!(frame instanceof BasePacket)) {
            throw new IllegalArgumentException(
                    "Can't create GCLDevInfoMessageFactory from " + frame);
        }

        BasePacket gclDevInfoPacket = (BasePacket) frame;

        gclDevInfoPacket.rewind();
        return parseGclDevInfo(gclDevInfoPacket);
    }

    private GclDevInfoInputMessage parseGclDevInfo(BasePacket packet) {
    	GclDevInfoInputMessage message = new GclDevInfoInputMessage();
    	// readByte yields a signed byte, so values above 127 widen to negative ints, e.g. 0xF0
    	// becomes -16.
    	message.setSubCommand(packet.readByte());
    	
    	byte buffer[] = new byte[16];
        
        // the payload is a zero-terminated string
    	boolean notLast = true;
        int byteCount = 0;
        
        // Stops at the first zero byte, which is consumed but not counted, or after 16 non-zero
        // bytes with no terminator read; e.g. bytes 'A','B',0 leave byteCount 2 and the text "AB".
        while (notLast && byteCount < buffer.length) {
            buffer[byteCount] = packet.readByte();

            if (buffer[byteCount] == 0) {
                notLast = false;
            }
            else {
                byteCount++;
            }
        }

        byte[] strBuffer = new byte[byteCount];
        System.arraycopy(buffer, 0, strBuffer, 0, byteCount);

        try {
			// ISO-8859-1 maps each byte to one char, so the text length equals byteCount.
			message.setPayload(new String(strBuffer,"ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
    	return message;
    }
}
