package com.ml.planik.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Adds modal {@link ProgressDialog} to {@link AsyncTask}.
 * Surviving orientation changes.
 *
 */
public abstract class ProgressTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {

    private final String message;
    private final boolean indeterminate;
    private final boolean cancelable;
    protected ProgressDialog progressDialog;
    /**
     * Weak so a task outliving an orientation change does not pin the destroyed activity; replaced
     * through attachActivity.
     */
    private WeakReference<Activity> activityRef;

    public ProgressTask(Activity activity, String message, boolean indeterminate, boolean cancelable) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.message = message;
        this.indeterminate = indeterminate;
        this.cancelable = cancelable;
    }

    protected Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    protected void onResult(TResult result, Activity activity) {
    }

    protected void onUserCancel() {
    }

    protected void onDialogCreated(ProgressDialog dialog) {
    }

    /**
     * Does nothing when the activity is gone, so progressDialog may stay null and subclasses must
     * check it before use.
     */
    private void showProgressDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(cancelable);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(indeterminate);
        // Determinate progress uses a 0..100 bar with the "n/max" label hidden, so callers report
        // percentages.
        if (!indeterminate) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setMax(100);
        }
        if (cancelable) {
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onUserCancel();
                }
            });
        }
        // Hook runs before show() so subclasses can adjust the dialog while it is not yet visible.
        onDialogCreated(progressDialog);
        progressDialog.show();
    }

    /**
     * Passing null detaches from a dying activity and dismisses its dialog; passing the new
     * activity shows a fresh dialog bound to it.
     */
    public void attachActivity(Activity activity) {
        activityRef = activity == null ? null : new WeakReference<Activity>(activity);
        if (activity == null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        } else {

            // recreate progress dialog
            showProgressDialog();
        }
    }

    /**
     * Unregisters from the activity it was registered with, and never calls onResult.
     */
    @Override
    protected final void onCancelled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        final Activity activity = getActivity();
        if (activity != null) {
            PlanikApplication.unregisterListener(this, activity);
        }

    }

    /**
     * Final so the dialog dismissal and listener unregistration always happen; subclasses get
     * onResult, whose activity may be null.
     */
    @Override
    protected final void onPostExecute(TResult result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        final Activity activity = getActivity();
        if (activity != null) {
            PlanikApplication.unregisterListener(this, activity);
        }

        onResult(result, activity);
    }

    /**
     * Without a live activity the task runs with no dialog and no listener registration.
     */
    @Override
    protected final void onPreExecute() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        PlanikApplication.registerListener(activity, this);
        showProgressDialog();
    }
}
