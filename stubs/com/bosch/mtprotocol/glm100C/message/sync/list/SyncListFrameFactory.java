package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's SyncListFrameFactory: encodes a SyncListOutputMessage as a header-only command frame.
 */
public class SyncListFrameFactory extends SimpleFrameFactoryImpl {
}
