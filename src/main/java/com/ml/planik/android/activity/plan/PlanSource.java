/*
 * Selects and implements where the plan editor reads and writes a plan: either a database record
 * keyed by project id, or a file path passed in the launching intent. create inspects boolean
 * intent extras to pick a subclass. Each subclass reads its other extras, writes them back with
 * fillIntent and reports them to the caller with returnResult. File-based sources share
 * FileSource, whose files may start with an "fpc" block of embedded background images followed by
 * the compressed plan; openStream skips that block and unpackFiles extracts it. The project-id
 * source stores plans as Base64 text in PlanStore and keeps a short-lived static copy of the last
 * save.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Base64OutputStream;

import app.core.Geometry;
import app.core.StreamUtils;
import app.command.CompressedExporter;
import app.command.PlanController;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.TransparentItem;
import app.render.AppServices.BytesEncoder;

import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.export.ExportManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Where a plan is loaded from and saved to, chosen from the intent that
 * launched the plan activity.
 */
public abstract class PlanSource implements PlanController.StateStore {
    /**
     * Checks flags in a fixed order, so an intent carrying several flags gets the first match:
     * polygon, cab, ifs, then partner. A null intent, or one with none of these flags, yields a
     * project-id source. Its id is -1 when the "projectId" extra is absent, which isEmpty reports
     * as empty.
     */
    public static PlanSource create(Intent intent, Context context) {
        if (intent == null) {
            return new ProjectIdSource(-1, context);
        }
        if (PolygonSource.isPolygon(intent)) {
            return new PolygonSource(intent);
        }
        if (CabSource.isCab(intent)) {
            return new CabSource(intent);
        }
        if (DocumentSource.isIfs(intent)) {
            return new DocumentSource(intent);
        }
        if (PartnerSource.isPartner(intent)) {
            return new PartnerSource(intent);
        }
        final long projectId = intent.getLongExtra("projectId", -1);
        return new ProjectIdSource(projectId, context);
    }

    /**
     * File sources return an empty stream on an I/O error. The project-id source returns null when
     * the store has no plan for its id.
     */
    public abstract InputStream openStream();

    /**
     * Only ProjectIdSource keeps this default; each of the four concrete file sources overrides it
     * to false.
     */
    public boolean isPersistent() {
        return true;
    }

    public abstract boolean isEmpty();

    /**
     * Puts the data to return into the activity's result.
     */
    public abstract void returnResult(Activity activity);

    /**
     * If a background image is to be loaded, trigger the load task.
     */
    public abstract void applyBackground(PlanMieszkaniaActivity act);

    /**
     * Writes this source into the given intent.
     */
    public abstract Intent fillIntent(Intent intent);

    /**
     * Applies source-specific settings to the plan.
     */
    public abstract void applyToPlan(Plan plan);

    /**
     * FileSource returns true; ProjectIdSource keeps false.
     */
    public boolean isFileBased() {
        return false;
    }

    /**
     * Saves the plan; returns null or an error message.
     */
    public abstract String save(Context context, Plan plan);

    /**
     * Carries a file path plus ten document attributes from the intent unchanged. They are passed
     * back in the result and copied into relaunch intents, with "ifs" marking the source type.
     */
    public static class DocumentSource extends FileSource {
        private String path;
        private String docClass;
        private String docNo;
        private String docSheet;
        private String docRev;
        private String luName;
        private String drawingId;
        private String docClassImage;
        private String docTitle;
        private String woNo;
        private String taskSeq;

        public DocumentSource(Intent intent) {
            // Extras absent from the intent come back as null from getStringExtra, so the matching
            // fields stay null and are passed on as null.
            this(intent.getStringExtra("path"), intent.getStringExtra("docClass"), intent.getStringExtra("docNo"),
                intent.getStringExtra("docSheet"), intent.getStringExtra("docRev"), intent.getStringExtra("luName"),
                intent.getStringExtra("drawingId"), intent.getStringExtra("docClassImage"),
                intent.getStringExtra("docTitle"), intent.getStringExtra("woNo"), intent.getStringExtra("taskSeq"));
        }

