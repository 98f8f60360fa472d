/*
 * Copies image files from the old external image directory into the app's image directory. It runs
 * once, only on API level 29, and only when write-storage permission is granted. startIfNeeded
 * checks the SDK level, the permission and a stored flag. doInBackground copies every file whose
 * name is not yet in the new directory and publishes a percentage, which onProgressUpdate keeps so
 * a dialog created later can show it. onResult stores the flag only when every copy and close
 * succeeded, so a partial failure is retried on a later start.
 */
package com.ml.planik.android.activity.list;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import app.core.StreamUtils;

import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.ProgressTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Kopiowanie starych teł. (SDK29 Android10).
 */
class BackgroundCopyTask extends ProgressTask<Void, Integer, Boolean> {

    /**
     * Preferences key whose true value marks the copy as done; startIfNeeded reads it and onResult
     * writes it.
     */
    private static String prefKey = "backgroundsCopiedSdk29";
    /**
     * Last published percentage, kept so that onDialogCreated can restore it on a freshly created
     * dialog.
     */
    private int progress;

    private BackgroundCopyTask(Activity activity) {
        super(activity, "Please wait...", false, false);
    }

    public static void startIfNeeded(Activity activity) {
        // The level check is an exact equality, so both lower and higher API levels skip the copy
        // entirely.
        if (Build.VERSION.SDK_INT == 29 && androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(prefKey, false)) {
                new BackgroundCopyTask(activity).execute();
            }
        }
    }

    @Override
    protected void onDialogCreated(ProgressDialog progressDialog) {
        progressDialog.setProgress(progress);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File oldDir = ImageFiles.getExternalImageDir(false);
        // No old directory means there is nothing to copy, which counts as success and lets the
        // flag be stored.
        if (oldDir == null) {
            return true;
        }
        File[] oldFiles = oldDir.listFiles();
        if (oldFiles != null && oldFiles.length != 0) {
            Activity activity = getActivity();
            File[] newFiles = ImageFiles.getImageDir(activity, null).listFiles();
            // Names already present in the new directory; such files are skipped, so an existing
            // target is never overwritten and an earlier partial run is not redone.
            Set<String> names = new HashSet<>();
            if (newFiles != null) {
                for (File newFile : newFiles) {
                    names.add(newFile.getName());
                }
            }
            // Stays true only if no open, copy, flush or close threw; after a failure the loop
            // still carries on with the remaining files.
            boolean ok = true;
            for (int i = 0, oldFilesLength = oldFiles.length; i < oldFilesLength; i++) {
                File oldFile = oldFiles[i];
                String name = oldFile.getName();
                if (!names.contains(name)) {
                    FileInputStream in = null;
                    FileOutputStream out = null;
                    try {
                        in = new FileInputStream(oldFile);
                        // The same getImageDir call that, with null, gave the directory to list
                        // here receives the file name and serves as the output target.
                        out = new FileOutputStream(ImageFiles.getImageDir(activity, name));
                        StreamUtils.copy(in, out);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ok = false;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                ok = false;
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                ok = false;
                            }
                        }
                    }
                }
                // Published once per old file, copied or skipped, using the index before it
                // advances: with 4 files the values are 0, 25, 50 and 75.
                publishProgress(100 * i / oldFiles.length);
            }
            return ok;
        } else {
            return true;
        }
    }

    @Override
    protected void onResult(Boolean ok, Activity activity) {
        // A null activity leaves the flag unwritten, so the copy runs again next time.
        if (ok && activity != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean(prefKey, true);
            editor.apply();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progress = values[0];
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }
}
