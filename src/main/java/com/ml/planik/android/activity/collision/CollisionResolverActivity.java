/*
 * Shows sync conflicts one after another in a two-page pager and records, for each conflict,
 * whether the local or the server copy is kept. The caller fills the static pendingCollisions list
 * before starting the activity. Each page fragment builds its own plan view and calls back into
 * bindItem to fill it from the conflict at currentIndex. Choosing a page writes that page index
 * into the conflict's state. On the last conflict, the Next button hands the whole list to
 * PlanStore and starts the Synchronize service again. onResume re-reads the list, reapplies
 * drawing preferences and may show an explanatory dialog.
 */
package com.ml.planik.android.activity.collision;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.command.PlanController;
import app.command.PlanParser;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

import com.ml.planik.android.ActivityHelper;
import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.activity.list.Synchronize;
import com.ml.planik.android.activity.plan.DrawView;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.logic.houseplancreator.R;

/**
 * Walks the user through sync conflicts one at a time: page 0 shows the local copy and page 1 the
 * server's copy, and the chosen page index is stored as the conflict's state.
 */
public class CollisionResolverActivity extends AppCompatActivity {
	// conflicts to resolve; must be set before this activity starts
	public static List<PlanStore.SyncPlan> pendingCollisions;
	/**
	 * Has only two pages, with views tagged 0 and 1, and they are reused for every conflict. When
	 * currentIndex changes, updateControls rebinds their contents instead of recreating the pages.
	 */
	private ViewPager pager;
	/**
	 * Index into collisions of the conflict on screen. The prev and next guards and the clamp in
	 * onResume keep it in the range 0 to size-1.
	 */
	private int currentIndex;
	private List<PlanStore.SyncPlan> collisions;
	/**
	 * Static and shared, used to format both the local and the remote modification times in the
	 * page headers.
	 */
	private static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private PlanStore planStore;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		ActivityHelper.applyLanguage(this, null);
		// With no list there is nothing to resolve, so the activity closes before any layout is
		// inflated.
		if(pendingCollisions == null){
			finish();
			return;
		}
		// Holds the same list object as the static field. The states set through setState
		// therefore end up in the list that is later passed to applyRemoteChanges.
		collisions = pendingCollisions;
		currentIndex = 0;
		setContentView(R.layout.collision_resolver);
		planStore = PlanStore.getInstance();

