/*
 * Drives the app with Robolectric from the start screen through the EULA, the plan list and the
 * editor to the keypad's Bluetooth key, then plays meter traffic into the shadow socket of a
 * paired fake device using the GlmMeter and Ildm150 simulators. The tests check where each
 * distance lands: the keypad text, the dimension button, the value broadcasts, and the length
 * dialogs of the properties and settings screens. Failures and disconnects are checked through
 * notifications and the service stopping itself. The connection runs off the main thread, so
 * checks either poll with a deadline or flush the main looper with idle.
 */
package com.ml.planik.android.activity.plan.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ml.planik.android.EulaActivity;
import com.ml.planik.android.LengthPreference;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.StartActivity;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.properties.PropertiesActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import meters.GlmMeter;
import meters.Ildm150;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import pl.logic.houseplancreator.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LaserMeterTest.InsecureLinkDevice.class)
public class LaserMeterTest {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** The meters connect without pairing security: the socket Robolectric gives a device. */
	@Implements(BluetoothDevice.class)
	public static class InsecureLinkDevice extends ShadowBluetoothDevice {
		/**
		 * Forwards to createRfcommSocketToServiceRecord, so the app's insecure request goes
		 * through the same shadow path as the socket the test fetched in pair.
		 */
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by pressBluetoothKey and read afterwards by the tests, so every test calls it before
	 * using either field.
	 */
	private ActivityController<PlanMieszkaniaActivity> editor;
	private ServiceController<BluetoothService> service;

	private static void idle() {
		// Runs every queued main-looper task; the tests call it after each reading so the
		// broadcast reaches the keypad before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pairs a meter of that name and returns the socket the app will get for it. */
	private BluetoothSocket pair(String name) throws IOException {
		// Granted first, so the app's Bluetooth calls that require BLUETOOTH_CONNECT are allowed.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(meter).setName(name);
		// The bonded set holds only this device; its name is the only thing that differs between
		// the ILDM and GLM tests.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(meter));
		return meter.createRfcommSocketToServiceRecord(SERIAL_PORT);
	}

	private static Intent next(Activity from) {
		// Takes the next queued start intent off the activity's queue, so each call returns a
		// different intent and the calls must follow the screens' order.
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * Opens the sample plan from the list, selects a dimension, opens its length on the keypad and
	 * presses the keypad's Bluetooth key; the service it starts is run. Returns the keypad's text.
	 */
	private TextView pressBluetoothKey() {
		TestApp.reset();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Activity eula = Robolectric.buildActivity(EulaActivity.class, next(start)).setup().get();
		eula.findViewById(R.id.eula_button).performClick();
		// Lets the work that the EULA click posts with a delay run, so the list's start intent is
		// queued before next(eula) reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity list = Robolectric.buildActivity(ListActivity.class, next(eula)).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list_plans)).performItemClick(0);
		editor = Robolectric.buildActivity(PlanMieszkaniaActivity.class, next(list)).setup();
		Activity plan = editor.get();
		plan.findViewById(R.id.tip_close).performClick();

		View view = plan.findViewById(R.id.plan_view);
		// A point at 30% of the width and 10% of the height of the plan view, where the sample
		// plan's dimension is hit.
		float x = view.getWidth() * 0.3f;
		float y = view.getHeight() * 0.1f;
		long time = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, 50 ms apart, make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		plan.findViewById(R.id.property_button_dim1).performClick();
		plan.findViewById(R.id.keys_bluetooth).performClick();
		// Robolectric does not run the service the key requests, so its queued intent is built
		// into the service here and started with flags 0 and start id 1.
		service = Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		return plan.findViewById(R.id.keys_text);
	}

	/** Waits up to five seconds for the meter's connection thread to make the condition true. */
	private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The condition is tested once more after the loop, so one met at the deadline still
		// returns true, and a timeout returns false.
		return condition.getAsBoolean();
	}

	/** Opens the first length field of the screen and returns its keypad's text. */
	private static TextView openLength(PreferenceActivity screen) {
		PreferenceScreen root = screen.getPreferenceScreen();
		ListAdapter items = root.getRootAdapter();
		int position = 0;
		// Scans the root adapter from the top, so the first LengthPreference in adapter order is
		// the one opened.
		while (!(items.getItem(position) instanceof LengthPreference)) {
			position++;
		}
		root.onItemClick(null, null, position, 0);
		idle();
		// The keypad sits in the dialog the click opened, which is the latest dialog shown.
		return ShadowDialog.getLatestDialog().findViewById(R.id.keys_text);
	}

	@Test
	public void ildmDistancesReachTheEditorKeypad() throws IOException {
		// The name's prefix matches the Ildm150 simulator used below, which writes meter frames
		// into the input the app reads.
		ShadowBluetoothSocket socket = shadowOf(pair("ILDM-150 0042"));
		TextView keypad = pressBluetoothKey();
		Ildm150 meter = new Ildm150(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		// 2500 shows as "250" and 2000 as "200"; a reading with a second argument of 1 leaves the
		// keypad at "200".
		meter.measure(2500, 0);
		idle();
		assertEquals("250", keypad.getText().toString());
		meter.measure(2000, 0);
		idle();
		assertEquals("200", keypad.getText().toString());
		meter.measure(1500, 1);
		idle();
		assertEquals("200", keypad.getText().toString());
		// The dimension button takes the last applied value with its unit.
		assertEquals("200 cm", ((TextView) editor.get().findViewById(R.id.property_button_dim1)).getText().toString());
	}

	@Test
	public void glmDistancesReachTheKeypadPropertiesAndSettings() throws IOException {
		ShadowBluetoothSocket socket = shadowOf(pair("Bosch GLM100C 1234"));
		TextView keypad = pressBluetoothKey();
		GlmMeter meter = new GlmMeter(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		List<Double> values = new ArrayList<>();
		// Records every value broadcast on the service's filter, apart from any screen, so
		// readings that are not applied can be told from ones that never arrive.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				values.add(intent.getDoubleExtra("value", 0));
			}
		}, BluetoothService.VALUE_FILTER);
		// The GLM simulator takes a float: 2.5 shows as "250", 2 as "200".
		meter.measure(2.5f, true);
		idle();
		assertEquals("250", keypad.getText().toString());
		meter.measure(9f, false);
		meter.measure(2f, true);
		idle();
		assertEquals("200", keypad.getText().toString());
		// The 9 sent with false produced no broadcast, so only two values were recorded.
		assertEquals(Arrays.asList(250.0, 200.0), values);

		editor.get().showProjectSettings();
		idle();
		Intent properties = next(editor.get());
		// The editor is paused before the properties screen is built, as it is when another screen
		// covers it.
		editor.pause();
		TextView field = openLength(Robolectric.buildActivity(PropertiesActivity.class, properties).setup().get());
		meter.measure(1.5f, true);
		idle();
		// 1.5 reaches the properties screen's length dialog as "150".
		assertEquals("150", field.getText().toString());

		field = openLength(Robolectric.buildActivity(SettingsActivity.class).setup().get());
		meter.measure(0.75f, true);
		idle();
		// The settings screen, built without an intent, also gets readings: 0.75 shows as "75".
		assertEquals("75", field.getText().toString());
	}

