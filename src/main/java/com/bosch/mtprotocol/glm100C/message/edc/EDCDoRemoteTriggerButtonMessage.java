/*
 * Output message carrying the number of the button to trigger remotely; EDCDoRemoteFrameFactory
 * writes that number as one byte.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import app.protocol.Message2;

public class EDCDoRemoteTriggerButtonMessage implements Message2 {
	private int buttonNumber;
	
	public int getButtonNumber() {
		return buttonNumber;
	}
	
	@Override
	public String toString() {
		return "EDCRemoteTriggerButtonMessage [buttonNumber = " + buttonNumber + "]";
	}
}
