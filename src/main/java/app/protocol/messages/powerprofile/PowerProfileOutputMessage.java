/*
 * Outgoing power-profile request holding one profileNumber, which PowerProfileFrameFactory reads
 * via getProfileNumber and writes as a single byte.
 */
package app.protocol.messages.powerprofile;

import app.protocol.Message2;

public class PowerProfileOutputMessage implements Message2 {

    private int profileNumber;

    public int getProfileNumber() {
        return profileNumber;
    }

    @Override
    public String toString() {
        return "PowerProfileOutputMessage: "
                + "[profileNumber=" + profileNumber + "]";
    }
}
