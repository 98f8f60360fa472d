/*
 * Turns protocol messages into frames by dispatching on the message's runtime class. A static
 * table maps each message class's simple name to an encoder class, and it is filled once while the
 * class initializes. encode looks the name up, creates a fresh encoder by reflection and hands the
 * message to it. A type with no entry falls back to SimpleFrameFactoryImpl, so on that path only
 * SimpleMessage instances get through; any other unregistered type ends in an
 * IllegalArgumentException thrown by that encoder.
 */
package com.bosch.mtprotocol.glm100C.message;

import app.protocol.Frame;
import app.protocol.MessageEncoder;
import app.protocol.Message2;
import app.protocol.doecho.DoEchoEncoder;
import app.protocol.doecho.DoEchoMessage;
import app.protocol.keypad.KeypadPatternEncoder;
import app.protocol.keypad.KeypadPatternMessage;
import app.protocol.rtc.RtcTimestampEncoder;
import app.protocol.rtc.RtcTimestampMessage;
import app.protocol.setactivepeer.SetActivePeerEncoder;
import app.protocol.setactivepeer.SetActivePeerMessage;
import app.protocol.tracedata.TraceDataRequestEncoder;
import app.protocol.tracedata.TraceDataRequestMessage;
import app.mt.protocol.device.messages.command.DeviceCommandFrameFactory;
import app.mt.protocol.device.messages.command.DeviceCommandMessage;
import app.mt.protocol.device.messages.info.DeviceInfoFrameFactory;
import app.mt.protocol.device.messages.info.DeviceInfoMessage;
import app.mt.protocol.device.messages.measurement.MeasurementRequestFrameFactory;
import app.mt.protocol.device.messages.measurement.MeasurementRequestMessage;
import app.mt.protocol.device.messages.measurement.MeasurementResultFrameFactory;
import app.mt.protocol.device.messages.measurement.MeasurementResultMessage;
import app.mt.protocol.device.messages.settings.DeviceSettingsFrameFactory;
import app.mt.protocol.device.messages.settings.DeviceSettingsMessage;
import app.mt.protocol.device.messages.status.DeviceStatusFrameFactory;
import app.mt.protocol.device.messages.status.DeviceStatusMessage;
import app.mt.protocol.device.messages.sync.DeviceSyncFrameFactory;
import app.mt.protocol.device.messages.sync.DeviceSyncMessage;
import app.message.edct.EdctFrameEncoder;
import app.message.edct.EdctInputHeader;
import app.protocol.messages.clearcalibration.ClearCalibrationEventsMessage;
import app.protocol.messages.clearcalibration.ClearCalibrationFrameFactory;
import app.mt.protocol.gcl.messages.gclconfig.GclConfigFrameFactory;
import app.mt.protocol.gcl.messages.gclconfig.GclConfigOutputMessage;
import app.mt.protocol.gcl.messages.gclcontrol.GclControlFrameFactory;
import app.mt.protocol.gcl.messages.gclcontrol.GclControlOutputMessage;
import app.protocol.messages.gcldevinfo.GclDevInfoFrameFactory;
import app.protocol.messages.gcldevinfo.GclDevInfoOutputMessage;
import app.mt.protocol.gcl.messages.gclstatus.GclStatusFrameFactory;
import app.mt.protocol.gcl.messages.gclstatus.GclStatusOutputMessage;
import app.protocol.messages.motoroperations.MotorOperationsFrameFactory;
import app.protocol.messages.motoroperations.MotorOperationsOutputMessage;
import app.protocol.messages.powerprofile.PowerProfileFrameFactory;
import app.protocol.messages.powerprofile.PowerProfileOutputMessage;

import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteFrameFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCDoRemoteTriggerButtonMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCFrameFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsFrameFactory;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;
import com.bosch.mtprotocol.glm100C.message.single.SingleDistFrameFactory;
import com.bosch.mtprotocol.glm100C.message.single.SingleDistOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListFrameFactory;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListOutputMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes any Message2 by looking up an encoder class for the message's runtime type and creating
 * a new encoder instance on every call.
 */
public class FrameFactoryImpl implements MessageEncoder {

	/**
	 * Keys are Class.getSimpleName() values, not full names, so packages are ignored. Two
	 * registered message classes that share a simple name share one slot, and the later register
	 * call wins. Values are encoder classes, not instances. In the shown code the map is written
	 * only from the static block and only read after that.
	 */
	private static Map<String, Class> factoriesByMessage = new HashMap<String, Class>();
	
