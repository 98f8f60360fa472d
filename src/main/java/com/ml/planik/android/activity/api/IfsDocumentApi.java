/*
 * Opens a remote work-order drawing for editing from a launch URI, then uploads the edited plan
 * back to the server. handleRequest decodes the query parameters and normalises the email. It
 * starts license registration when no key is stored, grants the polygon feature, then runs
 * LoadDocumentTask, which downloads the linked plan file into the cache or creates an empty plan
 * there, and passes it to the version check. When editing ends, startTask runs UploadTask: it
 * parses the saved plan, creates a plan-file document and a PNG document, uploads and links each
 * one to the drawing, then posts the measurement points in one batch request. rootUrl, decoded
 * once in the constructor, prefixes every server request, and the tasks reach the handler only
 * through weak references.
 */
package com.ml.planik.android.activity.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.core.Entitlements;
import app.core.Geometry;
import app.command.PlanParser;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import plan.export.JsonExporter;
import app.document.model.MoisturePointPresenter;
import app.chart.shape.Furniture;
import app.chart.shape.MeasurementPoint;
import app.render.AppServices;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.activity.list.ApiConnection;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanSource;
import com.ml.planik.android.export.ExportManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The intent and activity fields used throughout come from ApiHandler; every server call here
 * sends basic authentication with fixed credentials.
 */
class IfsDocumentApi extends ApiHandler {

    /**
     * The single execute argument is the cache path to write to. A null result means loading
     * failed and closes the activity.
     */
    private static class LoadDocumentTask extends AsyncTask<String, Void, PlanSource.DocumentSource> {
        private final WeakReference<IfsDocumentApi> activityRef;
        /**
         * These values come unchanged from the launch URI and are stored in the resulting
         * DocumentSource, so the later upload can link back to the same drawing, work order and
         * task.
         */
        private final String luName;
        private final String drawingId;
        private final String docClass;
        private final String docClassImage;
        private final String docTitle;
        private final String woNo;
        private final String taskSeq;

        private LoadDocumentTask(IfsDocumentApi activity, String luName, String drawingId, String docClass, String docClassImage, String docTitle, String woNo, String taskSeq) {
            activityRef = new WeakReference<>(activity);
            this.luName = luName;
            this.drawingId = drawingId;
            this.docClass = docClass;
            this.docClassImage = docClassImage;
            this.docTitle = docTitle;
            this.woNo = woNo;
            this.taskSeq = taskSeq;
        }

        @Override
        protected PlanSource.DocumentSource doInBackground(String... data) {
            // If the handler has already been collected, the task returns null; onPostExecute then
            // sees the same empty reference and does nothing.
            final IfsDocumentApi activity = activityRef.get();
            if (activity == null)
                return null;

            try {
                // The drawing id is placed inside a single-quoted key literal. The response is a
                // JSON object whose DocClass, DocNo, DocSheet and DocRev identify the stored plan
                // document.
                final ApiConnection connection = new ApiConnection(new URL(activity.rootUrl + "/int/ifsapplications/projection/v1/WorkOrderDrawingHandling.svc/GetProjectDocument(DrawingId='" + drawingId + "')"), activity.activity);
                connection.setRequestMethod("GET");
                connection.setBasicAuth("API_USER", "API_PASSWORD");

                final String loadResponse = connection.readResponse();
                final JSONObject loadJson = new JSONObject(loadResponse);
                // isNull is true both when DocNo is absent and when it is JSON null, so either
                // case is treated as no stored document yet.
                if (loadJson.isNull("DocNo")) {
                    // DocNo is null - the document does not yet exist, create empty one
                    final PlanSource.DocumentSource planSource = new PlanSource.DocumentSource(data[0], docClass, null, null, null, luName, drawingId, docClassImage, docTitle, woNo, taskSeq);
                    // Create a default empty plan at the document location
                    planSource.save(activity.activity, ListActivity.createDefaultPlan(activity.activity));

                    // DocNo, DocSheet and DocRev stay null here. Upload never reads them, because
                    // UploadTask always creates fresh documents.
                    return planSource;
                }

                // This local shadows the docClass field, so the class returned by the server wins
                // over the launch parameter for the downloaded document.
                final String docClass = loadJson.getString("DocClass");
                final String docNo = loadJson.getString("DocNo");
                final String docSheet = loadJson.getString("DocSheet");
                final String docRev = loadJson.getString("DocRev");

                // Opening the stream truncates any earlier cached copy of the same drawing before
                // the download writes into it.
                final FileOutputStream toStream = new FileOutputStream(data[0]);
                // The four document keys appear in both the parent and the child segment. The
                // request targets file number 1 of type ORIGINAL of that exact revision.
                final ApiConnection fileQuery = new ApiConnection(new URL(activity.rootUrl + "/int/ifsapplications/projection/v1/DocumentHome.svc/DocIssueSet(DocClass='" + docClass + "',DocNo='" + docNo + "',DocSheet='" + docSheet + "',DocRev='" + docRev + "')/EdmFileReferenceArray(DocClass='" + docClass + "',DocNo='" + docNo + "',DocSheet='" + docSheet + "',DocRev='" + docRev + "',DocType='ORIGINAL',FileNo=1)/FileData"), activity.activity);
                fileQuery.setRequestMethod("GET");
                fileQuery.setBasicAuth("API_USER", "API_PASSWORD");
                fileQuery.copyResponseTo(toStream);

                return new PlanSource.DocumentSource(data[0], docClass, docNo, docSheet, docRev, luName, drawingId, docClassImage, docTitle, woNo, taskSeq);
            } catch (Exception e) {
                // Any failure ends up here: a bad URL, a network error, a missing JSON key or an
                // I/O error. The task then returns null.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(PlanSource.DocumentSource document) {
            final IfsDocumentApi activity = activityRef.get();
            if (activity == null)
                return;

            // On success the version check takes over; on failure the activity closes with no
            // error shown.
            if (document != null)
                new ApiActivity.VersionCheckTask(document, activity.activity).execute();
            else
                activity.activity.finish();
        }
    }

