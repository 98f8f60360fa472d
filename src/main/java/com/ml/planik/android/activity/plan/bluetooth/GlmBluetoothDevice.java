package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import app.comm.protocol.util.fsm.exception.StateMachineException;
import app.link.codec.PacketParser;
import app.link.codec.PacketWriter;
import app.link.codec.StatusPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.statemachine.SlaveMasterStateMachine;
import com.bosch.mtprotocol.glm100C.message.FrameFactoryImpl;
import com.bosch.mtprotocol.glm100C.message.SimpleResponse;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCMessageFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import pl.logic.houseplancreator.R;

/**
 * A GLM laser meter speaking the MT protocol over a serial (SPP) link: as master the app asks the
 * meter to send each measurement, then as slave it answers every EDC frame the meter sends.
 */
public class GlmBluetoothDevice extends Thread implements MeterDevice {
	private static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte EDC_COMMAND = 85;
	private static final int MAX_FRAME = 255;

	private final BluetoothDevice device;
	private final ConnectionListener listener;
	private final SlaveMasterStateMachine state = new SlaveMasterStateMachine();
	private volatile boolean running = true;
	private BluetoothSocket socket;

	public GlmBluetoothDevice(BluetoothDevice device, ConnectionListener listener) {
		this.device = device;
		this.listener = listener;
		start();
	}

	static String filterDeviceName(BluetoothDevice device) {
		String name = device.getName();
		return name != null && name.toLowerCase().contains("glm") ? name : null;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public void close() {
		running = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignore) {
		}
		listener.onClosed(this);
	}

	private static void send(Message2 message, OutputStream output) throws IOException {
		byte[] buffer = new byte[MAX_FRAME + 4];
		output.write(buffer, 0, new PacketWriter(new FrameFactoryImpl().encode(message)).encode(buffer));
	}

	@Override
	public void run() {
		boolean connected = false;
		try {
			socket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
			socket.connect();
			connected = true;
			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();
			listener.onConnected(this, device.getName(), false);

			EDCOutputMessage autoSync = new EDCOutputMessage();
			autoSync.setFlagOne(1);
			state.fireEvent("INITIALIZE_MASTER");
			state.fireEvent("SEND_START");
			send(autoSync, output);
			state.fireEvent("SEND_FINISH");

			PacketParser parser = new PacketParser(new byte[MAX_FRAME], MAX_FRAME);
			int data;
			while (running && (data = input.read()) >= 0) {
				parser.feed((byte) data);
				if (parser.isComplete()) {
					Frame frame = parser.getPacket();
					if (frame instanceof StatusPacket) {
						// the meter's answer to the sync request
						state.fireEvent("RECEIVE_FINISH");
						state.fireEvent("SWITCH_TO_SLAVE");
					} else if (frame.getKind() == EDC_COMMAND) {
						state.fireEvent("RECEIVE_START");
						EDCInputMessage message = (EDCInputMessage) new EDCMessageFactory().decode(frame);
						// metres to centimetres
						listener.onDistance(message.getResult() * 100.0);
						send(new SimpleResponse(), output);
						state.fireEvent("RECEIVE_FINISH");
					}
				}
				// a frame read whole or refused (bad checksum or status) makes room for the next
				if (parser.isComplete() || parser.getErrorCode() != 0) {
					parser = new PacketParser(new byte[MAX_FRAME], MAX_FRAME);
				}
			}
			if (running) {
				close();
			}
		} catch (IOException | StateMachineException e) {
			if (connected && running) {
				listener.onAlert(this, R.drawable.ic_stat_alerts_and_states_error, R.string.bt_leica_connect_error,
						R.string.bt_leica_connect_error, device);
			} else if (running) {
				listener.onFailed(this, R.string.bt_leica_connect_error);
			}
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ignore) {
			}
		}
	}
}
