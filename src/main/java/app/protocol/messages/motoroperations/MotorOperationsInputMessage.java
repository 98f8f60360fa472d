/*
 * Reply message for motor operations holding a single responseReceived int, which toString prints;
 * the constructor sets nothing.
 */
package app.protocol.messages.motoroperations;

import app.protocol.Message2;

public class MotorOperationsInputMessage implements Message2 {
    private int responseReceived;
    public MotorOperationsInputMessage(){
        
    }

    public String toString(){
        return "MotorOperationsInputMessage: " + "[responseReceived=" + responseReceived +"]";
    }
}
