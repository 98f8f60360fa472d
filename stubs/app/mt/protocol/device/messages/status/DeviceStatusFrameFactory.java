package app.mt.protocol.device.messages.status;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's DeviceStatusFrameFactory: encodes a DeviceStatusMessage as a header-only command frame.
 */
public class DeviceStatusFrameFactory extends SimpleFrameFactoryImpl {
}
