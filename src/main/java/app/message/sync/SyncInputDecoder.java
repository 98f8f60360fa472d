/*
 * Decodes a sync frame into a SyncInputMessage2 after rewinding the packet. It reads pixel width,
 * pixel height, image size via readCount, maximum block size and measurement id, in that order.
 */
package app.message.sync;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;
import app.util.ByteUtils;

public class SyncInputDecoder implements MessageDecoder{

	@Override
	public Message2 decode(Frame frame) {
		if ((frame instanceof BasePacket)) { 
			BasePacket packet = (BasePacket) frame; 
			packet.rewind();
			return decode(packet);
		} else 
			throw new IllegalArgumentException("Can't create SyncInputMessage from " + frame); 
	}
	public SyncInputMessage2 decode(BasePacket packet) { 
		SyncInputMessage2 message = new SyncInputMessage2(); 
		// 16-bit values are sent low byte first
		message.setPixelsX(ByteUtils.toInt(packet.readByte())|(ByteUtils.toInt(packet.readByte())<<8));
		message.setPixelsY(ByteUtils.toInt(packet.readByte())|(ByteUtils.toInt(packet.readByte())<<8));
		message.setImageSize(packet.readCount());
		message.setMaxBlockSize(ByteUtils.toInt(packet.readByte())|(ByteUtils.toInt(packet.readByte())<<8));
		message.setMeasId(ByteUtils.toInt(packet.readByte())|(ByteUtils.toInt(packet.readByte())<<8));
		return message; 
		}
}
