package com.ml.planik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Throttle {

	/**
	 * Records timestamp if last execution happened more than intervalHours ago. Returns <code>true</code> if recorded and action can be executed.
	 */
	public static boolean recordIfIntervalElapsed(Context context, String key, int intervalHours) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		long stamp = prefs.getLong(key, 0);
		// A stored time in the future, from a clock change, also counts as elapsed, so the action
		// cannot stay blocked. Example: interval 24 needs at least 86400 s since the stamp.
		if (now <= stamp || (now - stamp) / 1000 >= intervalHours * 3600L) {
			SharedPreferences.Editor e = prefs.edit();
			e.putLong(key, now);
			e.apply();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return a float preference
	 */
	public static float getFloatPreference(SharedPreferences sharedPreferences, String key, float defValue) {
		float density;
		try {
			density = sharedPreferences.getFloat(key, defValue);
		} catch (ClassCastException e) {
			// value stored as a string
			try {
				density = Float.valueOf(sharedPreferences.getString(key, String.valueOf(defValue)));
			} catch (NumberFormatException nfe) {
				density = 0;
			}
		}
		return density;
	}

}
