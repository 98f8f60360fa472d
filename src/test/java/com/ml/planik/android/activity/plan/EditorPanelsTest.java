/*
 * Opens the sample plan from the plan list in the real editor activity and works its panels and
 * dialogs: the property panel and its keypad, the properties screen, rename and clone dialogs,
 * colour and hatch pickers, the background image, project import and the user library. Each test
 * calls openEditor first, which resets the app, opens the list, clicks its first plan and then
 * caches the editor's view, controller, plan and selected level in fields. Selection goes straight
 * through the controller, while toolbar buttons, keypad keys and dialog buttons are clicked as
 * views. The main looper is run with idle after each action so that posted UI work finishes before
 * anything is asserted.
 */
package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chart.shape.Furniture;
import app.chart.shape.HeatmapMarker;
import app.chart.shape.TransparentItem;
import app.command.CompressedExporter;
import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import app.command.RadiusTool;
import app.drawing.ColorPalette;
import app.drawing.RenderDefaults;
import app.editor.snap.Modifier;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import app.symbol.category.PlanItem;

import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.userlib.UserLibActivity;
import com.ml.planik.android.picker.PickerPalette;
import com.ml.planik.android.properties.PropertiesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.logic.houseplancreator.R;

/**
 * The editor's panels and dialogs, from the plan list's sample plan: property panel and keypad,
 * properties screen, dialogs, colours and hatches, background image, project import, user library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorPanelsTest {
	/**
	 * Kept so that a test can pause, stop, restart and resume the editor around a second activity.
	 */
	private ActivityController<PlanMieszkaniaActivity> editorLife;
	private PlanMieszkaniaActivity editor;
	private DrawView view;
	/**
	 * The canvas's data source; the tests select, set modes and tap through it without going
	 * through touch events.
	 */
	private PlanController controller;
	private Plan plan;
	private Level level;

	/**
	 * Must run before anything else in a test, because every other helper reads the fields it
	 * fills.
	 */
	private void openEditor() {
		TestApp.reset();
		// Reports multi-touch support to the app before any activity is created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		// The first row of the plan list opens the sample plan, and the intent that click starts
		// is then used to build and set up the editor.
		shadowOf((ListView) list.findViewById(R.id.list_plans)).performItemClick(0);
		editorLife = Robolectric.buildActivity(PlanMieszkaniaActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		editor = editorLife.get();
		idle();
		view = editor.findViewById(R.id.plan_view);
		controller = view.getCanvas().dataSource;
		plan = view.getCanvas().model;
		level = plan.getSelectedLevel();
	}

	private static void idle() {
		// Advances the main looper's clock by one second and runs every task that falls due,
		// including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about five seconds, and runs the main looper after
	 * each sleep so that results posted from background work are delivered. When the condition
	 * never comes true it returns quietly, and the caller's next assertion reports the failure.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void select(PlanHit hit) {
		// Selects the hit as if it had been tapped, with the second argument false; a null hit, as
		// used later, clears the selection.
		controller.applyStyle(hit, false);
		idle();
	}

	/**
	 * Finds a toolbar button by its label text and clicks it, failing with an AssertionError when
	 * no button carries that label.
	 */
	private void clickTool(int toolbar, int label) {
		RecyclerView bar = editor.findViewById(toolbar);
		// A RecyclerView only creates child views for what fits in its bounds, so the bar is
		// measured 4000 wide to have every button present as a child before the search.
		bar.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		bar.layout(0, 0, 4000, bar.getMeasuredHeight());
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (editor.getString(label).contentEquals(((TextView) bar.getChildAt(i).findViewById(R.id.toolbar_button_label)).getText())) {
				bar.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + editor.getString(label));
	}

	/**
	 * Returns the PlanItem stored as the tag of the symbol-list row whose label matches; each row
	 * view is inflated fresh from the adapter, so the row does not need to be on screen.
	 */
	private PlanItem symbol(int label) {
		ListView list = editor.findViewById(R.id.symbol_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (editor.getString(label).contentEquals(((TextView) row.findViewById(R.id.symbol_row_label)).getText())) {
				return (PlanItem) row.getTag();
			}
		}
		throw new AssertionError("no symbol " + editor.getString(label));
	}

	/**
	 * Clears the keypad's display, clicks the keys in order and returns the text then shown, which
	 * is the expression as typed, such as "80+15", not its value.
	 */
	private static String type(View keypad, int... keys) {
		((TextView) keypad.findViewById(R.id.keys_text)).setText("");
		for (int key : keys) {
			keypad.findViewById(key).performClick();
		}
		return ((TextView) keypad.findViewById(R.id.keys_text)).getText().toString();
	}

	private static AlertDialog dialog() {
		// The dialog shown most recently, which the tests take to be the one the last action
		// opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * First opening of the given type in the level's opening list; throws when the level has none.
	 */
	private Opening firstOpening(Opening.DoorType type) {
		for (Opening opening : level.walls.list()) {
			if (opening.getType() == type) {
				return opening;
			}
		}
		throw new AssertionError();
	}

	private void place(Furniture.FurnitureType type) {
		// Sets the placement tool for the furniture type and taps at the same 40, 80, which places
		// the item; it is then read back as the canvas's current layer.
		controller.setMode(new FurniturePlacementCommand(type, (Modifier) null, null, null, null, 40, 80));
		controller.tap(40, 80);
		idle();
	}

	/**
	 * Sends a touch sequence in view pixels: down at x, y, a move to the halfway point, a move to
	 * the end and an up, 20 ms apart, then runs the looper.
	 */
	private void drag(float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	private void drawPlan() {
		// Renders the whole view once into a throwaway bitmap, so that the steps after it act on a
		// view that has been drawn.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void keypadTypesTheDoorWidthWithArithmeticAndRefusesZero() {
		openEditor();
		Opening door = firstOpening(Opening.DoorType.DOOR);
		select(PlanHit.forDoor(door, 0));
		// Selecting the door fills the property panel, and its title confirms that the door is the
		// item shown.
		assertEquals(editor.getString(R.string.selected_door), ((TextView) editor.findViewById(R.id.property_title)).getText().toString());
		editor.findViewById(R.id.property_button_dim1).performClick();
		View keypad = editor.findViewById(R.id.keyboard);
		assertEquals("80+15", type(keypad, R.id.keys_8, R.id.keys_0, R.id.keys_add, R.id.keys_1, R.id.keys_5));
		keypad.findViewById(R.id.keys_ok).performClick();
		// The keypad evaluates the typed sum 80 + 15, and the door gets a width of 95; a valid
		// entry also hides the keypad.
		assertEquals(95, door.getWidth(), 1e-9);
		assertEquals(View.GONE, keypad.getVisibility());

		editor.findViewById(R.id.property_button_dim1).performClick();
		// A zero width is refused with the negative-or-zero message, and the keypad stays open
		// with the width unchanged.
		type(keypad, R.id.keys_0, R.id.keys_ok);
		assertEquals(editor.getString(R.string.validate_error_negzero), ShadowToast.getTextOfLatestToast());
		assertEquals(95, door.getWidth(), 1e-9);
		assertEquals(View.VISIBLE, keypad.getVisibility());

		type(keypad, R.id.keys_9, R.id.keys_0, R.id.keys_0, R.id.keys_0, R.id.keys_ok);
		// 9000 is refused with the invalid-value message, and the width must stay below 9000.
		assertEquals(editor.getString(R.string.validate_error_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue(door.getWidth() < 9000);
	}

	@Test
	public void keypadUnitChoiceTakesFeetAndInches() {
		openEditor();
		Opening door = firstOpening(Opening.DoorType.DOOR);
		select(PlanHit.forDoor(door, 0));
		editor.findViewById(R.id.property_button_dim1).performClick();
		View keypad = editor.findViewById(R.id.keyboard);
		keypad.findViewById(R.id.keys_unit).performClick();
		// The first item in the unit dialog switches to imperial: the global draw mode changes and
		// "in" is stored as the units preference.
		shadowOf(dialog()).clickOnItem(0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Plan.LengthUnit.IMPERIAL, RenderDefaults.drawMode);
		assertEquals("in", PreferenceManager.getDefaultSharedPreferences(editor).getString("units", null));
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.keys_feet).getVisibility());

		// A feet key appears for imperial entry. 3 feet 6 inches is 42 inches, and 42 x 2.54 =
		// 106.68 cm becomes the stored width.
		assertEquals("3'6", type(keypad, R.id.keys_3, R.id.keys_feet, R.id.keys_6));
		keypad.findViewById(R.id.keys_ok).performClick();
		assertEquals(42 * 2.54, door.getWidth(), 1e-9);
	}

	@Test
	public void edgeThicknessIsTypedOnTheKeypad() {
		openEditor();
		// The second room's first edge is selected, and its second dimension button is used for
		// the thickness.
		Edge edge = level.rooms.get(1).edges.get(0);
		select(PlanHit.create(PlanHit.HitType.EDGE, edge));
		editor.findViewById(R.id.property_button_dim2).performClick();
		type(editor.findViewById(R.id.keyboard), R.id.keys_2, R.id.keys_5, R.id.keys_ok);
		assertEquals(25, edge.getProgress(1), 1e-9);
		// The typed 25 is read back through getProgress(1), and the button then shows it with the
		// unit, "25 cm".
		assertEquals("25 cm", ((TextView) editor.findViewById(R.id.property_button_dim2)).getText().toString());
	}

	@Test
	public void propertiesScreenReturnsItsPropsToTheDoor() {
		openEditor();
		Opening door = firstOpening(Opening.DoorType.DOOR);
		select(PlanHit.forDoor(door, 0));
		editor.findViewById(R.id.property_edit).performClick();
		// The edit button starts the properties screen for a result, and the request identifies
		// the item type as "door".
		IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals("door", request.intent.getStringExtra("type"));
		// The editor is paused and stopped while the properties activity is in front, the way a
		// real switch between screens would leave it.
		editorLife.pause().stop();
		PropertiesActivity properties = Robolectric.buildActivity(PropertiesActivity.class, request.intent).setup().get();

		ListView list = properties.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// The list is measured and laid out so that its first row exists as a child and can be
		// clicked; that row opens a keypad dialog where 220 is typed.
		list.performItemClick(list.getChildAt(0), 0, 0);
		type(dialog().getWindow().getDecorView(), R.id.keys_2, R.id.keys_2, R.id.keys_0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		((EditTextPreference) properties.findPreference("tag")).setText("D1");
		properties.onBackPressed();
		assertTrue(properties.isFinishing());
		// The properties screen's result is handed back to the editor by hand, before the editor
		// is restarted and resumed.
		shadowOf(editor).receiveResult(request.intent, shadowOf(properties).getResultCode(), shadowOf(properties).getResultIntent());
		editorLife.restart().resume();

		// 220 typed on the first property row arrives as the door's top, and the "tag" preference
		// arrives as its title.
		assertEquals(220, door.getTop(), 1e-9);
		assertEquals("D1", door.getTitle());
		// the editor's dialogs are its own again
		select(PlanHit.forRoom(level.rooms.get(1)));
		clickTool(R.id.context_toolbar, R.string.command_color);
		// After the round trip, a dialog the editor opens must still be built on the editor itself
		// as its base context.
		assertSame(editor, ((ContextWrapper) dialog().getContext()).getBaseContext());
	}

	@Test
	public void projectSettingsRenameThePlan() {
		openEditor();
		clickTool(R.id.static_toolbar, R.string.command_project);
		IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		PropertiesActivity properties = Robolectric.buildActivity(PropertiesActivity.class, request.intent).setup().get();
		((EditTextPreference) properties.findPreference("title")).setText("My house");
		properties.onBackPressed();
		shadowOf(editor).receiveResult(request.intent, shadowOf(properties).getResultCode(), shadowOf(properties).getResultIntent());
		assertEquals("My house", plan.getTitle());
		assertEquals("My house", editor.getTitle().toString());
	}

	@Test
	public void labelRenameOffersRoomNames() throws Exception {
		openEditor();
		StyledLabel label = level.rooms.get(1).getFeatures().get(0);
		select(PlanHit.forLabel(label, level));
		clickTool(R.id.context_toolbar, R.string.command_renameLabel);
		final AutoCompleteTextView text = dialog().findViewById(R.id.text);
		text.setText("Bed");
		// Suggestions are filtered off the main thread, so the test polls until "Bed" leaves
		// exactly one suggestion before reading it.
		waitFor(() -> text.getAdapter().getCount() == 1);
		assertEquals("Bedroom", text.getAdapter().getItem(0));
		text.setText("Office");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Office", label.getText());
	}

	@Test
	public void roomIsClonedToTheLevelPicked() {
		openEditor();
		// Adding a level from the level's context toolbar selects the new level, which is why the
		// added level is read from the plan's selection.
		select(PlanHit.forLevel(level));
		clickTool(R.id.context_toolbar, R.string.command_level_add);
		Level added = plan.getSelectedLevel();
		assertNotEquals(level, added);
		controller.redraw(level.getId(), true);
		select(PlanHit.forRoom(level.rooms.get(1)));
		clickTool(R.id.context_toolbar, R.string.command_stuff_clone);
		AlertDialog dialog = dialog();
		// The dialog lists levels in the reverse of getLevels, so the item index is mirrored: with
		// levels [original, added], the added level at index 1 maps to item 2 - 1 - 1 = 0.
		shadowOf(dialog).clickOnItem(plan.getLevels().size() - 1 - plan.getLevels().indexOf(added));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, added.rooms.size());
	}

	@Test
	public void roomColourComesFromThePickerAndIsCopiedToAnotherRoom() {
		openEditor();
		Room kitchen = level.rooms.get(1);
		Room other = level.rooms.get(3);
		select(PlanHit.forRoom(kitchen));
		clickTool(R.id.context_toolbar, R.string.command_color);
		// The first item of the colour dialog opens the HSV picker, whose paste button reads the
		// colour text from the system clipboard.
		shadowOf(dialog()).clickOnItem(0);
		((ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("colour", "#3366cc"));
		view.colorPicker.getView().findViewById(R.id.hsvpicker_paste).performClick();
		// Dismissing the picker applies the colour: the kitchen gets 0x3366cc, the same value
		// becomes the default room colour, and the change can be undone.
		view.colorPicker.dismiss();
		idle();
		assertEquals(0x3366cc, kitchen.getColor(0));
		assertEquals(0x3366cc, PreferenceManager.getDefaultSharedPreferences(editor).getInt("defRoomColor", 0));
		assertTrue(controller.canUndo());

		select(PlanHit.forRoom(kitchen));
		clickTool(R.id.context_toolbar, R.string.command_copyColor);
		// Copy-colour leaves a mode in which the next room selected takes on the copied colour.
		controller.selectAt(PlanHit.forRoom(other));
		assertEquals(0x3366cc, other.getColor(0));
	}

	@Test
	public void hatchPatternIsPickedFromTheAssetImages() {
		openEditor();
		place(Furniture.FurnitureType.RECTANGLE_HATCH);
		Furniture hatched = (Furniture) view.getCanvas().getLayer();
		clickTool(R.id.context_toolbar, R.string.command_hatch);
		ViewGroup swatches = (ViewGroup) ((PickerPalette) dialog().findViewById(R.id.pickerPalette)).getChildAt(0);
		for (int i = 0; i < swatches.getChildCount(); i++) {
			// Every swatch in the hatch palette has to show an image loaded from the assets.
			assertNotNull(((android.widget.ImageView) swatches.getChildAt(i).findViewById(R.id.picker_swatch)).getDrawable());
		}
		swatches.getChildAt(1).performClick();
		idle();
		// Clicking the second swatch sets the item's hatch to entry 1 of its hatch list and stores
		// that hatch's code as the default hatch.
		assertEquals(hatched.getHatches()[1], hatched.getHatch());
		assertEquals(hatched.getHatch().code, PreferenceManager.getDefaultSharedPreferences(editor).getString("defHatch", null));
		drawPlan();

		Opening hole = firstOpening(Opening.DoorType.HOLE);
		int cycle = hole.cycle;
		select(PlanHit.forDoor(hole, 0));
		clickTool(R.id.context_toolbar, R.string.command_setPattern);
		// The set-pattern command steps the hole's pattern through three values and wraps around,
		// so for example 2 becomes 0.
		assertEquals((cycle + 1) % 3, hole.cycle);
	}

	@Test
	public void hatchedSymbolIsFilledInThePickedHatchColour() throws Exception {
		openEditor();
		// The default hatch colour is set before placing, so that the new hatched item starts with
		// it.
		PreferenceManager.getDefaultSharedPreferences(editor).edit().putInt("defRectangleHatchColor", 0xffffff).commit();
		place(Furniture.FurnitureType.RECTANGLE_HATCH);
		Furniture hatched = (Furniture) view.getCanvas().getLayer();
		int[] drawn = new int[2];
		for (int pick = 0; pick < 2; pick++) {
			clickTool(R.id.context_toolbar, R.string.command_hatch);
			((ViewGroup) ((PickerPalette) dialog().findViewById(R.id.pickerPalette)).getChildAt(0)).getChildAt(pick).performClick();
			idle();
			// The view is centred on the item for each pick, so that a point 30 left of its centre
			// lies on screen.
			view.getCanvas().centerOn(hatched.getAbsoluteX(), hatched.getAbsoluteY());
			view.setCacheMode(true);
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			Vector3 inside = view.getCanvas().getProjection().toScreenCopy(hatched.getAbsoluteX() - 30, hatched.getAbsoluteY());
			drawn[pick] = bitmap.getPixel((int) inside.originX, (int) inside.originY);
			// The pixel drawn inside the item has to equal the top-left pixel of the chosen
			// hatch's asset image, and the two picks must give different pixels.
			assertEquals(BitmapFactory.decodeStream(editor.getAssets().open(hatched.getHatch().imageFile)).getPixel(0, 0), drawn[pick]);
		}
		assertNotEquals(drawn[0], drawn[1]);
	}

	@Test
	public void heatmapMarkerTakesItsRadiusFromNumberInputAndItsColourFromThePalette() {
		openEditor();
		place(Furniture.FurnitureType.HEATMAP_MARKER);
		HeatmapMarker marker = (HeatmapMarker) view.getCanvas().getLayer();
		clickTool(R.id.context_toolbar, R.string.command_color);
		((ViewGroup) ((PickerPalette) dialog().findViewById(R.id.pickerPalette)).getChildAt(0)).getChildAt(1).performClick();
		idle();
		// The second palette swatch gives the marker the second colour of the heatmap palette.
		assertEquals(ColorPalette.HEATMAP_MARKER.colors[1], marker.getColor(0));

		// The radius tool opens a number dialog at once; 150 typed there and confirmed becomes the
		// marker's radius.
		controller.setMode(new RadiusTool());
		type(dialog().getWindow().getDecorView(), R.id.keys_1, R.id.keys_5, R.id.keys_0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(150, marker.getRadius(), 1e-9);
	}

	@Test
	public void backgroundImageIsPickedMovedAndCalibrated() throws Exception {
		openEditor();
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "Gallery";
		// Registers an activity for image GET_CONTENT, so the image request resolves and the
		// editor starts a chooser for it.
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
		PlanItem backgroundItem = symbol(R.string.command_background);
		backgroundItem.onTap(controller);
		IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		File png = new File(editor.getCacheDir(), "photo.png");
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(png)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The chooser's result points at a 400 x 300 PNG written to the cache directory; the image
		// is loaded in the background, so the test waits until the level has a background.
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitFor(() -> level.furniture.background != null);
		final TransparentItem background = (TransparentItem) level.furniture.background;
		// The picked image is copied into the app's image folder under the background's URL.
		assertTrue(ImageFiles.getImageDir(editor, background.getUrl()).exists());
		assertEquals(750, background.getHeight3(), 1e-9);

		backgroundItem.onTap(controller);
		// Tapping the background item again opens its context toolbar, where position mode lets a
		// drag across the centre of the view move the image right.
		clickTool(R.id.context_toolbar, R.string.command_background_position);
		drawPlan();
		double x = background.getAbsoluteX();
		drag(view.getWidth() / 2, view.getHeight() / 2, 60, 0);
		assertTrue(background.getAbsoluteX() > x);
		clickTool(R.id.context_toolbar, R.string.command_nocommand);

		backgroundItem.onTap(controller);
		clickTool(R.id.context_toolbar, R.string.command_background_scale);
		Button length = editor.findViewById(R.id.property_button_dim1);
		assertEquals("800 cm", length.getText().toString());
		length.performClick();
		type(editor.findViewById(R.id.keyboard), R.id.keys_4, R.id.keys_0, R.id.keys_0, R.id.keys_ok);
		// moving the line's end after typing its length asks whether to type it again
		Vector3 end = view.getCanvas().getProjection().toScreenCopy(background.getAbsoluteX() + 400, background.getAbsoluteY());
		// The line's end is projected to screen pixels, from 400 to the right of the background's
		// origin, and dragged 20 pixels to the left.
		drag((float) end.originX, (float) end.originY, -20, 0);
		clickTool(R.id.context_toolbar, R.string.command_nocommand);
		assertEquals(editor.getString(R.string.command_background_scale_warn_message), shadowOf(dialog()).getMessage().toString());
		// Confirming the warning after the end was moved leaves the background 500 wide.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(500, background.getWidth2(), 1e-9);
	}

	@Test
	public void projectFileIsImportedIntoTheOpenPlan() throws Exception {
		openEditor();
		Plan other = PlanStore.createDefaultPlan();
		other.setTitle("Imported");
		File file = new File(editor.getCacheDir(), "other.fpb");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a default plan titled "Imported" as a compressed project file; the import
			// picker then returns its path in the "file" extra.
			CompressedExporter.writeCompressed(other, out);
		}
		editor.showImport();
		IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
		// The import finishes in the background and is detected by the plan's title changing.
		waitFor(() -> "Imported".equals(plan.getTitle()));
		assertEquals("Imported", plan.getTitle());
		// The open plan takes the imported plan's title and room count, and the import can be
		// undone.
		assertEquals(other.getSelectedLevel().rooms.size(), plan.getSelectedLevel().rooms.size());
		assertTrue(controller.canUndo());
	}

	@Test
	public void userLibraryTakesTheSelectionPlacesItAndIsEdited() {
		openEditor();
		select(PlanHit.forRoom(level.rooms.get(1)));
		android.widget.Spinner categories = editor.findViewById(R.id.symbol_spinner);
		// The last entry of the category spinner is the user library, whose rows include the add
		// and edit commands.
		categories.setSelection(categories.getAdapter().getCount() - 1);
		idle();
		symbol(R.string.symbol_category_user_add).onTap(controller);
		((TextView) dialog().findViewById(R.id.text)).setText("My kitchen");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		int rooms = level.rooms.size();
		controller.applyStyle(null, false);
		ListView symbols = editor.findViewById(R.id.symbol_list);
		// The add row, the edit row and the new "My kitchen" entry make three rows; row 2 is the
		// new entry.
		assertEquals(3, symbols.getAdapter().getCount());
		((PlanItem) symbols.getAdapter().getView(2, null, symbols).getTag()).onPress(controller, 100, 100);
		// Pressing the library entry at 100, 100 and then tapping there adds one more room to the
		// level.
		controller.tap(100, 100);
		assertEquals(rooms + 1, level.rooms.size());

		symbol(R.string.symbol_category_user_edit).onTap(controller);
		IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		UserLibActivity library = Robolectric.buildActivity(UserLibActivity.class, request.intent).setup().get();
		ListView items = (ListView) ((ViewGroup) library.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("My kitchen", ((TextView) items.getChildAt(0).findViewById(R.id.list_drawer_text)).getText().toString());
		final View row = items.getChildAt(0);
		final long id = items.getItemIdAtPosition(0);
		// RoboMenuItem returns no menu info, so one is built for the first row and its item id so
		// that the library's delete can find the entry.
		library.onContextItemSelected(new RoboMenuItem(R.id.userlib_item_delete) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, id);
			}
		});
		library.finish();
		shadowOf(editor).receiveResult(request.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
		// Once the library's result reaches the editor, the symbol list holds only the add and
		// edit rows again.
		assertEquals(2, symbols.getAdapter().getCount());
	}
}
