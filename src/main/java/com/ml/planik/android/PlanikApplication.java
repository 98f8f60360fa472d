/*
 * Holds state for the whole process: ProgressTask listeners grouped by activity class name, an
 * active flag, and whether the device language is among the app's languages. The static helpers
 * find this object from an Activity, and do nothing or return false when the application is some
 * other class. onCreate installs crash capture: an uncaught exception is saved to preferences, and
 * a crash saved less than 30 seconds before the next start is sent by a background task. It also
 * fills in first-run units and grid size, migrates an old sound setting, and creates the
 * notification channels.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import app.floorplan.edge.Plan.LengthUnit;

import com.ml.planik.android.activity.list.ApiConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.logic.houseplancreator.R;

public class PlanikApplication extends Application {

	/**
	 * Set in onCreate and stamped on crash reports, both saved and sent.
	 */
	public static int versionCode;
	/**
	 * Guarded by synchronizing on the map itself. Keys are canonical class names, so a new
	 * instance of the same activity class reaches tasks registered by an older one.
	 */
	private final Map<String, List<ProgressTask<?, ?, ?>>> activityListeners = new HashMap<>();
	private boolean active = true;
	private boolean localeSupported = false;

	/**
	 * The list for a class is created on first use; registering the same task twice adds it twice.
	 */
	public static void registerListener(Activity activity, ProgressTask<?, ?, ?> listener) {
		PlanikApplication application = getPlanikApp(activity);
		if (application == null) {
			return;
		}
		synchronized (application.activityListeners) {
			String activityName = activity.getClass().getCanonicalName();
			List<ProgressTask<?,?,?>> listeners = application.activityListeners.get(activityName);
			if (listeners == null) {
				listeners = new ArrayList<>();
				application.activityListeners.put(activityName, listeners);
			}
			listeners.add(listener);
		}
	}

	/**
	 * Hands the given activity to every task registered under its class, for example after the
	 * activity is recreated.
	 */
	public static void dispatchActivity(Activity activity) {
		PlanikApplication application = getPlanikApp(activity);
		if (application == null) {
			return;
		}
		synchronized (application.activityListeners) {
			List<ProgressTask<?, ?, ?>> listeners = application.activityListeners.get(activity.getClass()
					.getCanonicalName());
			if (listeners != null) {
				for (ProgressTask<?, ?, ?> listener : listeners) {
					listener.attachActivity(activity);
				}
			}
		}
	}

	public static void reportCrash(String stack, Context applicationContext) {
		// The report is sent from an AsyncTask background thread using the current versionCode.
		new CrashReportTask(versionCode, applicationContext).execute(stack);
	}

	private static class CrashReportTask extends AsyncTask<String, Void, Void> {
		private final int version;
		private final Context context;

		private CrashReportTask(int version, Context context) {
			this.version = version;
			this.context = context;
		}

		@Override
		protected Void doInBackground(String... params) {
			ApiConnection.sendCrashReport(params[0], version, context);
			return null;
		}
	}

	/**
	 * Channels exist only from API 26 up; on older devices nothing is created. All channels use
	 * low importance.
	 */
	private void createChannel(String channelId, String title) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * Gives each task of this class null, so the tasks stop pointing at the activity.
	 */
	public static void resetActivity(Activity activity) {
		PlanikApplication application = getPlanikApp(activity);
		if (application == null) {
			return;
		}
		synchronized (application.activityListeners) {
			List<ProgressTask<?, ?, ?>> listeners = application.activityListeners.get(activity.getClass()
					.getCanonicalName());
			if (listeners != null) {
				for (ProgressTask<?, ?, ?> listener : listeners) {
					listener.attachActivity(null);
				}
			}
		}
	}

	private static PlanikApplication getPlanikApp(Activity activity) {
		final Application applicationS = activity.getApplication();
		return applicationS instanceof PlanikApplication ? (PlanikApplication) applicationS : null;
	}

	public static boolean isActive(Activity activity) {
		PlanikApplication application = getPlanikApp(activity);
		return application != null && application.active;
	}

	public static boolean isLocaleSupported(Activity activity) {
		PlanikApplication application = getPlanikApp(activity);
		return application != null && application.localeSupported;
	}

	/**
	 * In each list, only the first entry that is the same instance is removed.
	 */
	public static void unregisterListener(ProgressTask<?, ?, ?> listener, Activity activity) {
		PlanikApplication application = getPlanikApp(activity);
		if (application == null) {
			return;
		}
		synchronized (application.activityListeners) {
			for (Map.Entry<String, List<ProgressTask<?, ?, ?>>> activityListeners : application.activityListeners
					.entrySet()) {
				List<ProgressTask<?, ?, ?>> listeners = activityListeners.getValue();
				for (int i = 0; i < listeners.size(); i++) {
					if (listeners.get(i) == listener) {
						listeners.remove(i);
						break;
					}
				}
				// An emptied list is removed from the map, and the scan stops at once, because
				// going on iterating entrySet after removing from the map would break the
				// iterator.
				if (listeners.isEmpty()) {
					application.activityListeners.remove(activityListeners.getKey());
					break;
				}
			}
		}
	}

	public static void setActive(boolean active, Activity activity) {
		PlanikApplication application = getPlanikApp(activity);
		if (application == null) {
			return;
		}
		application.active = active;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        Set<String> locales = new HashSet<>();
        Collections.addAll(locales, getResources().getStringArray(R.array.languageValues));
        // Locales are checked from last to first and stop at the first match; for a list [de, en]
        // with only en supported, en is checked first and gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locs = getResources().getConfiguration().getLocales();
            for (int i = locs.size() - 1; i >= 0; i--) {
                localeSupported = locales.contains(locs.get(i).getLanguage().toLowerCase());
                if (localeSupported) {
                    break;
                }
            }
        } else {
            localeSupported = locales.contains(getResources().getConfiguration().locale.getLanguage().toLowerCase());
        }

        versionCode = 460;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final long crashDate = prefs.getLong("crashDate", 0);
        // With no saved crash, crashDate is 0 and the difference is far above 30000 ms, so a
        // report is sent only for a crash saved within 30 seconds before this start.
        if (new Date().getTime() - crashDate < 30000) {
            new CrashReportTask(prefs.getInt("crashVersion", versionCode), this).execute(prefs
                    .getString("crashStacktrace", null));
            // Clearing the keys keeps the same crash from being sent again on a later start.
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove("crashStacktrace");
            editor.remove("crashDate");
            editor.remove("crashVersion");
            editor.apply();
        }

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Crashes on threads whose name starts with "AdWorker" are neither saved nor
                // passed on to the previous handler.
                if (t.getName().startsWith("AdWorker")) {
                    // do not save crashes from ads
                    return;
                }
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("crashStacktrace", Log.getStackTraceString(e));
                editor.putLong("crashDate", new Date().getTime());
                editor.putInt("crashVersion", versionCode);
                // commit rather than apply, so the write is finished before control passes to the
                // previous handler.
                editor.commit();
                // Chaining to the previous handler keeps the platform's own crash handling.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });
        // migrate preferences
        boolean initialUnits = prefs.getString("units", null) == null;
        // A grid size of 0 counts as unset, as does a missing units string; units and grid default
        // to IMPERIAL and 30.48 in GB or US, and to CM and 100 elsewhere.
        boolean initialGridSize = prefs.getFloat("gridSize", 0.0f) == 0f;
        if (initialUnits || initialGridSize) {
            boolean gbUs = EulaActivity.isInGbOrUs(this);
            SharedPreferences.Editor ed = prefs.edit();
			if (initialUnits) {
				LengthUnit units = gbUs ? LengthUnit.IMPERIAL : LengthUnit.CM;
				ed.putString("units", units.code);
			}
			if (initialGridSize) {
				ed.putFloat("gridSize", gbUs ? 30.48f : 100f);
	        }
	        ed.apply();
        }
        // The old boolean becomes a ringtone string: true gives the default notification URI,
        // false gives an empty string. The old key is removed, so this runs only once.
        if (prefs.contains("bluetoothNotificationSound")) {
            SharedPreferences.Editor ed = prefs.edit();
            boolean sound = prefs.getBoolean("bluetoothNotificationSound", true);
            ed.remove("bluetoothNotificationSound");
            ed.putString("bluetoothNotificationRingtone",
                    sound ? Settings.System.DEFAULT_NOTIFICATION_URI.toString() : "");
            ed.apply();
        }
        // create notification channels
        createChannel("pl.planmieszkania.android.channel.bluetooth", "Laser meter connection");
        createChannel("pl.planmieszkania.android.channel.sync", "Cloud synchronization");
        createChannel("pl.planmieszkania.android.channel.news", "News");
    }
}
