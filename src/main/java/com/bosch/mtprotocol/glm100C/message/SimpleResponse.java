/*
 * Response message wrapping a MixedFields body whose three fields start at zero. getBody returns
 * the body itself, so changes made through it are what SimpleResponseFactoryImpl encodes.
 */
package com.bosch.mtprotocol.glm100C.message;

import app.protocol.Message2;
import app.field.MixedFields;

public class SimpleResponse implements Message2 {
	private MixedFields body;
	
	public SimpleResponse() {
		super();
		body = new MixedFields();
		body.first.setValue(0);
		body.second.setValue(0);
		body.third.setValue(0);
	}

	public MixedFields getBody() {
		return body;
	}
}
