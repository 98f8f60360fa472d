package app.mt.protocol.device.messages.status;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's DeviceStatusMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class DeviceStatusMessage extends SimpleMessage {
	public DeviceStatusMessage(byte command) {
		super(command);
	}
}
