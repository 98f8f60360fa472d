/*
 * Exercises annotations in the editor through EditorDriver, which opens a new plan holding one 400
 * x 400 room and then taps, drags and types as a user would. Each test selects the annotation
 * palette, places or taps rows, and checks the model objects the driver exposes: room labels,
 * level dimensions, measurement points and heatmap pixels. Results are read through the model's
 * own getters, not from the screen. The exception is the print test, which reads the PDF written
 * by the print adapter that the RecordingPrintManager shadow captures.
 */
package com.ml.planik.android.activity.plan;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import app.chart.shape.Furniture;
import app.chart.shape.Heatmap;
import app.chart.shape.MeasurementPoint;
import app.core.Entitlements;
import app.drawing.ColorPalette;
import app.drawing.RenderDefaults;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Room;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import app.render.Canvas2;
import app.symbol.category.SymbolCategory;

import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.TestApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pl.logic.houseplancreator.R;

/** Labels and dimensions in the editor opened from the plan list (a new plan's 400 x 400 room). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAnnotationTest {
	@Test
	public void labelShowsAreaAndPerimeterAndIsRenamedAndMoved() {
		EditorDriver d = EditorDriver.openNewPlan();
		Level level = d.plan.getSelectedLevel();
		Room room = level.rooms.get(0);
		d.category(SymbolCategory.ANNOTATION);
		// Dropping palette row 0 inside the room opens a text dialog; the answer becomes the
		// label's template, and its tags are filled from the room.
		d.place(0, 250, 250);
		d.answer("<area> <perimeter>");
		StyledLabel label = room.labels.get(0);
		// The 400 x 400 room gives 4 m x 4 m = 16 m² and a perimeter of 4 x 400 = 1600 cm.
		assertEquals("16 m² 1600 cm", label.getDisplayText(RenderDefaults.drawMode, level));
		double[] at = label.getPosition();
		d.tap(at[0], at[1]);
		d.command(R.string.command_renameLabel);
		d.answer("Hall <area>");
		assertEquals("Hall 16 m²", label.getDisplayText(RenderDefaults.drawMode, level));
		at = label.getPosition();
		double y = label.getOriginY();
		d.drag(at[0], at[1], at[0], at[1] + 100);
		// A drag of 100 is checked to move the label's origin by about 80, allowing 25 either way.
		assertEquals(y + 80, label.getOriginY(), 25);
		// A tap far outside the room clears the selection; then the room is selected at (100, 100)
		// and its top side is dragged down by 100.
		d.tap(-200, -200);
		d.tap(100, 100);
		d.drag(200, 0, 200, 100);
		double[] b = EditorRoomTest.bounds(room);
		// The expected area is recomputed from the room's bounds in cm², divided by 10000 for m²
		// and formatted with up to two decimals, so a 400 x 300 room would read "Hall 12 m²".
		assertEquals("Hall " + new java.text.DecimalFormat("#.##").format((b[2] - b[0]) * (b[3] - b[1]) / 10000) + " m²",
				label.getDisplayText(RenderDefaults.drawMode, level));
		d.tap(-200, -200);
		d.tap(label.getPosition()[0], label.getPosition()[1]);
		d.command(R.string.command_renameLabel);
		// An empty name removes the label from the room rather than leaving a blank one.
		d.answer("");
		assertTrue(room.labels.isEmpty());
	}

	@Test
	public void formulaLabelInFeetConvertsTheTermBeforeTheOperator() {
		// Stored before the editor opens; the expected value below is in ft².
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("units", "in").apply();
		EditorDriver d = EditorDriver.openNewPlan();
		Level level = d.plan.getSelectedLevel();
		d.category(SymbolCategory.ANNOTATION);
		d.place(0, 250, 250);
		d.answer("Twice <formula:area*2>");
		// 16 m² is 172.22 ft², twice that 344.45
		assertEquals("Twice 344.45", level.rooms.get(0).labels.get(0).getDisplayText(RenderDefaults.drawMode, level));
	}

	@Test
	public void numberedCirclesPlacedFromThePaletteAreNumberedInTurn() {
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.ANNOTATION);
		MeasurementPoint[] circles = new MeasurementPoint[3];
		for (int i = 0; i < 3; i++) {
			// Row 3 is placed three times, and each new circle takes the next number: 1, 2, then
			// 3.
			d.place(3, 100 + 100 * i, 300);
			circles[i] = (MeasurementPoint) EditorFurnitureTest.last(d);
			assertEquals(i + 1, circles[i].getLevelIndex());
		}
		// The last circle placed stays selected, so moving it down one level swaps its number with
		// the second: 3 becomes 2 and 2 becomes 3.
		d.command(R.string.command_level_down);
		assertEquals(2, circles[2].getLevelIndex());
		assertEquals(3, circles[1].getLevelIndex());
	}

	@Test
	public void dimensionLineDrawnAndAutomaticDimensionsToggled() {
		EditorDriver d = EditorDriver.openNewPlan();
		Level level = d.plan.getSelectedLevel();
		d.category(SymbolCategory.ANNOTATION);
		d.tapRow(4);
		// Row 4 arms the dimension tool; the stroke along y = 500 from x 0 to 400 should give one
		// dimension about 400 long, allowing 20 either way.
		d.stroke(0, 500, 400, 500);
		assertEquals(1, level.dimensions.size());
		assertEquals(400, Math.sqrt(level.dimensions.get(0).getLengthSquared()), 20);
		// Row 5 toggles the automatic dimensions: the first tap adds the room's dimensions, the
		// second removes them and leaves only the drawn one.
		d.tapRow(5);
		assertTrue(level.dimensions.size() > 1);
		d.tapRow(5);
		assertEquals(1, level.dimensions.size());
	}

	/** The room's corners, rounded, in order. */
	private static String corners(Room room) {
		// The TreeSet sorts the rounded points as strings and drops repeats, so the order is
		// string order ("0,0", "0,400", "400,0") and not the walk around the room.
		java.util.TreeSet<String> c = new java.util.TreeSet<>();
		for (Joint j : room.corners)
			c.add(Math.round(j.posX) + "," + Math.round(j.posY));
		return c.toString();
	}

	/** Taps the automatic dimension's label near (x, y) and opens the keypad on its length. */
	private static void typeOnDimension(EditorDriver d, double x, double y) {
		// Searches within 60 units of (x, y) for a point where a click hits a dimension label,
		// taps it, then opens the keypad with the dim1 property button.
		double[] label = d.find(PlanHit.HitType.DIM_LABEL, PlanHit.PointerAction.CLICK, x, y, 60);
		d.tap(label[0], label[1]);
		d.activity.findViewById(R.id.property_button_dim1).performClick();
	}

	@Test
	public void lengthTypedOnADimensionMovesTheWholeSide() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		d.category(SymbolCategory.ANNOTATION);
		d.tapRow(5);
		// (200, 30) lies next to the label of the room's top side, whose length runs along x.
		typeOnDimension(d, 200, 30);
		// Zero and an empty entry are both checked to leave the corners as they were.
		d.type("0");
		assertEquals("[0,0, 0,400, 400,0, 400,400]", corners(room));
		d.type("");
		assertEquals("[0,0, 0,400, 400,0, 400,400]", corners(room));
		d.type("520");
		// 520 moves the whole right side from x 400 to 520, keeping the left side at 0.
		assertEquals("[0,0, 0,400, 520,0, 520,400]", corners(room));
	}

	@Test
	public void lengthTypedOnAVerticalSideMovesTheWholeSide() {
		EditorDriver d = EditorDriver.openNewPlan();
		Room room = d.plan.getSelectedLevel().rooms.get(0);
		d.category(SymbolCategory.ANNOTATION);
		d.tapRow(5);
		typeOnDimension(d, 30, 200);
		d.type("335");
		// 335 typed on the left side moves the top from y 0 to 400 - 335 = 65, keeping the bottom
		// at 400.
		assertEquals("[0,400, 0,65, 400,400, 400,65]", corners(room));
	}

	@Test
	@Config(shadows = RecordingPrintManager.class)
	public void planWithALabelAndATypedDimensionPrints() throws Exception {
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.ANNOTATION);
		d.place(0, 250, 250);
		d.answer("Pantry of mine");
		d.tap(-200, -200);
		d.tapRow(5);
		typeOnDimension(d, 200, 30);
		d.type("520");
		d.tap(-200, -200);
		// The print command hands its adapter to the shadowed PrintManager, and the test then
		// plays the print framework's part by calling onStart, onLayout and onWrite itself.
		d.command(R.string.command_print);
		PrintDocumentAdapter adapter = RecordingPrintManager.adapter;
		adapter.onStart();
		final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		// Lays out on A4 with no margins; the callback keeps the PrintDocumentInfo so the page
		// count can be checked.
		adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), new CancellationSignal(),
				new PrintDocumentAdapter.LayoutResultCallback() {
					@Override
					public void onLayoutFinished(PrintDocumentInfo layout, boolean changed) {
						info[0] = layout;
					}
				}, null);
		assertEquals(1, info[0].getPageCount());
		File file = new File(d.activity.getCacheDir(), "print.pdf");
		final PageRange[] written = new PageRange[1];
		// Writes all pages into print.pdf in the cache directory; the callback records the first
		// range written, which must be page 0 alone.
		adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES},
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
				new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						written[0] = pages[0];
					}
				});

		assertEquals(new PageRange(0, 0), written[0]);
		// ISO-8859-1 maps every byte to one char, so the PDF's text operators can be searched as
		// strings without decoding errors.
		String pdf = new String(Files.readAllBytes(file.toPath()), ISO_8859_1);
		// 595 x 841 points is the A4 media box, and the label's text and the typed 520 must both
		// appear as shown strings.
		assertTrue(pdf.contains("/MediaBox [0 0 595 841]"));
		assertTrue(pdf.contains("(Pantry of mine) Tj"));
		assertTrue(pdf.contains("(520) Tj"));
	}

	/** Robolectric has no print spooler: this keeps the adapter the editor hands to it. */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager {
		/**
		 * Static, so it holds the adapter from the most recent print call; each print test reads
		 * it straight after its own print command.
		 */
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			// Keeps the adapter for the test and returns no PrintJob, so nothing is sent to a
			// printer.
			adapter = documentAdapter;
			return null;
		}
	}

	@Test
	public void heatmapIsPaintedFromItsMarkersAndRepaintedWhenOneMoves() throws Exception {
		TestApp.reset();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The stored entry and the granted features are set before the editor opens, so the RTK
		// category's items are available.
		prefs.edit().putString("gpLic", "{\"rtk\":true}").apply();
		Entitlements.getInstance(PreferencesStore.getInstance(prefs)).grantFeatures("{\"rtk\":true}", "c:1", true, true);
		EditorDriver d = EditorDriver.openNewPlan();
		d.category(SymbolCategory.RTK);
		// Row 0 places the heatmap at (200, 200); rows 1 and 2 place the markers at (50, 200) and
		// (350, 200).
		d.place(0, 200, 200);
		Heatmap heatmap = (Heatmap) EditorFurnitureTest.last(d);
		d.place(1, 50, 200);
		Furniture red = EditorFurnitureTest.last(d);
		d.place(2, 350, 200);
		Furniture orange = EditorFurnitureTest.last(d);
		// Gets the image the heatmap paints into: 100 x 100, cached under "HM:" plus the heatmap's
		// id.
		Canvas2.Bitmap2 image = ImageCache.getOrCreateImage("HM:" + heatmap.getId(), 100, 100);
		// The mask drops the alpha byte so that only the RGB part is compared with the palette's
		// marker colour.
		assertEquals(ColorPalette.HEATMAP_MARKER.colors[0], painted(heatmap, image, red) & 0xFFFFFF);
		assertEquals(ColorPalette.HEATMAP_MARKER.colors[1], painted(heatmap, image, orange) & 0xFFFFFF);
		// (200, 400) lies away from both markers and reads 0, a pixel left unpainted.
		assertEquals(0, cell(heatmap, image, 200, 400));
		d.tap(50, 200);
		// Moving the red marker to (50, 400) repaints the image: its colour follows the marker,
		// and its old spot reads 0.
		d.drag(50, 200, 50, 400);
		assertEquals(ColorPalette.HEATMAP_MARKER.colors[0], painted(heatmap, image, red) & 0xFFFFFF);
		assertEquals(0, cell(heatmap, image, 50, 200));
	}

	/** The looper run until the heatmap is ready (its image painted), then the image's cell under the marker. */
	static int painted(Heatmap heatmap, Canvas2.Bitmap2 image, Furniture marker) throws Exception {
		java.lang.reflect.Field ready = Heatmap.class.getDeclaredField("ready");
		ready.setAccessible(true);
		// Polls the private ready flag up to 100 times, sleeping 20 ms and running the main looper
		// each time, so the wait gives up after about 2 s and the assertion below fails.
		for (int i = 0; i < 100 && !ready.getBoolean(heatmap); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ready.getBoolean(heatmap));
		return cell(heatmap, image, marker.getAbsoluteX(), marker.getAbsoluteY());
	}

	static int cell(Heatmap heatmap, Canvas2.Bitmap2 image, double x, double y) {
		// Maps the plan point linearly over the heatmap's outline onto the image: with an outline
		// starting at x 0 and 400 wide and a 100-pixel image, x = 50 gives column 12.
		int i = (int) ((x - heatmap.outline.getMinX()) / heatmap.outline.getWidth() * image.getWidth());
		int j = (int) ((y - heatmap.outline.getMinY()) / heatmap.outline.getHeight() * image.getHeight());
		// Pixels are stored row by row, so the index is row times width plus column.
		return image.getPixels()[j * image.getWidth() + i];
	}
}
