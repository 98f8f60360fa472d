package app.mt.protocol.device.messages.sync;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's DeviceSyncFrameFactory: encodes a DeviceSyncMessage as a header-only command frame.
 */
public class DeviceSyncFrameFactory extends SimpleFrameFactoryImpl {
}
