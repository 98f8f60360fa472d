package app.mt.protocol.device.messages.info;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's DeviceInfoMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class DeviceInfoMessage extends SimpleMessage {
	public DeviceInfoMessage(byte command) {
		super(command);
	}
}
