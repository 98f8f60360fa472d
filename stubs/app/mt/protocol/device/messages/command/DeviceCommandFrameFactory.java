package app.mt.protocol.device.messages.command;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's DeviceCommandFrameFactory: encodes a DeviceCommandMessage as a header-only command frame.
 */
public class DeviceCommandFrameFactory extends SimpleFrameFactoryImpl {
}
