/*
 * Copies an image from the gallery, another content provider, a file path or the camera into the
 * app's image directory and returns a BackgroundCommand describing it. createImageChooserIntent
 * builds the chooser that offers every activity able to pick or capture an image, and the
 * chooser's result intent is later passed to the constructor. doInBackground decides whether the
 * image is a camera capture, then moves or copies it under a millisecond timestamp id. Picked
 * images are hashed with SHA-1 while they are copied, so importing the same picture again reuses
 * one file. The image bounds and EXIF rotation then go into the command, and onResult applies it
 * to the activity.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import app.core.StreamUtils;
import app.command.BackgroundCommand;
import app.command.Tool;
import app.floorplan.edge.ImageCache;

import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.ProgressTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Import image to the plan.
 */
@SuppressWarnings("WeakerAccess")
class ImageImportTask extends ProgressTask<String, Void, Tool> {

	/**
	 * Result intent of the chooser; its data URI locates a picked image and may be absent for
	 * camera captures.
	 */
	private final Intent intent;


	/**
	 * One copy of the intent is added per resolving activity, each pinned to that activity's
	 * package, so the chooser lists every source as its own entry.
	 */
	private static void addPackageIntents(Context context, List<Intent> list, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> allIntents = packageManager.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : allIntents) {
			String packageName = resolveInfo.activityInfo.packageName;
			Intent targetIntent = new Intent(intent);
			targetIntent.setPackage(packageName);
			list.add(targetIntent);
		}
	}

	/**
	 * Builds a chooser with various image sources (and camera).
	 *
	 * @param context apps context.
	 * @param title a title of the chooser.
	 * @return chooser intent to start, or null when no activity can provide an image
	 */
	static Intent createImageChooserIntent(Context context, int title) {
		List<Intent> intents = new ArrayList<>();
		Intent chooserIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
			chooserIntent.setType("image/*");
		} else {
			chooserIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra("return-data", true);
		ImageFiles.putImageOutputExtra(context, cameraIntent);

		addPackageIntents(context, intents, chooserIntent);
		addPackageIntents(context, intents, cameraIntent);
		if (intents.size() > 0) {
			// the last collected intent becomes the chooser target, the rest are offered as initial intents
			chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), context.getString(title));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
		} else {
			// Null when no activity resolves either intent, so callers must check before starting
			// it.
			chooserIntent = null;
		}
		return chooserIntent;
	}

	ImageImportTask(Intent intent, Activity context) {
		super(context, "Importing image...", true, false);
		this.intent = intent;
	}

	@Override
	protected Tool doInBackground(String... path) {
		Tool image = null;
		Activity context = getActivity();
		if (context == null) {
			return image;
		}
		File dstDir = ImageFiles.getCameraDir(context);
		if (dstDir == null) {
			return image;
		}
		// Only the first argument is used; a path means the image is read from that local file.
		String targetPath = path != null && path.length > 0 ? path[0] : null;
		// A camera capture has no path, and either no intent data or a data URI whose text
		// contains the camera file's path.
		boolean fromCamera = targetPath == null && (intent == null || intent.getData() == null || intent.getData().toString().contains(dstDir.toString()));
		// Timestamp id of 17 digits, from the year down to milliseconds, used as the file name
		// unless a hash replaces it.
		String targetId = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
		String sha1 = null;
		File output = ImageFiles.getImageDir(context, targetId);
		if (fromCamera) {
			// When the camera file already sits directly in the image directory, a rename moves
			// it; otherwise its bytes are copied. A failed rename ends the import with no command.
			if (dstDir.getParentFile().getAbsolutePath().equalsIgnoreCase(ImageFiles.getImageDir(context, null).getAbsolutePath())) {
				if (!dstDir.renameTo(output)) {
					return image;
				}
			} else {
				FileInputStream fis = null;
				FileOutputStream fos = null;
				try {
					fis = new FileInputStream(dstDir);
					fos = new FileOutputStream(output);
					StreamUtils.copy(fis, fos);
					fos.flush();
				} catch (Exception e) {
					e.printStackTrace();
					return image;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			InputStream srcStream = null;
			FileOutputStream fos = null;

			try {
				if (targetPath == null) {
					srcStream = context.getContentResolver().openInputStream(intent.getData());
				} else {
					srcStream = new FileInputStream(targetPath);
				}
				fos = new FileOutputStream(output);
				// If opening or copying throws, the import ends with no command.
				sha1 = StreamUtils.copyWithSha1(srcStream, fos);
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return image;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (srcStream != null) {
					try {
						srcStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (sha1 != null) {
				// check if this is existing or new file
				File ext = ImageFiles.getImageDir(context, sha1);
				// An existing hash-named file of equal length counts as the same image, so the new
				// copy is deleted. If the lengths differ, the timestamp copy is kept under its own
				// id.
				if (ext.exists()) {
					if (ext.length() == output.length()) {
						// exact duplicate of existing file
						output.delete();
						targetId = sha1;
					}
				} else {
					output.renameTo(ext);
					targetId = sha1;
				}
			}
		}

		{   // determine image size and do evict
			// Resolved again because targetId may now be the hash instead of the timestamp.
			output = ImageFiles.getImageDir(context, targetId);
			BitmapFactory.Options size = ImageFiles.readImageBounds(output);
			// Evicted so that a reused hash id loads the file from disk instead of an older cached
			// bitmap.
			ImageCache.evictImage(targetId);
			// Degrees of rotation; flipped, transposed or undefined EXIF orientations and read
			// errors all leave 0.
			float orientation = 0;
			try {
				ExifInterface exif = new ExifInterface(output.getPath());

				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						orientation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						orientation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						orientation = 270;
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			image = new BackgroundCommand(targetId, size.outWidth, size.outHeight, orientation);
		}
		return image;
	}

	@Override
	protected void onResult(Tool image, Activity context) {
		// The cast requires the host activity to be a PlanMieszkaniaActivity.
		if (context != null && image != null) {
			((PlanMieszkaniaActivity) context).applyTool(image);
		}
	}
}
