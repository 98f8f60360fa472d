/*
 * Drives settings, help, shop, licence, ads and the list's welcome and coupon dialogs under
 * Robolectric. It checks what reaches the editor, the exported image, the help page and the
 * intents that get started. Several tests grant entitlements in the app's preference store or
 * change static RenderDefaults, so they call TestApp.reset first or set the statics back at the
 * end. Tests that need the server attach a PlannerServer and stop it in finally. The helpers idle,
 * enter, pick and findText do the clicking and waiting the tests share.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.core.Entitlements;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Plan;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.list.PlanListSort;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.EditorDriver;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.ads.PurchaseManager;
import com.ml.planik.android.export.ExportManager;
import com.ml.planik.server.PlannerServer;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.logic.houseplancreator.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpShopTest {
	/**
	 * Advances the main looper's clock, running delayed messages that fall due within that span as
	 * well as those already due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Reads and writes through the application's PreferencesStore, not through storage private to
	 * the test.
	 */
	private static Entitlements entitlements() {
		return Entitlements.getInstance(PreferencesStore.getInstance(RuntimeEnvironment.getApplication()));
	}

	private static String asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			// The \A delimiter makes next() return the whole stream as one token; an empty asset
			// would throw NoSuchElementException instead.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/**
	 * Depth-first search for a TextView whose text equals the string exactly; it returns the first
	 * match in child order, or null, and the instanceof test in the loop lets leaves fall through
	 * to null.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

	@Test
	@Config(qualifiers = "w1200dp-h800dp")
	public void aSettingChangedFromTheEditorReachesIt() {
		TestApp.reset();
		ActivityController<PlanMieszkaniaActivity> editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class,
				new Intent().putExtra("projectId", 1L)).setup();
		RecyclerView toolbar = editor.get().findViewById(R.id.static_toolbar);
		// The settings command is found by its visible label, and the click goes to the label's
		// parent, the row that holds it.
		View settingsButton = findText(toolbar, editor.get().getString(R.string.command_settings));
		((View) settingsButton.getParent()).performClick();
		SettingsActivity settings = AppStartTest.follow(editor.get(), SettingsActivity.class);

		ListPreference units = (ListPreference) settings.findPreference("units");
		// what the units dialog does when "mm" is picked
		assertTrue(units.getOnPreferenceChangeListener().onPreferenceChange(units, "mm"));
		// Calling the listener only approves the change; the dialog would then store the value,
		// which setValue does here, and the summary follows it.
		units.setValue("mm");
		assertEquals("mm", units.getSummary().toString());
		// The assertions below expect these two clicks to turn off multi-level display and
		// symbols.
		settings.findPreference("lowerVisible").performClick(settings.getPreferenceScreen());
		settings.findPreference("symbolsVisible").performClick(settings.getPreferenceScreen());
		settings.finish();
		// Cycling the editor from pause back to resume is how it picks up changed settings, so the
		// checks read its state after resume.
		editor.pause().stop().restart().start().resume();

		assertEquals(Plan.LengthUnit.MM, RenderDefaults.drawMode);
		assertFalse(((DrawView) editor.get().findViewById(R.id.plan_view)).getCanvas().model.isMultiLevel());
		assertFalse(RenderDefaults.showSymbols);
		// RenderDefaults is static and outlives this test, so the changed values are set back for
		// the tests that follow.
		RenderDefaults.drawMode = Plan.LengthUnit.CM;
		RenderDefaults.showSymbols = true;
	}

	/** Opens the preference's dialog, enters the text (on the keypad when it has one) and presses OK. */
	private static void enter(SettingsActivity settings, String key, String text) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		// Clicking the preference opens its dialog, and the most recent AlertDialog is taken to be
		// that one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog with a keypad has no plain text field to fill, so the text is typed key by key
		// instead.
		if (dialog.findViewById(R.id.keys_text) == null) {
			((TextView) dialog.findViewById(R.id.text)).setText(text);
		} else {
			// Delete is pressed until the keypad's display is empty, which clears the current
			// value whatever its length.
			while (((TextView) dialog.findViewById(R.id.keys_text)).length() > 0) {
				dialog.findViewById(R.id.keys_del).performClick();
			}
			for (char c : text.toCharArray()) {
				// Each character maps to the view id named keys_ followed by that character;
				// getIdentifier returns 0 when there is no such name, so a character the keypad
				// lacks makes the lookup fail.
				dialog.findViewById(settings.getResources().getIdentifier("keys_" + c, "id", settings.getPackageName())).performClick();
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void pick(SettingsActivity settings, String key, int item) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		// The idles let the choice dialog appear and then let the picked item take effect before
		// the next preference is opened.
		idle(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle(1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gridSnapRoomNameAndTransparencySetInTheSettingsReachTheEditorAndTheExport() throws Exception {
		EditorDriver d = EditorDriver.openNewPlan();
		d.command(R.string.command_settings);
		SettingsActivity settings = AppStartTest.follow(d.activity, SettingsActivity.class);
		pick(settings, "gridType", 1);
		enter(settings, "gridSize", "50");
		enter(settings, "snapSpacing", "25");
		enter(settings, "roomName", "Room <area>");
		pick(settings, "exportRoomTransparency", 2);
		settings.finish();
		d.life.pause().stop().restart().start().resume();

		assertEquals(25, d.plan.gridSize, 1e-9);
		// grid lines every 50 cm left of the room, none between them
		assertEquals(0, d.pixel(-175, -275));
		assertEquals(0x1F424242, d.pixel(-150, -275));
		assertEquals(0x1F424242, d.pixel(-100, -275));
		d.tapRow(4);
		// The stroke ends at its first point, (-300, -300), closing a 200 by 200 square.
		d.stroke(-300, -300, -100, -300, -100, -100, -300, -100, -300, -300);
		// The new room sits at index 1, after the room the plan already has, and its first feature
		// holds the entered name text unchanged.
		assertEquals("Room <area>", d.plan.getSelectedLevel().rooms.get(1).getFeatures().get(0).getText());

		// Basic access is granted before sharing, and from here the export's background work runs
		// on the calling thread.
		entitlements().grantFeatures("basic", "t1", false, true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		d.command(R.string.command_share);
		ListView formats = ShadowDialog.getLatestDialog().findViewById(R.id.export_formats);
		for (int i = 0; i < formats.getCount(); i++) {
			// Formats are matched by value rather than by position, so the test does not depend on
			// the order of the list.
			if (((ItemListAdapter.Item<?>) formats.getItemAtPosition(i)).value == ExportManager.ExportFormat.IMAGE_PNG) {
				shadowOf(formats).performItemClick(i);
			}
		}
		idle(1);
		// The started intent wraps the actual send intent in EXTRA_INTENT; the image is read back
		// through the content resolver from that intent's EXTRA_STREAM uri.
		Intent send = shadowOf(d.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Bitmap png;
		try (InputStream in = d.activity.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
			png = BitmapFactory.decodeStream(in);
		}
		int[] pixels = new int[png.getWidth() * png.getHeight()];
		png.getPixels(pixels, 0, png.getWidth(), 0, 0, png.getWidth(), png.getHeight());
		// the walls' 7b7569 at half strength over the white page, never whole
		assertTrue(Arrays.stream(pixels).anyMatch(p -> p == 0xFFBDBAB4));
		// OR-ing in a full alpha byte turns the wall fill colour into an opaque pixel, and no such
		// pixel may appear.
		assertFalse(Arrays.stream(pixels).anyMatch(p -> p == (0xFF000000 | d.plan.getWallFillColor())));
		// Returns these static RenderDefaults to fixed values so that later tests start from the
		// same view settings.
		RenderDefaults.zoomMode = 0;
		RenderDefaults.defaultZoom = 100;
		RenderDefaults.rotationAngle = 0;
		RenderDefaults.fontFamily = null;
	}

	@Test
	public void helpFromTheListsDrawerFollowsItsLinks() throws Exception {
		TestApp.reset();
		PlannerServer server = new PlannerServer().attach();
		// The server maps the name tutorial to vid42, which the [tutorial] link opens further
		// down.
		server.videos.put("tutorial", "vid42");
		try {
			ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
			DrawerLayout drawerLayout = list.findViewById(R.id.list_drawer_layout);
			ListView drawer = list.findViewById(R.id.list_drawer);
			drawerLayout.openDrawer(drawer, false);
			shadowOf(drawer).performItemClick(PlanListSort.DrawerItem.HELP.ordinal());
			// Twenty 50 ms frames give the drawer a full second to close before the help intent is
			// read.
			for (int frame = 0; frame < 20; frame++) {
				// the frames that slide the drawer shut
				drawerLayout.computeScroll();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			HelpActivity help = AppStartTest.follow(list, HelpActivity.class);
			WebView web = help.findViewById(R.id.help_view);
			// The URL carries no fragment; the section to show is held separately as the anchor.
			assertEquals("file:///android_asset/help/quickstart.html", shadowOf(web).getLastLoadedUrl());
			assertEquals("list", help.getAnchor());
			String page = asset("help/quickstart.html");
			assertTrue(page.contains("id=\"list\"") && page.contains("id=\"view\"") && page.contains("href=\"[tutorial]\""));
			assertTrue(asset("help/sync.html").contains("id=\"conflict\"") && asset("licenses.html").contains("Apache License"));

			WebViewClient client = shadowOf(web).getWebViewClient();
			String base = "file:///android_asset/help/";
			// Bracketed names under the help path act as app links: each one starts an activity
			// instead of loading a page.
			client.shouldOverrideUrlLoading(web, base + "[settings]");
			assertEquals(SettingsActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
			client.shouldOverrideUrlLoading(web, base + "[shop]");
			assertEquals(ShopActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
			// A mailto link starts an email intent with the address as the first entry of
			// EXTRA_EMAIL.
			client.shouldOverrideUrlLoading(web, "mailto:support@vendor.example");
			assertEquals("support@vendor.example", shadowOf(help).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			// The tutorial link resolves its video through background work, which now runs inline
			// and is finished by idling.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			client.shouldOverrideUrlLoading(web, base + "[tutorial]");
			idle(1);
			assertEquals(Uri.parse("vnd.youtube:vid42"), shadowOf(help).getNextStartedActivity().getData());
			// An ordinary page link with a fragment loads the page without the fragment and
			// records conflict as the anchor.
			client.shouldOverrideUrlLoading(web, base + "sync.html#conflict");
			assertEquals(base + "sync.html", shadowOf(web).getLastLoadedUrl());
			assertEquals("conflict", help.getAnchor());
		} finally {
			server.stop();
		}
	}

	private static Purchase purchase(String sku, String token) throws Exception {
		// Builds a billing Purchase directly from its JSON with an empty signature, so no store
		// connection is involved.
		return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}", "");
	}

	@Test
	public void theShopStaysUnpaidAfterAnUnpaidAttemptAndAPurchaseTheServerRefuses() throws Exception {
		TestApp.reset();
		PlannerServer server = new PlannerServer().attach();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, new Intent().putExtra("sku", "basic")).setup().get();
			idle(1);
			TextView basic = shop.findViewById(R.id.shop_button_left);
			basic.performClick();
			assertEquals(shop.getString(R.string.error_iap_later), ShadowToast.getTextOfLatestToast());

			BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
			// The purchase arrives as OK but the server refuses it, so a failure dialog appears,
			// basic access stays off and the button keeps its unpaid label.
			new PurchaseManager(shop, entitlements(), false).onPurchasesUpdated(ok, Collections.singletonList(purchase("basic", "t1")));
			idle(1);
			assertEquals(shop.getString(R.string.purchase_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertFalse(entitlements().hasBasicAccess());
			assertEquals(shop.getString(R.string.shop_basic), basic.getText().toString());

			shadowOf(shop).clickMenuItem(R.id.shop_menu_help);
			HelpActivity help = AppStartTest.follow(shop, HelpActivity.class);
			// Prices are stored before the pricing page finishes loading, so that onPageFinished
			// can pass them to the page.
			entitlements().updatePrices(Collections.singletonList(new Entitlements.SkuPrice("basic", "4,99 €", 4990000)));
			WebView web = help.findViewById(R.id.help_view);
			shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/help/pricing.html");
			// The prices reach the page as a JSON string handed to its setPrices function through
			// a javascript: URL.
			assertEquals("javascript:setPrices('{\"basic\":\"4,99 €\"}')", shadowOf(web).getLastLoadedUrl());
			assertTrue(asset("help/pricing.html").contains("function setPrices(json)"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void theEulaAsksForConsentOnlyInEuropeAndItsDisableAdsButtonLeadsToTheShop() {
		TestApp.reset();
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(phone).setSimCountryIso("us");
		shadowOf(phone).setNetworkCountryIso("us");
		// The default time zone is shared by the whole JVM, so it is put back in finally.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// With a US SIM, network and time zone, the start screen goes straight to the list
			// without asking for consent.
			AppStartTest.follow(Robolectric.buildActivity(StartActivity.class).setup().get(), ListActivity.class);
		} finally {
			TimeZone.setDefault(zone);
		}

		// Only the SIM country changes to pl, and that alone is enough to bring up the licence
		// screen.
		shadowOf(phone).setSimCountryIso("pl");
		EulaActivity eula = AppStartTest.follow(Robolectric.buildActivity(StartActivity.class).setup().get(), EulaActivity.class);
		eula.findViewById(R.id.disable_ads_button).performClick();
		ShadowActivity.IntentForResult shop = shadowOf(eula).getNextStartedActivityForResult();
		assertEquals(ShopActivity.class.getName(), shop.intent.getComponent().getClassName());
		// The shop is started for a result under request code 1000, the result that receiveResult
		// delivers below.
		assertEquals(1000, shop.requestCode);

		entitlements().grantFeatures("basic", "t1", false, true);
		// With basic access granted before the OK result comes back, the licence screen hides its
		// disable-ads button and switches to the no-ads message.
		shadowOf(eula).receiveResult(shop.intent, Activity.RESULT_OK, null);
		assertEquals(View.INVISIBLE, eula.findViewById(R.id.disable_ads_button).getVisibility());
		assertEquals(eula.getString(R.string.eula_message_no_ads), ((TextView) eula.findViewById(R.id.eula_message)).getText().toString());
	}

	/** The ad-supported app id, in which the code shows ads. */
	public static class AdAppHelpActivity extends HelpActivity {
		/**
		 * Only the reported package name differs from HelpActivity, so the same help code can be
		 * run under the ad-supported app id.
		 */
		@Override
		public String getPackageName() {
			return "pl.planmieszkania.android";
		}
	}

	@Test
	public void adsShowOnlyInTheAdAppIdAndOnlyUnpaid() {
		TestApp.reset();
		// Marks the licence accepted in the preference file named after each package, so both
		// variants start from the same accepted state.
		for (String app : new String[] {"pl.logic.houseplancreator", "pl.planmieszkania.android"}) {
			RuntimeEnvironment.getApplication().getSharedPreferences(app + "_preferences", 0).edit().putBoolean("eulaAccepted", true).commit();
		}
		Intent page = new Intent().putExtra("page", "quickstart.html");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, page).setup().get();
		// Three seconds let the ad setup run before the ad container is inspected.
		idle(3);
		assertEquals(0, ((ViewGroup) help.findViewById(R.id.adList)).getChildCount());

		ActivityController<AdAppHelpActivity> adApp = Robolectric.buildActivity(AdAppHelpActivity.class, page).setup();
		idle(3);
		View ad = ((ViewGroup) adApp.get().findViewById(R.id.adList)).getChildAt(0);
		assertTrue(ad instanceof AdView);
		assertEquals(View.VISIBLE, ad.getVisibility());

		entitlements().grantFeatures("basic", "t1", false, true);
		// Pause and resume make the screen look at entitlements again, after which the ad is
		// hidden with GONE.
		adApp.pause().resume();
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void theListWelcomesOnceAndRedeemsACoupon() {
		TestApp.reset();
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		// The welcome dialog is an AndroidX AlertDialog, not the platform one, so it is read
		// through ShadowDialog and cast to that type.
		androidx.appcompat.app.AlertDialog welcome = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals(ShopActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// A second list start shows no new dialog: the latest dialog is still the welcome, so it
		// appears only once.
		Robolectric.buildActivity(ListActivity.class).setup();
		assertEquals(welcome, ShadowDialog.getLatestDialog());

		list.showCouponDialog();
		AlertDialog coupon = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(coupon).getView()).setText("ABC 12");
		coupon.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		// The space typed in the code reaches the redeem address percent-encoded as %20.
		assertEquals(Uri.parse("https://play.google.com/redeem?code=ABC%2012"), shadowOf(list).getNextStartedActivity().getData());
	}
}
