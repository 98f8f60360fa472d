/*
 * Covers sharing plans and background images from the list screen, with Robolectric standing in
 * for Android. Each test builds a ListActivity, triggers a share or drawer action, then uses
 * sharedFile to read the URI of the .fpc file from the started chooser intent. Background images
 * all live in the one directory held by images. Tests delete a file there and check that importing
 * the shared .fpc writes it back with its original bytes. ImportTest supplies the app setup, file
 * writing, drawer clicks and looper idling the tests rely on.
 */
package com.ml.planik.android.activity.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.AdapterView;

import app.chart.shape.Furniture;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.PlanStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.logic.houseplancreator.R;

/**
 * A plan shared as a .fpc file from the list, and the background images: shared, cleaned up and
 * moved into the app's storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The background image directory every test writes and checks bg.png in, so it must be the
	 * directory the share, delete and import code use.
	 */
	final File images = ImageFiles.getImageDir(context, null);

	@Before
	public void setUp() {
		// Runs before each test so every test starts from the same app state.
		ImportTest.setUpApp();
	}

	/** A plan whose level has the background image bg.png. */
	long addPlanWithBackground() throws Exception {
		Plan plan = PlanStore.createDefaultPlan();
		plan.setTitle("With background");
		Level level = plan.getSelectedLevel();
		Furniture.FurnitureType.TEXTURE_RECT.createAtCenter(level.furnitureList, "bg.png", 0, 0).setBackground(true);
		// The content is the three bytes "png", which the later assertions compare after an import
		// has restored the file; it need not be a real image.
		ImportTest.write(images, "bg.png", "png".getBytes());
		return PlanStore.getInstance().initDatabase(context).insertNewPlan(plan);
	}

	static Uri sharedFile(ListActivity list) {
		// A share ends in a chooser whose wrapped intent carries the file's URI in EXTRA_STREAM;
		// the test fails here if the next started activity is not a chooser.
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void aPlanSharedFromTheListImportsWithItsBackground() throws Exception {
		final long id = addPlanWithBackground();
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		// RoboMenuItem has no menu info of its own, so the override supplies an
		// AdapterContextMenuInfo holding the new plan's row id, as a long press on that row would.
		list.onContextItemSelected(new RoboMenuItem(R.id.list_item_share) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, id);
			}
		});
		// Lets the queued work the share starts run before the chooser is read.
		ImportTest.idle();
		Uri file = sharedFile(list);
		assertEquals("With background.fpc", file.getLastPathSegment());

		// With the image gone, the assertion below passes only if the import writes bg.png again
		// from the shared file.
		new File(images, "bg.png").delete();
		long imported = ImportTest.importFile(new Intent().setData(file));
		assertEquals("With background", PlanStore.getInstance().getPlanSummary(imported).title);
		assertEquals("png", new String(Files.readAllBytes(new File(images, "bg.png").toPath())));
	}

	@Test
	public void backgroundsAreSharedAndTheUnusedDeleted() throws Exception {
		addPlanWithBackground();
		ImportTest.write(images, "unused.png", "old".getBytes());
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		ImportTest.clickDrawer(list, PlanListSort.DrawerItem.EXPORT_BACKGROUNDS);
		Uri file = sharedFile(list);
		assertEquals("backgrounds.fpc", file.getLastPathSegment());

		ImportTest.clickDrawer(list, PlanListSort.DrawerItem.DELETE_BACKGROUNDS);
		// The only file removed is unused.png, three bytes, which the toast reports as 0KB;
		// bg.png, used by the plan, must survive.
		assertEquals("Removed 0KB", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(images, "unused.png").exists());
		// delete returns true only if bg.png survived the cleanup, and removing it lets the import
		// below show that it restores the file.
		assertTrue(new File(images, "bg.png").delete());

		android.app.Activity importer = Robolectric.buildActivity(ImportActivity.class, new Intent().setData(file)).setup().get();
		ImportTest.idle();
		// After the import, ImportActivity hands over to the plan list.
		assertEquals(ListActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
		assertEquals("png", new String(Files.readAllBytes(new File(images, "bg.png").toPath())));
	}

	@Test
	public void androidTenMovesTheOldBackgroundsOnce() throws Exception {
		// SDK_INT is set through reflection to 29 to run the list's Android 10 path, and the
		// finally block puts 35 back so later tests do not run as 29.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		try {
			ImportTest.write(ImageFiles.getExternalImageDir(true), "old.png", "old".getBytes());
			Robolectric.buildActivity(ListActivity.class).setup();
			ImportTest.idle();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		assertEquals("old", new String(Files.readAllBytes(new File(images, "old.png").toPath())));
		// The preference flag records that the copy has been done.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("backgroundsCopiedSdk29", false));
	}
}
