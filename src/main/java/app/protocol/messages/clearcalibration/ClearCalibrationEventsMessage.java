/*
 * Message object holding one clearEvents int that the clear-calibration encoder reads; toString
 * shows it as a bracketed field.
 */
package app.protocol.messages.clearcalibration;

import app.protocol.Message2;

public class ClearCalibrationEventsMessage implements Message2 {
    private int clearEvents;

    public int getClearEvents() {
        return clearEvents;
    }

    @Override
    public String toString() {
        return "ClearCalibrationEventsMessage [clearEvents = "
                + clearEvents + "]";
    }
}
