package com.bosch.mtprotocol.glm100C.message.single;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's SingleDistOutputMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class SingleDistOutputMessage extends SimpleMessage {
	public SingleDistOutputMessage(byte command) {
		super(command);
	}
}
