package app.mt.protocol.gcl.messages.gclcontrol;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's GclControlFrameFactory: encodes a GclControlOutputMessage as a header-only command frame.
 */
public class GclControlFrameFactory extends SimpleFrameFactoryImpl {
}
