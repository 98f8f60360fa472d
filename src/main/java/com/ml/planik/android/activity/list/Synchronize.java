/*
 * Runs a plan synchronization with a remote server as a queued background service and reports its
 * state through broadcasts that share one action. onHandleIntent hashes the password, marks
 * syncing and calls runSync. runSync loops: it sends the local plan list with credentials, adding
 * the entitlement profile on the first request only. It then stores the plans the server sends
 * down in one transaction, gathers the plans the server asks for into the next request, and
 * applies new remote ids and versions. Conflicts found while storing go to
 * CollisionResolverActivity, and the binder-set projectId field decides how that activity is
 * reached.
 */
package com.ml.planik.android.activity.list;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.core.Entitlements;
import app.command.PlanParser;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;
import app.render.AppServices.BytesEncoder;

import com.ml.planik.android.PlanStore;
import com.ml.planik.android.PlanStore.PlanRecord;
import com.ml.planik.android.PlanStore.SyncPlan;
import com.ml.planik.android.PlanikApplication;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.activity.collision.CollisionResolverActivity;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.logic.houseplancreator.R;

public final class Synchronize extends IntentService {
    private enum SyncResult {
        OK, ERROR
    }

    private static final String ACTION_SYNC_RESPONSE = "pl.planmieszkania.pl.intent.action.SYNC_RESPONSE";

    /**
     * Set through ProjectBinder and reset to -1 by clearProject; runSync checks this field, not
     * its own parameter, when choosing how to present conflicts.
     */
    private long projectId;
    /** True while a sync is running; broadcast as the icon state. */
    private boolean syncing = false;

    /**
     * Entitlement profile built in onCreate and sent only with the first request of each sync; it
     * stays null if building it threw.
     */
    private JSONObject profileJson;

    /**
     * True only when the FULL feature is free and the NOADS key is valid; sent as "1" or "0".
     */
    private boolean fullAccess;

