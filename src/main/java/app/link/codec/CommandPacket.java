/*
 * Packet that also carries a PackedBits command header; getCommand returns the live object, whose
 * fields PacketWriter reads to choose the frame layout.
 */
package app.link.codec;

import app.field.PackedBits;

public class CommandPacket extends BasePacket {
    private PackedBits command;

    public CommandPacket(int size){
        super(size);
        this.command = new PackedBits();
    }

    public PackedBits getCommand() {
        return command;
    }

    public void setCommandValue(int value) {
        this.command.setInt(value);
    }
}
