package com.ml.planik.android.activity.plan.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pl.logic.houseplancreator.R;

/**
 * Connects a paired laser meter and broadcasts each distance it measures locally, as the double
 * extra "value" of an intent matching {@link #VALUE_FILTER}.
 */
public class BluetoothService extends Service implements ConnectionListener {
	private static final String ACTION_VALUE = "pl.planmieszkania.android.intent.action.BLUETOOTH_VALUE";
	public static final IntentFilter VALUE_FILTER = new IntentFilter(ACTION_VALUE);

	private MeterDevice device;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (device == null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				for (BluetoothDevice paired : adapter.getBondedDevices()) {
					if (LeicaBluetoothDevice.filterDeviceName(paired) != null) {
						device = new LeicaBluetoothDevice(paired, this, false);
						return START_NOT_STICKY;
					}
					if (GlmBluetoothDevice.filterDeviceName(paired) != null) {
						device = new GlmBluetoothDevice(paired, this);
						return START_NOT_STICKY;
					}
				}
			}
			BluetoothNotifier.notify(this, android.R.drawable.stat_sys_data_bluetooth, R.string.bt_title,
					R.string.bt_not_found);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (device != null) {
			device.close();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnected(MeterDevice device, String name, boolean auto) {
		BluetoothNotifier.notify(this, android.R.drawable.stat_sys_data_bluetooth, R.string.bt_title,
				R.string.bt_connected);
	}

	@Override
	public void onClosed(MeterDevice device) {
		this.device = null;
		stopSelf();
	}

	@Override
	public void onFailed(MeterDevice device, int messageRes) {
		BluetoothNotifier.notify(this, android.R.drawable.stat_sys_data_bluetooth, R.string.bt_title, messageRes);
		device.close();
	}

	@Override
	public void onAlert(MeterDevice device, int icon, int title, int text, BluetoothDevice bluetoothDevice) {
		BluetoothNotifier.notify(this, icon, title, text);
		device.close();
	}

	@Override
	public void onDistance(Double distance) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_VALUE).putExtra("value",
				distance.doubleValue()));
	}
}
