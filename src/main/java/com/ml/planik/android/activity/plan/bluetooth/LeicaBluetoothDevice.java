/*
 * Connects to a Bluetooth distance meter over an insecure RFCOMM socket and streams its readings
 * to a ConnectionListener. The constructor creates the socket and starts a background thread at
 * once. That thread connects, reports onConnected, then loops: it sends a request, collects
 * replies until 25 bytes are buffered, and passes any value from parseDistance to onDistance.
 * close clears the running flag and closes the socket, which ends a blocked read. I/O errors
 * raised while running become onAlert after connecting, or onFailed before.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import app.core.HexCodec;
import app.core.StreamUtils;
import pl.logic.houseplancreator.R;

public class LeicaBluetoothDevice implements MeterDevice {
	private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private final ConnectionThread thread;
	private final ConnectionListener listener;
	private final boolean autoConnect;

	public LeicaBluetoothDevice(BluetoothDevice device, final ConnectionListener listener, final boolean autoConnect) {
		this.device = device;
		this.autoConnect = autoConnect;
		this.listener = listener;
		thread = new ConnectionThread();
	}

	/**
	 * Returns the device's own name only when it contains the match text in any letter case, else
	 * null, so a null device or name is rejected too.
	 */
	static String filterDeviceName(BluetoothDevice device) {
		if (device == null)
			return null;
		String name = device.getName();
		if (name == null)
			return null;
		// Only ILDM-150 devices are accepted
		return name.toLowerCase().contains("ildm-150") ? name : null;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

    @Override
	public void close() {
		thread.cancel();
		listener.onClosed(this);
	}

	private class ConnectionThread extends Thread {
		private final BluetoothSocket socket;
		private boolean running = true;
		private InputStream input;
		private OutputStream output;

		/**
		 * If socket creation throws, socket stays null and run reports onFailed instead of
		 * connecting; start is called here, so the thread runs as soon as the outer constructor
		 * builds it.
		 */
		public ConnectionThread() {
			BluetoothSocket s = null;
			try {
				s = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
			} catch (IOException ignore) {
			}
			socket = s;
			start();
		}

		/**
		 * Clearing running before closing the socket means the IOException this close causes in
		 * run is not reported to the listener.
		 */
		private void cancel() {
			running = false;
			if (socket == null) {
				return;
			}
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}

		private void pause(final int millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException ignore) {
			}
		}

		/**
		 * When isRawProtocol is true the request argument is ignored and fixed bytes decoded from
		 * hex are written; otherwise request is written as a string.
		 */
		protected void sendRequest(final String request, OutputStream output, boolean isRawProtocol) throws IOException {
			if (isRawProtocol) {
				StreamUtils.writeBytes(HexCodec.hexToBytes("D5F0E00D"), output);
			} else {
				StreamUtils.writeString(request, output);
			}
		}

		@Override
		public void run() {
			if (socket == null) {
				listener.onFailed(LeicaBluetoothDevice.this, R.string.bt_leica_connect_error);
				return;
			}
			boolean connected = false;
			try {
				socket.connect();
				pause(50);
				connected = true;

				input = socket.getInputStream();
				output = socket.getOutputStream();

				listener.onConnected(LeicaBluetoothDevice.this, device.getName(), autoConnect);

				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				final byte[] temp = new byte[1024];
				while (running) {
					// If the send fails, the error is passed on so the listener is told.
					sendRequest("D5F0E00D", output, false);
					int count = input.read(temp);
					if (count < 0) {
						throw new IOException("End of stream");
					}
					if (count > 0 || buffer.size() > 0) {
						buffer.write(temp, 0, count);

						// Wait until a full 25-byte frame has arrived
						if (buffer.size() < 25) {
							continue;
						}
						byte[] b = buffer.toByteArray();
						Double distance = parseDistance(b);

						if (distance!=null) {
							listener.onDistance(distance);
						}
						// The whole buffer is cleared after each parse, so any bytes beyond the
						// first 25 are discarded with that frame.
						buffer.reset();
						Arrays.fill(temp, (byte) 0);
					}
					pause(20);
				}
				input.close();
				output.close();
			} catch (IOException e) {
				if (connected && running) {
					listener.onAlert(LeicaBluetoothDevice.this, R.drawable.ic_stat_alerts_and_states_error,
							R.string.bt_leica_connect_error, R.string.bt_leica_connect_error, device);
				} else if (running) {
					listener.onFailed(LeicaBluetoothDevice.this, R.string.bt_leica_connect_error);
				}
			}
		}

	}

	/**
	 * Accepts only a frame of at least 25 bytes whose byte 24 is a carriage return and byte 4 is
	 * zero. Bytes 20 to 23 form a signed int that is divided by ten, so 0x000004D2 (1234) gives
	 * 123.4, while values at or below the threshold give null.
	 */
	public Double parseDistance(byte[] b) {
		if (b.length<25) {
			return null;
		} else if (b[24]!='\r') {
			return null;
		}
		if (b[4]!=0) { // Error
			return null;
		}
		// Big-endian value in bytes 20..23
		int part1 = (b[20] << 24) & 0xff000000
				| (b[21] << 16) & 0x00ff0000
				| (b[22] << 8) & 0x0000ff00
				| (b[23] & 0xFF);
		float distance = part1;
		if (distance > -2.6843544E7F) {
			return (double) distance / 10.0;
		}
		return null;
	}
}
