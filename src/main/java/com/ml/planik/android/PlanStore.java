/*
 * Keeps floor plans and user library items in a local SQLite database, behind one shared instance
 * that callers set up with open or initDatabase before any other call. Each plan row stores its
 * model as Base64 text of the compressed plan, along with a preview image, a local version and the
 * last known remote version. A local edit to a linked plan sets version one above version_remote,
 * and that gap marks unsent changes. During synchronization, upsertRemote writes remote rows only
 * where no local change is pending and returns SyncPlan objects for the rest; the caller resolves
 * them and passes them to applyRemoteChanges. Deleting a linked plan only flags the row, so
 * searches and counts filter on deleted being null.
 */
package com.ml.planik.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.collection.LruCache;

import app.core.Geometry;
import app.command.CompressedExporter;
import app.command.PlanParser;
import app.drawing.RenderStyle.BareStyle;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;

import com.ml.planik.android.activity.list.PlanListSort;
import com.ml.planik.android.export.BitmapExporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Local version of the database.
 */
public class PlanStore {

	/**
	 * Wraps one remote plan row that upsertRemote could not write because the local copy has
	 * pending changes, and compares it with the local row to decide which side wins.
	 */
	public static class SyncPlan {
		/**
		 * Remote values keyed by the plan table's column names, so applyRemoteChanges can write
		 * them to the row unchanged.
		 */
		private final ContentValues values;
		/**
		 * Local row matched by remote id, loaded on first use and then reused.
		 */
		private PlanRecord localPlan;
		/**
		 * -1 means not yet decided, 1 means the remote copy is newer and 0 means the local copy is
		 * kept; setState can override either choice.
		 */
		private int state = -1;

		SyncPlan(ContentValues values) {
			this.values = values;
		}

		/**
		 * Looks up the local row through the shared store only once. State is derived only while
		 * it is still -1, so a value given to setState is kept. For example, a remote modified
		 * time of 2000 against a local time of 1500 gives state 1.
		 */
		private void loadLocal(Context context) {
			if (localPlan == null) {
				final PlanStore store = getInstance();
				store.open(context);
				localPlan = store.getPlanByRemoteId(values.getAsLong("id_remote"));
				store.close();
			}
			if (state == -1)
				state = getModified() > localPlan.modified ? 1 : 0;
		}

		public long getLocalModified(Context context) {
			loadLocal(context);
			return localPlan.modified;
		}

		public String getLocalModel(Context context) {
			loadLocal(context);
			return localPlan.model;
		}

		public String getLocalTitle(Context context) {
			loadLocal(context);
			return localPlan.title;
		}

		@Override
		public boolean equals(Object o) {
			// Two SyncPlans are equal when their remote ids match, whatever their other values
			// are; hashCode uses the same id so sets and maps keep one entry per remote plan.
			return o instanceof SyncPlan && ((SyncPlan) o).values.getAsLong("id_remote").equals(values.getAsLong("id_remote"));
		}

		public long getModified() {
			return this.values.getAsLong("modified");
		}

		public long getRemoteId() {
			return this.values.getAsLong("id_remote");
		}

		public String getModel() {
			return this.values.getAsString("model");
		}

		@Override
		public int hashCode() {
			return this.values.getAsLong("id_remote").hashCode();
		}

		public String getTitle() {
			return this.values.getAsString("title");
		}

		public long getVersion() {
			return values.getAsLong("version");
		}

		/**
		 * Calling this forces the local lookup, so the state reflects the stored modification
		 * times unless setState has already been called.
		 */
		public int getState(Context context) {
			loadLocal(context);
			return state;
		}

		public boolean isLocalDeleted(Context context) {
			loadLocal(context);
			return localPlan.deleted;
		}

		public boolean isChangedLocally() {
			// Reads the field without loading the local row, so a plan whose state was never
			// decided (-1) counts as not changed locally and receives the remote values.
			return state == 0;
		}

		public boolean isDeleted() {
			// The deleted flag is stored as the string "1" or as null, so any other value counts
			// as not deleted.
			return "1".equals(this.values.getAsString("deleted"));
		}

		/**
		 * Change local/remote state.
		 */
		public void setState(int newState) {
			this.state = newState;
		}
	}

	/**
	 * Immutable snapshot of a plan row. Constructors that do not read a column leave it at 0, null
	 * or false.
	 */
	public static class PlanRecord {
		public final String model;
		public final String title;
		public final long modified;
		public final long idRemote;
		public final long id;
		public final long version;
		public final long versionRemote;
		public final boolean deleted;

		public PlanRecord(long id) {
			// Fallback record with an empty title, used by getPlanSummary when no row matches.
			this(id, "");
		}

		PlanRecord(long id, long idRemote, long version, long versionRemote, boolean deleted) {
			this(id, null, idRemote, version, versionRemote, 0, null, deleted);
		}

		PlanRecord(long id, String title) {
			this(id, title, 0, 0, 0, 0, null, false);
		}

		PlanRecord(long id, String title, long idRemote, long version, long versionRemote, long modified, String model, boolean deleted) {
			this.id = id;
			this.title = title;
			this.idRemote = idRemote;
			this.version = version;
			this.versionRemote = versionRemote;
			this.modified = modified;
			this.model = model;
			this.deleted = deleted;
		}

		public boolean isValid() {
			// Always returns true in the shown code.
			return true;
		}
	}

