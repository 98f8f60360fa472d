package app.mt.protocol.device.messages.settings;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's DeviceSettingsMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class DeviceSettingsMessage extends SimpleMessage {
	public DeviceSettingsMessage(byte command) {
		super(command);
	}
}
