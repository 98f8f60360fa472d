package app.mt.protocol.device.messages.command;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's DeviceCommandMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class DeviceCommandMessage extends SimpleMessage {
	public DeviceCommandMessage(byte command) {
		super(command);
	}
}
