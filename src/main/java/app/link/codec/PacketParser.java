/*
 * Rebuilds one frame at a time from bytes passed to feed. Feed drives a state machine through the
 * header, an optional command byte, the size, the payload and a CRC trailer, and folds each byte
 * into a running CRC. The top two bits of the first byte choose the frame form: 3 leads to a
 * command header, 0 to a status byte, and any other value to the error state. When the CRC over
 * the whole frame comes out zero, isComplete turns true and getPacket builds a packet from the
 * stored fields. No transition leaves STATE_ERROR, and getErrorCode reports why it was entered.
 */
package app.link.codec;

import app.field.MixedFields;
import app.field.PackedBits;
import app.field.ShortField;
import app.protocol.Frame;
import app.util.ByteUtils;
import app.protocol.util.CrcOps;

public class PacketParser {
    private State state;
    private int dataCount;
    private int crc;
    private Frame packet;
    /**
     * Holds the status byte's fields; its first field also serves as the error code, 3 for a CRC
     * mismatch and 6 for payload overflow.
     */
    private MixedFields status;
    /**
     * This array belongs to the caller and must hold at least maxSize bytes, because indexes up to
     * maxSize - 1 are written.
     */
    private final byte[] buffer;
    private boolean complete;
    private byte cmd;
    private int mode;
    /**
     * Width code for the size field: 0 means a one-byte size, 1 means no size or payload, and 2
     * means a two-byte size with a four-byte CRC trailer.
     */
    private int sizeBytes;
    private PackedBits command;
    private ShortField size;
    final private int maxSize;
    private byte crcByte0;
    private byte crcByte1;
    private byte crcByte2;

    enum State {
        STATE_INIT,
        STATE_MODE,
        STATE_STATUS,
        STATE_CMD,
        STATE_SIZE_LSB,
        STATE_SIZE_MSB,
        STATE_DATA,
        STATE_CRC_LSB,
        STATE_CRC_BYTE2,
        STATE_CRC_BYTE3,
        STATE_CRC_MSB,
        STATE_ERROR,
    }

    public PacketParser(byte[] buffer, int maxSize){
        this.status = new MixedFields();
        this.command = new PackedBits();
        this.size = new ShortField();
        this.maxSize = maxSize;
        this.buffer = buffer;
        this.dataCount = 0;
        this.cmd = 0;
        this.state = State.STATE_INIT;
        this.crc = CrcOps.initialCrc;
    }

    /**
     * Only STATE_MODE calls this, and mode is 3 there, so the width always comes from the
     * command's second field.
     */
    private void decodeSizeBytes(int packetInit){
        this.command.setInt(packetInit);
        if(this.mode == 0){
            this.sizeBytes = this.command.first.getValue();
        }
        else {
            this.sizeBytes = this.command.second.getValue();
        }

    }