    /**
     * The paths appended to it start with "/", so the decoded value is used as a base with no
     * trailing slash.
     */
    private String rootUrl;


    IfsDocumentApi(Intent intent, ApiActivity activity) {
        super(intent, activity);

        // The RootUrl parameter must be present, because base64Decode dereferences its input.
        rootUrl = base64Decode(intent.getData().getQueryParameter("RootUrl"));
    }

    @Override
    boolean requiresLicense() {
        // No license is demanded up front; handleRequest grants the polygon feature itself
        // instead.
        return false;
    }

    @Override
    void startTask(Intent intent) {
        // The intent must carry the extras UploadTask reads, above all "path", the saved plan file
        // that is uploaded and then deleted.
        new UploadTask(this, intent).execute();
    }

    @Override
    void handleRequest() {
        // Email arrives as URL-safe base64. A blank or missing value stops the request before any
        // task starts.
        final String emailEncoded = intent.getData().getQueryParameter("Email");
        if (Geometry.isBlank(emailEncoded)) {
            activity.showError("Missing Email value");
            return;
        }
        // The address is lowercased, and the fixed domain suffix is appended only when it is
        // absent. For example, a decoded "Ann" becomes "ann" plus the suffix, while an address
        // that already ends with it is kept as is.
        String email = base64Decode(emailEncoded).toLowerCase();
        if (!email.endsWith("@company.example"))
            email += "@company.example";

        // These parameters are read raw and may be null. DocTitle stays base64 here and is decoded
        // only in createDocument.
        final String docClass = intent.getData().getQueryParameter("DocClass");
        final String luName = intent.getData().getQueryParameter("LuName");
        final String drawingId = intent.getData().getQueryParameter("DrawingId");
        final String docClassImage = intent.getData().getQueryParameter("DocClassImage");
        final String docTitle = intent.getData().getQueryParameter("DocTitle");
        final String woNo = intent.getData().getQueryParameter("WoNo");
        final String taskSeq = intent.getData().getQueryParameter("TaskSeq");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Registration runs without waiting. Loading continues at once, and the key is stored
        // later only if the response qualifies, so until then every request tries again.
        if (prefs.getString("ifsLic", null) == null) {
            // No license yet - register one
            new RegisterLicenseTask(this).execute(email);
        }
        // The polygon feature is granted locally whether or not registration has finished or
        // succeeded.
        final Entitlements license = Entitlements.getInstance(PreferencesStore.getInstance(prefs));
        if (!license.getPolygon())
            license.grantFeatures(Entitlements.Feature.POLYGON.key, "-", true, false);

        // The cache file is named after the drawing id, so opening the same drawing again reuses
        // and overwrites one file.
        new LoadDocumentTask(this, luName, drawingId, docClass, docClassImage, docTitle, woNo, taskSeq).execute(getCachePath(drawingId));
    }