		// The -1 default means no notification id was passed. Otherwise the notification that
		// opened this screen is cancelled.
		int notifiid = getIntent().getIntExtra("notifiId", -1);
		if (notifiid != -1) {
			NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nMgr != null) {
				nMgr.cancel(notifiid);
			}
		}
		pager = (ViewPager) findViewById(R.id.collision_pager);
		// The fragments call bindItem, which reads collisions and currentIndex, so both are
		// assigned above before the adapter is set.
		pager.setAdapter(new CollisionPagerAdapter(getSupportFragmentManager()));

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageSelected(int position) {
				// Tag 0, the local copy, is passed as local=true and tag 1 as false. The flags only
				// pick the LOCAL or REMOTE wording and which deletion flag the footer checks.
				updateFooter(pager.findViewWithTag(0), position == 0, true);
				// findViewWithTag returns null for a page whose view does not exist yet, and
				// updateFooter then returns without doing anything.
				updateFooter(pager.findViewWithTag(1), position == 1, false);
				// Uses currentIndex rather than the page position, because the pager always has
				// two pages and the position is the local or remote choice.
				PlanStore.SyncPlan collision = collisions.get(currentIndex);
				// Stores the page index as the choice: 0 keeps the local copy and 1 keeps the
				// remote copy.
				collision.setState(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
		});

		findViewById(R.id.collision_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first conflict has no previous one, so the click does nothing.
				if (currentIndex <= 0) {
					return;
				}
				currentIndex--;
				updateControls(true);
			}
		});

		findViewById(R.id.collision_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the last conflict, Next acts as Done. For example, with 3 conflicts an index
				// of 2 applies the choices, while an index of 1 only moves on to 2.
				if (currentIndex >= collisions.size() - 1) {
					planStore.initDatabase(CollisionResolverActivity.this)
							.applyRemoteChanges(collisions);
					// The store is closed right after the changes are written, before the sync
					// service is started.
					planStore.close();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CollisionResolverActivity.this);
					String email = prefs.getString("syncEmail", null);
					String pass = prefs.getString("syncPass", null);
					Intent intent = new Intent(CollisionResolverActivity.this, Synchronize.class);
					intent.putExtra("email", email);
					intent.putExtra("pass", pass);
					// The project id is passed through from the launching intent, with -1 when
					// none was given.
					intent.putExtra("project", getIntent().getLongExtra("project", -1));
					startService(intent);
					finish();
				} else {
					currentIndex++;
					updateControls(true);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collision_resolver, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Leaving through the up button writes none of the choices, and the toast says the
		// resolution is incomplete.
		if (item.getItemId() == android.R.id.home) {
			Toast.makeText(this, R.string.collision_incomplete, Toast.LENGTH_LONG).show();
			finish();
		} else if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (item.getItemId() == R.id.help) {
			startActivity(new Intent(this, HelpActivity.class).putExtra("page", "sync.html#conflict"));
		}
		return true;
	}

	/**
	 * With instant true both pages are rebound from the current conflict. onResume passes false
	 * and only refreshes the buttons, the status line and the pager position.
	 */
	private void updateControls(boolean instant) {
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift on the
		// first conflict.
		findViewById(R.id.collision_prev).setVisibility(currentIndex == 0 ? View.INVISIBLE : View.VISIBLE);
		((TextView)findViewById(R.id.collision_next)).setText(currentIndex == collisions.size() - 1 ? R.string.collision_button_done : R.string.collision_button_next);

		((TextView)findViewById(R.id.collision_status)).setText("Resolving " + (currentIndex + 1) + " of " + collisions.size());
		if (instant) {
			bindItem(pager.findViewWithTag(0), 0, true);
			bindItem(pager.findViewWithTag(1), 1, true);
		}
		PlanStore.SyncPlan collision = collisions.get(currentIndex);
		// The stored state is used as the page index, so the pager jumps to the saved choice
		// without animating.
		pager.setCurrentItem(collision.getState(this), false);
	}

	/**
	 * Fills one page: position 0 from the local fields and 1 from the remote fields. selectAll
	 * also recentres the canvas on the rooms.
	 */
	private void bindItem(final View view, int position, boolean selectAll) {
		final PlanStore.SyncPlan collision = collisions.get(currentIndex);
		final MapRenderer canvas = ((DrawView) view.findViewById(R.id.collision_plan)).getCanvas();

		// Stays null when that side is deleted. A null value makes the page show the deleted
		// marker instead of the plan.
		String b64 = null;
		if (position == 0) {
			((TextView) view.findViewById(R.id.collision_item_head)).setText(collision.getLocalTitle(this));
			((TextView) view.findViewById(R.id.collision_item_head2)).setText(dateFormat.format(new Date(collision.getLocalModified(this))));
			if (!collision.isLocalDeleted(this)) {
				b64 = collision.getLocalModel(this);
			}
		} else if (position == 1) {
			((TextView) view.findViewById(R.id.collision_item_head)).setText(collision.getTitle());
			((TextView) view.findViewById(R.id.collision_item_head2)).setText(dateFormat.format(new Date(collision.getModified())));
			if (!collision.isDeleted()) {
				b64 = collision.getModel();
			}
		}
		if (b64 != null) {
			// The model text is Base64-decoded with Android's DEFAULT flags, then parsed into the
			// page's existing Plan with a fresh IdGenerator.
			PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT)), canvas.model, new IdGenerator());
		}

		view.findViewById(R.id.collision_plan).setVisibility(b64 == null ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.collision_plan_deleted).setVisibility(b64 == null ? View.VISIBLE : View.GONE);

		// select the first level
		canvas.setSession(canvas.model.selectLevel(canvas.model.getLevels().get(0).getId()), false);

		final Spinner levelsSpinner = (Spinner) view.findViewById(R.id.collision_item_level);
		// The level chooser appears only when the plan has more than one level.
		levelsSpinner.setVisibility(canvas.model.getLevelCount() > 1 ? View.VISIBLE : View.GONE);
		if (canvas.model.getLevelCount() > 1) {
			List<String> levels = new ArrayList<String>();
			for (Level l : canvas.model) {
				levels.add(l.getText());
			}
			levelsSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, levels));
			levelsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Level currentLevel = canvas.model.getSelectedLevel();
					Level selectedLevel = canvas.model.getLevels().get(position);
					// Picking the level that is already selected returns early, so the session is
					// not replaced and the canvas is not redrawn.
					if (currentLevel == selectedLevel) {
						return;
					}
					canvas.setSession(canvas.model.selectLevel(selectedLevel.getId()), false);
					canvas.invalidate(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		// Only updateControls passes true. Fragment creation passes false and binds the page
		// without recentring it.
		if (selectAll) {
			canvas.markDirty();
			BoundingBox bounds = canvas.model.getSelectedLevel().getRoomBounds();
			// When there are no room bounds the view is not recentred or repainted here.
			if (bounds != null) {
				canvas.centerOn(bounds.getCenterX(), bounds.getCenterY());
				canvas.invalidate(true);
			}
		}
		// A page is marked selected when the conflict's stored state equals its position.
		updateFooter(view, collision.getState(this) == position, position == 0);
	}

	/**
	 * Sets the caption, the background and whether the plan accepts input. For example, an
	 * unselected remote page whose remote copy is deleted reads IGNORE THIS REMOTE DELETION.
	 */
	private void updateFooter(View item, boolean selected, boolean local) {
		if (item == null) {
			return;
		}
		TextView footer = (TextView) item.findViewById(R.id.collision_item_footer);
		PlanStore.SyncPlan collision = collisions.get(currentIndex);
		String type = local ? "LOCAL" : "REMOTE";
		if (local ? collision.isLocalDeleted(this) : collision.isDeleted()) {
			footer.setText(selected ? "KEEP THIS PLAN DELETED" : "IGNORE THIS " + type + " DELETION");
		} else {
			footer.setText(selected ? "USE THIS " + type + " VERSION" : "DISCARD THIS " + type + " VERSION");
		}

		// Only the selected page gets the use background and an input-enabled plan view.
		item.findViewById(R.id.collision_item_layout).setBackgroundResource(selected ? R.drawable.collision_use : R.drawable.collision_ignore);
		((DrawView) item.findViewById(R.id.collision_plan)).setInputEnabled(selected);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(pendingCollisions == null) {
			finish();
		}
		collisions = pendingCollisions;
		// The list may have shrunk while the activity was paused. For example, an index of 3 with
		// 2 conflicts is clamped to 1.
		if (currentIndex > collisions.size() - 1) {
			currentIndex = collisions.size() - 1;
		}
		// Passes false because the pages' fragments bind themselves when their views are created.
		updateControls(false);
		// apply settings immediately
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Either view can be null before its fragment exists, and applyViewSettings then returns
		// early.
		final View l = pager.findViewWithTag(0);
		final View r = pager.findViewWithTag(1);
		applyViewSettings(l, prefs);
		applyViewSettings(r, prefs);

		// The dialog appears on every resume until the user ticks its checkbox and presses OK.
		if (prefs.getBoolean("collision_dialog_hidden", false)) {
			return;
		}
		final View dialogView = getLayoutInflater().inflate(R.layout.collision_dialog, null);
		new AlertDialog.Builder(this)
				.setTitle(R.string.collision_head)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final CheckBox cb = (CheckBox) dialogView.findViewById(R.id.collision_dialog_checkbox);
						if (cb.isChecked()) {
							SharedPreferences.Editor edit = prefs.edit();
							edit.putBoolean("collision_dialog_hidden", true);
							edit.apply();
						}
					}
				})
				.show();
	}

	/**
	 * Static, so the fragment can call it while building its view. Both onResume and fragment
	 * creation apply the same preferences.
	 */
	private static void applyViewSettings(View item, SharedPreferences prefs) {
		if (item == null) {
			return;
		}
		DrawView planView = (DrawView)item.findViewById(R.id.collision_plan);
		PlanMieszkaniaActivity.applyPreferences(planView, prefs);
		// show multi-level if desired
		planView.getCanvas().model.setMultiLevel(prefs.getBoolean("lowerVisible", true));
		// repaint
		planView.getCanvas().invalidate(true);
	}

	@Override
	public void onBackPressed() {
		// Back, like the up button, leaves without writing any choice.
		Toast.makeText(this, R.string.collision_incomplete, Toast.LENGTH_LONG).show();
		super.onBackPressed();
	}

	public class CollisionPagerAdapter extends FragmentPagerAdapter {
		public CollisionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new CollisionItemFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// The count is fixed at two: the local copy and the remote copy of the current
			// conflict.
			return 2;
		}

		@Override
		public float getPageWidth(int position) {
			// A width below 1 lets the neighbouring page show at the edge: 0.9 in portrait and 0.8
			// otherwise.
			return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 0.9f : 0.8f;
		}
	}

	public static class CollisionItemFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.collision_item, container, false);
			Plan plan = new Plan();
			DrawView planView = (DrawView) view.findViewById(R.id.collision_plan);
			// Each page gets its own empty Plan and controller, and bindItem later parses the
			// conflict's model into it.
			planView.bindController(new PlanController(null, plan, planView, null, null), plan);
			planView.getCanvas().setSuppressed(true);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			CollisionResolverActivity.applyViewSettings(planView, prefs);
			((CollisionResolverActivity) getActivity()).bindItem(view, getArguments().getInt("position"), false);

			// The tag equals the page position, which lets the activity find each page with
			// findViewWithTag(0) or findViewWithTag(1).
			view.setTag(getArguments().getInt("position"));
			return view;
		}
	}
}
