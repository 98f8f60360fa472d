/*
 * Collects every image file used as a background by any stored plan and writes them into a single
 * export file, then builds an intent to share it. doInBackground first scans all plans through
 * collectTextureDefinitions, which reports the first half of the progress. It then writes the
 * found files, which reports the second half. The outcome is kept in resultCode and cancelled,
 * which onResult reads to either start the share intent or show a matching toast.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import app.render.AppServices.BytesEncoder;

import com.ml.planik.android.FileShareUtils;
import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.ProgressTask;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import pl.logic.houseplancreator.R;

/**
 * Exports backgrounds into separate file.
 */
public class BackgroundExportTask extends ProgressTask<Void, Integer, Intent> {

	/**
	 * Set by the user's cancel and when the activity or export file is missing; a cancelled run
	 * ends without an error toast.
	 */
	private boolean cancelled = false;
	/**
	 * Kept so that a dialog created after the task has started shows the current value.
	 */
	private int progress;
	/**
	 * 0 success, 1 write error, 2 nothing to export, 3 storage permission missing.
	 */
	private int resultCode;

	public BackgroundExportTask(Activity context) {
		super(context, "Exporting...", false, true);
	}

	@Override
	protected void onUserCancel() {
		cancelled = true;
	}

	@Override
	protected void onDialogCreated(ProgressDialog dialog) {
		dialog.setProgress(progress);
	}

	@Override
	protected Intent doInBackground(Void... params) {
		// A set, so a background used by several shapes or plans is exported once.
		final Set<String> names = new HashSet<>();

		final Activity activity = getActivity();
		if (activity == null) {
			cancelled = true;
			return null;
		}

		if (!ImageFiles.hasStoragePermission(activity)) {
			resultCode = 3;
			return null;
		}

		collectTextureDefinitions(activity, new BackgroundVisitor() {
			@Override
			public boolean onProgress(int percent) {
				// Scan progress 0..100 is halved to fill 0..50 of the dialog; returning false
				// stops the scan.
				publishProgress(percent / 2);
				return !cancelled;
			}

			@Override
			public void onTexture(String definition) {
				File image = ImageFiles.getImageDir(activity, definition);
				// Only definitions whose image file exists and is non-empty are exported.
				if (image != null && image.exists() && image.length() > 0) {
					names.add(definition);
				}
			}
		});
		if (names.isEmpty()) {
			resultCode = 2;
			return null;
		}

		File file = FileShareUtils.getExportFile(activity, "backgrounds.fpc");
		if (file == null) {
			cancelled = true;
			return null;
		}

		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(file));
			JSONArray result = ShareProjectTask.writeProjectFiles(activity, names, out, new ShareProjectTask.CancelCheck() {

				int index = 1;
				@Override
				public boolean isCancelled() {
					// Progress is 50 + index*50/size with index counting from 1; with 4 names the
					// first call gives 62 and the fourth gives 100.
					publishProgress(50 + (index++ * 50) / names.size());
					return cancelled;
				}
			});
			// The JSON index of images is written after the file data, under the key "images".
			if (result != null) {
				JSONObject json = new JSONObject();
				json.put("images", result);
				out.write(json.toString().getBytes());
				out.flush();
			}
			resultCode = 0;
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 1;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// A partial or failed export file is deleted so no share intent points at it.
		if (cancelled || resultCode != 0) {
			file.delete();
			return null;
		}

		return FileShareUtils.createShareIntent(file, "application/octet-stream", activity,
				"Share backgrounds..."
		);
	}

	@Override
	protected void onResult(Intent result, Activity activity) {
		if (activity == null) {
			return;
		}
		// With no intent, resultCode picks the toast. A cancelled run with any other code shows
		// nothing.
		if (result != null) {
			try {
				activity.startActivity(result);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.error_share_noactivity, Toast.LENGTH_LONG).show();
			}
		} else if (resultCode == 2) {
			Toast.makeText(activity, "No backgrounds to export", Toast.LENGTH_LONG).show();
		} else if (resultCode == 3) {
			Toast.makeText(activity, "Missing permission to access images", Toast.LENGTH_LONG).show();
		} else if (!cancelled) {
			Toast.makeText(activity, "Problem exporting backgrounds", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progress = values[0];
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
	}

	/**
	 * Background image visitor.
	 */
	public interface BackgroundVisitor {

		/**
		 * Visit a single background.
		 * @param definition background definition name
		 */
		void onTexture(String definition);

		/**
		 * Progress update.
		 * @param progress 0..100
		 * @return true to continue, false to exit.
		 */
		boolean onProgress(int progress);
	}

	/**
	 * Collects all the backgrounds from all project items.
	 * @param context an app context to access the data.
	 * @param visitor background visitor to obtain the backgrounds.
	 */
	public static void collectTextureDefinitions(Context context, final BackgroundVisitor visitor) {

		// If no parser can be created, the method returns without any visitor calls, so the task
		// then reports nothing to export.
		SAXParser parser;
		try {
			parser = SAXParserFactory.newInstance().newSAXParser();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// plans never need external entities
		try {
			parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}

		// The store stays open for the whole scan and is closed after the cursor.
		PlanStore store = PlanStore.getInstance();
		store.open(context);
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attrs) {
				// definition is passed as read, so it is null when the attribute is absent.
				if ("shape".equals(qName) && "textureRect".equals(attrs.getValue("shape"))) {
					visitor.onTexture(attrs.getValue("definition"));
				}
			}
		};

		Cursor cursor = store.getPlanModels();
		int count = cursor.getCount();
		int counter = 0;
		if (count > 0) {
			// onProgress runs before each moveToNext, so returning false stops before the next
			// plan. With 4 plans the calls report 0, 25, 50, 75, then 100 when the cursor is
			// exhausted. With no plans, onProgress is never called.
			while (visitor.onProgress(counter++ * 100 / count) && cursor.moveToNext()) {
				InflaterInputStream in = null;
				try {
					in = new InflaterInputStream(new ByteArrayInputStream(BytesEncoder.decode(cursor.getString(0))));
					parser.parse(in, handler);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (in != null) {
						try {
							in.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		cursor.close();
		store.close();
	}
}