    /**
     * If sanitizing throws, the raw id is used as the file name unchanged.
     */
    private String getCachePath(String id) {
        try {
            id = ExportManager.sanitizeFileName(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final File cacheDir = activity.getCacheDir();
        return new File(cacheDir, id).getAbsolutePath();
    }

    private static String base64Decode(String input) {
        // This maps the URL-safe alphabet back to the standard one, so "a-b_" becomes "a+b/"
        // before decoding. The bytes are then turned into a String with the platform default
        // charset.
        final String base64 = input.replace('_', '/').replace('-', '+');
        return new String(AppServices.BytesEncoder.decode(base64));
    }

    /**
     * Every value comes from the result intent's extras rather than from the handler, so one
     * upload does not depend on the state of another.
     */
    private static class UploadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<IfsDocumentApi> activityRef;
        private final String path;
        private final String docClass;
        private final String docNo;
        private final String docSheet;
        private final String docRev;
        private final PlanSource.DocumentSource planDocument;
        private final Entitlements license;
        private final String luName;
        private final String drawingId;
        private final String docClassImage;
        private final String docTitle;
        private final String woNo;
        private final String taskSeq;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes the write
         * visible on the UI thread.
         */
        private boolean failed;

        private UploadTask(IfsDocumentApi activity, Intent intent) {
            this.activityRef = new WeakReference<>(activity);
            this.path = intent.getStringExtra("path");
            this.docClass = intent.getStringExtra("docClass");
            this.docNo = intent.getStringExtra("docNo");
            this.docSheet = intent.getStringExtra("docSheet");
            this.docRev = intent.getStringExtra("docRev");
            luName = intent.getStringExtra("luName");
            drawingId = intent.getStringExtra("drawingId");
            docClassImage = intent.getStringExtra("docClassImage");
            docTitle = intent.getStringExtra("docTitle");
            woNo = intent.getStringExtra("woNo");
            taskSeq = intent.getStringExtra("taskSeq");

            // Rebuilt from the intent so the saved plan can be opened and parsed for the export
            // name, the PNG rendering and the measurement points.
            planDocument = new PlanSource.DocumentSource(intent);

            final ApiActivity appContext = activity.activity;
            PreferenceManager.getDefaultSharedPreferences(appContext);
            // The license is used only to choose the PNG export format.
            license = Entitlements.getInstance(PreferencesStore.getInstance(appContext));
        }

        @Override
        protected Void doInBackground(Void... x) {
            final IfsDocumentApi activity = activityRef.get();
            if (activity == null)
                return null;

            try {
                // Open the document
                final Plan plan = new Plan();
                // When parsing returns false, nothing is uploaded and failed stays false. The file
                // is still deleted and the activity finishes as if the upload had succeeded.
                if (PlanParser.parseStream(planDocument.openStream(), plan, new IdGenerator())) {
                    // One base name is shared by the ".fpb" and ".png" uploads, so both server
                    // files carry matching names.
                    final String baseFileName = ExportManager.getFileBaseName(plan);

                    // Create new document
                    final JSONObject pdfDocument = createDocument(activity, docClass, docTitle);
                    // A null from createDocument marks the upload failed before any file is sent.
                    if (pdfDocument == null) {
                        failed = true;
                        return null;
                    }

                    // Upload plan file
                    final String patchUrl = activity.rootUrl + getDocumentUrl(activity, pdfDocument);
                    // The raw bytes of the saved file are sent, not a re-serialised copy of the
                    // parsed plan. uploadFile rethrows, so a failure here aborts the rest.
                    uploadFile(activity, patchUrl, baseFileName + ".fpb", new FileInputStream(path));
                    // Link with the object
                    connectObject(activity, pdfDocument, luName, drawingId);

                    // The image uses the separate image document class but the same title.
                    final JSONObject pngDocument = createDocument(activity, docClassImage, docTitle);
                    // Create png image
                    final String patchImageUrl = activity.rootUrl + getDocumentUrl(activity, pngDocument);
                    // The PATCH body is not buffered. The export writes straight into the request
                    // output stream, and readResponse then completes the exchange.
                    final ApiConnection imageUpload = openPatchRequest(activity, patchImageUrl, baseFileName + ".png");
                    // Paid features or a subscription select IMAGE_PNG; otherwise the image is
                    // exported as IMAGE_FREE.
                    ExportManager.exportToStream(plan, activity.activity,
                            license.hasPaidFeatures() || license.hasSubscription()
                                    ? ExportManager.ExportFormat.IMAGE_PNG
                                    : ExportManager.ExportFormat.IMAGE_FREE,
                            license, imageUpload.getOutputStream());
                    imageUpload.readResponse();

                    // Link with the object
                    connectObject(activity, pngDocument, luName, drawingId);

                    // Upload the measurement points
                    uploadMeasurements(activity, plan.getSelectedLevel(), pngDocument, drawingId, woNo, taskSeq);
                }
            } catch (Exception e) {
                // Any exception marks the upload failed. The plan file at path is kept, because
                // the delete below runs only when the method completes normally.
                e.printStackTrace();
                failed = true;
                return null;
            }

            // The saved file is removed after a successful upload or an unparsable plan.
            new File(path).delete();
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            final IfsDocumentApi activity = activityRef.get();
            if (activity == null)
                return;

            if (failed) {
                // On failure the activity stays open with an error instead of returning a result.
                activity.activity.showError("Upload failed");
                return;
            }

            activity.activity.finishWithResult(null);
        }

        /**
         * All key fields are sent as null so the server assigns them. The returned JSON carries
         * the DocClass, DocNo, DocSheet and DocRev that later calls read back. Title arrives in
         * base64 and is decoded here; any failure returns null.
         */
        private static JSONObject createDocument(IfsDocumentApi callee, String docClass, String title) {
            try {
                final ApiConnection conn = new ApiConnection(new URL(callee.rootUrl + "/int/ifsapplications/projection/v1/CreateAndImportDocument.svc/CreateDocument"), callee.activity);
                conn.setRequestMethod("POST");
                conn.setContentType("application/json");
                conn.setBasicAuth("API_USER", "API_PASSWORD");

                final JSONObject request = new JSONObject();
                request.put("DocClass", docClass);
                request.put("DocNo", null);
                request.put("DocSheet", null);
                request.put("DocRev", null);
                request.put("Title", base64Decode(title));
                request.put("BookingList", null);
                request.put("Id1", null);
                request.put("Id2", null);
                request.put("CreateFileRef", "YES");

                conn.writeString(request.toString());

                return new JSONObject(conn.readResponse());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Links a created document to the business object named by luName through KeyRef; for
         * example, drawing id "D7" yields "OBJKEY=D7^". Returns the response's "value", or null on
         * any failure.
         */
        private static String connectObject(IfsDocumentApi callee, JSONObject pdfDocument, String luName, String drawingId) {
            try {
                final ApiConnection conn = new ApiConnection(new URL(callee.rootUrl + "/int/ifsapplications/projection/v1/CreateAndImportDocument.svc/ConnectObject"), callee.activity);
                conn.setRequestMethod("POST");
                conn.setContentType("application/json");
                conn.setBasicAuth("API_USER", "API_PASSWORD");

                final JSONObject request = new JSONObject();
                request.put("DocClass", pdfDocument.getString("DocClass"));
                request.put("DocNo", pdfDocument.getString("DocNo"));
                request.put("DocSheet", pdfDocument.getString("DocSheet"));
                request.put("DocRev", pdfDocument.getString("DocRev"));
                request.put("LuName", luName);
                request.put("KeyRef", "OBJKEY=" + drawingId + "^");

                conn.writeString(request.toString());

                return new JSONObject(conn.readResponse()).getString("value");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Asks the server for the upload path of a created document, identified by its four keys.
         * Returns the "value" string, or null on failure.
         */
        private static String getDocumentUrl(IfsDocumentApi callee, JSONObject pdfDocument) {
            try {
                final ApiConnection conn = new ApiConnection(new URL(callee.rootUrl + "/int/ifsapplications/projection/v1/CreateAndImportDocument.svc/GetDocumentUrl"), callee.activity);
                conn.setRequestMethod("POST");
                conn.setContentType("application/json");
                conn.setBasicAuth("API_USER", "API_PASSWORD");

                final JSONObject request = new JSONObject();
                request.put("DocClass", pdfDocument.getString("DocClass"));
                request.put("DocNo", pdfDocument.getString("DocNo"));
                request.put("DocSheet", pdfDocument.getString("DocSheet"));
                request.put("DocRev", pdfDocument.getString("DocRev"));

                conn.writeString(request.toString());

                return new JSONObject(conn.readResponse()).getString("value");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Returns a configured PATCH connection with no body yet. The caller writes into
         * getOutputStream and then calls readResponse; null comes back on failure.
         */
        private static ApiConnection openPatchRequest(IfsDocumentApi callee, String url, String name) {
            try {
                final ApiConnection conn = new ApiConnection(new URL(url), callee.activity);
                conn.setRequestMethod("PATCH");
                conn.setContentType("application/octet-stream");
                conn.setHeader("If-Match", "1");
                // The file name travels base64-encoded with NO_WRAP, so the header value stays on
                // one line; "plan.png" is sent as the encoded bytes of that string.
                conn.setHeader("X-IFS-Content-Disposition", "filename=" + Base64.encodeToString(name.getBytes(), Base64.NO_WRAP));
                conn.setBasicAuth("API_USER", "API_PASSWORD");
                return conn;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Unlike the other helpers, this one rethrows after logging, so a failed plan upload stops
         * UploadTask and sets failed.
         */
        private static void uploadFile(IfsDocumentApi callee, String url, String name, InputStream in) throws Exception {
            try {
                final ApiConnection conn = new ApiConnection(new URL(url), callee.activity);
                conn.setRequestMethod("PATCH");
                conn.setContentType("application/octet-stream");
                conn.setHeader("If-Match", "1");
                conn.setHeader("X-IFS-Content-Disposition", "filename=" + Base64.encodeToString(name.getBytes(), Base64.NO_WRAP));
                conn.setBasicAuth("API_USER", "API_PASSWORD");

                conn.uploadStream(in);
                conn.readResponse();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }


        /**
         * The outer batch boundary and the inner changeset boundary must differ and must not occur
         * in any JSON body written between them.
         */
        final static String BOUNDARY = "abc123";
        final static String changeset_BOUNDARY = "changeset_abc";

        /**
         * Builds one multipart batch holding a single changeset, with one embedded "POST
         * CMeasurementsSet" per measurement entry. Returns the raw response, or null when any step
         * throws.
         */
        public static String uploadMeasurements(IfsDocumentApi callee, Level level, JSONObject pngDocument, String drawingId, String woNo, String taskSeq) {
            try {
                final ApiConnection conn = new ApiConnection(new URL(callee.rootUrl + "/int/ifsapplications/projection/v1/CustomProjectionCMeasurements.svc/$batch"), callee.activity);
                conn.setRequestMethod("POST");
                conn.setContentType("multipart/mixed;boundary=" + BOUNDARY);
                conn.setBasicAuth("API_USER", "API_PASSWORD");

                // The first outer part declares the changeset boundary in its headers; the blank
                // line then ends those headers.
                conn.writeString("--" + BOUNDARY + "\r\n");
                conn.writeString("Content-Type: multipart/mixed;boundary=" + changeset_BOUNDARY + "\r\n");
                conn.writeString("\r\n");

                // Dates are formatted as day only, in the device's default time zone.
                final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Content-Id numbers every embedded request from 0, counting across all points in
                // the order they are written.
                int contentId = 0;
                for (Furniture f : level.furniture.items()) {
                    // Only MeasurementPoint furniture contributes; other furniture on the level is
                    // ignored.
                    if (!(f instanceof MeasurementPoint))
                        continue;

                    MeasurementPoint point = (MeasurementPoint) f;

                    final JSONObject pointData = new JSONObject(point.getMeasurementJson());

                    // material, method and place are required. A missing key throws, and the whole
                    // batch is abandoned without being sent.
                    String material = pointData.getString("material");
                    String materialOther = pointData.optString("materialOther");
                    String method = pointData.getString("method");
                    String place = pointData.getString("place");
                    double depth = pointData.optDouble("depth", 0);
                    double height = pointData.optDouble("height", 0);

                    // A point with no "m" array produces no requests.
                    final JSONArray measurements = pointData.optJSONArray("m");
                    if (measurements == null)
                        continue;

                    for (int i = 0; i < measurements.length(); i++) {
                        final JSONObject m = measurements.getJSONObject(i);

                        JSONObject data = new JSONObject();
                        data.put("Cf_Created_By", "IFSAPP");
                        // The creation date is always today, while Cf_Mdate comes from the entry's
                        // "date" in epoch milliseconds.
                        data.put("Cf_Created_Dttm", isoDateFormat.format(new Date()));
                        data.put("Cf_Doc_Class", pngDocument.getString("DocClass"));
                        data.put("Cf_Doc_No", pngDocument.getString("DocNo"));
                        data.put("Cf_Doc_Rev", pngDocument.getString("DocRev"));
                        data.put("Cf_Doc_Sheet", pngDocument.getString("DocSheet"));
                        data.put("Cf_Drawing_Id", drawingId);
                        data.put("Cf_Dtf_Path", "FPC test");
                        data.put("Cf_Id", point.getLevelIndex());
                        data.put("Cf_Mdate", isoDateFormat.format(new Date(m.getLong("date"))));
                        data.put("Cf_Mes_Id", 1);
                        data.put("Cf_Method", method);
                        data.put("Cf_Modified_By", "FPC test");
                        data.put("Cf_Percentvolume", "FPC test");
                        data.put("Cf_Percentweight", "FPC test");
                        data.put("Cf_Point_Name", "FPC test");
                        data.put("Cf_Sign", m.get("sign"));
                        data.put("Cf_Site", place);
                        // woNo and taskSeq must be integer strings; anything else throws
                        // NumberFormatException and abandons the batch.
                        data.put("Cf_Task_Seq", Integer.valueOf(taskSeq));
                        // For example, material "other" with materialOther "cork" sends "cork";
                        // "other" with a blank materialOther sends "other"; and "wood" sends
                        // "wood".
                        data.put("Cf_Type", "other".equals(material) && !Geometry.isBlank(materialOther) ? materialOther : material);
                        data.put("Cf_Weightperunit", "FPC test");
                        data.put("Cf_Wo_No", Integer.valueOf(woNo));
                        data.put("Cf_Note", m.opt("note"));

                        // The spec key is material and method joined by "-". An unknown
                        // combination yields a null spec and aborts the batch. Each value is
                        // stringified, so an absent field is sent as "null".
                        for (String fn : MoisturePointPresenter.fieldSpecs.get(material + "-" + method).keys)
                            data.put(JsonExporter.customFieldNames.get(fn), String.valueOf(m.opt(fn)));

                        // Each part is laid out in this order: changeset delimiter, MIME headers,
                        // a blank line, the embedded request line and its headers, another blank
                        // line, then the JSON body.
                        conn.writeString("--" + changeset_BOUNDARY + "\r\n");
                        conn.writeString("Content-Type: application/http");
                        conn.writeString("\r\n");
                        conn.writeString("Content-Transfer-Encoding: binary");
                        conn.writeString("\r\n");
                        conn.writeString("Content-Id: " + contentId++);
                        conn.writeString("\r\n");
                        conn.writeString("\r\n");
                        conn.writeString("POST CMeasurementsSet HTTP/1.1");
                        conn.writeString("\r\n");
                        conn.writeString("Content-Type: application/json; charset=utf-8");
                        conn.writeString("\r\n");
                        conn.writeString("\r\n");

                        conn.writeString(data.toString());
                        conn.writeString("\r\n");
                        conn.writeString("\r\n");
                    }
                }

                //closing boundary header
                conn.writeString("--" + changeset_BOUNDARY + "--");
                // The changeset must be closed before the outer batch, because it is nested inside
                // the batch's first part.
                conn.writeString("\r\n");

                conn.writeString("--" + BOUNDARY + "--");
                conn.writeString("\r\n");

                return conn.readResponse();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts the email to the "partner" endpoint and stores the returned key if it grants the
     * polygon feature.
     */
    private static class RegisterLicenseTask extends AsyncTask<String, Void, String> {
        private final WeakReference<IfsDocumentApi> activityRef;

        private RegisterLicenseTask(IfsDocumentApi activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                final JSONObject data = new JSONObject();
                data.put("customer", "1");
                data.put("email", params[0]);

                final IfsDocumentApi activity = activityRef.get();
                // If the handler is gone, the connection is built with a null context.
                ApiConnection conn = new ApiConnection("partner", activity == null ? null : activity.activity);
                conn.writeString(data.toString());

                return conn.readResponse();
            } catch (Exception e) {
                // Errors are swallowed and null is returned. Nothing is stored, so ifsLic stays
                // null and the next request registers again.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String license) {
            final IfsDocumentApi activity = activityRef.get();
            if (activity == null)
                return;

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.activity);
            final SharedPreferences.Editor editor = prefs.edit();
            // The key is stored only when the response mentions "polygon_"; ifsLicDate records the
            // time of storing in milliseconds.
            if (license != null && license.contains("polygon_")) {
                editor.putString("ifsLic", license);
                editor.putLong("ifsLicDate", new Date().getTime());
                editor.apply();
            }
        }
    }


}
