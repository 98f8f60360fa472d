/*
 * Handles plan requests whose files travel as content URIs in clip data. The open action copies
 * the single clip item into a cache file, and the new action saves a default plan. Both then run
 * the version check. The export action copies every clip URI into its own cache file, exports a
 * PNG and a JSON file for each, and returns all results as clip data items holding share URIs with
 * read permission. When the intent has no clip data, the export uses the plan the intent itself
 * describes.
 */
package com.ml.planik.android.activity.api;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import app.core.Entitlements;
import app.core.Entitlements.Feature;
import app.command.PlanParser;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;

import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanSource.PolygonSource;
import com.ml.planik.android.export.ExportManager;
import com.ml.planik.android.export.ExportManager.ExportFormat;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.FileShareUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for "import data" requests.
 *
 * Data for these requests will be uploaded as clip-data. See
 * {@link ApiHandler}.
 */
class ImportApiHandler extends ApiHandler {
	ImportApiHandler(Intent intent, ApiActivity activity) {
		super(intent, activity);
	}

	@Override
	boolean requiresLicense() {
		return false;
	}

	@Override
	public void startTask(Intent resultIntent) {
		new ImportTask(resultIntent, activity).execute();
	}

	@Override
	public void handleRequest() {
		Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(activity));

		if (!entitlements.getPolygon()) {
			entitlements.grantFeatures(Feature.POLYGON.key, "-", true, false);
		}

