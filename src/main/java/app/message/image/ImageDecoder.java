/*
 * Decodes an image frame. It copies the packet's full bytes, rewinds, and reads two header ints.
 * The bytes after offset 4 become image data, or a frame of exactly four bytes is marked empty.
 */
package app.message.image;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

import java.util.Arrays;

public class ImageDecoder implements MessageDecoder{
/**
 * Set by decode(Frame) and read by decode(BasePacket), so the second needs the first to have run
 * on the same frame, or data.length throws NullPointerException.
 */
private byte [] data;

	@Override
	public Message2 decode(Frame frame) {
		if ((frame instanceof BasePacket)) { 
			BasePacket packet = (BasePacket) frame;
			data=packet.toBytes();
			packet.rewind();			
			return decode(packet);
		} else 
			throw new IllegalArgumentException("Can't create SyncInputMessage from " + frame); 
	}
	public ImageMessage decode(BasePacket packet) { 
		ImageMessage message = new ImageMessage(); 
		message.setFirstHeaderValue(packet.readInt());  
		message.setSecondHeaderValue(packet.readInt());
		// bytes after the 4-byte header are image data; a bare header carries none
		if(data.length>4)message.setData(Arrays.copyOfRange(data,4,data.length));
		else if(data.length==4)message.setEmpty(true);
		// By this point a 10-byte frame has given 6 data bytes, indices 4 to 9, while a frame
		// shorter than 4 bytes sets neither data nor the empty flag.
		return message;
		}
}
