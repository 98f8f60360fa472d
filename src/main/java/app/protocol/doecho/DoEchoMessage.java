/*
 * Carries the single int payload sent by DoEchoEncoder and filled by DoEchoDecoder; toString
 * reports only that payload.
 */
package app.protocol.doecho;

import app.protocol.Message2;

public class DoEchoMessage implements Message2 {
    private int payload;
    private byte[] padding;

    public DoEchoMessage(){
        padding = new byte[5];
    }

    public int getPayload() {
        return payload;
    }


    public void setPayload(int payload) {
        this.payload = payload;
    }

    public String toString(){
        return "DoEchoMessage with Payload = " + payload;
    }
}
