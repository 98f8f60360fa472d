package app.mt.protocol.device.messages.info;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's DeviceInfoFrameFactory: encodes a DeviceInfoMessage as a header-only command frame.
 */
public class DeviceInfoFrameFactory extends SimpleFrameFactoryImpl {
}
