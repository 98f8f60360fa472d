/*
 * Runs the sync, password, report, news, crash and partner-licence jobs against a PlannerServer
 * that is attached before each test and stopped after it. Two installs, A and B, share one
 * application: the plan database is closed and its file swapped by name, while the shared
 * preferences holding the account stay in place. start resets the singletons, binds the
 * Synchronize service and launches StartActivity and then the list. runSync plays out the sync the
 * app asked for by calling the service's handler directly, and the title helpers read the list
 * rows back for the assertions.
 */
package com.ml.planik.android.activity.list;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.Entitlements;

import com.ml.planik.android.PlanStore;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.StartActivity;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.api.ApiActivity;
import com.ml.planik.android.activity.collision.CollisionResolverActivity;
import com.ml.planik.server.PlannerServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.logic.houseplancreator.R;

/**
 * The jobs that talk to the app's server, against the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private static final String EMAIL = "ann@example.com";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private PlannerServer server;
	/**
	 * The service is created anew on each start and registered for binding, so the list's binds
	 * reach the same instance that runSync drives.
	 */
	private Synchronize service;
	private ActivityController<ListActivity> list;
	/**
	 * The name of the install whose database is live. On the next start, the live file is renamed
	 * to it.
	 */
	private String install;

	@Before
	public void startServer() throws Exception {
		server = new PlannerServer().attach();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// An accepted EULA and a stored account let the start reach the list, and they give the
		// sync its credentials.
		prefs.edit().putBoolean("eulaAccepted", true).putString("syncEmail", EMAIL).putString("syncPass", "secret").commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app on the named install; each keeps its own plan database, the settings are shared. */
	private ListActivity start(String name) throws Exception {
		if (list != null) {
			// The old list is destroyed and the database closed before its file is renamed, so no
			// open handle is left on the moved file.
			list.pause().stop().destroy();
			Field database = PlanStore.class.getDeclaredField("database");
			database.setAccessible(true);
			((SQLiteDatabase) database.get(PlanStore.getInstance())).close();
			File file = app.getDatabasePath("floorplan.db");
			assertTrue(file.renameTo(new File(file.getParent(), install)));
			// If the new install has no file yet, as on B's first start, this rename does nothing
			// and the app begins with a new database.
			new File(file.getParent(), name).renameTo(file);
		}
		// Singletons are cleared only after the swap, so the next store opens the file that is now
		// in place.
		TestApp.reset();
		install = name;
		service = Robolectric.buildService(Synchronize.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Synchronize.class), service.onBind(null));
		// Earlier starts are cleared, so the next started activity read below is the one
		// StartActivity launched.
		shadowOf(app).clearNextStartedActivities();
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		list = Robolectric.buildActivity(ListActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		return list.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Lets the drawer slide: frames are drawn while time passes. */
	private static void slide(Activity activity) {
		// Drawing the decor view is what advances the drawer's animation. 20 steps of 50 ms give
		// it one second.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Runs the sync the app asked for, as the system runs the service. */
	private void runSync() {
		Intent intent;
		do {
			// the list's binds are recorded too; the sync is the start with an account
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.hasExtra("email"));
		assertEquals(Synchronize.class.getName(), intent.getComponent().getClassName());
		// The handler runs on the test thread, so the whole sync is done before idle lets the list
		// react.
		service.onHandleIntent(intent);
		idle();
	}

	private void syncFromMenu(ListActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.list_menu_sync);
		runSync();
	}

	/** The rows' titles, sorted, each marked with * while its unsynced icon shows. */
	private static List<String> titles(ListActivity activity) {
		List<String> titles = new ArrayList<>();
		for (View row : rows(activity)) {
			// The unsaved icon marks a plan changed since the last sync. Its tag, read in idOf,
			// holds the plan id.
			titles.add(((TextView) row.findViewById(R.id.text)).getText() + (row.findViewById(R.id.unsaved_icon).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		// Sorted so the checks do not depend on the list's own order.
		Collections.sort(titles);
		return titles;
	}

	private static List<View> rows(ListActivity activity) {
		ListView plans = activity.findViewById(R.id.list_plans);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < plans.getAdapter().getCount(); i++) {
			// Rows are built from the adapter, so every plan is seen even though the list view is
			// never laid out.
			rows.add(plans.getAdapter().getView(i, null, plans));
		}
		return rows;
	}

	private static View row(ListActivity activity, String title) {
		for (View row : rows(activity)) {
			if (title.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
				return row;
			}
		}
		// A missing title fails the test with that title as the message.
		throw new AssertionError(title);
	}

	private static long idOf(ListActivity activity, String title) {
		return (Long) row(activity, title).findViewById(R.id.unsaved_icon).getTag();
	}

	private static void rename(ListActivity activity, String title, String newTitle) {
		PlanStore.getInstance().renamePlan(idOf(activity, title), newTitle);
		activity.reloadProjects();
	}

	private static void delete(ListActivity activity, String title) {
		PlanStore.getInstance().deletePlan(idOf(activity, title));
		activity.reloadProjects();
	}

	@Test
	public void plansEditsAndDeletesTravelBetweenInstalls() throws Exception {
		ListActivity a = start("A");
		shadowOf(a).clickMenuItem(R.id.list_menu_new);
		// Pausing and resuming mimics the return from the editor that the new plan opened, so the
		// list reloads and shows New plan.
		list.pause().resume(); // back from the editor
		rename(a, "New plan", "Garage");
		rename(a, "Demo plan", "Hall");
		shadowOf(a).clickMenuItem(android.R.id.home);
		slide(a);
		// Home opens the drawer, and its first item is clicked. The slides let the drawer open and
		// then close, so the item's command runs and asks for the sync.
		shadowOf((ListView) a.findViewById(R.id.list_drawer)).performItemClick(0);
		slide(a);
		runSync();
		assertEquals(asList("Garage", "Hall"), titles(a));

		ListActivity b = start("B");
		syncFromMenu(b);
		// B keeps its own default Demo plan and receives both of A's plans.
		assertEquals(asList("Demo plan", "Garage", "Hall"), titles(b));
		rename(b, "Garage", "Garage 2");
		assertEquals(asList("Demo plan", "Garage 2*", "Hall"), titles(b));
		// Clicking one row's unsaved icon asks for a sync, which clears the mark.
		row(b, "Garage 2").findViewById(R.id.unsaved_icon).performClick();
		runSync();
		assertEquals(asList("Demo plan", "Garage 2", "Hall"), titles(b));
		delete(b, "Hall");
		// Hall's deletion reaches the server here, so A loses it on its next sync.
		syncFromMenu(b);

		a = start("A");
		syncFromMenu(a);
		assertEquals(asList("Demo plan", "Garage 2"), titles(a));
		delete(a, "Garage 2");
		rename(a, "Demo plan", "Attic");
		syncFromMenu(a);

		b = start("B");
		syncFromMenu(b);
		// A's deletion of Garage 2 and its rename of Demo plan reach B, which leaves only Attic.
		assertEquals(asList("Attic"), titles(b));
	}

	@Test
	public void planChangedOnBothSidesIsResolvedByKeepingOneSide() throws Exception {
		ListActivity a = start("A");
		rename(a, "Demo plan", "Hall");
		syncFromMenu(a);
		ListActivity b = start("B");
		syncFromMenu(b);
		// B renames without syncing, so both installs change Hall before either sees the other's
		// change.
		rename(b, "Hall", "Hall B");
		a = start("A");
		rename(a, "Hall", "Hall A");
		syncFromMenu(a);

		b = start("B");
		syncFromMenu(b);
		// B's sync finds Hall changed on both sides and starts the collision resolver.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(CollisionResolverActivity.class.getName(), next.getComponent().getClassName());
		CollisionResolverActivity resolver = Robolectric.buildActivity(CollisionResolverActivity.class, next).setup().get();
		((ViewPager) resolver.findViewById(R.id.collision_pager)).setCurrentItem(0);
		resolver.findViewById(R.id.collision_next).performClick();
		assertTrue(resolver.isFinishing());
		runSync();
		assertEquals(asList("Demo plan", "Hall B"), titles(b));

		a = start("A");
		syncFromMenu(a);
		assertEquals(asList("Demo plan", "Hall B"), titles(a));
	}

	/** Syncs with the account's password, then with a wrong one, which the server refuses. */
	private AlertDialog refusedSync() throws Exception {
		syncFromMenu(start("A"));
		// Only the stored password changes, so the server now refuses the same account.
		prefs.edit().putString("syncPass", "guess").commit();
		syncFromMenu(list.get());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wrong password for " + EMAIL, shadowOf(error).getMessage().toString());
		return error;
	}

	@Test
	public void wrongPasswordIsRefusedAndANewOneSent() throws Exception {
		// The neutral button asks the server to send a new password to the stored email.
		refusedSync().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(asList(EMAIL), server.passwordResets);
		assertEquals(app.getString(R.string.sync_error_auth_newpass_done, EMAIL), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void problemIsReportedFromTheSyncError() throws Exception {
		refusedSync().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, server.reports.size());
		JSONObject report = new JSONObject(server.reports.get(0));
		// The reported message is the sync error text behind the fixed prefix shown.
		assertEquals("SYNC,V460: Wrong password for " + EMAIL, report.getString("message"));
		assertEquals(app.getString(R.string.list_report_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsIsNotifiedAtMostAsOftenAsAllowed() throws Exception {
		server.news = new JSONObject().put("id", 7).put("ticker", "News").put("title", "Spring").put("message", "New symbols").put("action", "").toString();
		start("A");
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals("Spring", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
		// Cancelling first means the count after the second start covers only that start.
		notifications.cancelAll();
		server.news = server.news.replace("\"id\":7", "\"id\":8");
		// The second start brings a different news id and still shows nothing.
		start("A");
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void savedCrashIsPostedOnTheNextStart() {
		// The default handler stores the crash. app.onCreate then acts as the next start, which
		// posts the crash and removes crashStacktrace from preferences.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		app.onCreate();
		assertEquals(1, server.crashes.size());
		assertTrue(server.crashes.get(0).contains("IllegalStateException: boom"));
		assertFalse(prefs.contains("crashStacktrace"));
	}

	@Test
	public void partnerLicenceIsRefreshedAndRefused() {
		Intent call = new Intent("net.floorplancreator.action.new").putExtra("nofs", "1").putExtra("UserId", EMAIL);
		// Both calls refresh the licence from the server, which answers ko. Only the second call's
		// result is checked for the Missing license refusal.
		for (int i = 0; i < 2; i++) {
			ActivityController<ApiActivity> api = Robolectric.buildActivity(ApiActivity.class, call);
			shadowOf(api.get()).setCallingPackage("se.meps.damageinspection");
			api.setup();
			idle();
			assertEquals("ko", prefs.getString("cabLic", null));
			// The entitlements read from the same preferences show the partner feature off.
			assertFalse(Entitlements.getInstance(PreferencesStore.getInstance(prefs)).getPolygon());
			if (i == 1) {
				assertEquals(Activity.RESULT_CANCELED, shadowOf(api.get()).getResultCode());
				assertTrue(shadowOf(api.get()).getResultIntent().getStringExtra("error").startsWith("Missing license"));
			}
		}
	}
}
