/*
 * Serializes a CommandPacket or a StatusPacket into an array the caller supplies. Encode wraps the
 * array, a type-specific writer appends the header, an optional length, the payload and a
 * checksum, and encode returns the number of bytes written. Any other Frame type writes nothing
 * and returns 0.
 */
package app.link.codec;

import app.field.PackedBits;
import app.field.ShortField;
import app.protocol.Frame;
import app.protocol.util.CrcOps;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PacketWriter {
    private Frame packet;

    public PacketWriter(Frame packet){
        this.packet = packet;
    }

    private void writeCommand(ByteBuffer stream){
        final CommandPacket cmd = (CommandPacket) this.packet;
        final PackedBits command = cmd.getCommand();
        stream.put(command.getByte());
        stream.put(cmd.getKind());
        // The command's second field selects the layout: 0 adds a one-byte length, the payload and
        // a checksum byte; 1 adds only a checksum byte; 2 adds a two-byte length, the payload and
        // a two-byte checksum.
        switch (cmd.getCommand().second.getValue()) {
            case 0 -> {
                // Only the low eight bits of the payload length are kept, so 300 bytes gives a
                // length byte of 44.
                stream.put((byte) (cmd.toBytes().length & 0xff));
                stream.put(cmd.toBytes());
                stream.put(CrcOps.checksumByte(this.readBytes(stream)));
            }
            case 1 -> stream.put(CrcOps.checksumByte(this.readBytes(stream)));
            case 2 -> {
                ShortField record = new ShortField();
                record.setInt(cmd.toBytes().length);
                stream.put(record.first.toByte());
                stream.put(record.second.toByte());
                stream.put(cmd.toBytes());
                // putShort writes big-endian, which is the ByteBuffer default for a wrapped array.
                stream.putShort(CrcOps.checksum(this.readBytes(stream)));
            }
        }
    }

    private void writeStatus(ByteBuffer stream){
        final StatusPacket status = (StatusPacket) this.packet;
        stream.put(status.getStatus().getByte());
        switch (status.getMode()){
            case 0 -> {
                stream.put((byte) (status.toBytes().length & 0xff));
                stream.put(status.toBytes());
                stream.put(CrcOps.checksumByte(this.readBytes(stream)));
            }
            case 1 -> stream.put(CrcOps.checksumByte(this.readBytes(stream)));
            case 2 -> {
                // Only this layout writes the kind byte in status frames.
                stream.put(status.getKind());
                ShortField record = new ShortField();
                record.setInt(status.toBytes().length);
                stream.put(record.first.toByte());
                stream.put(record.second.toByte());
                stream.put(status.toBytes());
                stream.putShort(CrcOps.checksum(this.readBytes(stream)));
            }
        }
    }

    /**
     * Copies bytes zero to position; the get moves the position back to where it was, so writing
     * can continue after the checksum over everything so far is computed.
     */
    public byte[] readBytes(ByteBuffer buffer){
        final int length = buffer.position();
        final byte[] bytes = new byte[length];
        ((Buffer) buffer).position(0);
        buffer.get(bytes, 0, length);
        return  bytes;
    }

    public int encode(byte[] buffer){
        final ByteBuffer stream = ByteBuffer.wrap(buffer);

        if(this.packet instanceof CommandPacket){
            this.writeCommand(stream);
        } else if (this.packet instanceof StatusPacket) {
            this.writeStatus(stream);

        }
        return stream.position();
    }
}
