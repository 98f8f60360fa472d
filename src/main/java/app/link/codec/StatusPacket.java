/*
 * Packet that adds a status header and a mode holding the size-width code; PacketWriter reads both
 * to pick its layout, and setStatus stores the object it is given.
 */
package app.link.codec;

import app.field.MixedFields;

public class StatusPacket extends BasePacket {
    private MixedFields status;
    private int mode;
    public StatusPacket(int size) {
        super(size);
    this.status = new MixedFields();
    }

    public int getMode() {
        return this.mode;
    }
    public MixedFields getStatus() {
        return status;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStatus(MixedFields status) {
        this.status = status;
    }
}
