/*
 * Decodes an EDC frame into an EDCInputMessage by reading the packet in a fixed sequence: a
 * mode/reference byte, a status byte, an int, then three floats. Each of the two bytes is split
 * into bit fields by a local FieldBase layout before its values are copied into the message.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import app.protocol.Frame;
import app.protocol.MessageDecoder;
import app.protocol.Message2;
import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.BasePacket;

public class EDCMessageFactory implements MessageDecoder {
	@Override
	public Message2 decode(Frame frame) {
		if (frame instanceof BasePacket == false) {
			throw new IllegalArgumentException("Can't create SyncInputMessage from "  + frame);
		}
		
		BasePacket pkt = (BasePacket)frame;
		// rewind resets the read position so decoding starts at the beginning of the packet;
		// without it, the reads would continue from wherever an earlier reader stopped.
		pkt.rewind();
		
		return toInputMessage(pkt); 
	}

	/**
	 * Because it is public, it can be called directly on a packet without the rewind that decode
	 * performs, and it then reads from the packet's current position.
	 */
	public EDCInputMessage toInputMessage(BasePacket pkt) {
		EDCInputMessage ret = new EDCInputMessage();
		
		// A 2-bit field and a 6-bit field together make exactly one byte.
		class DevModeRef extends FieldBase {
			public BitField refEdgeBits = new BitField(this, 2);
			public BitField errStatusBits = new BitField(this, 6);
		}
		
		DevModeRef dmr = new DevModeRef();
		dmr.setByte(pkt.readByte());
		
		ret.setRefEdge(dmr.refEdgeBits.getValue());
		ret.setDevMode(dmr.errStatusBits.getValue());
		
		// Four 1-bit flags and a 4-bit field also add up to 8 bits, one byte.
		class DevStatus extends FieldBase {
			public BitField laserOnBits = new BitField(this, 1);
			public BitField tempWarningBits = new BitField(this, 1);
			public BitField batteryWarningBits = new BitField(this, 1);
			public BitField configUnitsBits = new BitField(this, 1);
			public BitField measIdBits = new BitField(this, 4);
		}
		
		DevStatus ds = new DevStatus();
		ds.setByte(pkt.readByte());
		
		ret.setLaserOn(ds.laserOnBits.getValue());
		ret.setTemperatureWarning(ds.tempWarningBits.getValue());
		ret.setBatteryWarning(ds.batteryWarningBits.getValue());
		ret.setConfigUnits(ds.configUnitsBits.getValue());
		ret.setErrStatus(ds.measIdBits.getValue());
		// Each read advances the packet's position, so these calls must keep this order for the
		// fields to line up with the packet layout.
		ret.setMeasId(pkt.readInt());
		ret.setResult(pkt.readFloat());
		ret.setComp1(pkt.readFloat());
		ret.setComp2(pkt.readFloat());
		
		return ret;
	}
}
