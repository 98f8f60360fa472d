package com.bosch.mtprotocol.glm100C.message;

import app.mt.protocol.MtMessage;

/**
 * Message that carries a single byte and no other fields.
 */
public class SimpleMessage implements MtMessage {
	
	private byte payload;

	public SimpleMessage(byte payload) {
		super();
		this.payload = payload;
	}
	
	public byte getPayload() {
		return payload;
	}

}
