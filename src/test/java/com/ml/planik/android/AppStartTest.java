/*
 * Walks the first launch from the start screen through the licence screen to the plan list, opens
 * the list's only plan in the editor and checks that its plan view paints something. follow is
 * shared with other test classes: it takes the next intent an activity started, checks its target
 * class and builds that activity from it.
 */
package com.ml.planik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.logic.houseplancreator.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so the returned activity is
		// already showing.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void eulaLeadsToTheListWhoseSamplePlanOpensInTheEditor() {
		TestApp.reset();
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		EulaActivity eula = follow(start, EulaActivity.class);
		eula.findViewById(R.id.eula_button).performClick();
		// Advancing the looper one second lets delayed work posted by the click run before the
		// next intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListActivity list = follow(eula, ListActivity.class);

		ListView plans = list.findViewById(R.id.list_plans);
		assertEquals(1, plans.getAdapter().getCount());
		View row = plans.getAdapter().getView(0, null, plans);
		assertEquals("Demo plan", ((TextView) row.findViewById(R.id.text)).getText().toString());

		shadowOf(plans).performItemClick(0);
		PlanMieszkaniaActivity editor = follow(list, PlanMieszkaniaActivity.class);
		View plan = editor.findViewById(R.id.plan_view);
		// The plan view's width and height come from the layout that setup already ran.
		Bitmap bitmap = Bitmap.createBitmap(plan.getWidth(), plan.getHeight(), Bitmap.Config.ARGB_8888);
		plan.draw(new Canvas(bitmap));
		int painted = 0;
		// Sampling every eighth pixel and comparing it with the corner's colour counts drawn
		// pixels cheaply; a blank view would count zero.
		for (int x = 0; x < bitmap.getWidth(); x += 8) {
			for (int y = 0; y < bitmap.getHeight(); y += 8) {
				painted += bitmap.getPixel(x, y) != bitmap.getPixel(0, 0) ? 1 : 0;
			}
		}
		assertNotEquals(0, painted);

		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}
}
