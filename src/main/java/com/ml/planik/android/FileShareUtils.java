package com.ml.planik.android;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import pl.logic.houseplancreator.R;

public class FileShareUtils {

	/**
	 * Get device media scanner to scan given file
	 * @param uri URI to scan
	 */
	public static void scanMediaFile(Uri uri, Context context) {
		try {
			Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			mediaScanIntent.setData(uri);
			context.sendBroadcast(mediaScanIntent);
		} catch (Exception e1) {
			// broadcast failures are ignored
		}
	}

	/**
	 * @return {@link File} for export to share
	 */
	public static File getExportFile(Context context, final String filename) {
		return getExportFileIn(context, filename, false);
	}

	/**
	 * From API 24 internal exports go to the cache dir for FileProvider sharing; otherwise a
	 * folder on external storage is used.
	 */
	public static File getExportFileIn(Context context, final String filename, boolean external) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && !external) {
			File directory = context.getCacheDir();
			return new File(directory, filename);
		} else {
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				Toast.makeText(context, R.string.plan_share_sd_unavailable, Toast.LENGTH_LONG).show();
				// Null return after the toast means external storage is not mounted; callers must
				// check.
				return null;
			}
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard, "FloorPlanCreator");
			if (!dir.exists()) {
				// A failed mkdir is not detected here and shows up later when writing the file.
				dir.mkdir();
			}

			return new File(dir, filename);
		}
	}

	/**
	 * @param forFile {@link File} referring to may be shared file
	 * @param context {@link Context}
	 * @return {@link Uri} safe for task sharing.
	 */
	public static Uri getShareUri(final File forFile, Context context) {
		// The authority must match the FileProvider declared in the manifest or this call throws.
		return FileProvider.getUriForFile(context,
				"pl.planmieszkania.android.fileprovider", forFile);
	}

	public static Intent createShareIntent(File file, String type, Context context, String subject) {
		Uri shareUri;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(type);
		// From API 24 a content URI with read grant is required; ClipData carries the grant to the
		// chosen target app.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			shareUri = getShareUri(file, context);
			intent.putExtra(Intent.EXTRA_STREAM, shareUri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			ClipData clip = new ClipData("", new String[] { type }, new ClipData.Item(shareUri));
			intent.setClipData(clip);
		} else {
			shareUri = Uri.fromFile(file);
		}
		intent.putExtra(Intent.EXTRA_STREAM, shareUri);
		return Intent.createChooser(intent, subject);
	}
}