		String action = intent.getAction();
		String requestId = intent.getStringExtra("requestId");
		if (action == null || requestId == null) {
			activity.showError("Missing action or requestId: " + action + ", " + requestId);
			return;
		}
		// The source is built before the switch and used by the open and new cases. The export
		// task builds its own sources.
		PolygonSource source = new PolygonSource(intent);
		switch (action) {
			case "net.floorplancreator.action.open": {
				// The cache file is allocated first so that the clip item is copied to
				// source.getPath().
				source.allocateCacheFile(activity, null);
				String[] error = new String[1];
				if (copyClipItem(activity, intent, source.getPath(), error)) {
					new ApiActivity.VersionCheckTask(source, activity).execute();
				} else {
					activity.showError(error[0]);
				}
				break;
			}
			case "net.floorplancreator.action.new": {
				source.allocateCacheFile(activity, null);
				source.save(activity, ListActivity.createDefaultPlan(activity));
				new ApiActivity.VersionCheckTask(source, activity).execute();
				break;
			}
			case "net.floorplancreator.action.export": {
				activity.showImportScreen("Exporting...");
				new ImportTask(intent, activity).execute();
				break;
			}
		}
	}

	/**
	 * Simple data import, dispatched through a clip data object.
	 */
	private static class ImportTask extends AsyncTask<Void, Integer, ClipData> {
		private final WeakReference<ApiActivity> activityRef;
		/**
		 * Filled in the constructor only when the intent has no clip data. Otherwise it is filled
		 * in doInBackground from the copied URIs.
		 */
		private final List<PolygonSource> plans = new ArrayList<>();
		private final List<Uri> uris = new ArrayList<>();
		/**
		 * Shared by copyUriToFile, exportItem and onPostExecute. A null ClipData result means the
		 * message is read from here.
		 */
		private final String[] error = new String[1];
		private final Entitlements license;

		private ImportTask(Intent intent, ApiActivity activity) {
			super();
			// With clip data present, only the URIs are used and the intent is not turned into a
			// plan source.
			if (intent.getClipData() == null) {
				plans.add(new PolygonSource(intent));
			} else {
				ClipData clip = intent.getClipData();
				for (int i = 0; i < clip.getItemCount(); i++) {
					uris.add(clip.getItemAt(i).getUri());
				}
			}
			this.license = Entitlements.getInstance(PreferencesStore.getInstance(activity));
			this.activityRef = new WeakReference<>(activity);
		}

		/**
		 * Appends four items whose labels end in the key. Key 2, for example, gives "name2",
		 * "drawing_fpc2", "drawing_png2" and "measurements_json2". Returns false with error[0] set
		 * on any failure.
		 */
		private boolean exportItem(ApiActivity activity, int key, PolygonSource source, List<ClipData.Item> clipData, String[] error) {
			// A true result means the file came from a newer version, and the export stops.
			if (source.unpackFiles(activity)) {
				error[0] = "Newer version detected";
				return false;
			}
			Plan plan = new Plan();
			if (PlanParser.parseStream(source.openStream(), plan, new IdGenerator())) {
				try {
					String prefix = source.getPrefix();

					File png = new File(prefix + "png");
					ExportFormat format;
					if (license.hasBasicAccess() || license.hasPaidFeatures()) {
						format = ExportFormat.IMAGE_PNG;
					} else {
						format = ExportFormat.IMAGE_FREE;
					}
					ExportManager.exportToFile(plan, activity, format, license, png);

					File jsonFile = new File(prefix + "json");
					ExportManager.exportToFile(plan, activity, ExportFormat.JSON, license, jsonFile);

					// The name item carries the title as text with no URI. The other three items
					// carry share URIs for the project, the PNG and the JSON file.
					clipData.add(new ClipData.Item("name" + key, plan.getTitle(), null, null));
					clipData.add(new ClipData.Item("drawing_fpc" + key, null, FileShareUtils.getShareUri(new File(source.getPath()), activity)));
					clipData.add(new ClipData.Item("drawing_png" + key, null, FileShareUtils.getShareUri(new File(png.getAbsolutePath()), activity)));
					clipData.add(new ClipData.Item("measurements_json" + key, null,
							FileShareUtils.getShareUri(new File(jsonFile.getAbsolutePath()), activity)));

					return true;
				} catch (Exception ex) {
					ex.printStackTrace();
					error[0] = "Export failed: " + source.getPath();
					return false;
				}
			} else {
				error[0] = "Error loading project: " + source.getPath();
				return false;
			}
		}

		@Override
		protected ClipData doInBackground(Void... arg0) {
			ApiActivity activity = activityRef.get();
			if (activity == null) {
				error[0] = "Activity closed";
				return null;
			}
			// The IDs come from the activity's intent and are applied to every cache source.
			String requestId = activity.getIntent().getStringExtra("requestId");
			String taskId = activity.getIntent().getStringExtra("taskId");

			for (Uri uri : uris) {
				PolygonSource source = new PolygonSource(null, requestId, taskId);
				// plans is empty whenever URIs are present, so each cache file is suffixed by its
				// index. The first URI gets "0", the second "1", and so on.
				source.allocateCacheFile(activity, String.valueOf(plans.size()));
				// One failed copy ends the task before anything is exported.
				if (!copyUriToFile(activity, uri, source.getPath(), error)) {
					return null;
				}
				plans.add(source);
			}
			// The list is cleared and reused for each plan. Its capacity of 4 matches the four
			// items exportItem adds.
			List<ClipData.Item> clipDataItems = new ArrayList<>(4);

			ClipData clipData = null;
			for (int i = 0, last = plans.size(); i < last; i++) {
				PolygonSource source = plans.get(i);
				clipDataItems.clear();
				if (!exportItem(activity, i, source, clipDataItems, error)) {
					return null;
				}
				for (ClipData.Item item : clipDataItems) {
					// ClipData must be built with an initial item, so the first item creates it
					// and later items are appended.
					if (clipData == null) {
						clipData =
								new ClipData(new ClipDescription("", new String[] { "application/octet-stream" }), item);
					} else {
						clipData.addItem(item);
					}
				}

				// Reports the share of plans done before this one. For 2 plans it reports 0 and
				// then 50.
				publishProgress(i * 100 / plans.size());
			}
			return clipData;
		}

		@Override
		protected void onPostExecute(ClipData clipData) {
			ApiActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			if (clipData == null) {
				activity.showError(error[0]);
			} else {
				Intent intentResult = new Intent();
				intentResult.putExtra("requestId", activity.getIntent().getStringExtra("requestId"));
				intentResult.putExtra("taskId", activity.getIntent().getStringExtra("taskId"));
				intentResult.setClipData(clipData);
				// Lets the receiving app open the content URIs in the returned clip data.
				intentResult.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				activity.finishWithResult(intentResult);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			ApiActivity activity = activityRef.get();
			if (activity != null) {
				activity.updateProgress(progress[0]);
			}
		}
	}
}
