package com.bosch.mtprotocol.glm100C.message.sync;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's SyncFrameFactory: encodes a SyncOutputMessage as a header-only command frame.
 */
public class SyncFrameFactory extends SimpleFrameFactoryImpl {
}
