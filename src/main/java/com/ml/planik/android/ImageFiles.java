/*
 * Helpers for image files: they pick a power-of-two sample size, decode resources at a target
 * size, choose where images and camera output live depending on the Android version, and check
 * storage permission. Below Android Q, images go into a .data/img folder under the export
 * directory; from Q on, they go into app-private storage. From Android N on, camera output goes to
 * the cache directory and is handed to camera apps as a FileProvider content URI.
 */
package com.ml.planik.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ml.planik.android.export.ExportManager;

import java.io.File;

public class ImageFiles {

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. Take a
     * 4000x3000 image asked for at 500x500: the halves are 2000 and 1500. With sample sizes 1 and
     * 2 both stay above 500, so the value doubles to 4. Then 1500/4 = 375 is not above 500, so 4
     * is returned and decoding gives 1000x750. An image already within the request yields 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * From Android N on, the camera target is wrapped in a FileProvider content URI with write
     * permission granted, because plain file URIs cannot be shared with other apps there; older
     * versions get a file URI. setFlags replaces any flags already set on intent. The authority
     * string must match the provider declared for the app.
     */
    public static void putImageOutputExtra(final Context context, final Intent intent) {
        final File file = getCameraDir(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final Uri androidFileUri = FileProvider.getUriForFile(
                    context,
                    "pl.planmieszkania.android.fileprovider",
                    file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, androidFileUri);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }

    }

    /**
     * Decodes in three steps: a bounds-only pass to read the size, a subsampled decode, then a
     * scale to exactly reqWidth by reqHeight, so the aspect ratio is not kept. Returns null when
     * the resource cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }

    public static File getCameraDir(final Context context) {
        // Below N this is a camera file inside the image directory. From N on it is cache/camera,
        // and a null context gives null.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N ? getImageDir(context, "camera") :
                context == null ? null : new File(context.getCacheDir(), "camera");
    }

    public static File getImageDir(final Context context, String name) {
        final File dir;
        // From Q on, the directory is app-private and created when missing. Earlier versions use
        // the external export folder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            dir = new File(context.getFilesDir(), "img");
            if (!dir.exists()) {
                dir.mkdir();
            }
        } else {
            dir = getExternalImageDir(true);
        }
        // With a null name the directory itself is returned; otherwise the result is a path inside
        // it, which is not created.
        return name == null ? dir : new File(dir, name);
    }

    /**
     * With create false, returns null as soon as either .data or img is missing. With create true,
     * both levels are made as needed.
     */
    public static File getExternalImageDir(boolean create) {
        File dir = new File(ExportManager.getExportDirectory(), ".data");
        if (!dir.exists()) {
            if (!create) {
                return null;
            }
            dir.mkdir();
        }
        dir = new File(dir, "img");
        if (!dir.exists()) {
            if (!create) {
                return null;
            }
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Reads only the header, so no pixel memory is allocated; callers test outWidth > 0 to tell
     * whether the file decodes as an image.
     */
    public static BitmapFactory.Options readImageBounds(File file) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    public static boolean hasStoragePermission(Context context) {
        // From Android Q on, this returns true without checking any permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
