package app.mt.protocol.gcl.messages.gclstatus;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's GclStatusOutputMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class GclStatusOutputMessage extends SimpleMessage {
	public GclStatusOutputMessage(byte command) {
		super(command);
	}
}
