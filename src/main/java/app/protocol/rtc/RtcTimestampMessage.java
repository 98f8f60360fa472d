/*
 * Holds a seconds-since-epoch count as a signed int, which toString prints after a fixed label.
 */
package app.protocol.rtc;

import app.protocol.Message2;

public class RtcTimestampMessage implements Message2 {

    private int seconds;

    public RtcTimestampMessage() {
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    @Override
    public String toString() {
        return "Seconds since epoch " + seconds;
    }
}
