/*
 * Immutable one-byte message: the byte becomes the packet kind when encoded and is taken from the
 * kind when decoded.
 */
package com.bosch.mtprotocol.glm100C.message;

import app.protocol.Message2;

public class SimpleMessage implements Message2 {
	
	private byte payload;

	public SimpleMessage(byte payload) {
		super();
		this.payload = payload;
	}
	
	public byte getPayload() {
		return payload;
	}

}
