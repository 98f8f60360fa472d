/*
 * Collects a power-profile number and four values through setters. The fields have no getters, so
 * toString is the only code here that reads them back.
 */
package app.protocol.messages.powerprofile;

import app.protocol.Message2;

public class PowerProfileInputMessage implements Message2 {
    private int profileNumber;
    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private int fourthValue;

    public void setProfileNumber(int profileNumber) {
        this.profileNumber = profileNumber;
    }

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

    @Override
    public String toString() {
        // Example: profile 2 with values 10, 20, 30, 40 gives "PowerProfileInputMessage:
        // [profileNumber=2; values=10, 20, 30, 40]"; fields never set print 0.
        return "PowerProfileInputMessage: [profileNumber=" + profileNumber + "; values=" + firstValue + ", "
                + secondValue + ", " + thirdValue + ", " + fourthValue + "]";
    }
}