        public DocumentSource(String path, String docClass, String docNo, String docSheet, String docRev, String luName,
            String drawingId, String docClassImage, String docTitle, String woNo, String taskSeq) {
            this.path = path;
            this.docClass = docClass;
            this.docNo = docNo;
            this.docSheet = docSheet;
            this.docRev = docRev;
            this.luName = luName;
            this.drawingId = drawingId;
            this.docClassImage = docClassImage;
            this.docTitle = docTitle;
            this.woNo = woNo;
            this.taskSeq = taskSeq;
        }

        static boolean isIfs(Intent intent) {
            return intent.getBooleanExtra("ifs", false);
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public void returnResult(Activity activity) {
            Intent result = new Intent();
            result.putExtra("path", path);
            result.putExtra("docClass", docClass);
            result.putExtra("docNo", docNo);
            result.putExtra("docSheet", docSheet);
            result.putExtra("docRev", docRev);
            result.putExtra("luName", luName);
            result.putExtra("drawingId", drawingId);
            result.putExtra("docClassImage", docClassImage);
            result.putExtra("docTitle", docTitle);
            result.putExtra("woNo", woNo);
            result.putExtra("taskSeq", taskSeq);
            activity.setResult(Activity.RESULT_OK, result);
        }

        @Override
        public void applyBackground(PlanMieszkaniaActivity activity) {
        }

        @Override
        public Intent fillIntent(Intent intent) {
            // The "ifs" flag is what create checks to rebuild this source from the intent.
            intent.putExtra("ifs", true);
            intent.putExtra("path", path);
            intent.putExtra("docClass", docClass);
            intent.putExtra("docNo", docNo);
            intent.putExtra("docSheet", docSheet);
            intent.putExtra("docRev", docRev);
            intent.putExtra("luName", luName);
            intent.putExtra("drawingId", drawingId);
            intent.putExtra("docClassImage", docClassImage);
            intent.putExtra("docTitle", docTitle);
            intent.putExtra("woNo", woNo);
            intent.putExtra("taskSeq", taskSeq);
            return intent;
        }

        @Override
        public void applyToPlan(Plan plan) {
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    /**
     * Keeps its file path in the "ProjectFile" extra. The "customer" value, -1 when absent, is
     * only carried through fillIntent and is not put into the result.
     */
    public static class PartnerSource extends FileSource {
        private final int customer;
        private String projectFile;

        public PartnerSource(Intent intent) {
            projectFile = intent.getStringExtra("ProjectFile");
            customer = intent.getIntExtra("customer", -1);
        }

        static boolean isPartner(Intent intent) {
            return intent.getBooleanExtra("partner", false);
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public void returnResult(Activity activity) {
            Intent result = new Intent();
            result.putExtra("ProjectFile", projectFile);
            activity.setResult(Activity.RESULT_OK, result);
        }

        @Override
        public void applyBackground(PlanMieszkaniaActivity activity) {
        }

        @Override
        public Intent fillIntent(Intent intent) {
            intent.putExtra("ProjectFile", projectFile);
            intent.putExtra("customer", customer);
            intent.putExtra("partner", true);
            return intent;
        }

        @Override
        public void applyToPlan(Plan plan) {
        }

        @Override
        public String getPath() {
            return projectFile;
        }

        /**
         * Requires a dot in the path: lastIndexOf gives -1 otherwise and substring throws. For
         * example, "/x/plan.fpb" gives "/x/plan".
         */
        public String withoutExtension() {
            int dotPos = projectFile.lastIndexOf('.');
            return projectFile.substring(0, dotPos);
        }

        public void allocateCacheFile(Context context) {
            // The name is "project", then the local time in yyyyMMddHHmmss form, then ".fpb".
            SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            String name = "project" + fileDate.format(new Date()) + ".fpb";
            // Without a context the file goes to the export directory instead of the app cache.
            // The absolute path then replaces projectFile, so later saves and getPath use it.
            File newFile = new File((context == null) ? ExportManager.getExportDirectory() : context.getCacheDir(),
                name);
            this.projectFile = newFile.getAbsolutePath();
        }
    }

    /**
     * Behaves like PartnerSource, but it is flagged with "cab", carries no customer value and uses
     * "cab" as its cache file prefix.
     */
    public static class CabSource extends FileSource {
        private String projectFile;

        public CabSource(Intent intent) {
            projectFile = intent.getStringExtra("ProjectFile");
        }

        static boolean isCab(Intent intent) {
            return intent.getBooleanExtra("cab", false);
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public void returnResult(Activity activity) {
            Intent result = new Intent();
            result.putExtra("ProjectFile", projectFile);
            activity.setResult(Activity.RESULT_OK, result);
        }

        @Override
        public void applyBackground(PlanMieszkaniaActivity activity) {
        }

        @Override
        public Intent fillIntent(Intent intent) {
            intent.putExtra("ProjectFile", projectFile);
            intent.putExtra("cab", true);
            return intent;
        }

        @Override
        public void applyToPlan(Plan plan) {
        }

        @Override
        public String getPath() {
            return projectFile;
        }

        public String withoutExtension() {
            int dotPos = projectFile.lastIndexOf('.');
            return projectFile.substring(0, dotPos);
        }

        public void allocateCacheFile(Context context) {
            SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            String name = "cab" + fileDate.format(new Date()) + ".fpb";
            File newFile = new File((context == null) ? ExportManager.getExportDirectory() : context.getCacheDir(),
                name);
            this.projectFile = newFile.getAbsolutePath();
        }
    }

    /**
     * Besides the path, carries request and task ids that are returned to the caller. It also
     * holds an optional background image path that applyBackground hands to an ImageImportTask.
     */
    public static class PolygonSource extends FileSource {
        private String path;
        private final String requestId;
        private final String taskId;
        private String background;

        public PolygonSource(Intent intent) {
            this.path = intent.getStringExtra("path");
            this.requestId = intent.getStringExtra("requestId");
            this.taskId = intent.getStringExtra("taskId");
            this.background = intent.getStringExtra("background");
        }

        /**
         * This constructor leaves background null, so no background path is carried into
         * fillIntent.
         */
        public PolygonSource(String path, String requestId, String taskId) {
            this.path = path;
            this.requestId = requestId;
            this.taskId = taskId;
        }

        /**
         * Produces a base name ending in a dot, so the caller can append an extension. For request
         * "7", task "3" and suffix "s" it gives "request_7_task_3_", then the yyyyMMddHHmmss
         * timestamp, then "_s.". A blank task id gives "request_7_task__" and a null suffix drops
         * the "_s" part.
         */
        private String buildCacheName(String suffix) {
            StringBuilder sb = new StringBuilder("request_").append(this.requestId).append("_task_");
            if (!Geometry.isBlank(this.taskId)) {
                sb.append(this.taskId);
            }
            sb.append("_");
            SimpleDateFormat fileDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            sb.append(fileDate.format(new Date()));
            if (suffix != null) {
                sb.append("_").append(suffix);
            }
            sb.append(".");
            return sb.toString();
        }

        static boolean isPolygon(Intent intent) {
            return intent.getBooleanExtra("polygon", false);
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public void returnResult(Activity activity) {
            Intent result = new Intent();
            result.putExtra("path", path);
            result.putExtra("requestId", requestId);
            result.putExtra("taskId", taskId);
            activity.setResult(Activity.RESULT_OK, result);
        }

        @Override
        public void applyBackground(PlanMieszkaniaActivity activity) {
            // Only a non-blank background path starts an import.
            if (!Geometry.isBlank(background)) {
                new ImageImportTask(null, activity).execute(background);
            }
        }

        @Override
        public Intent fillIntent(Intent intent) {
            intent.putExtra("path", path);
            intent.putExtra("requestId", requestId);
            intent.putExtra("taskId", taskId);
            // The background travels with the intent, so a recreated source still has it until
            // applyToPlan clears it.
            intent.putExtra("background", background);
            intent.putExtra("polygon", true);
            return intent;
        }

        @Override
        public void applyToPlan(Plan plan) {
            // Clearing the field means later fillIntent calls carry a null background.
            if (plan.getSelectedLevel().furniture.background != null) {
                // An image is already set, so the background path is no longer needed.
                background = null;
            }
        }

        @Override
        public String getPath() {
            return path;
        }

        /**
         * Keeps everything up to and including the last dot, so "/x/a.fpb" gives "/x/a.". With no
         * dot the result is empty.
         */
        public String getPrefix() {
            return path.substring(0, path.lastIndexOf('.') + 1);
        }

        /**
         * Without a context the current path is taken as a directory: a separator is added if
         * missing, then a new name without the suffix and ending in "fpb" is appended. For
         * example, "/data/out" becomes "/data/out/request_..." ending in ".fpb". With a context
         * the file goes to the cache directory and the suffix is used.
         */
        public void allocateCacheFile(Context context, String suffix) {
            if (context == null) {
                // The path must be non-empty here, since its last character is read.
                if (path.charAt(path.length() - 1) != File.separatorChar) {
                    path += File.separatorChar;
                }
                path += buildCacheName(null) + "fpb";
            } else {
                path = new File(context.getCacheDir(), buildCacheName(suffix) + "fpb").getAbsolutePath();
            }
        }
    }

    /**
     * Shares the on-disk format of file sources. A file may begin with "fpc", a 4-byte int and a
     * 4-byte entry count. Each entry then has a 2-byte name length, the name bytes, a 4-byte size
     * and the content, and the compressed plan follows. Files without that header hold only the
     * compressed plan.
     */
    public abstract static class FileSource extends PlanSource {
        /**
         * Returns the length of the embedded image section ("fpc" header) that precedes the plan data.
         */
        public static int getDataOffset(String filename) {
            // Stays 0 when the header is absent or reading fails, so openStream then reads from
            // the first byte.
            int offset = 0;
            DataInputStream input = null;
            try {
                input = new DataInputStream(new FileInputStream(filename));
                byte[] header = new byte[3];
                if (input.read(header) == 3 && header[0] == 'f' && header[1] == 'p' && header[2] == 'c') {
                    // The int after the header is not needed to measure the block and is skipped.
                    input.readInt();
                    int count = input.readInt();
                    // 11 covers the 3 header bytes, the int and the count. One entry with a 5-byte
                    // name and 100 bytes of content gives 11 + 2 + 5 + 4 + 100 = 122.
                    offset = 11;
                    for (int index = 0; index < count; ++index) {
                        final short nameLength = input.readShort();
                        offset += 2;
                        input.skipBytes(nameLength);
                        final int size = input.readInt();
                        input.skipBytes(size);
                        offset += nameLength + 4 + size;
                    }
                }
            } catch (IOException e) {
                offset = 0;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return offset;
        }

        @Override
        public String getKey() {
            // The path identifies a file source, while ProjectIdSource uses its id.
            return getPath();
        }

        @Override
        public void storeData(String title, byte[] data) {
            FileOutputStream out = null;
            try {
                // Writes the given bytes over the file at the path. Failures are printed and not
                // rethrown.
                out = new FileOutputStream(getPath());
                out.write(data);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public InputStream openStream() {
            try {
                FileInputStream input = new FileInputStream(getPath());
                // The offset comes from a separate read of the same file. Skipping it makes the
                // returned stream start at the compressed plan.
                int dataOffset = getDataOffset(getPath());
                if (dataOffset > 0) {
                    input.skip(dataOffset);
                }
                return input;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On an I/O failure the caller gets an empty stream rather than null.
            return new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public boolean isEmpty() {
            // A source counts as empty when its path is blank.
            return Geometry.isBlank(getPath());
        }

        @Override
        public boolean isFileBased() {
            return true;
        }

        @Override
        public String save(Context context, Plan plan) {
            try {
                // Only backgrounds whose image file exists, is a regular file and is non-empty are
                // embedded. A level with no background adds nothing.
                List<File> filesToZip = new ArrayList<File>();
                for (Level level : plan.getLevels()) {
                    // Each level background is cast to TransparentItem, and its URL is used to
                    // find the stored image file.
                    TransparentItem providedBackground = (TransparentItem) level.furniture.background;
                    if (providedBackground != null) {
                        File file = ImageFiles.getImageDir(context, providedBackground.getUrl());
                        if (file.exists() && file.isFile() && file.length() > 0) {
                            filesToZip.add(file);
                        }
                    }
                }
                // writeCompressed closes the stream once the plan is written.
                DataOutputStream output = new DataOutputStream(new FileOutputStream(getPath()));
                // With nothing to embed no header is written, so the file holds the compressed
                // plan alone and getDataOffset returns 0 for it.
                if (!filesToZip.isEmpty()) {
                    output.writeByte('f');
                    output.writeByte('p');
                    output.writeByte('c');
                    // Written as 0, the value unpackFiles requires before it extracts entries.
                    output.writeInt(0);
                    output.writeInt(filesToZip.size());
                    for (File file : filesToZip) {
                        // Names are stored as UTF-8 with their byte length, not their character
                        // count, so readers can skip them exactly.
                        byte[] fileNameBytes = file.getName().getBytes("UTF8");
                        output.writeShort(fileNameBytes.length);
                        output.write(fileNameBytes);
                        // The size is written as an int, matching the readInt in getDataOffset and
                        // unpackFiles.
                        output.writeInt((int) file.length());
                        FileInputStream input = new FileInputStream(file);
                        StreamUtils.copy(input, output);
                        output.flush();
                        input.close();
                    }
                }
                // The plan follows directly after the last image, at the offset getDataOffset
                // computes.
                CompressedExporter.writeCompressed(plan, output);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message is returned as the error text; the null above means
                // success.
                return e.getMessage();
            }
        }

        public abstract String getPath();

        /**
         * Accepts only names with no path parts. It rejects empty, "." and "..", and any name
         * containing '/', '\\', the platform separator or a NUL character.
         */
        private static boolean isPlainFileName(String name) {
            return !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0
                && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
        }

        /**
         * Extracts embedded images into the image directory. Returns true for an empty source,
         * when the int after the header is not 0, or when reading fails. Returns false when the
         * file lacks the "fpc" header or after the entries were processed.
         */
        public boolean unpackFiles(Context context) {
            if (isEmpty()) {
                return true;
            }
            DataInputStream input = null;
            boolean valid = true;
            try {
                input = new DataInputStream(new FileInputStream(getPath()));
                byte[] header = new byte[3];
                if (input.read(header) != 3 || header[0] != 'f' || header[1] != 'p' || header[2] != 'c') {
                    return false;
                }
                if (input.readInt() == 0) {
                    int count = input.readInt();
                    for (int index = 0; index < count; ++index) {
                        int nameLength = input.readShort();
                        byte[] nameBytes = new byte[nameLength];
                        input.read(nameBytes);
                        int size = input.readInt();
                        // The name is decoded with the platform default charset.
                        String name = new String(nameBytes);
                        if (!isPlainFileName(name)) {
                            // Rejected entries are skipped by their size, so the next entry header
                            // still lines up.
                            input.skipBytes(size);
                            continue;
                        }
                        File outFile = ImageFiles.getImageDir(context, name);
                        // An existing file of the same length is kept and its bytes skipped.
                        // Otherwise exactly size bytes are copied, leaving the stream at the next
                        // entry.
                        if (!outFile.exists() || outFile.length() != size) {
                            FileOutputStream output = new FileOutputStream(outFile);
                            StreamUtils.copy(input, output, size);
                            output.flush();
                            output.close();
                        } else {
                            input.skipBytes(size);
                        }
                    }
                    // Called once, after all entries are handled.
                    ImageCache.trimCache();
                    valid = false;
                }
            } catch (IOException e) {
                valid = true;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return valid;
        }
    }

    /**
     * Reads and writes a plan row in PlanStore by id. The static fields hold the Base64 text of
     * the most recent save, so an openStream for the same id within 2000 ms reads it without
     * querying the store.
     */
    public static class ProjectIdSource extends PlanSource {
        /**
         * These cache fields are static, so they are shared by all instances, and a save through
         * one source can serve another source's openStream.
         */
        private static long cachedProjectId;
        private static long cachedTime;
        private static String cachedXml;
        private final long projectId;
        private PlanStore projectStore;
        private Context context;

        public ProjectIdSource(long projectId, Context context) {
            this.projectId = projectId;
            // Without a context no store is attached, so methods that use projectStore need a
            // source created with a context.
            this.projectStore = (context != null) ? PlanStore.getInstance() : null;
            this.context = context;
        }

        @Override
        public String getKey() {
            return String.valueOf(projectId);
        }

        @Override
        public void storeData(String title, byte[] data) {
            projectStore.initDatabase(context);
            // Here the raw bytes are Base64-encoded through BytesEncoder before storage, while
            // save builds its text through Base64OutputStream.
            projectStore.updatePlan(projectId, title, BytesEncoder.encode(data));
            projectStore.close();
        }

        @Override
        public InputStream openStream() {
            // Saving project 5 and opening it 1500 ms later returns the cached text. After 2000
            // ms, or for another id, the store is read.
            if (cachedProjectId == projectId && cachedTime > (System.currentTimeMillis() - 2000) && cachedXml != null) {
                return new ByteArrayInputStream(Base64.decode(cachedXml, Base64.DEFAULT));
            }
            // A miss clears the cache, so an entry older than the window is never used later.
            cachedXml = null;
            cachedProjectId = 0;
            cachedTime = 0;
            // The store is opened and left open here. applyToPlan reads the plan summary through
            // it and then closes it.
            projectStore.open(context);
            String xml = projectStore.getPlanModel(projectId);
            if (xml == null) {
                return null;
            }
            return new ByteArrayInputStream(Base64.decode(xml, Base64.DEFAULT));
        }

        @Override
        public boolean isEmpty() {
            // The -1 id from create marks an empty source; 0 and positive ids count as real
            // projects.
            return projectId < 0;
        }

        @Override
        public void returnResult(Activity activity) {
            // Nothing to intent-return.
        }

        @Override
        public void applyBackground(PlanMieszkaniaActivity activity) {
            // Nothing to do.
        }

        @Override
        public Intent fillIntent(Intent intent) {
            intent.putExtra("projectId", projectId);
            return intent;
        }

        @Override
        public void applyToPlan(Plan plan) {
            // Uses the store while it is open, as after openStream, and closes it afterwards.
            plan.setTitle(this.projectStore.getPlanSummary(projectId).title);
            projectStore.close();
        }

        @Override
        public String save(Context context, Plan plan) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The plan is compressed straight into a Base64 encoder without line breaks. The
            // result is one ASCII string that openStream decodes with Base64.DEFAULT.
            CompressedExporter.writeCompressed(plan, new Base64OutputStream(baos, Base64.NO_WRAP));
            try {
                final String xml = baos.toString("US-ASCII");

                projectStore.initDatabase(context);
                // Whatever updatePlan returns is passed back as the result of save.
                String thumbnail = projectStore.updatePlan(projectId, plan.getTitle(), xml);
                this.projectStore.close();

                // The cache is filled only after the store update, so a following openStream
                // within 2000 ms gets exactly the saved text.
                cachedProjectId = projectId;
                cachedTime = System.currentTimeMillis();
                cachedXml = xml;
                return thumbnail;
            } catch (UnsupportedEncodingException e) {
                // A fixed message is returned if the US-ASCII charset cannot be used.
                return "Unsupported US-ASCII during update";
            }
        }
    }
}
