/*
 * Base for frames that keep a kind byte and a payload in one fixed-capacity ByteBuffer. Writes
 * append at the buffer's position and reads consume from it, so one cursor serves both, and data
 * just written can only be read back after rewind. Multi-byte values pass through field records
 * that hold one BitField per byte, so byte order follows the order in which those records iterate.
 */
package app.link.codec;

import app.field.FloatRecord;
import app.field.QuadByteField;
import app.field.ShortField;
import app.field.base.BitField;
import app.protocol.Frame;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BasePacket implements Frame {
    private ByteBuffer buffer;
    private byte kind;
    private byte[] payload;

    /**
     * Every put past this capacity throws BufferOverflowException.
     */
    public BasePacket(int size){
        this.buffer = ByteBuffer.allocate(size);
    }

    @Override
    public byte getKind(){
        return this.kind;

    }

    @Override
    public byte[] toBytes(){
        // Copies bytes zero to position; the get then moves the position back to its old value, so
        // repeated calls agree and later writes keep appending, but after rewind the result is
        // empty.
        final int length = this.buffer.position();
        final byte[] bytes = new byte[length];
        ((Buffer) this.buffer).position(0);
        this.buffer.get(bytes, 0, length);
        return  bytes;
    }

    public float readFloat(){
        final FloatRecord record = new FloatRecord();
        // One buffer byte is consumed for each field the record yields, starting at the current
        // position.
        for(BitField field : record){
            field.setValue(this.buffer.get());
        }
        return record.readFloat();
    }

    public int readInt(){
        final ShortField record = new ShortField();
        for(BitField field : record){
            field.setValue(this.buffer.get());
        }
        return record.readShort();

    }

    public int readCount(){
        final QuadByteField record = new QuadByteField();
        for(BitField field : record){
            field.setValue(this.buffer.get());
        }
        return record.getValue();
    }

    public byte readByte(){
        return this.buffer.get();
    }

    public void writeShort(short value){
        final ShortField record = new ShortField();
        record.setShort(value);
        for(BitField field : record){
            this.buffer.put(field.toByte());
        }
    }

    public void writeInt(int value){
        final QuadByteField record = new QuadByteField();
        record.setInt(value);
        for(BitField field : record){
            this.buffer.put(field.toByte());
        }
    }

    public void writeByte(byte item){
        this.buffer.put(item);
    }

    public void rewind(){
        ((Buffer) this.buffer).position(0);
    }

    public void setKind(byte kind){
        this.kind = kind;
    }

    public void setPayload(byte[] data){
        this.payload = data;
    }
}
