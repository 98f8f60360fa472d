/*
 * Encodes an EDCOutputMessage as a command packet with command value 0xC0 and kind 85, followed by
 * two payload bytes: a header byte, then a control byte.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import app.protocol.Frame;
import app.protocol.MessageEncoder;
import app.protocol.Message2;
import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.CommandPacket;

public class EDCFrameFactory implements MessageEncoder {
	
	@Override
	public Frame encode(Message2 mtMessage) {
		
		if (mtMessage instanceof EDCOutputMessage == false) {
			throw new IllegalArgumentException("Can't create MtFrame from " + mtMessage);
		}
		
		EDCOutputMessage msg = (EDCOutputMessage)mtMessage;
		
		CommandPacket packet = new CommandPacket(0xFF);
		packet.setCommandValue(0xC0);
		packet.setKind((byte) 85);
		// Two 1-bit flags and a 6-bit header code add up to 8 bits, so the header packs into one
		// byte; where each field sits within that byte is decided by BitField and FieldBase.
		class Headers extends FieldBase {
			public BitField flagOneBits = new BitField(this, 1);
			public BitField flagTwoBits = new BitField(this, 1);
			public BitField headerCodeBits = new BitField(this, 6);
		}
		Headers h = new Headers();
		h.headerCodeBits.setValue(msg.getHeaderCode());
		h.flagTwoBits.setValue(msg.getFlagTwo());
		h.flagOneBits.setValue(msg.getFlagOne());
		
		class RemoteCtrl extends FieldBase {
			public BitField ctrlBits = new BitField(this, 8);
		}
		RemoteCtrl rc = new RemoteCtrl();
		rc.ctrlBits.setValue(msg.getCtrlCode());
		
		// The write order fixes the payload layout: the header byte comes first and the control
		// byte second.
		packet.writeByte(h.getByte());
		packet.writeByte(rc.getByte());
		
		return packet;
	}
}
