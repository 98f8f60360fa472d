package com.ml.planik.android.activity.plan.bluetooth;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import pl.logic.houseplancreator.R;

/**
 * Notifications of the laser meter connection, sounding the ringtone chosen in the settings.
 */
public class BluetoothNotifier {
	private static final String CHANNEL = "pl.planmieszkania.android.channel.bluetooth";

	public static void notifyValueChanged(Context context) {
		notify(context, android.R.drawable.stat_sys_data_bluetooth, R.string.bt_title,
				R.string.bt_value_received);
	}

	public static void notifyValueUsed(Context context) {
		notify(context, android.R.drawable.stat_sys_data_bluetooth, R.string.bt_title,
				R.string.bt_value_used);
	}

	static void notify(Context context, int icon, int title, int text) {
		String ringtone = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"bluetoothNotificationRingtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(icon)
				.setContentTitle(context.getString(title))
				.setContentText(context.getString(text))
				.setAutoCancel(true);
		if (!ringtone.isEmpty()) {
			builder.setSound(Uri.parse(ringtone));
		}
		NotificationManagerCompat.from(context).notify(CHANNEL, 0, builder.build());
	}
}