	static {
		// Each encoder shown in these files checks the message with instanceof and rejects any
		// other type, so every pair here must match a message type to the encoder that expects
		// exactly that type.
		synchronized (factoriesByMessage) {
			// SimpleMessage is registered here and is also the fallback in encode, so both paths
			// reach the same encoder.
			register(SimpleMessage.class, SimpleFrameFactoryImpl.class);
			register(SimpleResponse.class, SimpleResponseFactoryImpl.class);
			register(RtcTimestampMessage.class, RtcTimestampEncoder.class);
			register(KeypadPatternMessage.class, KeypadPatternEncoder.class);
			register(TraceDataRequestMessage.class, TraceDataRequestEncoder.class);
			register(SetActivePeerMessage.class, SetActivePeerEncoder.class);
			register(DoEchoMessage.class, DoEchoEncoder.class);
			register(SingleDistOutputMessage.class, SingleDistFrameFactory.class);			
			register(SettingsMessage.class, SettingsFrameFactory.class);
			register(SyncOutputMessage.class, SyncFrameFactory.class);
			register(SyncListOutputMessage.class, SyncListFrameFactory.class);			
			// The two EDC output types get separate encoders: EDCFrameFactory writes kind 85 with
			// two payload bytes, and EDCDoRemoteFrameFactory writes kind 86 with one.
			register(EDCOutputMessage.class, EDCFrameFactory.class);
			register(EDCDoRemoteTriggerButtonMessage.class, EDCDoRemoteFrameFactory.class);
			register(EdctInputHeader.class, EdctFrameEncoder.class);
			register(DeviceSettingsMessage.class, DeviceSettingsFrameFactory.class);
			register(DeviceStatusMessage.class, DeviceStatusFrameFactory.class);
			register(DeviceInfoMessage.class, DeviceInfoFrameFactory.class);
			register(MeasurementRequestMessage.class, MeasurementRequestFrameFactory.class);
			register(MeasurementResultMessage.class, MeasurementResultFrameFactory.class);			
			register(DeviceSyncMessage.class, DeviceSyncFrameFactory.class);
			register(DeviceCommandMessage.class, DeviceCommandFrameFactory.class);
			register(GclDevInfoOutputMessage.class, GclDevInfoFrameFactory.class);
			register(GclConfigOutputMessage.class, GclConfigFrameFactory.class);
			register(MotorOperationsOutputMessage.class, MotorOperationsFrameFactory.class);
			register(GclStatusOutputMessage.class, GclStatusFrameFactory.class);
			register(PowerProfileOutputMessage.class, PowerProfileFrameFactory.class);
			register(GclControlOutputMessage.class, GclControlFrameFactory.class);
			register(ClearCalibrationEventsMessage.class, ClearCalibrationFrameFactory.class);
		}
	}
	
	/**
	 * Stores the encoder under the message's simple name and replaces any earlier entry with that
	 * name; the generic bounds allow only a message class to be paired with an encoder class.
	 */
	private static void register(Class<? extends Message2> clazz, Class<? extends MessageEncoder> creator) {
		factoriesByMessage.put(clazz.getSimpleName(), creator);
	}

	/**
	 * Resolves the encoder in three steps: look up the simple name, fall back to
	 * SimpleFrameFactoryImpl when there is no entry, then create a new instance for each call, so
	 * encoders carry no state between messages. For example, an unregistered type resolves to
	 * SimpleFrameFactoryImpl, whose type check then throws IllegalArgumentException.
	 */
	@Override
	public Frame encode(Message2 mtMessage) {
		// A null message is rejected here, before getClass would throw a NullPointerException.
		if (mtMessage == null)
			throw new IllegalArgumentException("Message2 can't be null");
		
		// The lookup uses the runtime class, so a subclass of a registered message matches only if
		// its own simple name is registered; otherwise it takes the fallback.
		String simpleName = mtMessage.getClass().getSimpleName();
		Class messageClass = factoriesByMessage.get(simpleName);
		if (messageClass == null) {
			messageClass = SimpleFrameFactoryImpl.class;
		}
		
		MessageEncoder encoder = null;
		try {
			// Class.newInstance needs an accessible no-argument constructor on the encoder. Any
			// reflective failure, such as a missing constructor, an abstract class or an exception
			// from the constructor, is rethrown as a RuntimeException.
			encoder = (MessageEncoder) messageClass.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// Exceptions from the encoder itself, such as its type check, propagate unwrapped because
		// this call sits outside the try.
		return encoder.encode(mtMessage);
	}
}
