/*
 * An API variant that needs the license gate, so ApiActivity refuses it on Android 11 and later
 * and makes sure of file permission before it runs. Its reply carries absolute file paths: the
 * project path, the list of per-level PNG paths and JSON metadata. handleRequest checks UserId,
 * refreshes the partner license in the background when it is missing, "ko" or older than 365 days,
 * grants the polygon feature, and then acts on the intent action. The editor's or the list's
 * return comes back through startTask or setTimeout, and both run FileExportTask.
 */
package com.ml.planik.android.activity.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.core.Entitlements;
import app.core.Entitlements.Feature;
import app.core.Geometry;
import app.command.PlanParser;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import plan.export.JsonExporter;

import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.activity.list.ApiConnection;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanSource.CabSource;
import com.ml.planik.android.activity.plan.PlanSource.ProjectIdSource;
import com.ml.planik.android.export.ExportManager;
import com.ml.planik.android.export.ExportManager.ExportFormat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * This API can be called by app on the same device. It uses file path access
 * with replies containing file paths.
 */
class FilePathApiHandler extends ApiHandler {

  FilePathApiHandler(Intent intent, ApiActivity activity) {
    super(intent, activity);
  }

  @Override
  boolean requiresLicense() {
    // Returning true makes ApiActivity apply the Android 11 refusal and the file permission check
    // before handleRequest.
    return true;
  }

  @Override
  public void startTask(Intent data) {
    new FileExportTask(activity).execute(data);
  }

  @Override
  public void setTimeout(long id) {
    // Loads the picked project by id, saves it over the cache file set up from the original
    // request, and exports it as if the editor had returned it.
    ProjectIdSource projectIdSource = new ProjectIdSource(id,
        activity);
    Plan plan = new Plan();
    if (PlanParser.parseStream(projectIdSource.openStream(), plan,
        new IdGenerator())) {
      projectIdSource.applyToPlan(plan);
    } else {
      activity.showError("Problem loading the project");
      return;
    }

    CabSource source = new CabSource(intent);
    source.allocateCacheFile(null);
    source.save(activity, plan);
    
    Intent data = new Intent();
    source.fillIntent(data);
    startTask(data);
  }

  @Override
  public void handleRequest() {
    String customerId = intent.getStringExtra("UserId");
    if (Geometry.isBlank(customerId)) {
      activity.showError("Missing UserId value");
      return;
    }

    // check for partner license
    SharedPreferences sharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(activity);
    String licenceType = sharedPreferences.getString("cabLic", null);
    boolean clearLicence = "ko".equals(licenceType);
    // A missing cabLicDate reads as 0, and adding 365 days (31,536,000,000 ms) to 0 is always in
    // the past, so the first call always starts a license refresh.
    if (clearLicence || licenceType == null
        || sharedPreferences.getLong("cabLicDate", 0)
            + 31536000000L < new Date().getTime()) {
      new LicenseCheckTask(this).execute(customerId);
    }
    // A "ko" answer refuses this request while the refresh runs, so the caller must retry.
    if (clearLicence) {
      activity.showError(
          "Missing license. Refreshing license information. Please try again in a moment...");
      return;
    }

    Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(sharedPreferences));
    if (!entitlements.getPolygon()) {
      entitlements.grantFeatures(Feature.POLYGON.key, "cab", true, false);
    }
    
    String action = intent.getAction();
    if (action == null) {
      activity.showError("Missing action");
      return;
    }

