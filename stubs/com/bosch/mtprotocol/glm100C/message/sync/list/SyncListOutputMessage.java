package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's SyncListOutputMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class SyncListOutputMessage extends SimpleMessage {
	public SyncListOutputMessage(byte command) {
		super(command);
	}
}
