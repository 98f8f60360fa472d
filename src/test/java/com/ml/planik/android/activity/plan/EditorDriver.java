package com.ml.planik.android.activity.plan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.command.PlanController;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import app.symbol.category.SymbolCategory;

import com.ml.planik.android.EulaActivity;
import com.ml.planik.android.StartActivity;
import com.ml.planik.android.TestApp;
import com.ml.planik.android.activity.list.ListActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.logic.houseplancreator.R;

/**
 * Drives the editor as a person does: a new plan opened from the plan list, touches on the plan
 * view at plan coordinates, palette items dragged onto the plan, context toolbar buttons.
 */
public final class EditorDriver {
	public final PlanMieszkaniaActivity activity;
	final DrawView view;
	final PlanController controller;
	public final Plan plan;
	ListActivity list;
	/** The editor's life, for leaving it and coming back (set by openNewPlan). */
	public org.robolectric.android.controller.ActivityController<PlanMieszkaniaActivity> life;
	private org.robolectric.android.controller.ActivityController<ListActivity> listScreen;
	private long time = SystemClock.uptimeMillis();

	private EditorDriver(PlanMieszkaniaActivity activity) {
		this.activity = activity;
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		view = activity.findViewById(R.id.plan_view);
		controller = field("controller");
		plan = field("plan");
		activity.findViewById(R.id.tip_close).performClick();
		idle();
	}

