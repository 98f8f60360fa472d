/*
 * Sends an address to the server's "email" endpoint through ApiConnection and toasts the outcome.
 * A response of "1" selects the done message. Any other response, or an exception, selects the
 * error message. The email is kept in a field so that onPostExecute can format it into the toast.
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import pl.logic.houseplancreator.R;

class PasswordResetTask extends AsyncTask<String, Void, Integer> {
	private String email;
	private final WeakReference<Context> contextRef;

	PasswordResetTask(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		email = (params[0]);
		try {
			ApiConnection api = new ApiConnection("email", contextRef.get());
			api.writeString(email);
			if ("1".equals(api.readResponse())) {
				return R.string.sync_error_auth_newpass_done;
			}
		} catch (Exception e) {
			// handled below.
		}
		return R.string.sync_error_auth_newpass_error;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Context context = contextRef.get();
		if (context != null) {
			Toast.makeText(context, context.getString(result, email), Toast.LENGTH_LONG).show();
		}
	}
}
