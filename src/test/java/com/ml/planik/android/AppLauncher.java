/*
 * Starts the app under Robolectric with a local PlannerServer attached and follows the activities
 * it starts, one after another. launch builds the first intent and hands each intent to start,
 * which creates the activity and drains the main looper. It keeps going while the shadow reports a
 * started intent with an explicit component. The last activity's decor view is then laid out at a
 * fixed 1080 by 1920, drawn into a bitmap and walked for its texts.
 */
package com.ml.planik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ml.planik.server.PlannerServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, as the README's start command does: the launcher intent, or
 * -Dactivity=class with -Dextras=key=value,..., follows the activities each one starts, saves a
 * PNG of the screen it lands on (-Dpng, default target/screen.png) and prints the activity and its
 * visible texts. The app talks to the stand-in server (PlannerServer) on this machine's loopback.
 * Not a test: it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		new PlannerServer().attach();
		Context context = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "");
		Intent intent = name.isEmpty()
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent().setClassName(context, name);
		for (String extra : System.getProperty("extras", "").split(",")) {
			String[] pair = extra.split("=", 2);
			if (pair.length == 2) {
				// Whole numbers, with an optional minus sign, become long extras and everything
				// else becomes a string, so an id given as 1 arrives as 1L; an entry without = is
				// skipped.
				if (pair[1].matches("-?\\d+")) {
					intent.putExtra(pair[0], Long.parseLong(pair[1]));
				} else {
					intent.putExtra(pair[0], pair[1]);
				}
			}
		}
		Activity activity = start(intent);
		// An intent without a component ends the chain, since start needs a class name to load.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null; ) {
			activity = start(next);
		}
		View root = activity.getWindow().getDecorView();
		// Fixes the decor view at 1080 by 1920 pixels so that its size matches the bitmap it is
		// drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Activity: " + activity.getClass().getName() + " (screen saved to " + png + ")");
		printTexts(root);
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Draining the main looper runs the messages posted during creation, so any activity the
		// new one starts has already been recorded when launch asks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void printTexts(View view) {
		// Hidden and gone views are skipped along with all their children, so only texts the
		// screen could show are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
