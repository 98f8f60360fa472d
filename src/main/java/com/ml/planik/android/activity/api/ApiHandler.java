/*
 * Base for handlers that act on API intents received by ApiActivity. Each handler keeps the
 * request intent and the activity, and subclasses decide whether a license is needed, start the
 * background work and dispatch the request. The static helpers copy one content URI into a local
 * file and report failure through a one-element error array rather than an exception.
 * handleVersionRequest lets a caller answer the version action before any other handling.
 */
package com.ml.planik.android.activity.api;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import app.core.StreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Superclass of API request handlers. Each handler class contains the
 * specific implementation for a given API request type of {@link ApiActivity}.
 */
abstract class ApiHandler {
	protected Intent intent;
	public final ApiActivity activity;

	/**
	 * Simple constructor.
	 * 
	 * @param intent
	 *            Intent
	 * @param activity
	 *            UI activity
	 */
	protected ApiHandler(Intent intent, ApiActivity activity) {
		this.intent = intent;
		this.activity = activity;
	}

	/**
	 * Copies the clip data item to its target file.
	 * 
	 * @param intent
	 *            Intent with URI to copy
	 * @param target
	 *            Target path
	 * @param error
	 *            Error container (first element set in case of error)
	 * @return True in case of success
	 */
	protected static boolean copyClipItem(ApiActivity activity, Intent intent, String target, String[] error) {
		// The request must carry exactly one clip item. Zero or two items fail with a message and
		// copy nothing.
		ClipData clip = intent.getClipData();
		if (clip == null) {
			error[0] = "No ClipData";
			return false;
		} else if (clip.getItemCount() != 1) {
			error[0] = "Expected one clip item, found: " + clip.getItemCount();
			return false;
		} else {
			Uri uri = clip.getItemAt(0).getUri();
			return copyUriToFile(activity, uri, target, error);
		}
	}

	/**
	 * Copies the content of a URI to its target file.
	 * 
	 * @param uri
	 *            URI of content to copy
	 * @param target
	 *            Target path
	 * @param error
	 *            Error container (first element set in case of error)
	 * @return True in case of success
	 */
	protected static boolean copyUriToFile(ApiActivity activity, Uri uri, String target, String[] error) {
		// The streams are declared outside the try so the finally block can close whichever ones
		// were opened, including on the early null returns.
		InputStream in = null;
		FileOutputStream out = null;
		try {
			if (uri == null) {
				error[0] = "URI is null";
				return false;
			}

			in = activity.getContentResolver().openInputStream(uri);
			// ContentResolver.openInputStream can return null for some providers, so null is
			// treated as a failure rather than left to throw later.
			if (in == null) {
				error[0] = "Cannot open URI";
				return false;
			}

			// FileOutputStream truncates an existing file at the target path, so a failed copy can
			// leave a partial file behind.
			out = new FileOutputStream(target);
			StreamUtils.copy(in, out);

			out.flush();

			return true;
		} catch (Exception ex) {
			// Any exception, such as a missing file or a denied permission, becomes the error
			// message and a false result.
			error[0] = "Problem accessing URI file: " + ex.getMessage();
			ex.printStackTrace();
			return false;
		} finally {
			// The two streams are closed in separate try blocks so that a failure closing the
			// input still closes the output.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only after the activity has been finished with the version extra. On false the
	 * caller goes on with normal handling.
	 */
	boolean handleVersionRequest() {
		if ("net.floorplancreator.action.version".equals(intent.getAction())) {
			Intent response = new Intent();
			response.putExtra("version", ApiActivity.version);
			activity.finishWithResult(response);
			return true;
		}
		return false;
	}

	/**
	 * Determines whether the request handler requires a license.
	 * 
	 * @return True if request handler requires a license
	 */
	abstract boolean requiresLicense();

	/**
	 * Starts the asynchronous handling of the API request.
	 * 
	 * @param resultIntent
	 *            Result intent
	 */
	abstract void startTask(Intent resultIntent);

	/**
	 * Sets a timeout.
	 * 
	 * <p>
	 * By default, there is no timeout.
	 */
	void setTimeout(long timeoutMillis) {
	}

	/**
	 * Handles the API request.
	 */
	abstract void handleRequest();
}
