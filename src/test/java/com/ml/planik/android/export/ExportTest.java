/*
 * Exports a new plan in each format and checks the bytes that come out. openNewPlan resets the
 * app, applies any purchases and opens the editor from the list's new-plan item. It also runs the
 * export task inline, so each export is done by the time its click returns. A toolbar click opens
 * the format dialog and pick chooses an entry. The result is then read from the stream of the
 * share intent, from a stream registered for the create-document answer, or from the export
 * folder. Each test then parses its format: images decoded, the PDF's cross-reference table
 * checked, SVG parsed as XML, DXF, CSV and JSON matched as text.
 */
package com.ml.planik.android.export;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chart.shape.Furniture;
import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import app.core.Entitlements;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Room;
import app.measure.label.StyledLabel;
import app.symbol.category.SymbolCategory;

import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.ItemListAdapter;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.EditorDriver;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.export.ExportManager.ExportFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Element;

import pl.logic.houseplancreator.R;

/**
 * Exports from the editor opened on a new plan from the list; a new plan starts with one room of
 * 400 x 400 inside walls 37 thick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
	/**
	 * The PDF path for the walls: an outer square offset 37 outwards and the room's 400 square,
	 * each drawn with moveto (m), lineto (l) and close (h), then stroked together (S).
	 */
	private static final String ROOM_WALLS_PDF = "437 -37 m 437 437 l -37 437 l -37 -37 l h 400 0 m 0 0 l 0 400 l 400 400 l h S";

	/**
	 * Set by openNewPlan, or taken from an EditorDriver in the test that uses the driver.
	 */
	private PlanMieszkaniaActivity editor;

	/**
	 * Purchases are applied before the editor starts, so its entitlements hold from the first
	 * screen.
	 */
	private void openNewPlan(String... purchases) {
		TestApp.reset();
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		for (String sku : purchases)
			entitlements().applyPurchases(Collections.singletonMap(sku, "token"), null);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_menu_new));
		editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// the export task then finishes within the click that starts it
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	private static Entitlements entitlements() {
		return Entitlements.getInstance(PreferencesStore.getInstance(RuntimeEnvironment.getApplication()));
	}

	private void clickToolbar(int label) {
		RecyclerView bar = editor.findViewById(R.id.static_toolbar);
		// Each position is scrolled into view first, because the RecyclerView only binds holders
		// it has laid out and would otherwise return null for that position.
		for (int i = 0; i < bar.getAdapter().getItemCount(); i++) {
			bar.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			RecyclerView.ViewHolder holder = bar.findViewHolderForAdapterPosition(i);
			if (editor.getString(label).contentEquals(((TextView) holder.itemView.findViewById(R.id.toolbar_button_label)).getText())) {
				holder.itemView.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no toolbar button " + editor.getString(label));
	}

	/**
	 * Clicks every format row whose item value is the wanted format, then idles so the click's
	 * work runs.
	 */
	private void pick(ExportFormat format) {
		ListView formats = ShadowDialog.getLatestDialog().findViewById(R.id.export_formats);
		for (int i = 0; i < formats.getCount(); i++)
			if (((ItemListAdapter.Item<?>) formats.getItemAtPosition(i)).value == format)
				shadowOf(formats).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The file the share screen was handed, read through the FileProvider. */
	private byte[] shared(ExportFormat format) throws IOException {
		// The started activity wraps the send intent in EXTRA_INTENT, as a chooser does, and the
		// file and its type are read from that inner intent.
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(format.mimeType, send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared file must come through the app's FileProvider authority, and it is read back
		// through the content resolver.
		assertEquals("pl.planmieszkania.android.fileprovider", uri.getAuthority());
		return editor.getContentResolver().openInputStream(uri).readAllBytes();
	}

	private byte[] share(ExportFormat format) throws IOException {
		clickToolbar(R.string.command_share);
		pick(format);
		return shared(format);
	}

	/** Checks the cross-reference table and the stream's length, and returns the page's content. */
	private static String pdfContent(String pdf) {
		// A PDF ends with startxref, the byte offset of the cross-reference table, then %%EOF.
		Matcher end = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(pdf);
		assertTrue(end.find());
		int xref = Integer.parseInt(end.group(1));
		// The table must list 6 entries starting at object 0: the free entry and objects 1 to 5.
		assertTrue(pdf.startsWith("xref\n0 6\n", xref));
		String[] rows = pdf.substring(xref).split("\n");
		for (int i = 1; i <= 5; i++)
			assertTrue(pdf.startsWith(i + " 0 obj", Integer.parseInt(rows[2 + i].substring(0, 10))));
		// The document must have a single page.
		assertTrue(pdf.contains("/Count 1"));
		Matcher stream = Pattern.compile("/Length (\\d+) >>\nstream\n").matcher(pdf);
		assertTrue(stream.find());
		int length = Integer.parseInt(stream.group(1));
		// The declared stream length must end exactly where "\nendstream" begins, and the part
		// between them is returned as the page content.
		assertTrue(pdf.startsWith("\nendstream", stream.end() + length));
		return pdf.substring(stream.end(), stream.end() + length);
	}

	@Test
	public void pngIsSharedThroughTheFileProviderAtTheChosenSize() throws Exception {
		openNewPlan("basic");
		// The image size is stored as text, just as the preferences screen stores it.
		PreferenceManager.getDefaultSharedPreferences(editor).edit().putString("imageSize", "3").commit();
		byte[] png = share(ExportFormat.IMAGE_PNG);

		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(800, image.getWidth());
		assertEquals(800, image.getHeight());
		// The corner is left as white background while the middle has the room drawn on it.
		assertEquals(Color.WHITE, image.getPixel(0, 0));
		assertNotEquals(Color.WHITE, image.getPixel(400, 400));
	}

	@Test
	public void jpegIsSavedToTheExportFolderWhenNoDocumentScreenAnswers() throws Exception {
		openNewPlan("basic");
		PreferenceManager.getDefaultSharedPreferences(editor).edit().putString("imageSize", "640x480").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With activity checking on, starting an activity that nothing handles throws, so the
		// create-document screen cannot open.
		shadowOf(editor.getApplication()).checkActivities(true);
		clickToolbar(R.string.command_share_sd);
		pick(ExportFormat.IMAGE_JPEG);
		// the create-document screen is missing, so the dialog asks again and saves to the folder
		pick(ExportFormat.IMAGE_JPEG);

		// The folder must hold exactly the one saved image.
		File[] saved = ExportManager.getExportDirectory().listFiles();
		assertEquals(1, saved.length);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
	}

	@Test
	public void pdfIsSavedThroughTheCreateDocumentScreen() throws Exception {
		openNewPlan("full");
		clickToolbar(R.string.command_share_sd);
		pick(ExportFormat.PDF);
		Intent create = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		// The document title is the plan's name with the .pdf extension.
		assertEquals("New plan.pdf", create.getStringExtra(Intent.EXTRA_TITLE));

		Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/Plans%2FNew%20plan.pdf");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes written to the picked URI are collected in out.
		shadowOf(editor.getContentResolver()).registerOutputStream(picked, out);
		shadowOf(editor).receiveResult(create, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(Looper.getMainLooper()).idle();

		// ISO-8859-1 maps each byte to one character, so the byte offsets in the cross-reference
		// table match string indices.
		String pdf = out.toString("ISO-8859-1");
		assertTrue(pdf.contains("/MediaBox [0 0 595 842]"));
		assertTrue(pdfContent(pdf).contains(ROOM_WALLS_PDF));
		// The picked URI without its last path segment is stored as the default export folder.
		assertEquals("content://com.android.externalstorage.documents/document",
				PreferenceManager.getDefaultSharedPreferences(editor).getString("defaultExportDirectory", null));
	}

	@Test
	public void svgParsesWithTheRoom() throws Exception {
		openNewPlan("full");
		byte[] svg = share(ExportFormat.SVG);

		assertEquals("svg", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(svg)).getDocumentElement().getTagName());
		// The room's outline is written as a closed path through its four corners.
		assertTrue(new String(svg, UTF_8).contains(" d=\"M 0 0 L 0 400 L 400 400 L 400 0 Z \""));
	}

	@Test
	public void svgHoldsTheWholeBackgroundImage() throws Exception {
		openNewPlan("full");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		byte[] png = out.toByteArray();
		// A length that is not a multiple of 3 gives base64 padding, so the check also covers the
		// final partial group.
		assertNotEquals(0, png.length % 3);
		// The PNG is written under the same name the background furniture refers to.
		Files.write(ImageFiles.getImageDir(editor, "bg.png").toPath(), png);
		// a background as the image picker places it
		Level level = ((DrawView) editor.findViewById(R.id.plan_view)).getCanvas().model.getSelectedLevel();
		Furniture.FurnitureType.TEXTURE_RECT.createAtCenter(level.furnitureList, "bg.png", 0, 0).setBackground(true);
		byte[] svg = share(ExportFormat.SVG);

		Element image = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(svg)).getElementsByTagName("image").item(0);
		String href = image.getAttribute("xlink:href");
		assertTrue(href.startsWith("data:image/png;base64,"));
		// The embedded data must decode to exactly the bytes of the file.
		assertArrayEquals(png, Base64.getDecoder().decode(href.substring("data:image/png;base64,".length())));
	}

	@Test
	public void dxfFillsTheTemplateWithTheWalls() throws Exception {
		openNewPlan("full");
		// a room name label, as a new room gets one, renamed as the rename dialog stores it
		Room room = ((DrawView) editor.findViewById(R.id.plan_view)).getCanvas().model.getSelectedLevel().rooms.get(0);
		StyledLabel name = new StyledLabel(room, true, true, true);
		name.setText("Łazienka");
		room.getFeatures().add(name);
		String dxf = new String(share(ExportFormat.DXF), ISO_8859_1);

		// No template placeholder may be left unfilled.
		assertFalse(dxf.contains("#{"));
		// DXF is made of group code and value lines: a 999 comment first, then the HEADER, TABLES,
		// BLOCKS and ENTITIES sections in that order, then 0 EOF. (?s) lets the dots match across
		// lines.
		assertTrue(dxf.matches("(?s)999\n.*\n2\nHEADER\n.*\n2\nTABLES\n.*\n2\nBLOCKS\n.*\n2\nENTITIES\n.*\n0\nEOF\n"));
		// the walls' outer outline and the room's 400 x 400 inside them
		assertEquals(3, dxf.split("\n0\nLWPOLYLINE\n5\n\\w+\n100\nAcDbEntity\n8\nWALLS\n").length);
		// Code 10 gives x and code 20 gives y, with eight decimals; 494.2 - 94.2 = 400, so these
		// are the room's four corners shifted by 94.2 on both axes.
		assertTrue(dxf.contains("\n10\n494.20000000\n20\n494.20000000\n10\n94.20000000\n20\n494.20000000\n"
				+ "10\n94.20000000\n20\n94.20000000\n10\n494.20000000\n20\n94.20000000\n"));
		// DXF readers know a non-ASCII letter by the upper-case escape
		assertTrue(dxf.contains("\n1\n\\U+0141azienka\n"));
	}

	@Test
	public void dxfWritesALabelBesideTwoRoomsOnce() throws Exception {
		EditorDriver d = EditorDriver.openNewPlan();
		editor = d.activity;
		entitlements().applyPurchases(Collections.singletonMap("full", "token"), null);
		// The export is made to run inline only after the driver has opened the editor.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// As in the room tests, a square dropped at (300, 200) cuts the room and leaves two rooms.
		d.place(0, 300, 200);
		d.category(SymbolCategory.ANNOTATION);
		// An annotation is dropped outside both rooms, and its text dialog is answered with
		// Garden.
		d.place(0, 700, -300);
		d.answer("Garden");
		assertEquals(2, d.plan.getSelectedLevel().rooms.size());
		String dxf = new String(share(ExportFormat.DXF), ISO_8859_1);
		// With a limit of -1 trailing empty pieces are kept, so 2 pieces means Garden is written
		// exactly once.
		assertEquals(2, dxf.split("\n1\nGarden\n", -1).length);
	}

	@Test
	public void csvListsTheRoomWithItsArea() throws Exception {
		openNewPlan("full");
		String csv = new String(share(ExportFormat.CSV), UTF_8);

		// the level's gross area takes in the walls: 4.74 m by 4.74 m
		assertTrue(csv.contains("\nGround floor,1,0,0,0,274,22.47,16,"));
		// The room row gives its 400 by 400 inside size.
		assertTrue(csv.contains("\nRoom,4,0,0,0,400,400,16,"));
	}

	@Test
	public void jsonHoldsTheMeasurementPoint() throws Exception {
		openNewPlan();
		entitlements().grantFeatures(Entitlements.Feature.POLYGON.key, "-", true, false);
		MapRenderer canvas = ((DrawView) editor.findViewById(R.id.plan_view)).getCanvas();
		PlanController controller = canvas.dataSource;
		// placed as the palette's numbered circle places it, given data as the properties screen stores it
		controller.setMode(new FurniturePlacementCommand(Furniture.FurnitureType.NUMBERED_CIRCLE, null, null, null, null, 200, 200));
		controller.release(200, 200, 100, 100);
		for (Furniture f : canvas.model.getSelectedLevel().furniture.items())
			f.collectMarkers(Collections.singletonList(new FormField(FieldType.TEXT, "data",
					"{material:concrete,method:carbid,place:floor,m:[{sign:A1,date:0,cm:2.5}]}", 0, new FieldValue.NullValue())),
					canvas.model.getSelectedLevel(), controller);

		// The first entry of measurementPoints must have id 1.
		JSONObject point = new JSONObject(new String(share(ExportFormat.JSON), UTF_8)).getJSONArray("measurementPoints").getJSONObject(0);
		assertEquals(1, point.getInt("id"));
		JSONObject measurement = point.getJSONArray("measurements").getJSONObject(0);
		assertEquals("concrete", measurement.getString("type"));
		// The cm value 2.5 comes out as a detail named percentcm.
		assertEquals("{\"name\":\"percentcm\",\"value\":2.5}", measurement.getJSONArray("details").getJSONObject(0).toString());
	}

	@Test
	public void unpaidExportOffersTheSamplePlanAsADemo() throws Exception {
		// With no purchases, the export offers a demo instead.
		openNewPlan();
		clickToolbar(R.string.command_share);
		pick(ExportFormat.PDF);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling after the neutral button lets the demo export finish and start the share.
		shadowOf(Looper.getMainLooper()).idle();

		String pdf = new String(shared(ExportFormat.PDF), ISO_8859_1);
		// the sample plan is wider than tall, so its page turns to landscape
		assertTrue(pdf.contains("/MediaBox [0 0 842 595]"));
		String content = pdfContent(pdf);
		// The demo page shows the sample plan's Kitchen label and not the new plan's walls.
		assertTrue(content.contains("(Kitchen) Tj"));
		assertFalse(content.contains(ROOM_WALLS_PDF));
	}
}