	/** The list's "New plan" menu item, from the app's start. */
	public static EditorDriver openNewPlan() {
		TestApp.reset();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		EulaActivity eula = follow(start, EulaActivity.class);
		eula.findViewById(R.id.eula_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		org.robolectric.android.controller.ActivityController<ListActivity> listScreen = Robolectric.buildActivity(
				ListActivity.class, shadowOf(eula).getNextStartedActivity()).setup();
		ListActivity list = listScreen.get();
		shadowOf(list).clickMenuItem(R.id.list_menu_new);
		listScreen.pause().stop();
		org.robolectric.android.controller.ActivityController<PlanMieszkaniaActivity> life = Robolectric.buildActivity(
				PlanMieszkaniaActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		EditorDriver editor = new EditorDriver(life.get());
		editor.life = life;
		editor.list = list;
		editor.listScreen = listScreen;
		return editor;
	}

	/** Leaves the editor with the back key and opens the plan again from its row in the list. */
	EditorDriver reopen() {
		long id = activity.getIntent().getLongExtra("projectId", -1);
		activity.onBackPressed();
		idle();
		listScreen.restart().start().resume();
		idle();
		android.widget.ListView plans = list.findViewById(R.id.list_plans);
		for (int i = 0; i < plans.getAdapter().getCount(); i++) {
			if (plans.getAdapter().getItemId(i) == id) {
				shadowOf(plans).performItemClick(i);
			}
		}
		EditorDriver editor = new EditorDriver(follow(list, PlanMieszkaniaActivity.class));
		editor.list = list;
		editor.listScreen = listScreen;
		return editor;
	}

	static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> expected) {
		android.content.Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) {
		try {
			Field f = PlanMieszkaniaActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** The screen point of a plan point. */
	float[] screen(double x, double y) {
		Vector3 p = view.getCanvas().getProjection().toScreen(x, y);
		return new float[] { (float) p.originX, (float) p.originY };
	}

	/**
	 * The plan point nearest to (x, y), within r, where a press would take the handle of that type
	 * the editor shows on the selection (the point a person's eye finds).
	 */
	double[] handle(PlanHit.HitType type, double x, double y, double r) {
		return find(type, PlanHit.PointerAction.PRESS, x, y, r);
	}

	/** The plan point nearest to (x, y), within r, where a touch of that action hits that type. */
	double[] find(PlanHit.HitType type, PlanHit.PointerAction action, double x, double y, double r) {
		show(x, y);
		double[] best = null;
		for (double dx = -r; dx <= r; dx += r / 20) {
			for (double dy = -r; dy <= r; dy += r / 20) {
				float[] p = screen(x + dx, y + dy);
				PlanHit hit = view.getCanvas().buildOverlay((int) p[0], (int) p[1], action, view.getCanvas().getLayer());
				if (hit != null && hit.type == type && (best == null || Math.hypot(dx, dy) < Math.hypot(best[0] - x, best[1] - y))) {
					best = new double[] { x + dx, y + dy };
				}
			}
		}
		assertNotNull("no " + type + " handle near " + x + "," + y, best);
		return best;
	}

	/** Pans the plan, as a finger does, so that the plan points show on the view. */
	void show(double... xy) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		boolean inside = true;
		for (int k = 0; k < xy.length; k += 2) {
			float[] p = screen(xy[k], xy[k + 1]);
			inside &= p[0] > 20 && p[1] > 20 && p[0] < view.getWidth() - 100 && p[1] < view.getHeight() - 20;
			minX = Math.min(minX, xy[k]);
			maxX = Math.max(maxX, xy[k]);
			minY = Math.min(minY, xy[k + 1]);
			maxY = Math.max(maxY, xy[k + 1]);
		}
		if (!inside) {
			view.getCanvas().centerOn((minX + maxX) / 2, (minY + maxY) / 2);
			view.setCacheMode(true);
		}
	}

	void send(View target, int action, float x, float y) {
		time += 20;
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger tap on the plan at plan coordinates. */
	void tap(double x, double y) {
		show(x, y);
		float[] p = screen(x, y);
		send(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
		send(view, MotionEvent.ACTION_UP, p[0], p[1]);
		idle();
		try {
			Thread.sleep(60); // the view takes a press within 50 ms of a tap as part of the tap
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A finger pressed at one plan point, moved in steps to another and lifted. */
	void drag(double x0, double y0, double x1, double y1) {
		stroke(x0, y0, x1, y1);
	}

	/** Picks the category in the palette's spinner. */
	public void category(SymbolCategory category) {
		Spinner spinner = activity.findViewById(R.id.symbol_spinner);
		SpinnerAdapter adapter = spinner.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == category.categoryId) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no category " + category);
	}

	/** The palette row at position, the palette shown first by its button when hidden. */
	View row(int position) {
		View toggle = activity.findViewById(R.id.symbol_toggle);
		if (toggle.getVisibility() == View.VISIBLE) {
			toggle.performClick();
			idle();
		}
		SymbolListView list = activity.findViewById(R.id.symbol_list);
		list.setSelection(position);
		relayout();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("palette row " + position, row);
		return row;
	}

	/** Taps the palette row at position. */
	public void tapRow(int position) {
		View row = row(position);
		SymbolListView list = activity.findViewById(R.id.symbol_list);
		float rx = row.getLeft() + row.getWidth() / 2f;
		float ry = row.getTop() + row.getHeight() / 2f;
		send(list, MotionEvent.ACTION_DOWN, rx, ry);
		send(list, MotionEvent.ACTION_UP, rx, ry);
		idle();
	}

	/** A finger pressed at the first plan point, moved along the others and lifted. */
	public void stroke(double... xy) {
		show(xy);
		float[][] points = new float[xy.length / 2][];
		for (int k = 0; k < xy.length; k += 2) {
			points[k / 2] = screen(xy[k], xy[k + 1]);
		}
		float[] a = screen(xy[0], xy[1]);
		send(view, MotionEvent.ACTION_DOWN, a[0], a[1]);
		for (int k = 1; k < points.length; k++) {
			float[] b = points[k];
			for (int i = 1; i <= 5; i++) {
				send(view, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / 5, a[1] + (b[1] - a[1]) * i / 5);
			}
			a = b;
		}
		send(view, MotionEvent.ACTION_UP, a[0], a[1]);
		idle();
	}

	/** Drags the palette row at position out of the list onto the plan point. */
	public void place(int position, double x, double y) {
		SymbolListView list = activity.findViewById(R.id.symbol_list);
		View row = row(position);
		float rx = row.getLeft() + row.getWidth() / 2f;
		float ry = row.getTop() + row.getHeight() / 2f;
		int[] l = new int[2];
		int[] v = new int[2];
		list.getLocationOnScreen(l);
		view.getLocationOnScreen(v);
		send(list, MotionEvent.ACTION_DOWN, rx, ry);
		float fx = rx;
		while (fx > -16) {
			send(list, MotionEvent.ACTION_MOVE, fx -= 16, ry);
		}
		show(x, y);
		float[] p = screen(x, y);
		float tx = p[0] + v[0] - l[0];
		float ty = p[1] + v[1] - l[1];
		int steps = (int) (Math.hypot(tx - fx, ty - ry) / 16) + 1;
		for (int i = 1; i <= steps; i++) {
			send(list, MotionEvent.ACTION_MOVE, fx + (tx - fx) * i / steps, ry + (ty - ry) * i / steps);
		}
		send(list, MotionEvent.ACTION_UP, tx, ty);
		idle();
	}

	/** Clicks the toolbar button (context toolbar first, then the static one) with that label. */
	public void command(int label) {
		String text = activity.getString(label);
		relayout();
		for (int id : new int[] { R.id.context_toolbar, R.id.static_toolbar }) {
			RecyclerView bar = activity.findViewById(id);
			for (int i = 0; i < bar.getChildCount(); i++) {
				View button = bar.getChildAt(i);
				if (text.contentEquals(((TextView) button.findViewById(R.id.toolbar_button_label)).getText())) {
					button.performClick();
					idle();
					return;
				}
			}
		}
		throw new AssertionError("no button " + text + " in " + buttons());
	}


	/** Types the text into the open text dialog and presses its OK button. */
	public void answer(String text) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		((TextView) dialog.findViewById(R.id.text)).setText(text);
		if (dialog instanceof androidx.appcompat.app.AlertDialog) {
			((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle();
	}

	/** Types a value on the editor's keypad, clearing what it shows first, and presses OK. */
	void type(String value) {
		View keypad = activity.findViewById(R.id.keyboard);
		android.widget.EditText text = keypad.findViewById(R.id.keys_text);
		text.setSelection(text.length());
		while (text.length() > 0) {
			keypad.findViewById(R.id.keys_del).performClick();
		}
		for (char c : value.toCharArray()) {
			keypad.findViewById(activity.getResources().getIdentifier(c == '.' ? "keys_dot" : "keys_" + c, "id",
					activity.getPackageName())).performClick();
		}
		keypad.findViewById(R.id.keys_ok).performClick();
		idle();
	}

	String buttons() {
		RecyclerView bar = activity.findViewById(R.id.context_toolbar);
		relayout();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bar.getChildCount(); i++) {
			s.append(((TextView) bar.getChildAt(i).findViewById(R.id.toolbar_button_label)).getText()).append("; ");
		}
		return s.toString();
	}

	void relayout() {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	/** The colour the plan view shows at a plan point. */
	public int pixel(double x, double y) {
		show(x, y);
		view.setCacheMode(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		float[] p = screen(x, y);
		return bitmap.getPixel((int) p[0], (int) p[1]);
	}
}
