package com.ml.planik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Locale;

public class ActivityHelper {

	/**
	 * @return {@code true} if given activity is not being finished and is probably on foreground.
	 */
	public static boolean isActivityAlive(Activity activity) {
		if (activity.isFinishing()) {
			return false;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Checks only the first listed process, taken as this app's, for foreground
			// importance.
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
			return runningProcesses != null && runningProcesses.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		}
		return true;
	}

	/** Applies configured language setting */
	public static void applyLanguage(Activity activity, SharedPreferences sharedPreferences) {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		}
		String newLang = sharedPreferences.getString("language", "auto");
		// "auto" keeps the system locale; anything else is used as a language code.
		if (newLang != null && !"auto".equals(newLang)) {
			// override
			if (!newLang.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
				final Locale locale = new Locale(newLang);
				Locale.setDefault(locale);
				Resources res = activity.getResources();
				Configuration config = res.getConfiguration();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					config.setLocales(new LocaleList(locale));
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					config.setLocale(locale);
				} else {
					config.locale = locale;
				}
				// Updates this activity's resources in place, so it belongs before views are
				// inflated.
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
	}
}
