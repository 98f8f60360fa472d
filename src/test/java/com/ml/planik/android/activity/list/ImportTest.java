/*
 * Builds project files in memory in each format the importer reads, writes them to disk, and runs
 * ImportActivity on them as a viewer app would, then checks the plan store. Its static helpers
 * (setUpApp, idle, model and write) are also what ApiTest uses to prepare state and plan files.
 * The picker tests put files in external storage and open the file picker from the plan list or
 * the user library. They check that only the matching file type is listed, with a preview, before
 * it is picked and imported.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.command.CompressedExporter;
import app.floorplan.edge.Plan;
import app.planner.core.ui.io.LineBuilder;

import com.ml.planik.android.FilePickerActivity;
import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.activity.userlib.UserLibActivity;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.DeflaterOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.logic.houseplancreator.R;

/**
 * Project files imported in each format, and found with previews by the file picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		setUpApp();
	}

	/**
	 * A fresh application state, tasks run at once, storage granted.
	 */
	public static void setUpApp() {
		TestApp.reset();
		// AsyncTask work runs on the calling thread, so an import has finished when control
		// returns to the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage permission is granted up front so that the picker and the import can read
		// external storage without a prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void idle() {
		// Two seconds of simulated time run every task posted to the main looper, including
		// delayed ones due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	public static byte[] model(String title) {
		// The title set here is what the tests later look for in the store.
		Plan plan = PlanStore.createDefaultPlan();
		plan.setTitle(title);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompressedExporter.writeCompressed(plan, out);
		return out.toByteArray();
	}

	public static File write(File dir, String name, byte[] data) throws Exception {
		// Parent folders are made first, so nested paths such as plans/home.fpb can be written.
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	/** A drawer command runs once the drawer has closed (without animation: Robolectric draws no frames). */
	static void clickDrawer(ListActivity list, PlanListSort.DrawerItem item) {
		DrawerLayout layout = list.findViewById(R.id.list_drawer_layout);
		ListView drawer = list.findViewById(R.id.list_drawer);
		// The drawer is opened and closed with animate set to false, so the close that runs the
		// command happens without any frames drawn.
		layout.openDrawer(drawer, false);
		// The item's ordinal is its row position in the drawer list.
		shadowOf(drawer).performItemClick(item.ordinal());
		layout.closeDrawer(drawer, false);
		idle();
	}

	/** Imports the file as a viewer app hands it over, returns the id of the plan opened. */
	static long importFile(Intent intent) {
		Activity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		idle();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlanMieszkaniaActivity.class.getName(), next.getComponent().getClassName());
		// The id comes back as -1 if the editor intent has no projectId.
		return next.getLongExtra("projectId", -1);
	}

	/** The picker lists one file, under its path in the storage, with its preview; it is picked. */
	static Intent pickTheOnlyFile(Intent pick, String name) {
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		idle();
		ListView files = picker.findViewById(R.id.filepicker_list);
		// Exactly one row means files of other types in the storage are left out.
		assertEquals(1, files.getAdapter().getCount());
		View row = files.getAdapter().getView(0, null, files);
		// The row is built straight from the adapter. Idling afterwards lets the preview, loaded
		// later, reach the image view.
		idle();
		assertEquals(name, ((TextView) row.findViewById(R.id.filepicker_file)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.filepicker_preview)).getDrawable()).getBitmap());
		shadowOf(files).performItemClick(0);
		assertTrue(picker.isFinishing());
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void importsEachFormatAndOpensThePlan() throws Exception {
		byte[] model = model("Imported");
		// JSON form: a modified stamp, the names of the images, and the compressed model as
		// Base64.
		String json = "{\"modified\":\"20240102030405\",\"images\":[\"one.png\"],\"data\":\"" + Base64.encodeToString(model, Base64.NO_WRAP) + "\"}";
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// Binary wrapper around the JSON: numbers written with DataOutputStream, then the bytes
		// abc that must come back as one.png, then the JSON itself.
		DataOutputStream d = new DataOutputStream(blob);
		d.writeByte(1);
		d.writeInt(1);
		d.writeLong(3);
		d.writeBytes("abc" + json);
		ByteArrayOutputStream fpc = new ByteArrayOutputStream();
		d = new DataOutputStream(fpc);
		// fpc form: the fpc marker and two ints, then a name of length 7 (two.png), a length of 3
		// with its bytes def, and finally the compressed model.
		d.writeBytes("fpc");
		d.writeInt(0);
		d.writeInt(1);
		d.writeShort(7);
		d.writeBytes("two.png");
		d.writeInt(3);
		d.writeBytes("def");
		d.write(model);
		File dir = context.getCacheDir();
		// The imports mix a path extra with a data URI. The content, not the extension, decides
		// the format: c.fpb holds the fpc form and d.fpb the raw model.
		long json1 = importFile(new Intent().putExtra("file", write(dir, "a.fpc", json.getBytes()).getPath()));
		long blob2 = importFile(new Intent().setData(Uri.fromFile(write(dir, "b.fpc", blob.toByteArray()))));
		long fpc3 = importFile(new Intent().putExtra("file", write(dir, "c.fpb", fpc.toByteArray()).getPath()));
		long raw4 = importFile(new Intent().putExtra("file", write(dir, "d.fpb", model).getPath()));

		PlanStore store = PlanStore.getInstance();
		// Five plans: the default plan of a new store plus the four imported ones.
		assertEquals(5, store.countPlans());
		for (long id : new long[] { json1, blob2, fpc3, raw4 }) {
			assertEquals("Imported", store.getPlanSummary(id).title);
		}
		// The JSON's modified stamp, read as yyyyMMddHHmmss in the default time zone, becomes the
		// stored modified time in milliseconds.
		assertEquals(new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20240102030405").getTime(), store.getPlan(json1).modified);
		// Images bundled in the blob and fpc forms are written to the image folder under their
		// listed names.
		assertEquals("abc", new String(Files.readAllBytes(ImageFiles.getImageDir(context, "one.png").toPath())));
		assertEquals("def", new String(Files.readAllBytes(ImageFiles.getImageDir(context, "two.png").toPath())));

		Activity editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class,
				new Intent(context, PlanMieszkaniaActivity.class).putExtra("projectId", raw4)).setup().get();
		// Opening the raw import shows that the stored plan loads, and the editor's title is the
		// plan's title.
		assertEquals("Imported", editor.getTitle().toString());
	}

	@Test
	public void aPlanWithAreaDimensionsImportsAndOpens() throws Exception {
		Plan plan = PlanStore.createDefaultPlan();
		StringWriter xml = new StringWriter();
		BufferedWriter w = new BufferedWriter(xml);
		plan.writeTo(w);
		w.flush();
		ByteArrayOutputStream model = new ByteArrayOutputStream();
		// The file is deflated by hand rather than through CompressedExporter, so the XML can be
		// edited before it is compressed.
		try (Writer out = new OutputStreamWriter(new DeflaterOutputStream(model), "UTF-8")) {
			// replace touches every dim element, so all of them carry the attribute.
			out.write(xml.toString().replace("<dim ", "<dim area=\"1\" ")); // the sample's dimensions measure areas
		}
		long id = importFile(new Intent().putExtra("file", write(context.getCacheDir(), "area.fpb", model.toByteArray()).getPath()));
		Activity editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class,
				new Intent(context, PlanMieszkaniaActivity.class).putExtra("projectId", id)).setup().get();
		// The editor's private plan field is read so the dimension counts on the selected level
		// can be compared.
		Plan opened = ReflectionHelpers.getField(editor, "plan");
		assertEquals(plan.getSelectedLevel().dimensions.size(), opened.getSelectedLevel().dimensions.size());
	}

	@Test
	public void aDamagedFileImportsNothing() throws Exception {
		Intent intent = new Intent().putExtra("file", write(context.getCacheDir(), "bad.fpb", "not a plan".getBytes()).getPath());
		Activity activity = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals("Error loading project file", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// A count of 1 is the default plan alone, so nothing was added.
		assertEquals(1, PlanStore.getInstance().initDatabase(context).countPlans());
	}

	@Test
	public void pickerFindsProjectsWithPreviewsAndImportsThePickedOne() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// Only home.fpb, in a subfolder, matches. The text file and the library in the root must
		// be skipped by the project picker.
		write(new File(storage, "plans"), "home.fpb", model("Home"));
		write(storage, "notes.txt", "x".getBytes());
		write(storage, "library.fpl", "x".getBytes());
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		clickDrawer(list, PlanListSort.DrawerItem.IMPORT);

		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		// The list takes the picker's result and starts ImportActivity with it, and that intent is
		// then run through importFile.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, pickTheOnlyFile(pick, "plans/home.fpb"));
		Intent importIntent = shadowOf(list).getNextStartedActivity();
		assertEquals("Home", PlanStore.getInstance().getPlanSummary(importFile(importIntent)).title);
	}

	@Test
	public void pickerFindsLibrariesWithPreviewsAndTheLibraryTakesThePickedOne() throws Exception {
		PlanStore store = PlanStore.getInstance().initDatabase(context);
		StringWriter xml = new StringWriter();
		// One furniture item of the default plan, serialised to XML, becomes a user library entry,
		// so the export has content.
		LineBuilder.writeElement(PlanStore.createDefaultPlan().getSelectedLevel().furniture.get(0), new BufferedWriter(xml));
		store.addUserLibraryItem(xml.toString(), "Arrow", null);
		UserLibActivity library = Robolectric.buildActivity(UserLibActivity.class).setup().get();
		shadowOf(library).clickMenuItem(R.id.userlib_export);
		// The export lands in the cache folder, so it is copied to external storage where the
		// picker looks.
		Files.copy(new File(context.getCacheDir(), "library.fpl").toPath(), new File(Environment.getExternalStorageDirectory(), "library.fpl").toPath());
		// A project file beside it must not be listed when the picker looks for libraries.
		write(Environment.getExternalStorageDirectory(), "home.fpb", model("Home"));

		shadowOf(library).clickMenuItem(R.id.userlib_import);
		Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
		shadowOf(library).receiveResult(pick, Activity.RESULT_OK, pickTheOnlyFile(pick, "library.fpl"));
		// Two entries: the one added above and the one the picked library brought back.
		assertEquals(2, store.getUserLibrary().getCount());
	}
}
