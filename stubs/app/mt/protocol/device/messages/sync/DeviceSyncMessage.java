package app.mt.protocol.device.messages.sync;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's DeviceSyncMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class DeviceSyncMessage extends SimpleMessage {
	public DeviceSyncMessage(byte command) {
		super(command);
	}
}
