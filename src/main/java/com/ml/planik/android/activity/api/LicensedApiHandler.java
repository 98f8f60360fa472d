/*
 * Serves partner requests tied to a customer id. handleRequest requires a UserId extra and checks
 * the partner license cached in the default shared preferences. A background LicenseTask fetches
 * it from the "partner" endpoint when it is missing, marked "ko" or a year old, and a "ko" license
 * rejects the request. The new and open actions build a PartnerSource and run the version check.
 * startTask exports one PNG per level plus JSON floor metadata and returns them, with the project
 * file, as shared clip data.
 */
package com.ml.planik.android.activity.api;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.core.Entitlements;
import app.core.Geometry;
import app.command.PlanParser;
import app.floorplan.edge.Level;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;
import plan.export.JsonExporter;

import com.ml.planik.android.activity.list.ApiConnection;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanSource.PartnerSource;
import com.ml.planik.android.export.ExportManager;
import com.ml.planik.android.export.ExportManager.ExportFormat;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.FileShareUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * API handling for licensed external partners.
 */
class LicensedApiHandler extends ApiHandler {
	/**
	 * Written into the intent as the "customer" extra for PartnerSource and sent in the license
	 * request.
	 */
	private final int customerId;

	LicensedApiHandler(Intent intent, ApiActivity activity, int customerId) {
		super(intent, activity);
		this.customerId = customerId;
	}

	@Override
	boolean requiresLicense() {
		return false;
	}

	@Override
	public void startTask(Intent resultIntent) {
		new ExportTask(activity).execute(resultIntent);
	}

	@Override
	public void setTimeout(long timeoutMillis) {
	}

	@Override
	public void handleRequest() {
		String userId = intent.getStringExtra("UserId");
		if (Geometry.isBlank(userId)) {
			activity.showError("Missing UserId value");
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String gpLic = prefs.getString("gpLic", null);
		boolean isKo = "ko".equals(gpLic);
		// refresh the license when it is missing, rejected or older than a year
		if (isKo || gpLic == null || prefs.getLong("gpLicDate", 0L) + 365 * 24 * 3600 * 1000L < new Date().getTime()) {
			new LicenseTask(this).execute(userId);
		}
		// Only "ko" blocks the request. A missing license starts a refresh but lets this request
		// go on.
		if (isKo) {
			activity.showError("Missing license. Refreshing license information. Please try again in a moment...");
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			activity.showError("Missing action");
			return;
		}
		// Must be set before PartnerSource reads the intent below.
		intent.putExtra("customer", customerId);
		PartnerSource source = new PartnerSource(intent);
		// Actions other than new and open do nothing here. Exporting goes through startTask.
		switch (action) {
			case "net.floorplancreator.action.new":
				source.allocateCacheFile(activity);
				source.save(activity, ListActivity.createDefaultPlan(activity));
				new ApiActivity.VersionCheckTask(source, activity).execute();
				break;
			case "net.floorplancreator.action.open":
				source.allocateCacheFile(activity);
				String[] error = new String[1];
				if (copyClipItem(activity, intent, source.getPath(), error)) {
					new ApiActivity.VersionCheckTask(source, activity).execute();
				} else {
					activity.showError(error[0]);
				}
				break;
		}
	}

	/**
	 * Exports the project and one PNG image per level in an asynchronous task.
	 */
	private static class ExportTask extends AsyncTask<Intent, Integer, String> {
		private final WeakReference<ApiActivity> activityRef;
		/**
		 * The export fields are written in doInBackground and read in onPostExecute, which
		 * AsyncTask runs afterwards on the main thread.
		 */
		private ArrayList<Uri> imageUris = new ArrayList<>();
		private String metaData;
		private String filePath;

		private ExportTask(ApiActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(Intent... arg0) {
			ApiActivity activity = activityRef.get();
			if (activity == null) {
				return "Activity closed";
			}

			// The result intent passed to execute by startTask.
			PartnerSource source = new PartnerSource(arg0[0]);
			if (source.unpackFiles(activity)) {
				return "Newer version detected";
			}
			filePath = source.getPath();
			Plan plan = new Plan();
			if (PlanParser.parseStream(source.openStream(), plan, new IdGenerator())) {
				try {
					String baseName = source.withoutExtension();
					for (Level level : plan.getLevels()) {
						// Each level is selected before its export so that the image shows that
						// level. Level index 1, for example, gives "<base>_1.png".
						plan.selectLevel(level.getId());
						File file = new File(baseName + "_" + level.getIndex() + ".png");
						// The license argument is null, and the full PNG format is always used.
						ExportManager.exportToFile(plan, activity, ExportFormat.IMAGE_PNG, null, file);
						imageUris.add(FileShareUtils.getShareUri(file, activity));
					}
					metaData = JsonExporter.floorsToJson(plan, false).toString();
					return null;
				} catch (Exception ex) {
					ex.printStackTrace();
					return "Export failed: " + source.getPath();
				}
			} else {
				return "Error loading project: " + source.getPath();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			ApiActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			if (error != null) {
				activity.showError(error);
			} else {
				Intent intentResult = new Intent();
				ClipDescription description =
						new ClipDescription("", new String[] { "application/octet-stream" });
				Uri uri = FileShareUtils.getShareUri(new File(filePath), activity);

				// The project file comes first, labelled "ProjectFile", followed by "image0",
				// "image1" and so on in level order.
				ClipData.Item item = new ClipData.Item("ProjectFile", null, uri);
				ClipData clipData = new ClipData(description, item);

				int i = 0;
				for (Uri imgUri : imageUris) {
					String name = "image" + i++;
					clipData.addItem(new ClipData.Item(name, null, imgUri));
				}

				intentResult.setClipData(clipData);
				intentResult.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intentResult.putExtra("MetaData", metaData);
				activity.finishWithResult(intentResult);
			}
		}
	}

	/**
	 * Retrieves the specific license for the customer in an asynchronous task.
	 */
	private static class LicenseTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the handler, not the activity. The handler's activity field is reached through it.
		 */
		private final WeakReference<LicensedApiHandler> activityRef;

		private LicenseTask(LicensedApiHandler activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(String... userIds) {
			try {
				LicensedApiHandler activity = activityRef.get();
				if (activity == null) {
					return null;
				}

				JSONObject request = new JSONObject();
				// The request body sends the customer id, with the UserId value under the "email"
				// key.
				request.put("customer", activity.customerId);
				request.put("email", userIds[0]);

				ApiConnection conn = new ApiConnection("partner", activity.activity);
				conn.writeString(request.toString());
				return conn.readResponse();
			} catch (Exception ex) {
				// Any failure, including a network error, returns null, and onPostExecute then
				// stores nothing.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String jsonLicense) {
			LicensedApiHandler activity = activityRef.get();
			if (activity == null) {
				return;
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.activity);
			SharedPreferences.Editor editor = prefs.edit();
			if (jsonLicense != null) {
				// The license string is saved even when it grants nothing. The date is updated
				// only when some feature was granted, so otherwise the license stays stale and is
				// fetched again on the next request.
				editor.putString("gpLic", jsonLicense);
				Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(prefs));
				if (!entitlements.grantFeatures(jsonLicense, "c:" + activity.customerId, true, true).isEmpty()) {
					editor.putLong("gpLicDate", new Date().getTime());
				}
				// apply writes the preferences asynchronously.
				editor.apply();
			}
		}
	}
}
