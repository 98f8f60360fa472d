package app.mt.protocol.gcl.messages.gclconfig;

import com.bosch.mtprotocol.glm100C.message.SimpleMessage;

/**
 * Stand-in for the MT-protocol library's GclConfigOutputMessage, which FrameFactoryImpl registers but the
 * app never builds; its fields are not known here, so it carries only the command byte its sender
 * gives.
 */
public class GclConfigOutputMessage extends SimpleMessage {
	public GclConfigOutputMessage(byte command) {
		super(command);
	}
}
