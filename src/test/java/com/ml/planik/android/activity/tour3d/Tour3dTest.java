/*
 * Follows a plan from the list into the 3D tour and back. openTourAndBuild opens the sample plan,
 * presses the editor's 3D button and starts the tour from the captured intent. It then builds the
 * scene without real GL and polls a ray pick until the meshes exist. It fills the fields that
 * recolourFloor and exportObj rely on, so it must run first in every test. The tests recolour the
 * floor and check undo, redo and the result handed back to the editor, export OBJ into a zip in
 * the cache folder, and check the clip range after all levels are turned off.
 */
package com.ml.planik.android.activity.tour3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.Entitlements;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.render.mesh.FloorplanMesh;
import app.render.mesh.GlContext;

import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.logic.houseplancreator.R;

@RunWith(RobolectricTestRunner.class)
public class Tour3dTest {
	/**
	 * The floor colour the tests apply; the export checks look for its six hex digits as a
	 * material name.
	 */
	private static final int COLOUR = 0x123456;
	/**
	 * These fields are set by openTourAndBuild and read by the helpers and tests that follow it.
	 */
	private PlanMieszkaniaActivity editor;
	private Intent tourIntent;
	private Tour3dActivity tour;
	private Room room;
	private FloorplanMesh.Mesh floor;

	/**
	 * A depth-first search that checks a view before its children and returns the first TextView
	 * whose text equals the given text, or null if there is none.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Polls up to 300 times, 50 ms apart, for about 15 seconds in all, idling the main looper each
	 * time so that work posted from other threads can run. The test fails if the value is still
	 * null.
	 */
	private static <T> T waitFor(Callable<T> value) throws Exception {
		T result = null;
		for (int i = 0; i < 300 && result == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			result = value.call();
		}
		assertNotNull(result);
		return result;
	}

	/**
	 * Finds the 3D label in the static toolbar and clicks its parent, the toolbar button that
	 * holds it.
	 */
	private void press3d() {
		((View) findText(editor.findViewById(R.id.static_toolbar), editor.getString(R.string.menu_3d)).getParent()).performClick();
	}

