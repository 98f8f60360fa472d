/*
 * Read-only motor-operations message that holds five operand ints and a value, exposed through
 * getters only.
 */
package app.protocol.messages.motoroperations;

import app.protocol.Message2;

/**
 * Five operand flags and a 16-bit value; there are no setters, so each stays 0.
 */
public class MotorOperationsOutputMessage implements Message2 {
    /**
     * The operands are plain ints, and nothing here limits them to 0 or 1.
     */
    private int operandOne;
    private int operandTwo;
    private int operandThree;
    private int operandFour;
    private int operandFive;
    private int value;

    public int getOperandOne() {
        return operandOne;
    }

    public int getOperandTwo() {
        return operandTwo;
    }

    public int getOperandThree() {
        return operandThree;
    }

    public int getOperandFour() {
        return operandFour;
    }

    public int getOperandFive() {
        return operandFive;
    }

    public int getValue() {
        return value;
    }
}
