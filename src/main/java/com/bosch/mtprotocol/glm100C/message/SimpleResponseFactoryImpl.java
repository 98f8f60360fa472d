/*
 * Encodes a SimpleResponse as a status packet with mode 0, using the response's MixedFields body
 * as the status; any other message type is rejected with IllegalArgumentException.
 */
package com.bosch.mtprotocol.glm100C.message;

import app.protocol.Frame;
import app.protocol.MessageEncoder;
import app.protocol.Message2;
import app.link.codec.StatusPacket;

public class SimpleResponseFactoryImpl implements MessageEncoder {
	
	@Override
	public Frame encode(Message2 mtMessage) {
		
		if (mtMessage instanceof SimpleResponse == false) {
			throw new IllegalArgumentException("Can't create MtFrame from " + mtMessage);
		}
		
		SimpleResponse msg = (SimpleResponse)mtMessage;
		
		StatusPacket packet = new StatusPacket(0);
		packet.setMode(0);
		packet.setStatus(msg.getBody());
		
		return packet;
	}
}