	/**
	 * Null until initDatabase runs; every query method below relies on it being set.
	 */
	private SQLiteDatabase database;
	/**
	 * Serves as the once-only guard in initDatabase: a non-null helper means the database and the
	 * statements are already prepared.
	 */
	private DbHelper dbHelper;
	/**
	 * Set by beginTransaction and cleared by endTransaction; savePreviewImage checks it so it does
	 * not write the image column while a transaction is open.
	 */
	private boolean inTransaction;

	/**
	 * Maps the id to cached preview image
	 */
	public final LruCache<Long, Bitmap> bitmapCache = new LruCache<Long, Bitmap>((int) (Runtime.getRuntime().maxMemory() / (1024 * 16))) {
		@Override
		protected int sizeOf(Long key, Bitmap bitmap) {
			// Counts each bitmap in kilobytes, assuming 4 bytes per pixel. The capacity is
			// maxMemory/16384 kilobytes, which is one sixteenth of the heap. For example, a 64 MB
			// heap gives 4096 KB, and a 256x256 preview costs 256*256*4/1024 = 256 KB, so 16
			// previews fill it.
			return bitmap.getWidth() * bitmap.getHeight() * 4 / 1024;
		}
	};
	/**
	 * Compiled once in initDatabase and reused for every row by upsertRemote, which rebinds each
	 * placeholder before executing.
	 */
	private SQLiteStatement insertStatement;
	private SQLiteStatement updateStatement;
	private SQLiteStatement countStatement;
	private SQLiteStatement deletedCountStatement;

	/**
	 * Private constructor: the only instance comes from getInstance.
	 */
	private PlanStore() {
	}

