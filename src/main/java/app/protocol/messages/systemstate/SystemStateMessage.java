/*
 * Holds seven system-state ints, filled one by one through setters. With no getters, toString is
 * the only reader, and it prints them in setter order, first to seventh.
 */
package app.protocol.messages.systemstate;

import app.protocol.Message2;

public class SystemStateMessage implements Message2 {
    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private int fourthValue;
    private int fifthValue;
    private int sixthValue;
    private int seventhValue;

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }

    public void setSecondValue(int secondValue) {
        this.secondValue = secondValue;
    }

    public void setThirdValue(int thirdValue) {
        this.thirdValue = thirdValue;
    }

    public void setFourthValue(int fourthValue) {
        this.fourthValue = fourthValue;
    }

    public void setFifthValue(int fifthValue) {
        this.fifthValue = fifthValue;
    }

    public void setSixthValue(int sixthValue) {
        this.sixthValue = sixthValue;
    }

    public void setSeventhValue(int seventhValue) {
        this.seventhValue = seventhValue;
    }

    @Override
    public String toString() {
        // Example: values 1 through 7 give "SystemStateMessage: [1, 2, 3, 4, 5, 6, 7]". The values
        // carry no labels, so their position is their only meaning in the output, and fields never
        // set print 0.
        return "SystemStateMessage: [" + firstValue + ", " + secondValue + ", " + thirdValue + ", " + fourthValue
                + ", " + fifthValue + ", " + sixthValue + ", " + seventhValue + "]";
    }
}
