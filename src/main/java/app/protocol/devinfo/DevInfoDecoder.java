/*
 * Decodes a device-information reply by reading a BasePacket field by field into a DevInfoMessage.
 * The packet is read sequentially, so the call order mirrors the wire layout: four date-code
 * bytes, the serial number, the software revision, six single-byte version numbers (software then
 * hardware, each major, minor, patch) and four TTNr bytes. Reordering any read would shift every
 * later field.
 */
package app.protocol.devinfo;

import app.link.codec.BasePacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageDecoder;
import app.util.ByteUtils;

import java.io.UnsupportedEncodingException;

public class DevInfoDecoder implements MessageDecoder {

    @Override
    public Message2 decode(Frame frame) {
        BasePacket packet;
        if (frame instanceof BasePacket) {
            packet = (BasePacket) frame;
        } else {
            // Only BasePacket offers the sequential read calls used below.
            throw new IllegalArgumentException("Can't create DevInfoMessage from " + frame);
        }

        // Reset the read position so decoding does not depend on earlier reads of the same packet.
        packet.rewind();

        DevInfoMessage devInfoMessage = new DevInfoMessage();

        byte[] dateCode = new byte[4];
        String dateCodeString = "";

        for (int n = 0; n < dateCode.length; n++){
            dateCode[n] = (byte) (packet.readByte());
            dateCodeString += dateCode[n];
        }

        try {
            // ISO-8859-1 maps each byte to exactly one char, so four bytes always give a
            // four-character string; every Java platform must support this charset, so the catch
            // is not expected to run.
            devInfoMessage.setDateCode(new String(dateCode, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        devInfoMessage.setSerialNumber(packet.readCount());

        devInfoMessage.setSwRevision(packet.readInt());
        devInfoMessage.setSwVersionMajor(ByteUtils.toInt(packet.readByte()));
        devInfoMessage.setSwVersionMinor(ByteUtils.toInt(packet.readByte()));
        devInfoMessage.setSwVersionPatch(ByteUtils.toInt(packet.readByte()));
        devInfoMessage.setHwVersionMajor(ByteUtils.toInt(packet.readByte()));
        devInfoMessage.setHwVersionMinor(ByteUtils.toInt(packet.readByte()));
        devInfoMessage.setHwVersionPatch(ByteUtils.toInt(packet.readByte()));

        byte[] TTNr = new byte[4];

        for (int n = 0; n < 4; n++){
            TTNr[n] = (byte) packet.readByte();
        }

        try {
            devInfoMessage.setTtNr(new String(TTNr, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return devInfoMessage;
    }
}