    CabSource source = new CabSource(intent);
    switch (action) {
    // There is no break here, so the newly saved default plan falls through to the "open" case and
    // gets its file check and version task.
    case "net.floorplancreator.action.new":
      source.allocateCacheFile(null);
      source.save(activity, ListActivity.createDefaultPlan(activity));
    case "net.floorplancreator.action.open":
      // For "open", the project path named in the request must already exist on disk.
      if (!new File(source.getPath()).exists()) {
        activity.showError("File not found");
      } else {
        new ApiActivity.VersionCheckTask(source, activity).execute();
      }
      break;
    case "net.floorplancreator.action.pick":
      Intent listIntent = new Intent(activity, ListActivity.class);
      listIntent.setAction("pick_project");
      // Request code 42 returns the picked id through setTimeout.
      activity.startActivityForResult(listIntent,
          42);
      break;
    }
  }

  private static class FileExportTask
      extends AsyncTask<Intent, Integer, String> {

    private final WeakReference<ApiActivity> activityRef;
    private String projectPath;
    private ArrayList<String> imageFiles = new ArrayList<>();
    private String metaData;

    private FileExportTask(ApiActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(Intent... intents) {
      ApiActivity activity = activityRef.get();
      if (activity == null) {
        return "Activity closed";
      }

      CabSource source = new CabSource(intents[0]);

      // unpack the source files
      if (source.unpackFiles(activity)) {
        return "Newer version detected";
      }
      projectPath = source.getPath();

      Plan plan = new Plan();

      if (!PlanParser.parseStream(source.openStream(), plan,
          new IdGenerator())) {
        return "Error loading project: " + source.getPath();
      }

      try {
        String base = source.withoutExtension();
        for (Level level : plan.getLevels()) {
          plan.selectLevel(level.getId());
          // One PNG per level, named from the project path without its extension plus "_" and the
          // level index.
          File file = new File(base + "_" + level.getIndex() + ".png");

          // Export plan image
          ExportManager.exportToFile(plan, activity,
              ExportFormat.IMAGE_PNG, null, file);
          // Absolute paths are stored in level order, so the caller can match them to the levels
          // in the MetaData JSON.
          imageFiles.add(file.getAbsolutePath());
        }
        metaData = JsonExporter.floorsToJson(plan, true).toString();

      } catch (Exception e) {
        e.printStackTrace();
        return "Export failed: " + source.getPath();
      }
      return null;
    }

    @Override
    protected void onPostExecute(String msg) {
      ApiActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      if (msg != null) {
        activity.showError(msg);
      } else {
        Intent result = new Intent();
        result.putExtra("ProjectFile", projectPath);
        // No putExtra overload takes an ArrayList, so Java picks the Serializable one and the list
        // travels as a Serializable extra.
        result.putExtra("ImageFiles", imageFiles);
        result.putExtra("MetaData", metaData);
        activity.finishWithResult(result);
      }
    }
  }

  /**
   * Checks and records the partner license status.
   */
  private static class LicenseCheckTask
      extends AsyncTask<String, Void, String> {

    private final WeakReference<FilePathApiHandler> activityRef;

    private LicenseCheckTask(FilePathApiHandler activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(String... params) {
      try {
        JSONObject data = new JSONObject();
        data.put("customer", "2");
        data.put("email", params[0]);

        FilePathApiHandler handler = activityRef.get();
        // A null context is passed when the handler has already been collected.
        ApiConnection connection = new ApiConnection("partner",
            handler == null ? null : handler.activity);
        connection.writeString(data.toString());
        return connection.readResponse();
      } catch (Exception e) {
        return null;
      }
    }

    @Override
    protected void onPostExecute(String result) {
      FilePathApiHandler activity = activityRef.get();
      if (activity == null) {
        return;
      }

      SharedPreferences sharedPreferences = PreferenceManager
          .getDefaultSharedPreferences(activity.activity);
      SharedPreferences.Editor edit = sharedPreferences.edit();
      // "cab" renews the license date, "ko" removes the polygon feature, and every non-null answer
      // is stored in cabLic. A failed request returns null and changes nothing.
      if ("cab".equals(result)) {
        edit.putLong("cabLicDate", new Date().getTime());
      } else if ("ko".equals(result)) {
        // remove polygon feature
        Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(sharedPreferences));
        entitlements.restorePurchases(Feature.POLYGON.key);
      }
      if (result != null) {
        edit.putString("cabLic", result);
      }
      edit.apply();
    }

  }
}
