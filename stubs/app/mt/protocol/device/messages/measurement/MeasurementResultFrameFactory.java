package app.mt.protocol.device.messages.measurement;

import com.bosch.mtprotocol.glm100C.message.SimpleFrameFactoryImpl;

/**
 * Stand-in for the MT-protocol library's MeasurementResultFrameFactory: encodes a MeasurementResultMessage as a header-only command frame.
 */
public class MeasurementResultFrameFactory extends SimpleFrameFactoryImpl {
}
