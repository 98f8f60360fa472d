/*
 * Reads an EDCT input frame from a BasePacket into an EdctInputMessage. The first byte splits into
 * packet number, device mode and reserved bits, and the second into alarms and three warning
 * flags. After them come an int measurement id and three floats. The Frame entry point rewinds the
 * packet first; calling decode(BasePacket) directly skips that rewind.
 */
package app.message.edct;

import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;

public class EdctInputDecoder implements MessageDecoder {
	
	@Override
	public Message2 decode(Frame frame) {
		if ((frame instanceof BasePacket)) { 
			BasePacket packet = (BasePacket) frame; 
			packet.rewind();
			return decode(packet);
		} else 
			throw new IllegalArgumentException("Can't create SyncInputMessage from " + frame); 
	}
	/**
	 * The order of the read calls below is the field order of the frame: head byte, body byte,
	 * measId int, then result, comp1 and comp2 as floats.
	 */
	public EdctInputMessage decode(BasePacket packet) { 
		EdctInputMessage message = new EdctInputMessage(); 

	
	Head head = new Head();
	head.setByte(packet.readByte()); 
		
	message.setPacketNum(head.packetNum.getValue());
	message.setDevMode(head.devMode.getValue());	
	message.setReserved(head.reserved.getValue());	
	
	Body body = new Body();
	body.setByte(packet.readByte());    
	
	message.setAlarms(body.alarms.getValue());
	message.setWarnAmbTemp(body.warnAmbTemp.getValue());	
	message.setWarnHumidity(body.warnHumidity.getValue());	
	message.setWarnDewPoint(body.warnDewPoint.getValue());	
	message.setMeasId(packet.readInt());
	message.setResult(packet.readFloat());
	message.setComp1(packet.readFloat());
	message.setComp2(packet.readFloat());
	
	return message; 
	}
	/**
	 * Widths 3 + 2 + 3 make eight bits, so one readByte fills all three fields.
	 */
	class Head extends FieldBase {
		public BitField packetNum = new BitField(this, 3);	
		public BitField devMode = new BitField(this, 2);	  
		public BitField reserved = new BitField(this, 3);	  
	}
	/**
	 * Widths 2 + 1 + 1 + 1 + 3 make eight bits; the reserved field here is not copied into the
	 * message.
	 */
	class Body extends FieldBase {
		public BitField alarms = new BitField(this, 2);	  
		public BitField warnAmbTemp = new BitField(this, 1);  
		public BitField warnHumidity = new BitField(this, 1); 
		public BitField warnDewPoint = new BitField(this, 1); 
		public BitField reserved = new BitField(this, 3);	  
	}
	
}
