package com.bosch.mtprotocol.glm100C.message.single;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's SingleDistFrameFactory: encodes a SingleDistOutputMessage as a header-only command frame.
 */
public class SingleDistFrameFactory extends SimpleFrameFactoryImpl {
}
