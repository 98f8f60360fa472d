/*
 * Packs a saved plan and its background images into one .fpc file and opens a share chooser.
 * doInBackground decodes the Base64 model and parses it into a Plan to collect the URLs of
 * background TransparentItem furniture. writeProjectFiles streams those images, and a JSON object
 * follows with the modification time, the model text and the names written. onResult starts the
 * intent, or toasts when no file or no handler exists.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import app.core.Geometry;
import app.core.StreamUtils;
import app.command.PlanParser;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;
import app.chart.shape.TransparentItem;

import com.ml.planik.android.FileShareUtils;
import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.ProgressTask;
import com.ml.planik.android.export.ExportManager;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares plan with referenced images and opens share intent.
 */
public final class ShareProjectTask extends ProgressTask<Void, Void, Intent> {
	/**
	 * When this is null, doInBackground returns null and onResult shows the problem toast.
	 */
	private final PlanStore.PlanRecord request;

	public ShareProjectTask(Activity activity, PlanStore.PlanRecord request) {
		super(activity, "Creating attachment...", true, false);
		this.request = request;
	}

	public interface CancelCheck {
		boolean isCancelled();
	}

	/**
	 * Writes the byte 1, then the count of names, then for each name a long size followed by that
	 * many file bytes. Missing, unreadable or empty files get size 0 and no bytes, so the count
	 * stays equal to the set size. Only names with bytes go into the returned array.
	 */
	public static JSONArray writeProjectFiles(Context context, Set<String> fileNames, DataOutputStream d,
			CancelCheck cancelCheck) throws IOException {
		JSONArray result = new JSONArray();
		d.writeByte(1);
		d.writeInt(fileNames.size());
		for (String imageName : fileNames) {
			File imageFile = ImageFiles.getImageDir(context, imageName);
			if (imageFile.exists() && imageFile.canRead()) {
				long size = imageFile.length();
				d.writeLong(size);
				if (size > 0) {

					FileInputStream i = null;
					try {
						i = new FileInputStream(imageFile);
						StreamUtils.copy(i, d);
					} finally {
						if (i != null) {
							i.close();
						}
					}
					result.put(imageName);
				}
			} else {
				d.writeLong(0);
			}
			// Checked after each entry. A null return leaves the stream ending partway through the
			// list.
			if (cancelCheck != null && cancelCheck.isCancelled()) {
				return null;
			}
		}
		return result;
	}

	@Override
	protected Intent doInBackground(Void... params) {
		if (request == null) {
			return null;
		}
		Plan plan = new Plan();
		PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(request.model, Base64.DEFAULT)), plan,
				new IdGenerator());
		Set<String> usedImages = new HashSet<String>();
		// The set keeps each URL once, so an image used by several items is stored once.
		for (Level l : plan) {
			for (Furniture f : l.furniture) {
				if (f.isBackground() && f instanceof TransparentItem) {
					TransparentItem ti = (TransparentItem) f;
					usedImages.add(ti.getUrl());
				}
			}
		}

		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}

		File file = FileShareUtils.getExportFile(activity, ExportManager.sanitizeFileName(
				Geometry.isBlank(plan.getTitle()) ? "data" : plan.getTitle()) + ".fpc");

		if (file == null) {
			return null;
		}

		DataOutputStream d = null;
		boolean error = false;
		try {
			try {
				d = new DataOutputStream(new FileOutputStream(file));
				JSONObject root = new JSONObject();
				// Locale.ENGLISH keeps the digits in ASCII whatever the device locale is.
				root.put("modified",
						new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(request.modified));
				// The model is stored still Base64-encoded; it was decoded above only for parsing.
				root.put("data", request.model.trim());
				// With a null check the images are never cancelled; the JSON text follows them to
				// the end of the file.
				JSONArray images = writeProjectFiles(activity, usedImages, d, null);
				root.put("images", images);
				d.write(root.toString().getBytes());
				d.flush();
			} catch (Exception e) {
				e.printStackTrace();
				// Only write failures set error; a failure in close is caught outside and leaves
				// error false, so then only the exists and canRead checks decide.
				error = true;
			} finally {
				if (d != null) {
					d.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (error || !file.exists() || !file.canRead()) {
			return null;
		}

		return FileShareUtils.createShareIntent(file, "application/octet-stream", activity, "Share project using...");
	}

	@Override
	protected void onResult(Intent result, Activity activity) {
		if (activity != null && result != null) {
			try {
				activity.startActivity(result);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "No application to share", Toast.LENGTH_LONG).show();
			}
		}

		// Reached as well when getActivity was null during doInBackground and the activity has
		// returned since.
		if (result == null && activity != null) {
			Toast.makeText(activity, "Problem creating attachment", Toast.LENGTH_SHORT).show();
		}
	}

}
