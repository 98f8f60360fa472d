package app.mt.protocol.device.messages.settings;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's DeviceSettingsFrameFactory: encodes a DeviceSettingsMessage as a header-only command frame.
 */
public class DeviceSettingsFrameFactory extends SimpleFrameFactoryImpl {
}