	@Test
	public void failedConnectionIsReported() throws Exception {
		// The socket is closed before the app can use it, so the service's connect attempt fails.
		pair("ILDM-150 0042").close();
		pressBluetoothKey();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 5000;
		// The failure is reported off the main thread, so this polls for up to five seconds for a
		// notification to appear.
		while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Notification failure = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.bt_leica_connect_error),
				failure.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void glmSwitchedOffEndsTheConnection() throws Exception {
		BluetoothSocket link = pair("Bosch GLM100C 1234");
		ShadowBluetoothSocket socket = shadowOf(link);
		pressBluetoothKey();
		new GlmMeter(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		// Closing the feeder ends the meter's input stream; the service must then stop itself and
		// leave the link disconnected.
		socket.getInputStreamFeeder().close();
		assertTrue(eventually(() -> shadowOf(service.get()).isStoppedBySelf()));
		assertFalse(link.isConnected());
	}

	@Test
	public void ildmSwitchedOffMidFrameIsReported() throws Exception {
		ShadowBluetoothSocket socket = shadowOf(pair("ILDM-150 0042"));
		pressBluetoothKey();
		new Ildm150(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		// Ten zero bytes and then the end of the stream leave a frame unfinished, which must be
		// reported with the same connect-error text.
		socket.getInputStreamFeeder().write(new byte[10]);
		socket.getInputStreamFeeder().close();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(eventually(() -> app.getString(R.string.bt_leica_connect_error).equals(shadowOf(notifications)
				.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT))));
		// Not polled: by the time the notification appears the service has already stopped itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
