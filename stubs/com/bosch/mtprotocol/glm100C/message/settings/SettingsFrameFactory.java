package com.bosch.mtprotocol.glm100C.message.settings;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's SettingsFrameFactory: encodes a SettingsMessage as a header-only command frame.
 */
public class SettingsFrameFactory extends SimpleFrameFactoryImpl {
}
