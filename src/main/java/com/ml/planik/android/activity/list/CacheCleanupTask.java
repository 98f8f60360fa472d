/*
 * Deletes stored images that the texture scan does not report as in use, and toasts how much space
 * was freed. doInBackground lists every file in the image directory as a deletion candidate.
 * BackgroundExportTask.collectTextureDefinitions then removes each texture name it reports, and
 * every name left is deleted and evicted from ImageCache. The result is null when there is no
 * activity, the directory cannot be listed or the user cancels, -1 when storage permission is
 * missing, and otherwise the bytes freed.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import app.floorplan.edge.ImageCache;

import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.ProgressTask;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

public class CacheCleanupTask extends ProgressTask<Void, Integer, Long> {
	/**
	 * Cleared by onUserCancel and read by the scan callback on the background thread to stop the
	 * work.
	 */
	private boolean running = true;
	/**
	 * Last published value, kept so that a dialog created later starts at the current progress.
	 */
	private int progress;

	public CacheCleanupTask(Activity activity) {
		super(activity, "Searching...", false, true);
	}

	@Override
	protected void onUserCancel() {
		running = false;
	}

	@Override
	protected void onDialogCreated(ProgressDialog dialog) {
		dialog.setProgress(progress);
	}

	@Override
	protected Long doInBackground(Void... params) {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
		if (!ImageFiles.hasStoragePermission(activity)) {
			// Sentinel value that onResult turns into the permission toast.
			return -1L;
		}
		final Set<String> toClean = new HashSet<String>();

		File[] files = ImageFiles.getImageDir(activity, null).listFiles();
		if (files == null) {
			return null;
		}
		// Collect all stored images.
		for (File file : files) {
			toClean.add(file.getName());
		}
		// Remove the ones used.
		BackgroundExportTask.collectTextureDefinitions(activity, new BackgroundExportTask.BackgroundVisitor() {

			@Override
			public boolean onProgress(int progress) {
				publishProgress(progress);
				// Returning false asks the texture scan to stop when the user cancels; nothing is
				// deleted then.
				return running;
			}

			@Override
			public void onTexture(String filename) {
				toClean.remove(filename);
			}
		});
		if (!running) {
			return null;
		}
		long released = 0;
		for (String fileToClean : toClean) {
			File cacheFile = ImageFiles.getImageDir(activity, fileToClean);
			// The size is read before deleting, so freed space is counted only for files that were
			// actually removed.
			long size = cacheFile.length();
			if (cacheFile.delete()) {
				released += size;
				// Evict it from the image cache too.
				ImageCache.evictImage(fileToClean);
			}
		}
		return released;
	}

	@Override
	protected void onResult(Long result, Activity activity) {
		// Nothing is shown when nothing was freed.
		if (result == null || activity == null || result == 0) {
			return;
		}
		if (result < 0) {
			Toast.makeText(activity, "Missing permission to access images", Toast.LENGTH_LONG).show();
			return;
		}

		// Long division truncates: 3,145,728 bytes gives 3072 KB, which is not below 1024, so the
		// toast shows 3072 / 1024 = 3MB, and 1600 KB shows as 1MB.
		result /= 1024;
		DecimalFormat df = new DecimalFormat("###,###,###.#");
		String size;
		if (result < 1024) {
			size = df.format(result) + "KB";
		} else {
			size = df.format(result / 1024) + "MB";
		}
		Toast.makeText(activity, "Removed " + size, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progress = (int) values[0];
		if (this.progressDialog != null) {
			this.progressDialog.setProgress(progress);
		}
	}
}