	/**
	 * Plan database in the static location.
	 */
	class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			// Schema version 4: a database created at an older version passes through onUpgrade
			// instead of onCreate.
			super(context, "floorplan.db", null, 4);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE plan (_id INTEGER PRIMARY KEY,id_remote INTEGER,version INTEGER,version_remote INTEGER,title TEXT,image TEXT,model TEXT,modified INTEGER,deleted INTEGER);");
			db.execSQL("CREATE TABLE userlib (_id INTEGER PRIMARY KEY,model TEXT,title TEXT,image TEXT,tag TEXT,pos INTEGER);");
			// A new database starts with one sample plan, so the plan list is never empty on first
			// launch.
			insertPlan(db, createDefaultPlan());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 2 databases lack the deleted column. Any database at version 3 or lower also
			// lacks the userlib table.
			if (newVersion > 2 && oldVersion == 2)
				db.execSQL("ALTER TABLE plan ADD COLUMN deleted INTEGER");
			if (newVersion > 3 && oldVersion <= 3)
				db.execSQL("CREATE TABLE userlib (_id INTEGER PRIMARY KEY,model TEXT,title TEXT,image TEXT,tag TEXT,pos INTEGER);");
		}
	}

	/**
	 * Inserts new plan into the database.
	 * 
	 * @return new plan id
	 */
	public long insertPlan(SQLiteDatabase db, Plan plan) {
		// Compresses the plan, then stores it as Base64 text with default flags, using the same
		// encoding that the parse calls decode with flag 0.
		final ByteArrayOutputStream modelp = new ByteArrayOutputStream();
		CompressedExporter.writeCompressed(plan, modelp);
		return insertPlanRow(db, Base64.encodeToString(modelp.toByteArray(), 0, modelp.size(), 0), plan.getTitle());
	}

	private long insertPlanRow(SQLiteDatabase db, String model, String title) {
		ContentValues vals = new ContentValues();
		vals.put("model", model);
		vals.put("title", title);
		// A new row gets the current time in milliseconds, version 0 and no id_remote, so it
		// counts as local only until linkRemote is called.
		vals.put("modified", new Date().getTime());
		vals.put("version", 0);
		// insert returns the row id as a long; the cast narrows it to int before it widens back to
		// long.
		return (int) db.insert("plan", null, vals);
	}

	/**
	 * Inserts new plan into database, and returns its id.
	 */
	public long insertNewPlan(Plan plan) {
		// Requires that initDatabase has already run, since it writes through the shared database.
		return insertPlan(database, plan);
	}

	/**
	 * Opens the database once and compiles the statements used for synchronization.
	 */
	public synchronized PlanStore initDatabase(Context context) {
		// Synchronized so that concurrent first calls create only one helper. Later calls ignore
		// their context and return the already opened store.
		if (dbHelper == null) {
			dbHelper = new DbHelper(context);
			database = dbHelper.getWritableDatabase();
			// Write-ahead logging lets reads run while another thread writes.
			database.enableWriteAheadLogging();
			deletedCountStatement = database.compileStatement("SELECT COUNT(*) FROM plan WHERE _id=? AND id_remote=? AND deleted=1");
			insertStatement = database.compileStatement(
					"INSERT INTO plan (id_remote,title,model,modified,version,version_remote,deleted) VALUES (?,?,?,?,?,?,?)");
			// The WHERE clause applies a remote row only when the local row still belongs to that
			// remote id and has no pending change (version equals version_remote). It also clears
			// the stored preview.
			updateStatement = database.compileStatement(
					"UPDATE plan SET id_remote=?,title=?,model=?,image=null,modified=?,version=?,version_remote=?,deleted=? WHERE _id=? AND id_remote=? AND version=version_remote");
			countStatement = database.compileStatement("SELECT COUNT(*) FROM plan");
		}
		return this;
	}

	/**
	 * Lazily creates the singleton. The database itself opens only when initDatabase or open is
	 * called.
	 */
	public static synchronized PlanStore getInstance() {
		if (instance == null)
			instance = new PlanStore();
		return instance;
	}

	/**
	 * Records the version the remote side now holds, typically after an upload. If it equals
	 * version, the row no longer counts as changed locally.
	 */
	public void updateRemoteVersion(long idLocal, long version) {
		ContentValues vals = new ContentValues();
		vals.put("version_remote", version);
		database.update("plan", vals, "_id=" + idLocal, null);
	}

	/**
	 * Links a local row to a remote plan and resets both versions to 0, so the row starts with no
	 * pending changes.
	 */
	public void linkRemote(long idLocal, long idRemote) {
		ContentValues vals = new ContentValues();
		vals.put("id_remote", idRemote);
		vals.put("version", 0);
		vals.put("version_remote", 0);
		database.update("plan", vals, "_id=" + idLocal, null);
	}

	/**
	 * Sets a new title inside the stored model and in the title column.
	 */
	public void renamePlan(long id, String title) {
		// Decodes and parses the stored model, changes its title and compresses it again, so the
		// title stays the same in the model and in the title column.
		Plan plan = new Plan();
		PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(getPlanModel(id), 0)), plan, new IdGenerator());
		plan.setTitle(title);
		final ByteArrayOutputStream modelp = new ByteArrayOutputStream();
		CompressedExporter.writeCompressed(plan, modelp);
		beginTransaction();
		Cursor cursor = database.query("plan", new String[] { "version_remote", "id_remote" }, "_id=" + id, null, null, null, null);
		try {
			final boolean result = cursor.moveToNext();
			final long versionRemote = result ? cursor.getLong(0) : 0;
			ContentValues vals = new ContentValues();
			vals.put("title", plan.getTitle());
			vals.put("model", Base64.encodeToString(modelp.toByteArray(), 0, modelp.size(), 0));
			vals.put("modified", new Date().getTime());
			// Only linked plans (id_remote above 0) get a version bump. For example,
			// version_remote 5 gives version 6, which upsertRemote's update then skips as a local
			// change.
			if (result && cursor.getLong(1) > 0) {
				vals.put("version", versionRemote + 1);
			}
			database.update("plan", vals, "_id=" + id, null);
			setTransactionSuccessful();
		} finally {
			cursor.close();
			endTransaction();
		}
	}

	/**
	 * Stores an already encoded model and title, clears the stored preview and bumps the version
	 * of a linked plan in the same way as renamePlan. It always returns null.
	 */
	public String updatePlan(long id, String title, String model) {
		beginTransaction();
		Cursor cursor = database.query("plan", new String[] { "version_remote", "id_remote" }, "_id=" + id, null, null, null, null);
		try {
			final boolean result = cursor.moveToNext();
			final long versionRemote = result ? cursor.getLong(0) : 0;
			ContentValues vals = new ContentValues();
			vals.put("title", title);
			vals.put("model", model);
			vals.putNull("image");
			vals.put("modified", new Date().getTime());
			if (result && cursor.getLong(1) > 0) {
				vals.put("version", versionRemote + 1);
			}
			database.update("plan", vals, "_id=" + id, null);
			setTransactionSuccessful();
			// The cached preview is evicted together with the cleared image column, so the next
			// display renders it again.
			bitmapCache.remove(id);
		} finally {
			cursor.close();
			endTransaction();
		}
		return null;
	}

	/**
	 * A linked plan cannot simply disappear, because the remote side would not learn of it. Such a
	 * row is flagged as deleted, with version set to version_remote + 1 so the deletion counts as
	 * a pending change.
	 */
	public void deletePlan(long id) {
		beginTransaction();
		Cursor cursor = database.query("plan", new String[] { "version_remote", "id_remote" }, "_id=" + id, null, null, null, null);
		try {
			final boolean result = cursor.moveToNext();
			// When no row matches, the update branch runs and matches nothing. An unlinked row
			// (id_remote null reads as 0) is removed outright.
			if (!result || cursor.getLong(1) != 0) {
				final long versionRemote = result ? cursor.getLong(0) : 0;
				ContentValues vals = new ContentValues();
				vals.put("version", versionRemote + 1);
				vals.putNull("image");
				vals.put("deleted", 1);
				database.update("plan", vals, "_id=" + id, null);
			} else {
				database.delete("plan", "_id=" + id, null);
			}
			setTransactionSuccessful();
			bitmapCache.remove(id);
		} finally {
			cursor.close();
			endTransaction();
		}
	}

	/**
	 * Returns the model of the matching row, null when the query throws, or an empty string when
	 * no row matches.
	 */
	public String getPlanModel(long planId) {
		Cursor cursor = database.query("plan", new String[] { "model" }, "_id=" + planId, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} catch (Exception ex) {
			return null;
		} finally {
			cursor.close();
		}
		return "";
	}

	public Cursor getUserLibrary() {
		// Newest items first, because addUserLibraryItem starts each position at its row id.
		return database.query("userlib", new String[] { "_id", "model", "title", "image" }, null, null, null, null, "pos desc");
	}

	public Cursor getUserLibraryTags() {
		// Same rows in ascending position, the reverse of the other two library queries.
		return database.query("userlib", new String[] { "model", "title", "tag" }, null, null, null, null, "pos asc");
	}

	public Cursor getUserLibraryImages() {
		return database.query("userlib", new String[] { "_id", "title", "image" }, null, null, null, null, "pos desc");
	}

	public String getUserLibraryTitle(long planId) {
		String info = null;
		Cursor cursor = database.query("userlib", new String[] { "title" }, "_id=" + planId, null, null, null, null);
		try {
			// _id is the primary key, so at most one title is read.
			while (cursor.moveToNext()) {
				info = cursor.getString(0);
				break;
			}
		} finally {
			cursor.close();
		}
		return info;
	}

	public PlanRecord getPlan(long idPlan) {
		// The deleted column holds "1" or null, so it is compared as a string rather than read as
		// a number.
		Cursor cursor = database.query("plan", new String[] { "title", "id_remote", "version", "version_remote", "modified", "model", "deleted" }, "_id="
				+ idPlan, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return new PlanRecord(idPlan, cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor
						.getString(5), "1".equals(cursor.getString(6)));
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	private PlanRecord getPlanByRemoteId(long idRemote) {
		Cursor cursor = database.query("plan", new String[] { "title", "id_remote", "version", "version_remote", "modified", "model", "deleted" },
				"id_remote=" + idRemote, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				// The record's id is filled with the remote id here, not the local _id.
				return new PlanRecord(idRemote, cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor
						.getString(5), "1".equals(cursor.getString(6)));
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Get numbering info for plans
	 * 
	 * @param idPlan
	 *            plan id to be retrieved, or -1 to get all plan ids
	 */
	public List<PlanRecord> getPlanRecords(long idPlan) {
		// Reads only the id, version and deleted columns, leaving the title and model empty. Any
		// negative idPlan returns every row, deleted ones included, in ascending _id order.
		List<PlanRecord> numberings = new ArrayList<>();

		Cursor cursor;
		if (idPlan < 0)
			cursor = database.query("plan", new String[] { "_id", "id_remote", "version", "version_remote", "deleted" }, null, null, null, null, "_id asc");
		else
			cursor = database.query("plan", new String[] { "_id", "id_remote", "version", "version_remote", "deleted" }, "_id=" + idPlan, null, null, null,
					null);
		try {
			while (cursor.moveToNext()) {
				numberings.add(new PlanRecord(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), "1".equals(cursor.getString(4))));
			}
		} finally {
			cursor.close();
		}

		return numberings;
	}

	/**
	 * Search non-deleted plans by title, sorted as set in the preferences.
	 */
	public Cursor searchPlans(String keywords, Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String sort;
		// The sort column comes from the stored list preference; any order other than title or
		// modification date sorts by _id, which follows insertion order.
		switch (PlanListSort.readOrderBy(pref)) {
		case TITLE:
			sort = "title";
			break;
		case MODIFICATION:
			sort = "modified";
			break;
		default:
			sort = "_id";
			break;
		}
		// Keywords are bound as an argument wrapped in % on both sides, so "kit" matches any title
		// that contains "kit". Blank keywords drop the filter, and the sort ignores letter case.
		return database.query("plan", new String[] { "_id", "title", "modified", "version", "version_remote", "id_remote" },
				"deleted is null" + (Geometry.isBlank(keywords) ? "" : " and title like ?"), Geometry.isBlank(keywords) ? null
						: new String[] { '%' + keywords + '%' }, null, null, sort + " collate nocase " + (PlanListSort.readAscending(pref) ? "asc" : "desc"));
	}

	/**
	 * Get model info for all plans
	 */
	public Cursor getPlanModels() {
		// Only rows that are not flagged as deleted are returned. The caller must close the
		// cursor.
		return database.query("plan", new String[] { "model" }, "deleted is null", null, null, null, null);
	}

	/**
	 * Get image for plan
	 */
	public String getPlanImage(long idPlan) {
		String info = null;
		Cursor cursor = database.query("plan", new String[] { "image" }, "_id=" + idPlan, null, null, null, null);
		try {
			// Loops over every row and keeps the last one, but the primary key allows at most one.
			while (cursor.moveToNext()) {
				info = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}

		return info;
	}

	/**
	 * Get title of plan
	 */
	public PlanRecord getPlanSummary(long idPlan) {
		// Never returns null: a missing row yields a record with an empty title.
		Cursor cursor = database.query("plan", new String[] { "title" }, "_id=" + idPlan, null, null, null, null);
		try {
			if (cursor.moveToNext())
				return new PlanRecord(idPlan, cursor.getString(0));
			else
				return new PlanRecord(idPlan);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Creates the sample plan stored in a new database.
	 */
	public static Plan createDefaultPlan() {
		// Parses the model embedded below (Base64 with flag 2) into a new plan with a fresh
		// IdGenerator. It is used as the sample plan in onCreate.
		Plan plan = new Plan();
		PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(
				"eJztW1lvI8cR/isEA/iJavV9wJYBO86FGNnAfvAzRQ4lIhS5IGfXUn59qvqY7mH3kJS9AfIQL2CJxenq6jq/qml983JYd7tZv+133cP8h+7lMPu4W+7ns/X25c+Hff8wZ3I+2x+O/fPD/I4Srs189rk7nraHPXxH4cvtvu+O28Px5/3yI5D4fPbrcrf7ZbvGJZLPv/1m133udqf4c7ZdP8y5c/PZc7d9eoYduKLz2anbdau+g+/YPInzl+Ph03492+wOhyOwAZFO/v+ehaR6PntlD3NFHTHKCvhEYbXmxGhp57M3/OQEiCzguw1+mM92r7CAWaKEWAhpiNPGLNKaRbGYlYt3b8jYwSolFpwaopyTi/j1Ij+3+oQKm9+XUpoopQXOzgQhhw8o451G+R0PMpogI4hmtLULo4gwki1YXLLIS4GplIwYw6KEUgrCNNULMBIxVKpFYr3Ie2QR74M+D5/63XbfwS+773a72Qp0vT6BVNJoIuHAizumKLHWukWmSSv8xvAlE/ilKUjSEi61yBQG+oLl1eco/eLOsMijogjYUTBqFneOBq41Ja+SQkb5atIdozYeQxhHnHN2gsYtcbBstLZB4xzdSIosSIuUVzLNiNBSTdAGSfLSiiSoIIKjPQf9VBQuOZHg1sicaONYiyIoERQpYZVtULLvCNgCVzUojLFISkZvkgYHCgfhTVJUXtaxbtMa7jjQ0K/HfmwdYWzkfJyGYJ+kyIVQoARjmhRNibMaGILjO215iyIgap3hC6WYT00NCpcuZJGBwowhDL1ioNwxI4mmXCxijvMeY0AQ6QoSh6zltOIpfYEROeVEC64LEmOccCeBpByRnMvCVIwrYMp0k5Ss7nVM0Z4VZfAeLYh2WjYIyQdTQqsJEIBKg1iRq2pRrIZMS0XO2A1KYgxHBNM716Ik8fKqijKcknOIGgZnuMMUYT0f8H/tA4qC9xqpi2Xgz5IqV1AGY6RKNZiMFSQmNXEMnEcpwpC1sITC3kCAGGA+aBh4iIAvi1VgJiGcyqShPAmggMvqFiWdFv5HlKSiRUlai6tsk+IIBdJCcEYc9dmnplCMQAvlFpYrqloU5qLrD6eoKAKqrA8hARnKh1lNkVDZfSgOu9cUIWBTylw+RU2J5UNmI9YUYcAsUvDsnTVlKENDFqoIMQnViQucDXipIiSBwqnjLUry1WFRRUhr6o3uuKwLEwcsYaUxE7ShMhVrW7S4trWpVYS6MX+Lni/5BC3zH5Y2SJM7cgvBbxQ8Y1FrmJOAIjR3gSI8hRFqvYrBFbSRSILsTjmLJCncouJUbwbgFMzKUxGXCEkgCgVkn0ByUBOgdDvrZQbG4HeeIqGoBZJCNFIzCpv9dDi8nP47YO3/9bGqj/9D6OZ+wOtHdIHww7cagkIbBW3AEBbz0Dn98XDq0SMB+3dbWPoUCBwIr+g6EdCGti18J2hc+zBfy271uMYmbvnom7hT/7br1j/ip7AttlWPTw/z/hi3B3SoOOeBPRgB/Hg++3jcviyPb769Gxo/2KbvXuG3H7efQbCv/sDo11/t+q+Xx2751VP/tT9w2njz6bjf9p+OcPTT8/JjFw8NvP3Hh/lqdzh1vRcCvYBrZbwMkN6Z0Tzvi/3mCjov58zSLOH3w+5wPHnRfg1tK9Z1yrD17Q8f/cf5bLl/wqZUEsO4BIXc+23HwriWME6Bk4qgD8gAACawf3uXMA05oIkycPimHIwOcuyWLx/BPoe+P7xEBqgfKMEQONbL5NMPtq9JJHQGFGljNhtLWyLhE0EiEL8tAhtEOB02S7+rEBoc0wm/K8IdUxjFRT1seLde8aYeXNKDvM0cOIsYqcE3yRbc3fB0cu79dzi5hW5K6qvHT49d0YGodaCohGQUNc8gk3HFXa2Fzm34hBYUB8sLW6sCun/J9IQochClXz7uumAPKQmFRi7IohWm10IWZQCQMn3dPR1og4soEPrz7rD618/bf3f+scFfoVioCelUK24UwF0upQqmsvDB6VI8QJrcsNujhxfRc3dRWXoQ5+PyeOrWRQBpmmIaCowLR/3p0C/7cFifbqBkU8PqeGoIue42W8hqfpr21O2743JHVstHSPD9cAIockrKpF/OJxV8ISGYloIRNSnjVPMUTCK2sfkU+mqi4twUXvluGe2k1mVQOjaEjpkkoEIBi7SFelc4b1sx+NDhvyDx8HuUmLf13n/OTsPbKffMhe+LmtStn7pT+BGLAZr3NUQZtGB8PPD89ps11NdT+BEX8LNEfdhswFTg6b5Cm0E6J4nlSpdu3b+h3n752z9++PCLnz9mrmKCKwOEJZRWA1uA7YC6xI1sZcEJGjGKeOPlrXQHS2tWP3z48BM89zrMIIMS7lFtI+WFqG/rbrbG7ACgSEMNm7dW65BA0iNjVmiUuymr1LzMGa9KkrtalPvoDfeIzkqMxiNGyzPfDNHUFESLI7kJhNatOnMZoUk2QmhQeaW1KsI/Q7RP3pcB2t+3/eq5298AyHgO481xC2oIoQsHltKlqmuYKzKLsgQsIUKwrjT+a6UXPcSkua3+c9coegpaIOaiT0DJowUW08DNYKD58r9ZWdos/7mkoBZvSG0i47HV83IbzBB6PP8WA1MxgYShsygyZtvVitLNpiWFTOhUZiEAtVojJoRgDSGgpdcmYnUN+c3Y3yvCHQBcZdmEDBmRfe72/SmnJt8wvPkygAO9iEmg6AsD5h1k8q+XztwBENTEbgX+2u7/lTdTIT9wBfXPJ9ZXjy4Jc8VWgM2oVBH++ArSxGMWOjxHU9a0+jaHkFWti/JQ37XU9TiKV+AfrSYD5hZU4Uoffm+tFqolvzCgTgytKfHVF5PeKJyf6XeGYY3rMA4Nhx4Vv5sUm385uUdY7la5M3o79Ydfu+zIVoYjUEWksHqQmUrOR2lNOxmRsmHGQ6gL+bVw4ruLctWIrSUMKJDVCjQS/11VIBx335BQZgkvVQDhriL5aP5m0HE4CgSdqqH8FzH/b4Lykl49EuYRpjS7cCT+xY5kHdZTWR5p6hQX4TKPcBkKAXhr6TETcJlPwWXozqE3y3AZJ3vK2huBLZ/Ey1AQQEqRqx/gKOHYJbaT+BZr2uRhPaoUOILSyrUwKVch36ZHxqw8vr1djTofEcot811trm3CKFWf8K8ffvzT5fOZMwlr1FwfcBI1Sx5Hi/Ft102TzXyZYwI2r91l2KzGg00Gzac0EZFD0pFctZDy990aBb8BKasMTx4TAhCcOGHTyAMcbDQr9BbA7nbj/wtxawGcrd2oux26WEagy2Pzd42KlKynZkYTbmUY3AFTzV1jXMiWbZR4fVioVAOoQ5fr223cExyRcqFGwx+tnb6O1AFjS5NC3xQwleJ7pYl5lNItvC4E9McRK1tOrFE1Vp6urm24zjWbyPNqVPQPu2AHixc4gnsLHK3bwjvAd1RwjwGtNiaJ2T3C80mmthC2IYR0oIc4WodqAj2M+lJCZMWcGedi6UDH9C06pHlE4mHqoolzpcuU/Xp4sJEN0UrN7I8YSqs8LIGeld86K8GDtUsKx0C0hb9yfEXm7I189QRfjl29xrMkaRmxyvymSpUsPa1PEZJWs1L5u3TFI2NWvlIxBwjClm34xCQGm59zXgxOCvXdNsSCAmhoaIbPOamAkyDvEC01P+MUpGoybngMltgBeUB1wmRzNgfjRHIqa+37Ydgl3St+JufvqqIJHcarFaMiqieKaLo2URZRlYvo47pbdatLRdTo8dtB4Gd9fg1DOLxHJq8Nn75f9s831lST0XF/2O7S60DA+ACaIuZSkHV1sVER1SJ1lGoiIZo8RHle7tffL0/bfQ5CE+wF2Buyoomly+FMafQ2gAjGcwZUFOfYptF7XarS5uokhSEyj0KgN1NFdXOQAm27sEPKmRqmGFHAgk/79fEtvkmUxNmoWoaOalyxjcIzUFGmTUYHPHDrCxmTIcnpGTrC43fHVShFHBodmgIYNi/vFeP1Dorvh1Mcps8xDm9qt0xz0uGv4yphk4UVJpps4RtbJwCoWg6JAS06qYyL9Q+dGQObEnA6GdsoCsCHVemrSjGaj9dOLQ3ZJj3WYiTGi9ev4TW8oOYGKeQw77Oy9J9ha7zqwVHjrdUqRnl8ZMwqpHNwcuNo1Q7VvHTNCyKUKtcqfRyRBCD0FiMTuwYXru2MGHmZmmxbnOwZp9ouDICh1X7qWhUofGc6NHiQmGxOdxYKluINFHP5Nc1khTHhzOmi4KjCiMtvN8xEm7bSK+66SxUGl44qDKhJiVhhFOB0dq2+/HN5Oi2fuuH6idcO3j+Zvc7wc1hRXUip4tAkt5d4+6TGDpVlTQYx9fMBW5kwEW4stjQNXWm66ZIZoRgG53Dl8HxCCssqRnF60EIc2FZz6tFe5WqWF4AZGJg8SnCwyuILmXePEqwY3B+v2p7JVw47rr9itcVbS83w1p3OwWAIcng3SLPqTL5GeKbvWiIV8xcNFtM0iwSwxVnWmL9MCDUZmNa+PzCvzE+GwGwDMSdaNw6gN4YEFN8DGkGUf9OTgRgAkWL85DE4lUPfoi7BhYsVEruF9QDyxdWQcLToCUQrCoJFm4HpWOkQZsypaC5uEIOfcZp0LXMD/ncyJsj4VyojL+DvuR+I98sel7vVYe9T6oXk7IoZ2jWQ7/ldzrCpdt789t7pa/cInH8L22xeXShn6Ynfc4vA2TGr2pCVHFN2lOmeZ/ojgsvRzKajmRWN3Gq96h5vtKpEBJ+sWltydINz9vwW7tlBE3TRtpKGsNEUmmiurk9x0oO1tuVw5WNyNWMawJdgzdWx4KRHGjOLC5yx96O6zVgO3Wh4T9oIZ7yFjH9kOeUG9/Ha773/Y8r0Ewn+Lzm//Q/tsyRD"
			, 2)), plan, new IdGenerator());
		return plan;
	}

	/**
	 * existing maps remote ids to local row ids. It is updated after each insert, so a later call
	 * with the same remote id takes the update path. Returns null when the row was written or
	 * needs no action, or a SyncPlan holding the remote values when a local change blocks the
	 * update.
	 */
	public SyncPlan upsertRemote(Map<Long, Long> existing, long idRemote, long version, Plan plan, String model, long modified, boolean deleted) {
		final Long idLocal = existing.get(idRemote);
		if (idLocal == null) {
			insertStatement.bindLong(1, idRemote);
			// SQLiteStatement.bindString does not accept null, so a missing title is bound as
			// NULL.
			if (plan.getTitle() == null)
				insertStatement.bindNull(2);
			else
				insertStatement.bindString(2, plan.getTitle());
			insertStatement.bindString(3, model);
			insertStatement.bindLong(4, modified);
			insertStatement.bindLong(5, version);
			// version_remote is the version, set in the same statement
			insertStatement.bindLong(6, version);
			if (deleted) {
				insertStatement.bindString(7, "1");
			} else {
				insertStatement.bindNull(7);
			}
			final Long idLong = insertStatement.executeInsert();
			// Remembers the new local id so that a repeated remote id in the same run updates this
			// row instead of inserting a second one.
			existing.put(idRemote, idLong);
		} else {
			updateStatement.bindLong(1, idRemote);
			if (plan.getTitle() == null)
				updateStatement.bindNull(2);
			else
				updateStatement.bindString(2, plan.getTitle());
			updateStatement.bindString(3, model);
			updateStatement.bindLong(4, modified);
			updateStatement.bindLong(5, version);
			// version_remote is the version, set in the same statement
			updateStatement.bindLong(6, version);
			if (deleted) {
				updateStatement.bindString(7, "1");
			} else {
				updateStatement.bindNull(7);
			}
			updateStatement.bindLong(8, idLocal);
			updateStatement.bindLong(9, idRemote);
			// Zero affected rows means the local row has pending changes, or no longer matches
			// this local and remote id pair.
			if (1 != updateStatement.executeUpdateDelete()) {
				if (deleted) {
					deletedCountStatement.bindLong(1, idLocal);
					deletedCountStatement.bindLong(2, idRemote);
					// When both sides are already deleted there is nothing to resolve, so no
					// SyncPlan is returned.
					if (1 == deletedCountStatement.simpleQueryForLong())
						return null;
				}
				// local plan was changed: return the remote values so the caller can resolve the conflict
				final ContentValues vals = new ContentValues();
				vals.put("id_remote", idRemote);
				vals.put("title", plan.getTitle());
				vals.put("model", model);
				vals.putNull("image");
				vals.put("modified", modified);
				vals.put("version", version);
				vals.put("version_remote", version);
				if (deleted) {
					vals.put("deleted", "1");
				} else {
					vals.putNull("deleted");
				}
				return new SyncPlan(vals);
			} else {
				// cached preview is stale now
				bitmapCache.remove(idLocal);
			}
		}
		return null;
	}

	public void deleteUserLibraryItem(long idUserlibrary) {
		database.delete("userlib", "_id=" + idUserlibrary, null);
	}

	/**
	 * Change position of user library item.
	 * 
	 * @param by
	 *            how many positions to move. Negative numbers mean downwards.
	 */
	public void moveUserLibraryItem(long userlibId, int by) {
		// A move of zero leaves the positions unchanged, and an unknown id returns before any
		// query.
		if (by == 0)
			return;
		final long curPos;
		Cursor cursor = database.query("userlib", new String[] { "pos" }, "_id=" + userlibId, null, null, null, null);
		try {
			if (cursor.moveToNext())
				curPos = cursor.getLong(0);
			else
				return;
		} finally {
			cursor.close();
		}
		// The range starts at the item's own position, so the item itself is the first row. A
		// positive move walks toward higher positions and a negative move toward lower ones.
		cursor = database.query("userlib", new String[] { "_id", "pos" }, "pos" + (by > 0 ? ">=" : "<=") + curPos, null, null, null, "pos" + (by > 0 ? " asc"
				: " desc"));
		int limit = Math.abs(by);
		List<long[]> buffer = new ArrayList<>(limit + 1);
		try {
			// limit is tested before it is decremented, so up to |by|+1 rows are read: the item
			// plus the |by| rows it passes. With fewer rows, the item moves to the end of the
			// range.
			while (cursor.moveToNext() && limit-- >= 0) {
				buffer.add(new long[] { cursor.getLong(0), cursor.getLong(1) });
			}
		} finally {
			cursor.close();
		}
		// content values helper for update statements
		final ContentValues cv = new ContentValues();
		// walk across and change the ids, so that the pos is actually changed
		for (int i = 1; i < buffer.size(); i++) {
			// Bubbles the first id to the end while each other id moves back one slot. For
			// example, [(A,1),(B,2),(C,3)] becomes [(B,1),(C,2),(A,3)], so A moves up two
			// positions and B and C each move down one.
			final long[] previous = buffer.get(i - 1);
			final long[] current = buffer.get(i);
			final long temp = previous[0];
			previous[0] = current[0];
			current[0] = temp;
		}
		// Uses the database transaction directly, so inTransaction is not set during this update.
		database.beginTransaction();
		try {
			for (long[] update : buffer) {
				cv.put("pos", update[1]);
				database.update("userlib", cv, "_id=" + update[0], null);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void renameUserLibraryItem(long userLibraryId, String title) {
		ContentValues vals = new ContentValues();
		vals.put("title", title);
		database.update("userlib", vals, "_id=" + userLibraryId, null);
	}

	public void addUserLibraryItem(String model, String title, String image) {
		ContentValues vals = new ContentValues();
		vals.put("model", model);
		vals.put("title", title);
		vals.put("image", image);
		// The row is inserted first because its id is only known afterwards and becomes its
		// position.
		final long id = database.insert("userlib", null, vals);
		vals = new ContentValues();
		// position starts at the row id, so the newest item has the highest position
		vals.put("pos", id);
		database.update("userlib", vals, "_id=" + id, null);
	}

	public int countPlans() {
		// Deleted plans are excluded, so the count matches what searchPlans can show.
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM plan WHERE deleted is null", null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Imports a plan from its encoded model, keeping the given modification date.
	 */
	public long importPlan(String model, Date writtenOut, IdGenerator idGenerator) {
		// Parses the model only to read its title, drawing ids from the caller's generator. The
		// encoded text is stored unchanged, with the given date as the modification time and no
		// remote link.
		Plan plan = new Plan();
		PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(model, 0)), plan, idGenerator);
		ContentValues vals = new ContentValues();
		vals.put("model", model);
		vals.put("title", plan.getTitle());
		vals.put("modified", writtenOut.getTime());
		vals.put("version", 0);
		return (int) database.insert("plan", null, vals);
	}

	/**
	 * Writes all resolved SyncPlans in one transaction, so the batch is either applied in full or
	 * not at all.
	 */
	public void applyRemoteChanges(List<SyncPlan> localApply) {
		beginTransaction();
		try {
			for (SyncPlan plan : localApply) {
				// The local copy wins: its content stays, while version moves to the remote
				// version + 1 and version_remote to the remote version. For example, remote
				// version 7 gives version 8 and version_remote 7, which leaves the local copy
				// pending upload.
				if (plan.isChangedLocally()) {
					final ContentValues vals = new ContentValues();
					vals.put("version", plan.getVersion() + 1);
					vals.put("version_remote", plan.getVersion());
					database.update("plan", vals, "id_remote=" + plan.getRemoteId(), null);
				} else {
					// The remote copy wins: every remote column, including the deleted flag and a
					// cleared image, overwrites the row with that remote id.
					database.update("plan", plan.values, "id_remote=" + plan.getRemoteId(), null);
				}
			}
			setTransactionSuccessful();
		} finally {
			endTransaction();
		}
	}

	public Bitmap savePreviewImage(Plan plan, long idPlan, int resolution, Context context) {
		final Bitmap[] bitmaps = new Bitmap[1];
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Renders the plan as a square PNG at quality 100 into the stream. The decoded bitmap
		// comes back through the one-element array.
		new BitmapExporter(context, os, plan, null, new BareStyle(), "0").renderBitmap(resolution, resolution, Bitmap.CompressFormat.PNG, 100,
				bitmaps, true);
		// NO_WRAP keeps the Base64 text on one line.
		final String image = Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
		// skip the database update while a transaction is open
		if (!inTransaction) {
			final ContentValues vals = new ContentValues();
			vals.put("image", image);
			database.update("plan", vals, "_id=" + idPlan, null);
		}
		// The returned bitmap is not put into bitmapCache here.
		return bitmaps[0];
	}

	/**
	 * Does nothing: the shared connection stays open for later open calls.
	 */
	public void close() {
		// the database stays open
	}

	public PlanStore open(Context context) {
		return initDatabase(context);
	}

	public PlanStore setTransactionSuccessful() {
		database.setTransactionSuccessful();
		return this;
	}

	/**
	 * The flag is set before the database transaction starts. endTransaction clears it, even after
	 * an inner transaction.
	 */
	public PlanStore beginTransaction() {
		inTransaction = true;
		database.beginTransaction();
		return this;
	}

	public PlanStore endTransaction() {
		inTransaction = false;
		database.endTransaction();
		return this;
	}

	public PlanStore duplicatePlan(long idPlan) {
		// A model that fails to parse leaves the store unchanged, and the method still returns
		// this for chaining.
		String planModel = getPlanModel(idPlan);
		final Plan plan = PlanParser.fromString(planModel);
		if (plan == null)
			return this;
		// The copy of a read-only plan is parsed again, marked editable and encoded with NO_WRAP.
		// An editable plan's model text is copied as stored.
		if (plan.isReadonly()) {
			// plan is readonly, the copy is editable
			Plan editable = new Plan();
			PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(planModel, 0)), editable, new IdGenerator());
			editable.setReadonly(false);
			final ByteArrayOutputStream modelp = new ByteArrayOutputStream();
			CompressedExporter.writeCompressed(editable, modelp);
			planModel = Base64.encodeToString(modelp.toByteArray(), 0, modelp.size(), Base64.NO_WRAP);
		}
		final Cursor cursor = database.query("plan", new String[] { "image" }, "_id=" + idPlan, null, null, null, null);
		try {
			// The copy takes the source's title and preview, gets the current time, version 0 and
			// no id_remote, so it starts out as an unlinked local plan. No row is added when the
			// source id is missing.
			if (cursor.moveToNext()) {
				ContentValues vals = new ContentValues();
				vals.put("title", plan.getTitle());
				vals.put("image", cursor.getString(0));
				vals.put("model", planModel);
				vals.put("modified", new Date().getTime());
				vals.put("version", 0);
				database.insert("plan", null, vals);
			}
		} finally {
			cursor.close();
		}
		return this;
	}

	/**
	 * Singleton set by getInstance.
	 */
	private static PlanStore instance;
}
