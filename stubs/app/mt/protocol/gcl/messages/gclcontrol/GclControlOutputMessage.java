package app.mt.protocol.gcl.messages.gclcontrol;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's GclControlOutputMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class GclControlOutputMessage extends SimpleMessage {
	public GclControlOutputMessage(byte command) {
		super(command);
	}
}
