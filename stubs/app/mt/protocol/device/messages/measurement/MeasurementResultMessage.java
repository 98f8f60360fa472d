package app.mt.protocol.device.messages.measurement;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's MeasurementResultMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class MeasurementResultMessage extends SimpleMessage {
	public MeasurementResultMessage(byte command) {
		super(command);
	}
}
