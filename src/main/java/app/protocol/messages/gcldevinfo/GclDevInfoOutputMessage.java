/*
 * Outgoing device-info request carrying only a sub-command, which GclDevInfoFrameFactory reads
 * through getSubCommand and writes as one byte.
 */
package app.protocol.messages.gcldevinfo;

import app.protocol.Message2;

public class GclDevInfoOutputMessage implements Message2 {

    private int subCommand;

    public int getSubCommand() {
    	return subCommand;
    }
    
    @Override
    public String toString() {
        return "GCLDevInfoOutputMessage: "
                + "[SubCommand=" + subCommand + "]";
    }
}
