package com.ml.planik.android.activity.plan.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the events of a laser meter connection, on the connection's own thread.
 */
public interface ConnectionListener {
	void onConnected(MeterDevice device, String name, boolean auto);

	void onClosed(MeterDevice device);

	void onFailed(MeterDevice device, int messageRes);

	void onAlert(MeterDevice device, int icon, int title, int text, BluetoothDevice bluetoothDevice);

	void onDistance(Double distance);
}
