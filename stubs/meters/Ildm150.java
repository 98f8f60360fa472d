package meters;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for an ILDM-150 laser meter on the far end of a serial link: it answers each poll of
 * the app with a 25-byte frame holding the distance it is told.
 */
public class Ildm150 {
	private final DataInputStream fromApp;
	private final OutputStream toApp;

	/**
	 * Waits for the app's first poll.
	 */
	public Ildm150(InputStream fromApp, OutputStream toApp) throws IOException {
		this.fromApp = new DataInputStream(fromApp);
		this.toApp = toApp;
		readPoll();
	}

	/**
	 * Answers the pending poll with a frame of the distance and the status (0 is OK), then waits
	 * for the next poll, which the app sends once it has read the frame.
	 */
	public void measure(int millimetres, int status) throws IOException {
		byte[] frame = new byte[25];
		frame[4] = (byte) status;
		ByteBuffer.wrap(frame).putInt(20, millimetres);
		frame[24] = '\r';
		toApp.write(frame);
		toApp.flush();
		readPoll();
	}

	private void readPoll() throws IOException {
		byte[] poll = new byte[8];
		fromApp.readFully(poll);
		if (!"D5F0E00D".equals(new String(poll, StandardCharsets.US_ASCII))) {
			throw new IOException("not a poll");
		}
	}
}
