/*
 * Fetches a one-line JSON news message from a server and may show it as a notification.
 * doInBackground is gated by Throttle and returns the raw line, or null on any failure.
 * onPostExecute parses it and skips an id already shown within two days. It then records the id,
 * time and action2 in default preferences and applies four optional entitlement filters. If the
 * message passes, it posts a notification that opens ListActivity with the action as an extra.
 */
package com.ml.planik.android.activity.list;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.core.Entitlements;
import app.core.Geometry;
import app.render.AppServices.BytesEncoder;

import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.Throttle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import pl.logic.houseplancreator.R;

class NewsNotificationTask extends AsyncTask<Void, Void, String> {
	/**
	 * Held weakly so the task does not keep the caller alive; each callback returns early once it
	 * has been cleared.
	 */
	private final WeakReference<Context> contextRef;

	NewsNotificationTask(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		Context context = contextRef.get();
		if (context == null) {
			return null;
		}
		if (!Throttle.recordIfIntervalElapsed(context, "notifications_last", 240)) {
			// Too soon to show again.
			return null;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String email = prefs.getString("syncEmail", null);
		// A blank or missing address is not encoded; null becomes the empty string below.
		if (!Geometry.isBlank(email)) {
			email = BytesEncoder.encode(email.getBytes());
		}

		BufferedReader in = null;
		try {
			if (email == null) {
				email = "";
			}
			String pkg = context.getPackageName();
			// The base URL can be overridden by the planner.news system property; one package
			// fetches a fixed path, the others send package, version code and encoded email as
			// query parameters.
			String url = System.getProperty("planner.news", "https://messages.example/");
			if ("pl.planmieszkania.android".equalsIgnoreCase(pkg)) {
				url += "message-play.png";
			} else {
				url += "message-play.php?id=" + pkg + "&m=137&a=" + PlanikApplication.versionCode + "&e=" + email;
			}
			in = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
			String line;
			// Only the first line is read, so the whole JSON object must arrive on one line.
			line = in.readLine();
			return line;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			return;
		}
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			// getInt and getString throw JSONException when a required field is missing, which is
			// caught below, so no notification is shown.
			int id = json.getInt("id");
			String ticker = json.getString("ticker");
			String title = json.getString("title");
			String message = json.getString("message");
			String action = json.getString("action");
			String hasAll = json.optString("hasAll", null);
			String hasAny = json.optString("hasAny", null);
			String notAll = json.optString("notAll", null);
			String notAny = json.optString("notAny", null);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int prevId = prefs.getInt("notifications_id", -1);
			long prevTime = 0;
			// For a new id, prevTime stays 0, so diff is large and the check passes. If the same
			// id was shown 30 hours ago, 108,000 s is below 172,800 s (two days) and the method
			// returns.
			if (prevId == id) {
				prevTime = prefs.getLong("notifications_time", 0);
			}
			long diff = System.currentTimeMillis() - prevTime;
			if (diff / 1000.0 < 2 * 24 * 60 * 60) {
				return;
			}

			// Saved before the entitlement filters, so a filtered-out message still counts as
			// shown for the two-day check.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("notifications_id", id);
			edit.putLong("notifications_time", System.currentTimeMillis());
			edit.putString("notifications_action", json.optString("action2"));
			edit.apply();

			// Check Entitlements.
			{
				Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(prefs));
				boolean matches = false;
				// hasAll: every listed entitlement must be valid.
				if (hasAll != null) {
					for (String negative : hasAll.split(",")) {
						if (!entitlements.isValid(negative)) {
							return;
						}
					}
				}
				// hasAny: at least one listed entitlement must be valid.
				if (hasAny != null) {
					matches = false;
					for (String negative : hasAny.split(",")) {
						matches = entitlements.isValid(negative);
						if (matches) {
							break;
						}
					}
					if (!matches) {
						return;
					}
				}

				// notAll: none of the listed entitlements may be valid.
				if (notAll != null) {
					for (String negative : notAll.split(",")) {
						if (entitlements.isValid(negative)) {
							return;
						}
					}
				}

				// notAny: at least one must be invalid. With "a,b" where a is valid and b is not,
				// b sets matches and the message passes.
				if (notAny != null) {
					matches = false;
					for (String negative : notAny.split(",")) {
						matches = !entitlements.isValid(negative);
						if (matches) {
							break;
						}
					}
					if (!matches) {
						return;
					}
				}
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pl.planmieszkania.android.channel.news")
					.setAutoCancel(true)
					.setTicker(ticker)
					.setSmallIcon(R.drawable.ic_stat_home)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title)
					.setContentText(message)
					.setColor(Color.WHITE);

			Intent launchIntent = new Intent(context, ListActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(ListActivity.class);
			stackBuilder.addNextIntent(launchIntent);
			// The action extra goes on the intent at index 0 of the built stack.
			launchIntent = stackBuilder.editIntentAt(0);
			launchIntent.putExtra("notificationAction", action);

			// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
			// code 0, so the newest action is delivered.
			builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
			NotificationManager mNotifyMgr =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotifyMgr != null) {
				// A fixed id of 0 makes a newer message replace the previous notification instead
				// of adding another one.
				mNotifyMgr.notify(0, builder.build());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
