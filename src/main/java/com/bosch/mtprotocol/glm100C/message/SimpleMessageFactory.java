/*
 * Decodes any BasePacket into a SimpleMessage that holds only the packet's kind byte; no other
 * packet data is read, and frames that aren't a BasePacket are rejected with
 * IllegalArgumentException.
 */
package com.bosch.mtprotocol.glm100C.message;

import app.protocol.Frame;
import app.protocol.MessageDecoder;
import app.protocol.Message2;
import app.link.codec.BasePacket;

public class SimpleMessageFactory implements MessageDecoder {

	@Override
	public Message2 decode(Frame frame) {
		
		if (frame instanceof BasePacket == false) {
			throw new IllegalArgumentException("Can't create SimpleMessage from "  + frame);
		}
		
		BasePacket mtFrame = (BasePacket)frame;
		return new SimpleMessage(mtFrame.getKind());
	}

}
