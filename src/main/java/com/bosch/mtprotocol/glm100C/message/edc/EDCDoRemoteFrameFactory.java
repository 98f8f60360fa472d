/*
 * Encodes a remote trigger-button request as a command packet with command value 0xC0 and kind 86,
 * followed by a single byte that carries the button number.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import app.protocol.Frame;
import app.protocol.MessageEncoder;
import app.protocol.Message2;
import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.CommandPacket;

public class EDCDoRemoteFrameFactory implements MessageEncoder {
	
	@Override
	public Frame encode(Message2 mtMessage) {
		
		if (mtMessage instanceof EDCDoRemoteTriggerButtonMessage == false) {
			throw new IllegalArgumentException("Can't create MtFrame from " + mtMessage);
		}
		
		EDCDoRemoteTriggerButtonMessage msg = (EDCDoRemoteTriggerButtonMessage)mtMessage;
		
		CommandPacket packet = new CommandPacket(0xFF);
		packet.setCommandValue(0xC0);
		packet.setKind((byte) 86);
		
		// The local layout is one 8-bit field, so it fills the whole byte that getByte returns and
		// the payload byte holds only the button number.
		class ButtonNumber extends FieldBase {
			public BitField buttonNumberBits = new BitField(this, 8);
		}
		
		ButtonNumber buttonNumber = new ButtonNumber();
		buttonNumber.buttonNumberBits.setValue(msg.getButtonNumber());
		
		packet.writeByte(buttonNumber.getByte());
		
		return packet;
	}
}
