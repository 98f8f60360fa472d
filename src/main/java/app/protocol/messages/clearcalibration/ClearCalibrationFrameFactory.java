/*
 * Encodes a ClearCalibrationEventsMessage as a CommandPacket: it rejects other message types, sets
 * command value 192 and kind 78, then packs clearEvents into a one-byte bit payload and appends
 * that byte.
 */
package app.protocol.messages.clearcalibration;

import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class ClearCalibrationFrameFactory implements MessageEncoder {
    /**
     * One-byte layout: a 1-bit clearEvents flag followed by 7 reserved bits, 8 bits in all, so
     * getByte covers it exactly.
     */
    class ClearCalibrationPayload extends FieldBase {
        public BitField clearEvents = new BitField(this, 1);
        @SuppressWarnings("unused")
        public BitField reserved = new BitField(this, 7);
    }

    @Override
    public Frame encode(Message2 message) {
        // instanceof is false for null too, so a null message also throws here.
        if (!(message instanceof ClearCalibrationEventsMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from "
                    + message);
        }

        ClearCalibrationEventsMessage ccEventsMessage = (ClearCalibrationEventsMessage) message;

        CommandPacket ccMessage = new CommandPacket(255);

        ccMessage.setCommandValue(192);
        ccMessage.setKind((byte) 78);

        ClearCalibrationPayload ccPayload = new ClearCalibrationPayload();
        ccPayload.clearEvents.setValue(ccEventsMessage.getClearEvents());
        ccMessage.writeByte(ccPayload.getByte());
        return ccMessage;
    }
}
