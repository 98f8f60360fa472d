/*
 * Encodes a PowerProfileOutputMessage as a CommandPacket with command value 192 and kind 75, whose
 * payload is the profile number as one byte; other message types, and null, are rejected.
 */
package app.protocol.messages.powerprofile;

import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class PowerProfileFrameFactory implements MessageEncoder {
	
	class PowerProfilePayload extends FieldBase {
		/**
		 * A single 8-bit field, so getByte returns the profile number's whole byte.
		 */
		public BitField profileNumber = new BitField(this, 8);
	}

	@Override
	public Frame encode(Message2 message) {
		
		if (!(message instanceof PowerProfileOutputMessage)) {
			throw new IllegalArgumentException("Can't create MtFrame from "
					+ message);
		}

		PowerProfileOutputMessage powerProfileMessage = (PowerProfileOutputMessage) message;

		CommandPacket powerProfPacket = new CommandPacket(255);

		powerProfPacket.setCommandValue(192);

		powerProfPacket.setKind((byte) 75);

		PowerProfilePayload ppPayload = new PowerProfilePayload();
		ppPayload.profileNumber.setValue(powerProfileMessage.getProfileNumber());
		powerProfPacket.writeByte(ppPayload.getByte());

		return powerProfPacket;
	}

}
