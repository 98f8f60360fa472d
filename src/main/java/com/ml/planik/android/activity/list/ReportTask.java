/*
 * Sends a report to the server on a background thread and shows a toast with the result. It is
 * executed with three strings: data[0] is the message text, data[1] the report body, and data[2] a
 * prefix placed before the app version code. These are sent as the JSON fields message and report,
 * and the call counts as a success only when the response is exactly "1".
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ml.planik.android.PlanikApplication;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import pl.logic.houseplancreator.R;

/**
 * Server report call running in async thread.
 */
class ReportTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Held weakly so the task does not keep the context alive. It may therefore be null by the
	 * time it is read.
	 */
	private final WeakReference<Context> contextRef;

	ReportTask(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected Boolean doInBackground(String... data) {
		try {
			ApiConnection conn = new ApiConnection("report", contextRef.get());
			conn.writeString(new JSONObject()
					.put("message", data[2] + ",V" + PlanikApplication.versionCode + ": " + data[0])
					.put("report", data[1])
					.toString());
			return "1".equals(conn.readResponse());
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure is returned as false, so the user sees the error toast.
			return Boolean.FALSE;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		Context context = this.contextRef.get();
		// No toast is shown if the context has already been released.
		if (context != null) {
			Toast.makeText(context, ok ? R.string.list_report_ok : R.string.list_report_error, Toast.LENGTH_LONG).show();
		}
	}
}