	/** The sample plan from the list, its editor's 3D button, and the tour with its scene built. */
	private void openTourAndBuild() throws Exception {
		TestApp.reset();
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list_plans)).performItemClick(0);
		editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		press3d();
		// The captured intent starts the tour and is later matched with the tour's result in the
		// editor.
		tourIntent = shadowOf(editor).getNextStartedActivity();
		Plan edited = ReflectionHelpers.getField(editor, "plan");
		// The tour is told which level to show by its id under "level", and it must be the
		// editor's selected one.
		assertEquals(edited.getSelectedLevel().getId(), tourIntent.getIntExtra("level", -1));

		// the device's GL ES 2.0 support, which the tour requires
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
		// 16, so this value reads as 2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		// The tour is built only after the GL configuration is set, so its start-up check sees
		// 2.0.
		tour = Robolectric.buildActivity(Tour3dActivity.class, tourIntent).setup().get();

		// GlContext.init() on the GL thread schedules the level builds; without GL, the drawer's
		// level switch does the same
		final GlContext scene = ReflectionHelpers.getField(tour, "renderer");
		scene.setEnabled(tourIntent.getIntExtra("level", -1), true);
		Plan plan = ReflectionHelpers.getField(tour, "plan");
		room = plan.getSelectedLevel().rooms.get(0);
		Edge edge = room.edges.get(0);
		// The room's centre is taken as the mean of the edges' first end points; for corners
		// (0,0), (400,0), (400,400) and (0,400) that gives (200, 200). Plan y becomes the scene's
		// z.
		float cx = 0, cz = 0;
		for (Edge e : room.edges) {
			cx += e.getX1() / room.edges.size();
			cz += e.getY1() / room.edges.size();
		}
		final float[] centre = {cx, 100, cz};
		// A vertical ray from height 500 down to -500 over the centre must hit the floor mesh; it
		// is polled because the level builds finish on their own schedule.
		floor = waitFor(() -> scene.pick(new float[]{centre[0], 500, centre[2]}, new float[]{centre[0], -500, centre[2]}));
		// A floor mesh's type holds its room's id.
		assertEquals(room.getId(), floor.getType());
		float[] wallPoint = {(float) (edge.getX1() + edge.getX2()) / 2, 100, (float) (edge.getY1() + edge.getY2()) / 2};
		// A level ray at height 100 from the centre to the first edge's midpoint must hit that
		// edge's wall, whose type holds the edge id.
		assertEquals(edge.getId(), scene.pick(centre, wallPoint).getType());
		// The tour must still be running after the build, and not have closed itself.
		assertFalse(tour.isFinishing());
	}

	private void recolourFloor() {
		// The floor has to be picked before the colour menu item is clicked, so that the chosen
		// colour goes to it.
		tour.acceptPick(floor);
		shadowOf(tour).clickMenuItem(R.id.tour3d_menu_color);
		tour.onColorSelected(COLOUR);
	}

	private Map<String, String> exportObj(boolean demo) throws Exception {
		// The drawer's first row is built on its own from the adapter, and clicking its text opens
		// the export format dialog.
		View share = ((ListView) tour.findViewById(R.id.tour3d_drawer)).getAdapter().getView(0, null, null);
		share.findViewById(R.id.tour3d_drawer_text).performClick();
		AlertDialog formats = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Picks the second entry of the format list.
		shadowOf((ListView) formats.findViewById(R.id.export_formats)).performItemClick(1);
		if (demo) {
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		// The export writes in the background, so the test waits until it starts the next
		// activity.
		waitFor(() -> shadowOf(tour).getNextStartedActivity());
		// Exactly one zip must be in the cache folder.
		File[] zips = tour.getCacheDir().listFiles((dir, name) -> name.endsWith(".zip"));
		assertEquals(1, zips.length);
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				in.transferTo(text);
				// The greedy pattern removes everything up to the last dot, so an entry such as
				// plan.obj is stored under obj.
				entries.put(entry.getName().replaceAll(".*\\.", ""), text.toString());
			}
		}
		return entries;
	}

	@Test
	public void threeDButtonShowsThePlanAndRecoloursWithUndo() throws Exception {
		openTourAndBuild();
		// Colour 0 of the room is the one the floor mesh takes, as the assertions after the
		// recolour show.
		int before = room.getColor(0);
		recolourFloor();
		// The floor mesh keeps its colour in its layer value.
		assertEquals(COLOUR, floor.getLayer());
		assertEquals(COLOUR, room.getColor(0));
		// Idling lets the posted menu update run, so the undo item's visibility can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = tour.findViewById(R.id.tour3d_toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.tour3d_menu_undo).isVisible());

		shadowOf(tour).clickMenuItem(R.id.tour3d_menu_undo);
		// Undo must restore both the mesh and the room model; redo must apply the colour to the
		// mesh again.
		assertEquals(before, floor.getLayer());
		assertEquals(before, room.getColor(0));
		shadowOf(tour).clickMenuItem(R.id.tour3d_menu_redo);
		assertEquals(COLOUR, floor.getLayer());

		// the editor takes the tour's colour changes
		tour.finish();
		// Hands the tour's result intent to the editor as if the tour had returned normally.
		shadowOf(editor).receiveResult(tourIntent, Activity.RESULT_OK, shadowOf(tour).getResultIntent());
		Plan edited = ReflectionHelpers.getField(editor, "plan");
		assertEquals(COLOUR, edited.getSelectedLevel().rooms.get(0).getColor(0));
		// and opens the next tour where this one was left
		press3d();
		// The next tour intent carries the camera of the tour that was left, as a float array
		// under "camera".
		assertNotNull(shadowOf(editor).getNextStartedActivity().getFloatArrayExtra("camera"));
	}

	@Test
	public void objExportWritesThePlanWithItsColours() throws Exception {
		openTourAndBuild();
		recolourFloor();
		// The full feature is granted, so the export goes ahead without the demo dialog.
		Entitlements.getInstance(PreferencesStore.getInstance(tour)).grantFeatures(Entitlements.Feature.FULL.key, "token", false, true);
		Map<String, String> zip = exportObj(false);
		// furniture builds through its writeStyle, the sofa from its models
		assertTrue(zip.get("obj").contains("\ng sofa"));
		// The OBJ faces use negative indices in vertex//normal form, which point at the last three
		// vertices written.
		assertTrue(zip.get("obj").contains("\nv ") && zip.get("obj").contains("\nf -3//-3 -2//-2 -1//-1"));
		// The recoloured floor is written with a material named by the colour's hex digits, and
		// that material is defined in the MTL file.
		assertTrue(zip.get("obj").contains("\nusemtl 123456\n"));
		assertTrue(zip.get("mtl").contains("newmtl 123456\n"));
	}

	@Test
	public void unpaidObjExportIsTheSamplePlan() throws Exception {
		openTourAndBuild();
		recolourFloor();
		// The demo export writes the sample plan instead, so the recolour must not reach the MTL
		// file.
		Map<String, String> zip = exportObj(true);
		assertTrue(zip.get("obj").contains("\nv "));
		assertFalse(zip.get("mtl").contains("newmtl 123456\n"));
	}

	@Test
	public void allLevelsUncheckedInTheDrawerKeepTheFixedClipPlanes() throws Exception {
		openTourAndBuild();
		ListAdapter drawer = ((ListView) tour.findViewById(R.id.tour3d_drawer)).getAdapter();
		// Unchecks every level's checkbox; drawer rows without one, such as the share row, are
		// skipped.
		for (int i = 0; i < drawer.getCount(); i++) {
			CheckBox level = drawer.getView(i, null, null).findViewById(R.id.tour3d_drawer_checkbox);
			if (level != null)
				level.setChecked(false);
		}
		GlContext scene = ReflectionHelpers.getField(tour, "renderer");
		float[] range = new float[2];
		// With every level off, the range must come back as exactly 0.2 and 40, because the
		// comparison uses zero tolerance.
		scene.computeClipRange(range, 0, 100, 0, new float[]{0, 0.6f, 0.8f});
		assertArrayEquals(new float[]{0.2f, 40}, range, 0);
	}
}
