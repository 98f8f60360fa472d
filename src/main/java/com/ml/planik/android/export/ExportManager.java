/*
 * Drives the export of a plan. showExportDialog lists the formats, FormatClickListener gates the
 * paid ones, and startExport either asks the system for a target document or runs ExportTask at
 * once. A document request comes back through handleResult, which maps the request code to a
 * format and runs ExportTask on the chosen URI. ExportTask calls exportToStream in the background,
 * which picks the Exporter subclass, may swap in a default plan, closes the stream and deducts a
 * credit. The ExportResult success flag then drives the save, share or failure feedback.
 */
package com.ml.planik.android.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.core.Entitlements;
import app.core.Geometry;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;

import com.ml.planik.android.FileShareUtils;
import com.ml.planik.android.ItemListAdapter;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.ProgressTask;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.logic.houseplancreator.R;

public class ExportManager {

    /**
     * One shared formatter builds the twelve-digit timestamp added to shared file names.
     */
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

    /**
     * Each format carries its file extension, its MIME type, whether a finished save is scanned
     * into the media store, and a request code that is unique among the values.
     */
    public enum ExportFormat {
        /**
         * IMAGE_FREE and IMAGE_PNG share extension and MIME type; exportToStream gives them
         * different size settings and entitlement checks.
         */
        IMAGE_FREE("png", "image/png", true, 5000),
        DXF("dxf", "application/dxf", false, 5001),
        IMAGE_PNG("png", "image/png", true, 5002),
        IMAGE_JPEG("jpeg", "image/jpeg", true, 5003),
        SVG("svg", "image/svg+xml", false, 5004),
        PDF("pdf", "application/pdf", false, 5005),
        JSON("json", "application/json", false, 5006),
        CSV("csv", "text/csv", false, 5007),;

        final String extension;
        final String mimeType;
        final boolean addToGallery;
        public final int requestCode;

        ExportFormat(String extension, String mimeType, boolean addToGallery, int requestCode) {
            this.extension = extension;
            this.mimeType = mimeType;
            this.addToGallery = addToGallery;
            this.requestCode = requestCode;
        }

        /**
         * Linear search that returns null for any code not belonging to a format, which lets
         * handleResult ignore unrelated activity results.
         */
        public static ExportFormat fromRequestCode(int requestCode) {
            for (ExportFormat ef : ExportFormat.values()) {
                if (ef.requestCode == requestCode) {
                    return ef;
                }
            }
            return null;
        }
    }

