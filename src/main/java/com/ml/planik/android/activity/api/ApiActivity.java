/*
 * Picks an ApiHandler for each incoming request and lets it drive the work. A DrawingId query
 * parameter in the intent data selects the handler; otherwise the calling package's name does, and
 * callers not listed in the switch are refused. Handlers report back through showError,
 * finishWithResult, showImportScreen and updateProgress. Results of the activities they launch
 * return through onActivityResult: request code 66 passes the returned intent to startTask, and
 * code 42 passes the picked project id to setTimeout. VersionCheckTask unpacks a project off the
 * main thread and then opens the plan editor with code 66, which closes that loop.
 */
package com.ml.planik.android.activity.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ml.planik.android.Permissions;
import com.ml.planik.android.Permissions.PermissionRequest;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.plan.PlanSource.FileSource;

import java.lang.ref.WeakReference;

import pl.logic.houseplancreator.R;

/**
 * API entry points.
 * 
 * <p>
 * Client package name must be whitelisted.
 */
public class ApiActivity extends Activity {

  static int version = 2;

  /**
   * Chosen once in onCreate and stays null for a refused caller, in which case onCreate finishes
   * before any handler method runs.
   */
  private ApiHandler handler;
  
  private ProgressBar progressBar;
  
  /**
   * Cancels the call with the message in the "error" extra and finishes. Callers return right
   * after, because the activity is already closing.
   */
  void showError(String msg) {
    Intent result = new Intent();
    result.putExtra("error", msg);
    
    setResult(Activity.RESULT_CANCELED, result);
    finish();
  }
  
  /**
   * A null result still reports RESULT_OK, just without data.
   */
  void finishWithResult(Intent result) {
    if (result == null) {
      setResult(Activity.RESULT_OK);
    } else {
      setResult(Activity.RESULT_OK, result);
    }
    finish();
  }
  
  void showImportScreen(String description) {
    setContentView(R.layout.import_activity);
    
    progressBar = (ProgressBar) findViewById(R.id.import_progress);
    // A maximum of 100 makes the values given to updateProgress percentages.
    progressBar.setMax(100);
    ((TextView) findViewById(R.id.import_label)).setText(description);
  }
  
  void updateProgress(int result) {
    // Progress that arrives before showImportScreen has created the bar is dropped instead of
    // failing.
    if (progressBar != null) {
      progressBar.setProgress(result);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    if (resultCode == RESULT_OK && requestCode == 66) {
      // AsyncTask to unpack the files and check version
      handler.startTask(data);
    } else if (resultCode == RESULT_OK && requestCode == 42) {
      // The id is -1 when the picker returned no "id" extra.
      handler.setTimeout(data.getLongExtra("id", -1));
    } else {
      // Any other request code, or any result that is not OK, cancels the whole API call.
      showError("Cancelled");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }

    Uri cid = intent.getData();
    // This check runs before the package whitelist, so a DrawingId request selects IfsDocumentApi
    // whatever the caller is.
    if (cid != null && cid.getQueryParameter("DrawingId") != null) {
      handler = new IfsDocumentApi(intent, this);
    }

    if (handler == null) {
      // getCallingPackage is non-null only when the caller used startActivityForResult, so the
      // calling activity's package is tried next.
      String callingPackage = getCallingPackage();
      if (callingPackage == null) {
        ComponentName callingActivity = getCallingActivity();
        if (callingActivity != null) {
          callingPackage = callingActivity.getPackageName();
        }
      }
      if (callingPackage == null) {
        showError("Cannot read caller package name");
        return;
      }
      switch (callingPackage) {
      case "com.gsgroup.handyman":
        handler = new LicensedApiHandler(intent, this, 14);
        break;
      case "se.meps.damageinspection":
        // An "nofs" extra equal to "1" selects the content-URI variant; any other value selects
        // file paths.
        handler = "1".equals(intent.getStringExtra("nofs")) ? new ContentUriApiHandler(
            intent, this) : new FilePathApiHandler(intent, this);
        break;
      case "com.polygon.mobile":
        handler = "1".equals(intent.getStringExtra("nofs")) ? new ImportApiHandler(
            intent, this) : new BatchExportApiHandler(intent, this);
        break;
      default:
        // The handler stays null, so the null check below finishes the activity after this error
        // result is set.
        showError("Package " + callingPackage + " not authorized to use the API");
      };
    }
    // A version request is answered here, before settings are loaded or any license check runs.
    if (handler != null && handler.handleVersionRequest()) {
      finish();
      return;
    }

    SharedPreferences sharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Settings are loaded before the handler runs so that the plan code it calls uses the current
    // preferences.
    PlanMieszkaniaActivity.loadSettings(sharedPreferences, this);

    if (handler == null) {
      finish();
    } else if (handler.requiresLicense() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      showError("Please upgrade client app to handle Android 11");
      finish();
    } else if (handler.requiresLicense() && !Permissions.ensurePermission(this, PermissionRequest.FILE_OPEN)) {
      finish();
    } else if (savedInstanceState == null) {
      handler.handleRequest();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (Permissions.handleRequestResult(this,
        findViewById(R.id.coordinatorLayout), requestCode, grantResults)) {
    // The permission was granted, so the request that onCreate held back runs now.
    case FILE_OPEN:
      handler.handleRequest();
      break;
    case NONE:
      showError("User did not grant permission to access filesystem");
    default:
    }
  }

  /**
   * Checks the project version in the background, then opens the plan editor.
   */
  static class VersionCheckTask extends AsyncTask<Void, Void, String> {

    private final FileSource projectSource;
    private final WeakReference<ApiActivity> activityRef;

    VersionCheckTask(FileSource projectSource, ApiActivity activity) {
      this.projectSource = projectSource;
      activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(Void... params) {
      // The weak reference keeps the task from holding a closed activity in memory. If the
      // activity is gone, nothing is unpacked and onPostExecute returns early.
      Context context = activityRef.get();
      if (context != null && projectSource.unpackFiles(context)) {
        return "Newer version detected";
      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      ApiActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      if (result != null) {
        activity.showError(result);
      } else {
        Intent intent = new Intent(activity, PlanMieszkaniaActivity.class);
        projectSource.fillIntent(intent);
        // Request code 66 sends the editor's OK result back to the handler's startTask.
        activity.startActivityForResult(intent,
            66);
      }
    }
  }
}
