package meters;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for a GLM laser meter speaking the MT protocol on the far end of a serial link: it
 * acknowledges the app's sync request, then sends an EDC frame (command 85, 16 bytes) for each
 * distance it is told and reads the app's answer to it.
 */
public class GlmMeter {
	private final DataInputStream fromApp;
	private final OutputStream toApp;

	/**
	 * Reads the app's request (mode, command, length, payload, checksum) and answers it with an OK
	 * status frame.
	 */
	public GlmMeter(InputStream fromApp, OutputStream toApp) throws IOException {
		this.fromApp = new DataInputStream(fromApp);
		this.toApp = toApp;
		byte[] header = new byte[3];
		this.fromApp.readFully(header);
		this.fromApp.readFully(new byte[header[2] + 1]);
		send(new byte[] {0, 0, 0}, true);
	}

	/**
	 * Sends a frame of the distance; one with a good checksum is answered by the app, whose answer
	 * is awaited.
	 */
	public void measure(float metres, boolean goodChecksum) throws IOException {
		byte[] frame = new byte[20];
		frame[0] = (byte) 0xC0;
		frame[1] = 85;
		frame[2] = 16;
		frame[4] = 1;
		ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putFloat(7, metres);
		send(frame, goodChecksum);
		if (!goodChecksum) {
			return;
		}
		byte[] answer = new byte[3];
		fromApp.readFully(answer);
	}

	private void send(byte[] frame, boolean goodChecksum) throws IOException {
		// CRC-8, polynomial 0xA6, starting at 0xAA, over all but the last byte, which takes it
		int crc = 0xAA;
		for (int i = 0; i < frame.length - 1; i++) {
			crc ^= frame[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0xA6 : crc << 1;
			}
			crc &= 0xff;
		}
		frame[frame.length - 1] = (byte) (goodChecksum ? crc : ~crc);
		toApp.write(frame);
		toApp.flush();
	}
}
