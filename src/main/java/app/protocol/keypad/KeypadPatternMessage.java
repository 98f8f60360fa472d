/*
 * Holds one int keypad pattern, written by KeypadPatternDecoder and read by KeypadPatternEncoder;
 * it defaults to 0.
 */
package app.protocol.keypad;

import app.protocol.Message2;

public class KeypadPatternMessage implements Message2 {

    private int pattern;

    public KeypadPatternMessage() {
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public String toString() {
        return "Keypad pattern " + pattern;
    }
}