    // Advances the frame state machine by one received byte and updates the running CRC.
    public void feed(byte data){
        final int packetInit = data & 0xFF;
        boolean isComplete = false;
        // In STATE_INIT the byte only picks the next state; the switch below then handles the same
        // byte as the command or status header.
        if(this.state == State.STATE_INIT){
            this.mode = packetInit >>> 6;
            if(this.mode == 3) {
                this.state = State.STATE_MODE;
            }
            else if(this.mode == 0){
               this.state = State.STATE_STATUS;
           }
            else {
                this.state = State.STATE_ERROR;
            }
        }

        switch (this.state){
            case STATE_MODE -> {
                this.decodeSizeBytes(data);
                if(this.command.fourth.getValue() == 3)
                    this.state = State.STATE_CMD;
                else
                    this.state = State.STATE_ERROR;

            }
            case STATE_STATUS -> {
                this.status.setByte(data);
                final int status = this.status.first.getValue() & (0x01 | 0x02);
                if(status > 0){
                    this.sizeBytes = 0;
                }
                // The third field must be zero; after that, width 0 reads a size, width 2 reads a
                // command byte first, and any other width goes straight to the CRC.
                if(this.status.third.getValue() == 0){
                    if(this.sizeBytes == 0){
                        this.state = State.STATE_SIZE_LSB;
                    }
                    else if(this.sizeBytes == 2){
                        this.state = State.STATE_CMD;
                    }
                    else {
                        this.state = State.STATE_CRC_LSB;
                    }
                }
                else
                    this.state = State.STATE_ERROR;

            }
            case STATE_CMD -> {
                this.cmd = data;
                if(this.sizeBytes == 1)
                    this.state = State.STATE_CRC_LSB;
                else
                    this.state = State.STATE_SIZE_LSB;

            }
            case STATE_SIZE_LSB -> {
                this.size.first.setValue(data);
                if(this.sizeBytes == 2){
                    this.state = State.STATE_SIZE_MSB;
                }
                else{
                    if(this.size.getValue() == 0){
                        this.state = State.STATE_CRC_LSB;
                    }
                    else{
                        this.state = State.STATE_DATA;
                    }
                }
            }
            case STATE_SIZE_MSB -> {
                this.size.second.setValue(data);
                if(this.size.getValue() == 0){
                    this.state = State.STATE_CRC_LSB;
                }
                else{
                    this.state = State.STATE_DATA;
                }
            }
            case STATE_DATA -> {
                // Example: with size 2 the second data byte makes dataCount 2 and moves on to the
                // CRC; with size 100 and maxSize 64, the byte after the 64th stored one ends in
                // error code 6.
                if(this.dataCount < this.size.getValue()){
                    if(this.dataCount < this.maxSize){
                        this.buffer[this.dataCount++] = data;
                        if(this.dataCount == this.size.getValue()){
                            this.state = State.STATE_CRC_LSB;
                        }
                    }
                    else{
                        this.status.first.setValue(6);
                        this.state = State.STATE_ERROR;
                    }
                }
            }
            case STATE_CRC_LSB -> {
                // With width 2 the trailer is four bytes; otherwise this single byte is folded in
                // with crcStep and ends the frame.
                if(this.sizeBytes == 2){
                    this.crcByte0 = data;
                    this.state = State.STATE_CRC_BYTE2;
                }
                else {
                    this.crc = ByteUtils.toInt(CrcOps.crcStep(data, (byte) (this.crc & 0xFF)));
                    isComplete = true;
                }

            }
            case STATE_CRC_BYTE2 -> {
                this.crcByte1 = data;
                this.state = State.STATE_CRC_BYTE3;
            }
            case STATE_CRC_BYTE3 -> {
                this.crcByte2 = data;
                this.state = State.STATE_CRC_MSB;
            }
            case STATE_CRC_MSB -> {
                // The trailer is folded in from the last received byte back to the first.
                this.crc = CrcOps.crcUpdate(data, this.crc);
                this.crc = CrcOps.crcUpdate(this.crcByte2, this.crc);
                this.crc = CrcOps.crcUpdate(this.crcByte1, this.crc);
                this.crc = CrcOps.crcUpdate(this.crcByte0, this.crc);
                isComplete = true;
            }
            case STATE_ERROR -> {

            }
        }

        // A valid frame's CRC, trailer included, comes out as zero; on success the parser returns
        // to STATE_INIT with complete set.
        if(isComplete){
            if(this.crc == 0){
                this.complete = true;
                this.state = State.STATE_INIT;
            }
            else{
                this.status.first.setValue(0x03);
                this.state = State.STATE_ERROR;
            }
        }
        else{
            // Bytes saved as crcByte0 to crcByte2 are skipped because STATE_CRC_MSB folds them in
            // itself; the state tested is the one just entered, so the byte that leads into
            // STATE_CRC_LSB still counts.
            if(this.sizeBytes == 2){
                if(this.state != State.STATE_CRC_BYTE2 && this.state != State.STATE_CRC_BYTE3 && this.state != State.STATE_CRC_MSB){
                    this.crc = CrcOps.crcUpdate(data, this.crc);
                }
            }
            else{
                this.crc = ByteUtils.toInt(CrcOps.crcStep(data, (byte) (this.crc & 0xFF)));
            }
        }
    }

    /**
     * Returns the first status field: 3 after a CRC mismatch, 6 after payload overflow, or the
     * value taken from a received status byte.
     */
    public int getErrorCode(){
        return this.status.first.getValue();
    }

    /**
     * Builds the packet once and returns that same object on later calls; before any frame
     * completes it returns null.
     */
    public Frame getPacket(){
        if(this.packet != null){
            return this.packet;
        }
        if (this.isComplete()){
            if(this.mode == 3){
                final CommandPacket packet = new CommandPacket(this.maxSize);
                packet.setKind(this.cmd);
                packet.setCommandValue(this.command.getValue());
                for (int i = 0; i < this.size.getValue(); ++i) {
                    packet.writeByte(this.buffer[i]);
                }
                this.packet = packet;
            }
            else if(this.mode == 0){
                final StatusPacket packet = new StatusPacket(this.maxSize);
                packet.setKind(this.cmd);
                // The StatusPacket keeps the parser's own MixedFields object, and its mode is the
                // size-width code that PacketWriter switches on.
                packet.setStatus(this.status);
                packet.setMode(this.sizeBytes);
                for (int i = 0; i < this.size.getValue(); ++i) {
                    packet.writeByte(this.buffer[i]);
                }
                this.packet = packet;
            }
        }

        return this.packet;
    }

    public boolean isComplete() {
        synchronized (this) {
            return complete;
        }
    }
}
