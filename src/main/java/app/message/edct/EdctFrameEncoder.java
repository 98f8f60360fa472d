/*
 * Turns an EdctInputHeader into a two-byte command frame. The first byte packs the packet number,
 * a reserved zero bit and the device mode, and the second holds the alarms value. Any other
 * message type is rejected with IllegalArgumentException.
 */
package app.message.edct;

import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class EdctFrameEncoder implements MessageEncoder {
	@Override
	public Frame encode(Message2 message) {
		if (message instanceof EdctInputHeader) {	
			EdctInputHeader stateMessage = (EdctInputHeader) message;
			CommandPacket commandPacket = new CommandPacket(255);
			commandPacket.setCommandValue(0xc0);
			commandPacket.setKind((byte) 0x5e);	
			Header header = new Header();
			header.packetNum.setValue(stateMessage.getPacketNum());	
			header.reserved.setValue(0);	
			header.devMode.setValue(stateMessage.getDevMode());
			Trailer trailer = new Trailer();
			trailer.alarms.setValue(stateMessage.getAlarms());	
			
			// This order sets the wire layout: the header byte goes out before the alarms byte.
			commandPacket.writeByte(header.getByte());
			commandPacket.writeByte(trailer.getByte());
		
			return commandPacket;
		
		} else
			throw new IllegalArgumentException("Can't create MtFrame from " + message); 
	}
	/**
	 * Bit widths 1 + 1 + 6 fill exactly one byte, so getByte carries all three fields.
	 */
	class Header extends FieldBase {
		public BitField packetNum = new BitField(this, 1);   
		public BitField reserved = new BitField(this, 1);      
		public BitField devMode = new BitField(this, 6);
	}
	class Trailer extends FieldBase {
		public BitField alarms = new BitField(this, 8);	  
	}
}