    /**
     * Shows format selection dialog for save or share
     *
     * @param plan           project data
     * @param activity       containing activity
     * @param share          true to save the export, false to share it
     * @param showQuit       true to show a save and quit button
     * @param createDocument true to let the user pick the target document
     */
    public static void showExportDialog(final Plan plan, PlanMieszkaniaActivity activity, Entitlements planTier,
                                        boolean share, boolean showQuit, boolean createDocument) {

        // The instance initializer fills the list in display order. PDF needs API 19. The free
        // image only appears for a tier with neither basic access nor paid features, and either no
        // ads or premium. JSON needs getPolygon.
        final ItemListAdapter<ExportFormat> itemListAdapter = new ItemListAdapter<ExportFormat>(activity) {
            {
                if (Build.VERSION.SDK_INT >= 19) {
                    addItem(new Item<>(ExportFormat.PDF, R.string.plan_share_pdf, R.drawable.ic_pdf));
                }
                addItem(new Item<>(ExportFormat.IMAGE_PNG, R.string.plan_share_image, R.drawable.ic_image));
                addItem(new Item<>(ExportFormat.IMAGE_JPEG, R.string.plan_share_image_jpeg, R.drawable.ic_image));
                addItem(new Item<>(ExportFormat.DXF, R.string.plan_share_dxf, R.drawable.ic_acad));
                addItem(new Item<>(ExportFormat.SVG, R.string.plan_share_svg, R.drawable.ic_svg));
                if (!planTier.hasBasicAccess() && !planTier.hasPaidFeatures() && (!planTier.showsAds() || planTier.isPremium())) {
                    addItem(new Item<>(ExportFormat.IMAGE_FREE, R.string.plan_share_image_free, R.drawable.ic_image));
                }
                if (planTier.getPolygon()) {
                    addItem(new Item<>(ExportFormat.JSON, R.string.plan_share_measurement_points, R.drawable.ic_json));
                }
                addItem(new Item<>(ExportFormat.CSV, R.string.plan_share_csv, R.drawable.ic_csv));
            }
        };
        // A one-element array lets listeners created before the dialog exists dismiss it once it
        // is assigned below.
        final AlertDialog[] dialog = new AlertDialog[1];

        View view = LayoutInflater.from(activity).inflate(R.layout.export_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.export_formats);
        listView.setAdapter(itemListAdapter);

        listView.setOnItemClickListener(new FormatClickListener(dialog, itemListAdapter, planTier, activity, plan, share, createDocument));
        // The optional header button dismisses the dialog, then saves and quits the activity.
        if (showQuit) {
            LinearLayout header = (LinearLayout) view.findViewById(R.id.export_header);
            header.setVisibility(View.VISIBLE);
            Button button = new Button(activity);
            button.setText("Save and quit");
            header.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog[0].dismiss();
                    activity.saveAndQuit();
                }
            });
        }

        // The title resource is chosen by share.
        dialog[0] = new AlertDialog.Builder(activity)
                .setTitle(share ? R.string.plan_share_sd : R.string.plan_share).setView(view)
                .show();

    }

    /**
     * Sanitizes file name.
     */
    public static String sanitizeFileName(String input) {
        // Removes characters that are invalid in file names, collapses whitespace runs to one
        // space and trims; for example '  My: plan  1 ' becomes 'My plan 1'. Anything longer than
        // 180 characters is cut to 180.
        String result = input.replaceAll("[\\\\/:*?\"<>|]", "").replaceAll("\\s+", " ").trim();
        if (result.length() > 180)
            result = result.substring(0, 180);
        // An empty result, or one of the directory names '.' and '..', falls back to 'project'.
        return result.isEmpty() || ".".equals(result) || "..".equals(result) ? "project" : result;
    }

    /**
     * Exports to given file.
     *
     * @param project project data
     * @param format  target format
     * @param target  target file
     * @throws IOException if export fails
     */
    public static ExportResult exportToFile(Plan project, Context context, ExportFormat format, Entitlements planTier, File target)
            throws IOException {
        // An export that reports no success deletes its target; an exception propagates before
        // this check.
        ExportResult result = exportToStream(project, context, format, planTier, new FileOutputStream(target));
        if (!result.success)
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        return result;
    }

    /**
     * Exports the project to given stream.
     *
     * @param project project data
     * @param format  target format
     * @param stream  target data
     * @throws IOException if export fails
     */
    public static ExportResult exportToStream(Plan project, Context context, ExportFormat format, Entitlements planTier, OutputStream stream)
            throws IOException {

        // without the needed entitlement a default plan is exported instead
        if (planTier != null
                && ((format == ExportFormat.DXF || format == ExportFormat.SVG || format == ExportFormat.PDF
                || format == ExportFormat.CSV) && !planTier.hasPaidFeatures()
                || (format == ExportFormat.IMAGE_PNG || format == ExportFormat.IMAGE_JPEG)
                && !planTier.hasBasicAccess() && !planTier.hasPaidFeatures()
                || planTier.isLocked() && planTier.isRestricted() && planTier.getPolygon()
                && planTier.isExpired() && planTier.isRevoked())) {
            // For example, SVG without paid features, or PNG with neither basic access nor paid
            // features, exports the default plan; IMAGE_FREE and JSON pass the first two clauses,
            // so only the all-flags clause can replace their plan.
            project = PlanStore.createDefaultPlan();
        }
        // Set only when the bitmap exporter reports failure; it becomes ExportResult.showMessages.
        boolean usingSafeDefaults = false;
        Exporter exporter = null;
        switch (format) {
            case IMAGE_PNG:
            case IMAGE_JPEG:
            case IMAGE_FREE:
                // IMAGE_FREE uses the fixed size '2' and size mode -1; the other image formats
                // read the 'imageSize' preference, default '1', with size mode 0.
                BitmapExporter bitmapExporter = new BitmapExporter(context, stream, project, format,
                        new RenderStyle.ShadowStyle(), format == ExportFormat.IMAGE_FREE ? "2"
                        : PreferenceManager.getDefaultSharedPreferences(context).getString("imageSize", "1"));
                exporter = bitmapExporter;
                bitmapExporter.setSizeMode(format == ExportFormat.IMAGE_FREE ? -1 : 0);
                bitmapExporter.export();
                if (bitmapExporter.hasFailed())
                    usingSafeDefaults = true;
                break;
            case SVG:
                exporter = new PreviewExporter(context, stream, project).export();
                break;
            case PDF:
                exporter = new PdfExporter(context, stream, project).export();
                break;

            case DXF:
                exporter = new DxfExporter(context, stream, project).export();
                break;

            case JSON:
                exporter = new JsonExporter(context, stream, project).export();
                break;

            case CSV:
                exporter = new CsvExporter(context, stream, project).export();
                break;
        }
        // Every branch assigns exporter, since all eight formats are handled, so getActive below
        // never meets null. The stream is flushed and closed here, which means callers hand it
        // over.
        stream.flush();
        stream.close();
        // One FULL credit is deducted after every completed export with a tier, even when the
        // default plan was exported.
        if (planTier != null) {
            planTier.addCredits(Entitlements.Feature.FULL, -1);

        }
        // Success is the exporter's active flag; messages are shown only when the bitmap export
        // failed.
        return new ExportResult(exporter.getActive(), usingSafeDefaults);
    }

    /**
     * Starts preparation and sharing of project associated with given activity in given format.
     */
    static void startExport(Plan project, PlanMieszkaniaActivity activity, final ExportFormat format, Entitlements planTier,
                            final boolean share, boolean createDocument) {

        // Emptiness is judged on the selected level with the current symbol and label display
        // settings.
        boolean emptyPlan = isPlanEmpty(project.getSelectedLevel(), RenderDefaults.showSymbols, RenderDefaults.showLabels);
        if (emptyPlan)
            Toast.makeText(activity, R.string.plan_share_empty, Toast.LENGTH_LONG).show();
        else {
            // With a document picker the export is deferred: the picker result returns with
            // format.requestCode to handleResult.
            if (createDocument && canCreateDocument()) {
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(format.mimeType);
                // The suggested name is the sanitized base name plus the extension; on API 26 and
                // later the picker opens in the last remembered directory.
                String fileName = ExportManager.getFileBaseName(project) + "." + format.extension;
                i.putExtra(Intent.EXTRA_TITLE, fileName);
                if (Build.VERSION.SDK_INT >= 26) {
                    String uri = PreferenceManager.getDefaultSharedPreferences(activity).getString("defaultExportDirectory", null);
                    if (uri != null)
                        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri));
                }
                try {

                    activity.startActivityForResult(i, format.requestCode);
                } catch (Exception e) {
                    // If no picker can be started, the crash is reported and the activity is told
                    // that creation failed.
                    PlanikApplication.reportCrash(Log.getStackTraceString(e), activity);
                    e.printStackTrace();
                    activity.onCreateDocumentFailed(true, false);
                }
            } else {
                // Direct export: ExportTask gets a new Plan built from the project with a fresh
                // IdGenerator, and a null URI, so it writes to a file.
                new ExportTask(new Plan(project, new IdGenerator()), activity, format, planTier, share, null).execute();
            }
        }
    }

    /**
     * Returns false for request codes that are not export formats. Otherwise the chosen URI is
     * remembered and exported to with share set, which ExportTask treats as saving; a result
     * without a data URI falls back to a timestamped file.
     */
    public static boolean handleResult(Plan project, Activity activity, int requestCode, Entitlements planTier, Intent intent) {
        ExportFormat format = ExportFormat.fromRequestCode(requestCode);
        if (format == null)
            return false;
        new ExportTask(new Plan(project, new IdGenerator()), activity, format, planTier, true, rememberExportDirectory(intent, activity)).execute();
        return true;
    }

    public static File getExportDirectory() {
        // Creates only the last directory level if it is missing, and returns the File in either
        // case.
        File dir = new File(Environment.getExternalStorageDirectory(), "FloorPlanCreator");
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    /**
     * Example: title 'House' with two levels and selected level text 'Ground' gives 'House
     * (Ground)'; a null title gives 'unnamed', and a single level or blank level text adds
     * nothing.
     */
    public static String getFileBaseName(Plan project) {
        String name = project.getTitle();
        if (name == null)
            name = "unnamed";
        if (project.getLevelCount() > 1 && !Geometry.isBlank(project.getSelectedLevel().getText()))
            name += " (" + project.getSelectedLevel().getText() + ")";
        return sanitizeFileName(name);
    }

    /**
     * Result of one export: success tells whether it completed, showMessages whether the bitmap
     * exporter reported failure.
     */
    public static final class ExportResult {
        public final boolean success;
        private final boolean showMessages;

        private ExportResult(boolean success, boolean showMessages) {
            this.success = success;
            this.showMessages = showMessages;
        }

        /**
         * Shows one of two messages, chosen by success, and only when showMessages is set.
         */
        public void showToast(Context context) {
            if (showMessages)
                Toast.makeText(context, success ? R.string.plan_share_image_oom : R.string.plan_share_image_oom_fatal,
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs exportToStream off the UI thread and reports in onResult; the target is the URI when
     * one is given, otherwise a file computed in the constructor.
     */
    private static final class ExportTask extends ProgressTask<Void, Void, ExportResult> {
        private final Plan project;
        private final ExportFormat format;
        private final Entitlements plan;
        private final boolean share;
        private final File file;
        /**
         * Set from the exception message in doInBackground and read in onResult for the failure
         * message.
         */
        private String errorMessage;
        private final Uri uri;

        private ExportTask(Plan project, Activity context, ExportFormat format, Entitlements planTier, boolean share, Uri uri) {
            super(context, "Exporting...", true, false);
            this.project = project;
            this.format = format;
            this.plan = planTier;
            this.share = share;
            this.uri = uri;
            // The file name is the base name, then a space and the timestamp when sharing, then
            // the extension; for example, 'House' as PDF without share gives 'House.pdf'.
            file = uri != null ? null :
                    FileShareUtils.getExportFileIn(context,
                            getFileBaseName(project)
                                    + (share ? " " + timestampFormat.format(new Date()) : "")
                                    + "." + format.extension, share);
        }

        @Override
        protected ExportManager.ExportResult doInBackground(Void... nothing) {
            Context context = getActivity();
            // A null result means the activity is gone; onResult then does nothing.
            if (context == null)
                return null;

            try {
                // No target could be determined, so the export fails without messages.
                if (file == null && uri == null)
                    return new ExportResult(false, false);
                // The stream is opened here and closed by exportToStream.
                return exportToStream(project, context, format, plan, file != null
                        ? new FileOutputStream(file) : context.getContentResolver().openOutputStream(uri));
            } catch (Exception e) {
                // Any failure, including opening the stream, becomes an unsuccessful result, and
                // its message is kept.
                errorMessage = e.getMessage();
                e.printStackTrace();
                PlanikApplication.reportCrash(Log.getStackTraceString(e), context);
                return new ExportResult(false, false);
            }
        }

        @Override
        protected void onResult(ExportResult result, Activity activity) {
            // Nothing happens if the activity is gone or doInBackground returned null.
            if (activity != null && result != null) {
                result.showToast(activity);
                if (result.success) {
                    // share set means the export was saved: image formats are scanned into the
                    // media store, and file saves are announced with their path.
                    if (share) {
                        if (format.addToGallery)
                            FileShareUtils.scanMediaFile(file != null ? Uri.fromFile(file) : uri, activity);
                        if (file != null)
                            Toast.makeText(activity, "Saved to " + file.getPath(), Toast.LENGTH_LONG).show();
                    } else
                        try {
                            // Otherwise the file is handed to a share chooser; if no app can
                            // receive it, a message is shown instead.
                            activity.startActivity(FileShareUtils.createShareIntent(file, format.mimeType, activity,
                                    activity.getResources().getString(R.string.menu_share) + " " + project.getTitle()));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(activity, R.string.error_share_noactivity, Toast.LENGTH_LONG).show();
                        }
                } else {
                    Toast.makeText(activity, "Export failed"
                                    + (errorMessage != null ? ": " + errorMessage : ""),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

    }

    public static boolean isPlanEmpty(Level level, boolean furnitures, boolean labels) {
        // A level with any room is not empty. Example: no rooms, only background furniture and
        // labels hidden gives true.
        if (level.getRoomCount() != 0)
            return false;

        if (furnitures) {
            // Furniture counts only when symbols are shown and the item is not background.
            for (Furniture f : level.furnitureList.furniture)
                if (!f.isBackground())
                    return false;
        }

        // With labels off, label features are ignored.
        return !labels || level.labels.getFeatures().isEmpty();
    }

    public static boolean canCreateDocument() {
        // Document creation needs API 19, the same level that gates PDF in the format list.
        return Build.VERSION.SDK_INT >= 19;
    }

    public static Uri rememberExportDirectory(Intent result, Context context) {
        Uri uri = result.getData();
        if (uri != null) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String uriStr = uri.toString();
            // The stored directory is the URI text before its last slash, so 'a/b/c' stores 'a/b';
            // with no slash after the first character, the whole URI is stored.
            int idx = uriStr.lastIndexOf('/');
            edit.putString("defaultExportDirectory", idx > 0 ? uriStr.substring(0, idx) : uriStr);
            edit.apply();
        }
        // Returns the data URI, or null when the result carries none.
        return uri;
    }

}
