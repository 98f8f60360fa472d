package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's SyncOutputMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class SyncOutputMessage extends SimpleMessage {
	public SyncOutputMessage(byte command) {
		super(command);
	}
}
