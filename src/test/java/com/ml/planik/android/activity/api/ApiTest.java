/*
 * Drives ApiActivity as other apps would, by setting the calling package on Robolectric's shadow
 * and reading the result the activity finishes with. call builds and starts the activity, then
 * lets queued work run. leaveEditor plays out the editor the API launched for a result and hands
 * that result back. result checks that the API finished with the expected code. The tests cover
 * refused callers, the version request, licences read from preferences, content-URI and file-path
 * callers with their Android 11 cut-off, batch exports, and a round trip through a local document
 * server.
 */
package com.ml.planik.android.activity.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.chart.shape.Furniture;
import app.chart.shape.MeasurementPoint;
import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;

import com.ml.planik.android.FileShareUtils;
import com.ml.planik.android.activity.list.ImportTest;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.server.IfsDocumentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import pl.logic.houseplancreator.R;

/**
 * The API for other apps: each calling package the code allows, with its handler, and a caller it
 * refuses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Shared with ImportTest, so both suites reset the application, run tasks inline and grant
		// storage in the same way.
		ImportTest.setUpApp();
	}

	static ApiActivity call(String callingPackage, Intent intent) {
		ActivityController<ApiActivity> controller = Robolectric.buildActivity(ApiActivity.class, intent);
		// The calling package is set before setup, so it is already in place when the activity
		// handles the intent during creation.
		shadowOf(controller.get()).setCallingPackage(callingPackage);
		controller.setup();
		// Lets posted work and background results land before the activity is inspected.
		ImportTest.idle();
		return controller.get();
	}

	/** The editor the API opened is left with back; its result goes to the API activity. */
	static void leaveEditor(ApiActivity api) {
		leaveEditor(api, plan -> { });
	}

	/** As above, after an edit made in the editor. */
	static void leaveEditor(ApiActivity api, Consumer<PlanMieszkaniaActivity> edit) {
		// The API must have started the editor for a result. Taking that request both checks this
		// and gives the intent to answer.
		ShadowActivity.IntentForResult editor = shadowOf(api).getNextStartedActivityForResult();
		assertEquals(PlanMieszkaniaActivity.class.getName(), editor.intent.getComponent().getClassName());
		// The editor is built from the very intent the API sent, so it opens the plan the API
		// prepared.
		PlanMieszkaniaActivity plan = Robolectric.buildActivity(PlanMieszkaniaActivity.class, editor.intent).setup().get();
		edit.accept(plan);
		plan.onBackPressed();
		// Robolectric does not route results between activities, so the editor's result code and
		// intent, set when it is left with back, are delivered to the API by hand.
		shadowOf(api).receiveResult(editor.intent, shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent());
		ImportTest.idle();
	}

	static Intent result(ApiActivity api, int code) {
		assertTrue(api.isFinishing());
		// The result intent's text is the assertion message, so a wrong code shows what came back.
		assertEquals(shadowOf(api).getResultIntent() + "", code, shadowOf(api).getResultCode());
		return shadowOf(api).getResultIntent();
	}

	File planFile(String name, String title) throws Exception {
		return ImportTest.write(context.getCacheDir(), name, ImportTest.model(title));
	}

	static void asAndroid10(Runnable job) {
		// Overwriting the static SDK_INT to 29 makes the code under test take its Android 10 path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
		try {
			job.run();
		} finally {
			// This runs in finally, so a failing job does not leave later tests on the older
			// level. The value written back is the fixed 35, not the one read before.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void callersTheCodeDoesNotNameAreRefused() {
		Intent intent = new Intent("net.floorplancreator.action.new").putExtra("UserId", "u");
		// An unknown package is cancelled with an error that names it. The version action from an
		// allowed package answers RESULT_OK with version 2.
		assertEquals("Package com.example.other not authorized to use the API",
				result(call("com.example.other", intent), Activity.RESULT_CANCELED).getStringExtra("error"));
		Intent version = result(call("com.polygon.mobile", new Intent("net.floorplancreator.action.version")), Activity.RESULT_OK);
		assertEquals(2, version.getIntExtra("version", 0));
	}

	@Test
	public void aPartnerLicenceTheServerRefusedRefusesTheCall() {
		// Both licence preferences are stored as ko, so both partner callers are cancelled with an
		// error starting with Missing license.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gpLic", "ko").putString("cabLic", "ko").apply();
		Intent intent = new Intent("net.floorplancreator.action.new").putExtra("UserId", "u").putExtra("nofs", "1");
		for (String caller : new String[] { "com.gsgroup.handyman", "se.meps.damageinspection" }) {
			assertTrue(result(call(caller, intent), Activity.RESULT_CANCELED).getStringExtra("error").startsWith("Missing license."));
		}
	}

	@Test
	public void licensedPartnerGetsANewProjectItsLevelImagesAndMetadata() throws Exception {
		// Without nofs this caller gets content URIs back: a clip whose first item is labelled
		// ProjectFile and whose second, image0, is a level image.
		ApiActivity api = call("com.gsgroup.handyman", new Intent("net.floorplancreator.action.new").putExtra("UserId", "u@example.com"));
		leaveEditor(api);
		Intent result = result(api, Activity.RESULT_OK);
		ClipData clip = result.getClipData();
		assertEquals("ProjectFile", clip.getItemAt(0).getText());
		assertEquals("image0", clip.getItemAt(1).getText());
		assertTrue(new JSONArray(result.getStringExtra("MetaData")).length() > 0);
		// Reading one byte through the content resolver shows that the image URI resolves to
		// content. An empty file would give -1.
		assertTrue(context.getContentResolver().openInputStream(clip.getItemAt(1).getUri()).read() >= 0);
	}

	@Test
	public void contentUriPartnerPicksAPlanFromTheList() {
		ApiActivity api = call("se.meps.damageinspection", new Intent("net.floorplancreator.action.pick").putExtra("UserId", "u").putExtra("nofs", "1"));
		ShadowActivity.IntentForResult pick = shadowOf(api).getNextStartedActivityForResult();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, pick.intent).setup().get();
		// A fresh store holds only the default plan, so row 0 is that plan.
		shadowOf((android.widget.ListView) list.findViewById(pl.logic.houseplancreator.R.id.list_plans)).performItemClick(0);
		shadowOf(api).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		ImportTest.idle();
		ClipData clip = result(api, Activity.RESULT_OK).getClipData();
		// Two items come back, the first being the .fpb plan file.
		assertEquals(2, clip.getItemCount());
		assertTrue(clip.getItemAt(0).getUri().getPath().endsWith(".fpb"));
	}

	@Test
	public void filePathPartnerIsRefusedFromAndroid11AndGetsPathsBefore() throws Exception {
		final Intent intent = new Intent("net.floorplancreator.action.open").putExtra("UserId", "u")
				.putExtra("ProjectFile", planFile("house.fpb", "House").getPath());
		// At the default SDK level a plain path in ProjectFile is refused with an upgrade message.
		// Only under asAndroid10 is it served.
		assertEquals("Please upgrade client app to handle Android 11",
				result(call("se.meps.damageinspection", intent), Activity.RESULT_CANCELED).getStringExtra("error"));
		// A one-element array lets the lambda hand the activity out, since captured locals must be
		// effectively final.
		final ApiActivity[] api = new ApiActivity[1];
		asAndroid10(() -> {
			api[0] = call("se.meps.damageinspection", intent);
			leaveEditor(api[0]);
		});
		Intent result = result(api[0], Activity.RESULT_OK);
		// Before Android 11 this caller gets paths back: the same project path it sent, and image
		// files written on disk.
		assertEquals(intent.getStringExtra("ProjectFile"), result.getStringExtra("ProjectFile"));
		assertTrue(new File(result.getStringArrayListExtra("ImageFiles").get(0)).length() > 0);
	}

	@Test
	public void polygonExportsEachPlanItSendsAsClipData() throws Exception {
		// One plan goes in as a FileProvider share URI and one as a plain file URI, so both kinds
		// are read.
		ClipData plans = ClipData.newRawUri("plans", FileShareUtils.getShareUri(planFile("a.fpb", "A"), context));
		plans.addItem(new ClipData.Item(Uri.fromFile(planFile("b.fpb", "B"))));
		Intent intent = new Intent("net.floorplancreator.action.export").putExtra("requestId", "7").putExtra("nofs", "1");
		intent.setClipData(plans);
		Intent result = result(call("com.polygon.mobile", intent), Activity.RESULT_OK);
		// requestId is echoed unchanged so the caller can match the answer to its request.
		assertEquals("7", result.getStringExtra("requestId"));
		ClipData clip = result.getClipData();
		// Eight items for two plans means four per plan. Item 4 opens the second plan's group with
		// name1 and its title B as HTML text, and item 7, measurements_json1, closes it.
		assertEquals(8, clip.getItemCount());
		assertEquals("name1", clip.getItemAt(4).getText());
		assertEquals("B", clip.getItemAt(4).getHtmlText());
		assertEquals("measurements_json1", clip.getItemAt(7).getText());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void polygonBatchExportReturnsPathsBeforeAndroid11() throws Exception {
		final Intent intent = new Intent("net.floorplancreator.action.export").putExtra("requestId", "8")
				.putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(planFile("c.fpb", "C").getPath())));
		assertEquals("Please upgrade client app to handle Android 11",
				result(call("com.polygon.mobile", intent), Activity.RESULT_CANCELED).getStringExtra("error"));
		final ApiActivity[] api = new ApiActivity[1];
		asAndroid10(() -> api[0] = call("com.polygon.mobile", intent));
		// The answer holds one map per plan, with the title and the paths to the drawing and
		// measurements files written for it.
		List<Map<String, String>> exported = (List<Map<String, String>>) result(api[0], Activity.RESULT_OK).getSerializableExtra("result");
		assertEquals("C", exported.get(0).get("name"));
		assertTrue(new File(exported.get(0).get("drawing_png")).length() > 0);
		assertTrue(new File(exported.get(0).get("measurements_json")).length() > 0);
	}

	/** Two numbered circles placed as the palette places them, each given a measurement as the properties screen stores it. */
	static void placeTwoMeasuredPoints(PlanMieszkaniaActivity editor) {
		// The plan view's renderer holds both the controller that takes input and the model whose
		// selected level receives the furniture.
		MapRenderer canvas = ((DrawView) editor.findViewById(R.id.plan_view)).getCanvas();
		PlanController controller = canvas.dataSource;
		Level level = canvas.model.getSelectedLevel();
		for (int x : new int[] { 150, 250 }) {
			// Placement is a mode on the controller, and the release at the same point completes
			// it. Each pass therefore adds one numbered circle, at x 150 and then 250, with y 200.
			controller.setMode(new FurniturePlacementCommand(Furniture.FurnitureType.NUMBERED_CIRCLE, null, null, null, null, x, 200));
			controller.release(x, 200, 100, 100);
		}
		for (Furniture f : level.furniture.items()) {
			// Only the placed circles that are MeasurementPoint get the data field: a record with
			// one reading, A1 at 2.5.
			if (f instanceof MeasurementPoint) {
				f.collectMarkers(Collections.singletonList(new FormField(FieldType.TEXT, "data",
						"{material:concrete,method:carbid,place:floor,m:[{sign:A1,date:0,cm:2.5}]}", 0, new FieldValue.NullValue())), level, controller);
			}
		}
		// back first puts away the placed circle's size input, then its selection; the next one leaves
		editor.onBackPressed();
		editor.onBackPressed();
	}

	@Test
	public void aDrawingIdDocumentIsMadeUploadedAndOpenedAgain() throws Exception {
		IfsDocumentServer server = new IfsDocumentServer();
		try {
			// The server root, the email and the title are URL-safe Base64 without line breaks, so
			// they survive inside the query string.
			Uri data = Uri.parse("ifs://plan?DrawingId=D1&DocClass=PLAN&DocClassImage=IMG&LuName=WorkOrder&WoNo=5&TaskSeq=2&RootUrl="
					+ Base64.encodeToString(server.root().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)
					+ "&Email=" + Base64.encodeToString("worker".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)
					+ "&DocTitle=" + Base64.encodeToString("Flat".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			// ACTION_VIEW with this data is served for any calling package, unlike the named
			// actions above.
			ApiActivity api = call("any.caller", new Intent(Intent.ACTION_VIEW, data));
			leaveEditor(api, ApiTest::placeTwoMeasuredPoints);
			result(api, Activity.RESULT_OK);
			List<IfsDocumentServer.Document> linked = server.drawings.get("D1");
			// Drawing D1 ends up with two linked documents, the plan file first and its PNG
			// second.
			assertEquals(2, linked.size());
			assertTrue(linked.get(0).fileName.endsWith(".fpb"));
			assertTrue(linked.get(1).fileName.endsWith(".png"));
			// Both measurements arrive in a single batch body.
			assertEquals(1, server.measurements.size());
			// one batch request per measurement, each with its own Content-Id
			Matcher ids = Pattern.compile("Content-Id: (\\d+)").matcher(server.measurements.get(0));
			List<String> seen = new ArrayList<>();
			while (ids.find()) {
				seen.add(ids.group(1));
			}
			// The ids 0 and 1 match the two circles that placeTwoMeasuredPoints measured.
			assertEquals(Arrays.asList("0", "1"), seen);

			api = call("any.caller", new Intent(Intent.ACTION_VIEW, data));
			// peek leaves the request in place so that leaveEditor can still take it below.
			Intent editor = shadowOf(api).peekNextStartedActivityForResult().intent;
			assertEquals(linked.get(0).keys.getString("DocNo"), editor.getStringExtra("docNo"));
			// Opening the same drawing again downloads the linked plan. The editor gets its
			// document number and a local file whose bytes equal the upload.
			assertArrayEquals(linked.get(0).data, Files.readAllBytes(new File(editor.getStringExtra("path")).toPath()));

			// the server gone when the editor is left: the caller hears of it and the edited plan stays
			server.stop();
			leaveEditor(api);
			assertEquals("Upload failed", result(api, Activity.RESULT_CANCELED).getStringExtra("error"));
			assertTrue(new File(editor.getStringExtra("path")).exists());
		} finally {
			// The server is stopped again in finally so it is shut even when an assertion fails. A
			// passing run stops it twice.
			server.stop();
		}
	}
}
