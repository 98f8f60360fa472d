package app.mt.protocol.gcl.messages.gclstatus;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's GclStatusFrameFactory: encodes a GclStatusOutputMessage as a header-only command frame.
 */
public class GclStatusFrameFactory extends SimpleFrameFactoryImpl {
}