    public Synchronize() {
        super("sync");
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first: 0x3F gives "3f", and -1 gives
     * "ff" because the shift result is masked to four bits.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : bytes) {
            int nibble = (b >>> 4) & 0x0F;
            for (int j = 0; j < 2; j++) {
                if (nibble <= 9) {
                    buffer.append((char) ('0' + nibble));
                } else {
                    buffer.append((char) ('a' + nibble - 10));
                }
                nibble = b & 0x0F;
            }
        }
        return buffer.toString();
    }

    /**
     * Reads every plan record of the project and encodes each as
     * "id:idRemote:version:versionRemote:deleted", with deleted as 1 or 0. It also fills ids with
     * remote id to local id, the map later passed to upsertRemote, and opens and closes the store
     * around the read.
     */
    private JSONArray encodePlans(long project, Map<Long, Long> ids) {
        PlanStore store = PlanStore.getInstance();
        store.open(this);
        List<PlanRecord> planRecords = store.getPlanRecords(project);
        store.close();

        StringBuilder buf = new StringBuilder();
        JSONArray array = new JSONArray();
        for (PlanRecord record : planRecords) {
            buf.setLength(0);
            buf.append(record.id);
            buf.append(':');
            buf.append(record.idRemote);
            buf.append(':');
            buf.append(record.version);
            buf.append(':');
            buf.append(record.versionRemote);
            buf.append(':');
            buf.append(record.deleted ? '1' : '0');
            array.put(buf.toString());
            ids.put(record.idRemote, record.id);
        }
        return array;
    }

    /**
     * Decodes and parses a Base64 plan model and returns true at the first furniture item on any
     * level that is a background; runSync uses the result only to set bgPresent.
     */
    private static boolean hasConflicts(String encode) {
        Plan p = new Plan();
        PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(encode, Base64.DEFAULT)), p, new IdGenerator());
        for (Level l : p.getLevels()) {
            for (Furniture f : l.furniture.items()) {
                if (f.isBackground()) return true;
            }
        }
        return false;
    }

    /**
     * Base request shared by every round: the trimmed email, the password value as given, and a
     * fixed apkversion number.
     */
    private static JSONObject buildAuthRequest(String email, String password) throws JSONException {
        JSONObject json = new JSONObject()
            .put("apkversion", 137)
            .put("email", email.trim())
            .put("pass", password);

        return json;
    }

    /**
     * Tworzy powiadomienie o synchronizacji.
     */
    private Notification buildNotification(Resources resources, int contentTextRes, int tickerRes, Class<?> action, int icon, int id, int count) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "pl.planmieszkania.android.channel.sync")
            .setTicker(resources.getString(tickerRes))
            .setSmallIcon(icon)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(resources.getString(R.string.app_name))
            .setContentText(resources.getString(contentTextRes))
            .setColor(-1);
        // A count of zero or less leaves the notification number unset.
        if(count > 0) {
            b.setNumber(count);
        }

        Intent intent = new Intent(this, action);
        // An id of -1 adds no notifiId extra; any other id is put both on the target intent and on
        // the first intent of the built back stack.
        if(id != -1) {
            intent.putExtra("notifiId", id);
        }
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addParentStack(action);
        builder.addNextIntent(intent);
        if (id != -1) {
            Intent backIntent = builder.editIntentAt(0);
            backIntent.putExtra("notifiId", id);
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later notification built this way
        // replaces the extras of the earlier pending intent.
        b.setContentIntent(builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        return b.build();
    }

    /**
     * Do powiadamiania wskazuje postęp synchronizacji.
     */
    private void broadcastProgress(int progress) {
        // Progress, messages, icon state and results all use the same action, so receivers tell
        // them apart by which extra is present.
        Intent intent = new Intent();
        intent.setAction(ACTION_SYNC_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }

    /**
     * Informuje o zdarzeniu.
     */
    private void broadcastMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SYNC_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Returns the 40-character hex SHA-1 of the password; if anything throws, the input is
     * returned unchanged, so a null password comes back as null.
     */
    private static String hashPassword(String pass) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(pass.getBytes("UTF8"), 0, pass.length());
            byte[] sha1hash = md.digest();
            return toHex(sha1hash);
        } catch (Exception e) {
            return pass;
        }
    }

    /**
     * Wykonuje cala synchronizacje.
     */
    private SyncResult runSync(String email, String passwordHash, long projectId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Foreground notification 1 is shown before any network work; every path that finds no
        // conflicts calls stopForeground, while the conflict path leaves it up.
        startForeground(1, buildNotification(getResources(), R.string.sync_notify_started, R.string.sync_notify_started_ticker, ListActivity.class, android.R.drawable.stat_notify_sync,-1,0));
        PlanStore planStore = PlanStore.getInstance();
        // Uploaded models are scanned for backgrounds only while the "bgPresentMessage" preference
        // is false; this method never sets it.
        boolean checkBgPresent = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bgPresentMessage", false);
        boolean bgPresent = false;

        // Remote id to local id map, refilled by encodePlans each round and extended with newly
        // linked ids, then handed to upsertRemote.
        Map<Long, Long> remoteIds = new HashMap<>(500);
        try {
            // Held in a set, so a conflicting plan reported in several rounds is kept once, as far
            // as SyncPlan equality allows.
            Set<SyncPlan> conflicts = new HashSet<>();
            // Plans the server requests in one response are sent with the next request; the array
            // is rebuilt every round.
            JSONArray ups = new JSONArray();
            boolean more;
            int processed = 0;
            boolean appendProfile = true;
            do {
                JSONObject postData = buildAuthRequest(email, passwordHash)
                    .put("plans", encodePlans(projectId, remoteIds));
                if (appendProfile) {
                    postData.put("p", profileJson);
                    postData.put("pp", fullAccess ? "1" : "0");
                    postData.put("pkg", getPackageName());
                    appendProfile = false;
                }
                // A non-negative project id marks the request as single-project; the intent
                // default of -1 leaves the flag out.
                if (projectId >= 0) {
                    postData.put("single", "1");
                }
                if (ups.length() > 0) {
                    postData.put("up", ups);
                }
                JSONObject response = ApiConnection.syncData(postData, this);
                String status = response.getString("status");
                // Any other status is broadcast as a message and ends the loop, after which
                // conflict handling still runs and the result is OK.
                if (!"OK".equals(status)) {
                    broadcastMessage(status);
                    break;
                }
                // More downloads?
                more = response.getBoolean("more");
                // Progress denominator: plans handled in earlier rounds plus this response's
                // count.
                int total = processed + response.getInt("count");
                planStore.initDatabase(this);

                // Incoming plans
                Plan p = new Plan();
                JSONArray downs = response.optJSONArray("down");
                planStore.beginTransaction();
                try {
                    if (downs != null) {
                        for (int i = 0; i < downs.length(); i++) {
                            // The limit of 5 keeps any further colons inside the last field;
                            // items[2] is the Base64 model, items[3] is multiplied by 1000, and
                            // items[4] equal to "1" gives true.
                            String[] items = downs.getString(i).split(":", 5);
                            String encode = items[2];
                            // The same Plan instance is parsed into for every entry and passed to
                            // upsertRemote right after parsing.
                            PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(encode, Base64.DEFAULT)), p, new IdGenerator());
                            SyncPlan syncPlan = planStore.upsertRemote(remoteIds, Long.valueOf(items[0]), Long.valueOf(items[1]), p, items[2], Long.valueOf(items[3]) * 1000L, "1".equals(items[4]));
                            if (syncPlan != null) {
                                conflicts.add(syncPlan);
                            }
                            // The test uses processed before it is incremented and the broadcast
                            // uses it after: with total 250, broadcasts go out at entries 1, 101
                            // and 201 with values 0, 40 and 80.
                            if (processed++ % 100 == 0) {
                                broadcastProgress(processed * 100 / total);
                            }
                        }
                    }
                    // All incoming plans of one response commit together; a parse or store failure
                    // rolls the batch back and the exception reaches the catch blocks below.
                    planStore.setTransactionSuccessful();
                } finally {
                    planStore.endTransaction();
                }


                // Uploads plans
                ups = new JSONArray();
                JSONArray uploads = response.optJSONArray("up");
                if (uploads != null) {
                    for (int i = 0; i < uploads.length(); i++) {
                        // Each requested local plan is sent with its ids, versions, modification
                        // time, model and a deletion flag of "1" or empty.
                        PlanRecord planRecord = planStore.getPlan(uploads.getLong(i));
                        ups.put(
                            new JSONObject()
                                .put("id", planRecord.id)
                                .put("idr", planRecord.idRemote)
                                .put("v", planRecord.version)
                                .put("vr", planRecord.versionRemote)
                                .put("m", planRecord.modified)
                                .put("mo", planRecord.model)
                                .put("del", planRecord.deleted ? "1" : "")
                        );
                        // Only models being uploaded are scanned, and only while the check is
                        // enabled.
                        if (checkBgPresent) {
                            bgPresent |= hasConflicts(planRecord.model);
                        }
                    }
                }

                // Update local IDs
                JSONObject ids = response.optJSONObject("ids");
                if (ids != null) {
                    planStore.beginTransaction();
                    try {
                        Iterator<String> idKeys = ids.keys();
                        while (idKeys.hasNext()) {
                            String key = idKeys.next();
                            Long id = Long.valueOf(key);
                            Long idRemote = ids.getLong(key);
                            planStore.linkRemote(id, idRemote);
                            remoteIds.put(idRemote, id);
                        }
                        planStore.setTransactionSuccessful();
                    } finally {
                        planStore.endTransaction();
                    }
                }

                // Update local versions
                JSONObject versions = response.optJSONObject("versions");
                if (versions != null) {
                    planStore.beginTransaction();
                    try {
                        Iterator<String> verKeys = versions.keys();
                        while (verKeys.hasNext()) {
                            String key = verKeys.next();
                            Long id = Long.valueOf(key);
                            Long version = versions.getLong(key);
                            planStore.updateRemoteVersion(id, version);
                        }
                        planStore.setTransactionSuccessful();
                    } finally {
                        planStore.endTransaction();
                    }
                }
                // The store is closed every round, and the next round calls initDatabase again
                // before using it.
                planStore.close();


            } while ((ups.length() > 0 || more));

            if (!conflicts.isEmpty()) {
                // Conflicts reach the resolver through a static field, not an intent extra.
                CollisionResolverActivity.pendingCollisions = new ArrayList<>(conflicts);
                // When the binder has set a project, a notification with id 2 and the conflict
                // count is posted; otherwise the resolver starts directly in a new task with the
                // requested project.
                if(this.projectId >= 0) {
                    notificationManager.notify(2, buildNotification(getResources(), R.string.sync_notify_conflict, R.string.sync_notify_conflict_ticker, CollisionResolverActivity.class, android.R.drawable.stat_notify_more, 2, conflicts.size()));
                } else {
                    Intent resolverIntent = new Intent(this, CollisionResolverActivity.class);
                    resolverIntent.putExtra("project", projectId);
                    resolverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(resolverIntent);
                }
            } else {
                stopForeground(true);
            }
        } catch (SocketTimeoutException e) {
            stopForeground(true);
            return SyncResult.ERROR;
        } catch (Exception e) {
            ApiConnection.sendCrashReport(new StringBuilder().append("SYNC:").append(email == null ? "??" : BytesEncoder.encode(email.getBytes())).append(": ").append(Log.getStackTraceString(e)).toString(), PlanikApplication.versionCode, this);
            stopForeground(true);
            return SyncResult.ERROR;
        } finally {
            // Runs on success and failure alike, so a background found in any completed round is
            // still reported.
            if (bgPresent) {
                Intent intent = new Intent();
                intent.setAction(ACTION_SYNC_RESPONSE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("bgPresent", 1);
                sendBroadcast(intent);
            }
        }
        return SyncResult.OK;
    }

    /**
     * Sends the current syncing flag with icon "1"; clearProject also triggers it.
     */
    private void broadcastIconState() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SYNC_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("icon", "1");
        intent.putExtra("iconState", syncing);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and every one of them writes to this service's projectId
        // field.
        return new ProjectBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // When a JSONException is thrown, the assignments after the throwing call are skipped,
            // so profileJson may stay null and fullAccess false.
            Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(this));
            profileJson = entitlements.toJsonObject();
            fullAccess = entitlements.isFreeFeature(Entitlements.Feature.FULL) && entitlements.isValid(Entitlements.Feature.NOADS.key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public class ProjectBinder extends Binder {
        void setProjectId(long id) {
            Synchronize.this.projectId = id;
        }

        void clearProject() {
            Synchronize.this.projectId = -1;
            broadcastIconState();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent after a restart; nothing is done then.
        if (intent == null) {
            return;
        }
        syncing = true;
        broadcastIconState();
        Intent response = new Intent();
        response.setAction(ACTION_SYNC_RESPONSE);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        String email = intent.getStringExtra("email");
        String password = hashPassword(intent.getStringExtra("pass"));
        // Local value from the intent, -1 when absent, which shadows the field of the same name.
        long projectId = intent.getLongExtra("project", -1);

        SyncResult result = runSync(email, password, projectId);
        // OK asks receivers to reload; ERROR adds the connection error message resource, while a
        // non-OK server status still arrives here as OK.
        if (result == SyncResult.OK) {
            response.putExtra("reload", "1");
        } else if (result == SyncResult.ERROR) {
            response.putExtra("messageResource", R.string.sync_error_connect);
        }

        sendBroadcast(response);

        // Keeps syncing true for about 200 ms after the result broadcast; an interrupt only
        // shortens the wait.
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignore) {
        }
        syncing = false;
        broadcastIconState();
    }
}
