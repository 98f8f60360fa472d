/*
 * Encodes a MotorOperationsOutputMessage as a CommandPacket with command value 192 and kind 72:
 * five operands are packed into one bit-field byte, followed by the message value written as a
 * short.
 */
package app.protocol.messages.motoroperations;

import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class MotorOperationsFrameFactory implements MessageEncoder{

    /**
     * Field widths 1+1+1+4+1 add up to 8 bits, so the five operands share one byte.
     */
    class MotorOperationsPayload extends FieldBase{
        public BitField operandOne = new BitField(this, 1);
        public BitField operandTwo = new BitField(this, 1);
        public BitField operandThree = new BitField(this, 1);
        public BitField operandFour = new BitField(this, 4);
        public BitField operandFive = new BitField(this, 1);
    }

    @Override
    public Frame encode(Message2 message){
        if (!(message instanceof MotorOperationsOutputMessage)){
            throw new IllegalArgumentException("Can't create MtFrame from " + message);
        }

        MotorOperationsOutputMessage motorOperationsMsg = (MotorOperationsOutputMessage) message;

        CommandPacket packet = new CommandPacket(255);

        packet.setCommandValue(192);

        packet.setKind((byte) 72);

        MotorOperationsPayload payload = new MotorOperationsPayload();

        payload.operandOne.setValue(motorOperationsMsg.getOperandOne());
        payload.operandTwo.setValue(motorOperationsMsg.getOperandTwo());
        payload.operandThree.setValue(motorOperationsMsg.getOperandThree());
        payload.operandFour.setValue(motorOperationsMsg.getOperandFour());
        payload.operandFive.setValue(motorOperationsMsg.getOperandFive());
        // The operand byte is written before the short, fixing their order in the payload.
        packet.writeByte(payload.getByte());

        // The cast keeps only the low 16 bits of the int: 70000 becomes 4464, and 40000 becomes
        // -25536.
        packet.writeShort((short)motorOperationsMsg.getValue());

        return packet;
    }

}
