package app.mt.protocol.gcl.messages.gclconfig;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's GclConfigFrameFactory: encodes a GclConfigOutputMessage as a header-only command frame.
 */
public class GclConfigFrameFactory extends SimpleFrameFactoryImpl {
}
