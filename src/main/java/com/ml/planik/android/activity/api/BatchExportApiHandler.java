/*
 * Handles plan requests that name files by path. The export action shows progress and runs a
 * background task that writes a PNG and a JSON file next to every plan in the "paths" extra, then
 * returns their paths. The new and open actions prepare a PolygonSource and start the version
 * check. startTask runs the same export for the single "path" extra of a result intent. The
 * polygon feature is granted before any action is dispatched.
 */
package com.ml.planik.android.activity.api;

import android.content.Intent;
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

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler for "export data" requests.
 *
 * Requests from this handler will export data from the application and return
 * the paths to the exported file. See {@link ApiHandler}.
 */
class BatchExportApiHandler extends ApiHandler {
	BatchExportApiHandler(Intent intent, ApiActivity activity) {
		super(intent, activity);
	}

	@Override
	boolean requiresLicense() {
		return true;
	}

	@Override
	public void startTask(Intent resultIntent) {
		new BatchExportTask(resultIntent, activity, true).execute();
	}

	@Override
	public void handleRequest() {
		final Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(activity));

		// make sure the polygon feature is granted
		if (!entitlements.getPolygon()) {
			entitlements.grantFeatures(Feature.POLYGON.key, "-", true, false);
		}

		String action = intent.getAction();
		String requestId = intent.getStringExtra("requestId");
		// Both values are required. The task reads requestId again and echoes it back in the
		// result.
		if (action == null || requestId == null) {
			activity.showError("Missing action or requestId: " + action + ", " + requestId);
			return;
		}
		PolygonSource source = new PolygonSource(intent);
		// Actions not listed here fall through the switch with no response, so the activity stays
		// open.
		switch (action) {
			case "net.floorplancreator.action.export":
				activity.showImportScreen("Exporting...");
				new BatchExportTask(intent, activity, false).execute();
				break;
			// The new case has no break. After the default plan is saved, control continues into
			// the open case's existence check on the "path" extra and its version check.
			case "net.floorplancreator.action.new":
				source.allocateCacheFile(null, null);
				source.save(activity, ListActivity.createDefaultPlan(activity));
			case "net.floorplancreator.action.open":
				if (new File(intent.getStringExtra("path")).exists()) {
					new ApiActivity.VersionCheckTask(source, activity).execute();
				} else {
					activity.showError("File not found");
				}
				break;
		}
	}

	/**
	 * License-based export for PNG export (may be "free" export)
	 */
	private static class BatchExportTask extends AsyncTask<Void, Integer, String> {
		private final WeakReference<ApiActivity> activityRef;
		private final String requestId;
		private final String taskId;
		private final Entitlements license;
		private final List<String> paths;
		private final List<Map<String, String>> results = new ArrayList<>();
		/**
		 * True when started through startTask, which reads one "path" extra. False for the export
		 * action, which reads the "paths" list.
		 */
		private final boolean isSingle;

		private BatchExportTask(Intent intent, ApiActivity activity, boolean isSingle) {
			this.isSingle = isSingle;
			this.requestId = intent.getStringExtra("requestId");
			this.taskId = intent.getStringExtra("taskId");
			if (isSingle) {
				paths = new ArrayList<>(1);
				paths.add(intent.getStringExtra("path"));
			} else {
				paths = intent.getStringArrayListExtra("paths");
			}
			this.license = Entitlements.getInstance(PreferencesStore.getInstance(activity));
			// The activity is held weakly so the task does not keep a finished activity alive.
			// Each callback checks whether it is still there.
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(Void... arg0) {
			ApiActivity activity = activityRef.get();
			if (activity == null) {
				return "Activity closed";
			}

			for (int i = 0; i < paths.size(); i++) {
				String path = paths.get(i);
				PolygonSource source = new PolygonSource(path, requestId, taskId);
				// A true result means the file came from a newer version. That aborts the whole
				// batch, not just this file.
				if (source.unpackFiles(activity)) {
					return "Newer version detected";
				}
				Plan plan = new Plan();
				if (PlanParser.parseStream(source.openStream(), plan, new IdGenerator())) {
					try {
						String prefix = source.getPrefix();
						File png = new File(prefix + "png");
						ExportFormat format;
						// Full PNG export needs basic access or paid features. Otherwise the free
						// image format is used.
						if (license.hasBasicAccess() || license.hasPaidFeatures()) {
							format = ExportFormat.IMAGE_PNG;
						} else {
							format = ExportFormat.IMAGE_FREE;
						}
						ExportManager.exportToFile(plan, activity, format, license, png);

						File jsonFile = new File(prefix + "json");
						ExportManager.exportToFile(plan, activity, ExportFormat.JSON, license, jsonFile);

						Map<String, String> map = new HashMap<>();
						map.put("name", plan.getTitle());
						map.put("drawing_fpc", source.getPath());
						map.put("drawing_png", png.getAbsolutePath());
						map.put("measurements_json", jsonFile.getAbsolutePath());
						results.add(map);

						// Progress is the share of files done before this one. With 4 paths it
						// reports 0, 25, 50 and 75, and never 100.
						publishProgress(i * 100 / paths.size());
					} catch (Exception ex) {
						// Any failure ends the batch. Results already collected are dropped,
						// because only the error is shown.
						ex.printStackTrace();
						return "Export failed: " + path;
					}
				} else {
					return "Error loading project: " + path;
				}
			}
			// A null return signals success to onPostExecute.
			return null;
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
				// The IDs are echoed from the activity's current intent, not from the intent the
				// task was built from.
				intentResult.putExtra("requestId", activity.getIntent().getStringExtra("requestId"));
				intentResult.putExtra("taskId", activity.getIntent().getStringExtra("taskId"));
				// Single mode flattens the first result into four separate extras. Batch mode
				// sends the whole list of maps as one Serializable "result" extra.
				if (isSingle) {
					Map<String, String> map = results.get(0);
					intentResult.putExtra("name", map.get("name"));
					intentResult.putExtra("drawing_fpc", map.get("drawing_fpc"));
					intentResult.putExtra("drawing_png", map.get("drawing_png"));
					intentResult.putExtra("measurements_json", map.get("measurements_json"));
				} else {
					intentResult.putExtra("result", (Serializable) results);
				}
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
