package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's SettingsMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class SettingsMessage extends SimpleMessage {
	public SettingsMessage(byte command) {
		super(command);
	}
}
