/*
 * Read-only holder for the three ints that SetActivePeerEncoder sends as single bytes; toString
 * lists them under the label SetActivePeerOutputMessage.
 */
package app.protocol.setactivepeer;

import app.protocol.Message2;

public class SetActivePeerMessage implements Message2 {
    /**
     * Sent as one byte, so only 0 to 255 reach the wire unchanged.
     */
    private int enumActivePeer;
    private int comActivityStatus;
    private int byteChannelNumber;

    public int getByteChannelNumber() {
        return byteChannelNumber;
    }

    public int getComActivityStatus() {
        return comActivityStatus;
    }

    public int getEnumActivePeer() {
        return enumActivePeer;
    }

    public String toString(){
        return "SetActivePeerOutputMessage: [EnumActivePeer=" + enumActivePeer + "; ComActivityStatus=" + comActivityStatus + "; ByteChannelNumber=" + byteChannelNumber + "]";
    }
}
