/*
 * Exports the selected levels of a plan as a zip holding an OBJ model and its MTL materials. In
 * the background it builds layer nodes for the selected ids and runs a SceneBuilder for each
 * selected level into one ObjWriter. It then writes both entries either to a file from
 * FileShareUtils or to the given content Uri. Back on the UI thread it notifies the activity, then
 * shows the saved path, starts a share intent or reports failure. The activity is held weakly, and
 * both steps return early when it is gone.
 */
package com.ml.planik.android.activity.tour3d;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.AppServices;
import app.gfx.util.ZipArchiveWriter;
import app.render.mesh.GlContext;
import app.render.mesh.ObjWriter;
import app.render.mesh.SceneBuilder;
import app.render.mesh.ShadowLayer;

import com.ml.planik.android.FileShareUtils;
import com.ml.planik.android.export.ExportManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

import pl.logic.houseplancreator.R;

/**
 * An Asynctask that exports the current 3d scene to a .zip archive.
 */
class Tour3dExportTask extends AsyncTask<Void, Void, AppServices.Sentinel> {

    private final WeakReference<Tour3dActivity> activityRef;
    private final Set<Integer> selectedIds;
    private final Plan plan;
    private final boolean saveOnly;
    private final String planName;
    private final Uri targetUri;
    /**
     * Set only when writing to a file (no targetUri); onPostExecute uses it for the saved-path
     * message and the share intent.
     */
    private File outputFile;

    Tour3dExportTask(Tour3dActivity activity, Set<Integer> selectedIds, Plan plan, boolean saveOnly, Uri targetUri) {
            activityRef = new WeakReference<>(activity);
            this.selectedIds = selectedIds;
            this.plan = plan;
            // Sanitized once, here; it names the zip and both entries, for example name.zip
            // holding name.obj and name.mtl.
            this.planName = ExportManager.sanitizeFileName(plan.getTitle());
            this.saveOnly = saveOnly;
            this.targetUri = targetUri;
        }

        @Override
        protected AppServices.Sentinel doInBackground(Void... v) {
            Tour3dActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            ObjWriter objWriter = new ObjWriter(planName);
            // Layer nodes are built for the selected ids only; the loop below looks one up per
            // selected level and passes its active state to SceneBuilder, which appends that
            // level's geometry to the shared objWriter.
            Map<Integer, ShadowLayer> layers = GlContext.buildNodes(plan, selectedIds);
            for (Level level : plan.getLevels()) {
                if (selectedIds.contains(level.getId())) {
                    ShadowLayer shadow = layers.get(level.getId());
                    new SceneBuilder(plan, level, shadow, null, shadow.isActive(), objWriter).run();
                }
            }
            try {
                ZipArchiveWriter logic;
                // Without a Uri the zip goes to a file whose location depends on saveOnly; with
                // one, it is written through the content resolver's output stream.
                if (targetUri == null) {
                    outputFile = FileShareUtils.getExportFileIn(activity, planName + ".zip", saveOnly);
                    logic = new ZipArchiveWriter(outputFile);
                } else {
                    logic = new ZipArchiveWriter(activity.getContentResolver().openOutputStream(targetUri));
                }
                logic.addEntry(planName + ".obj", objWriter.getOutput());
                logic.addEntry(planName + ".mtl", objWriter.buildMaterials());
                logic.finish();
                // The writer is returned only as a non-null success marker; onPostExecute checks
                // nothing else about it.
                return logic;
            } catch (Exception ex) {
                // Any failure yields null, and onPostExecute then shows an error message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AppServices.Sentinel result) {
            Tour3dActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The activity is notified first in every outcome, before any message or share.
            activity.onComplete(false, false, null);
            if (result != null) {
                // When the zip was written through a content Uri, outputFile is null and no path
                // message is shown.
                if (saveOnly) {
                    if (outputFile != null) {
                        Toast.makeText(activity, "Saved to " + outputFile.getPath(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Starting the share intent throws when no app can handle it, which is
                    // reported with a toast.
                    try {
                        activity.startActivity(FileShareUtils.createShareIntent(
                                        outputFile, "application/zip", activity,
                                        activity.getResources().getString(R.string.tour3d_share) + " " + plan.getTitle()));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(activity, R.string.error_share_noactivity, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(activity, "Export failed", Toast.LENGTH_LONG).show();
            }
        }
    }
