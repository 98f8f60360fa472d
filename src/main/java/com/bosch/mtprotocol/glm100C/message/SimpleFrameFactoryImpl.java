/*
 * Encodes a SimpleMessage as a command packet with command value 0xC0 whose kind byte is the
 * message payload; FrameFactoryImpl also uses it as the fallback for unregistered types.
 */
package com.bosch.mtprotocol.glm100C.message;

import app.protocol.Frame;
import app.protocol.MessageEncoder;
import app.protocol.Message2;
import app.link.codec.CommandPacket;

public class SimpleFrameFactoryImpl implements MessageEncoder {
	
	@Override
	public Frame encode(Message2 mtMessage) {
		
		if (mtMessage instanceof SimpleMessage == false) {
			throw new IllegalArgumentException("Can't create MtFrame from " + mtMessage);
		}
		
		SimpleMessage msg = (SimpleMessage)mtMessage;
		
		CommandPacket packet = new CommandPacket(0);
		packet.setCommandValue(0xC0);
		packet.setKind(msg.getPayload());
		
		return packet;
	}
}
