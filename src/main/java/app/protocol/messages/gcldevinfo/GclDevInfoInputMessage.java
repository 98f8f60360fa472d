/*
 * Holds what the device-info decoder extracts, a sub-command and a text payload, and prints them
 * along with status in toString.
 */
package app.protocol.messages.gcldevinfo;

import app.protocol.Message2;

public class GclDevInfoInputMessage implements Message2 {
    private int status;
    private int subCommand;
    /**
     * Stays null until setPayload runs; toString then prints null.
     */
    private String payload;
    
    public void setPayload(String payload) {
    	this.payload = payload;
    }
    
    public void setSubCommand (int subCommand) {
    	this.subCommand = subCommand;
    }
    
    @Override
    public String toString() {
        return "GCLDevInfoInputMessage: [ Status =" + status + "; " +
                "SubCommand=" + subCommand + "; Payload=" + payload +
                "]";
    }
}
