/*
 * Builds and maintains the plan screen's two horizontal button strips: a context strip filled from
 * the current selection's commands, and a static strip with editing, sharing and app-level
 * buttons. The plan controller reports changes through the selection-handler callbacks.
 * setSelection rebuilds the command list, and clearSelection copies it into the context adapter
 * and decides whether the static strip needs a full rebuild or only a rebind of its editing
 * buttons. Taps travel from each view holder to onCommandClicked, which sends local buttons to
 * activity methods and every other command to planController.setMode. A first-run scroll demo and
 * the levels panel toggle are also driven from here.
 */
package com.ml.planik.android.activity.plan;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.Entitlements;
import app.command.ColorTool;
import app.command.CopyColorCommand;
import app.command.EmptyCommand;
import app.command.HatchTool;
import app.command.PasteCommand;
import app.command.PlanController;
import app.command.RedoCommand;
import app.command.Tool;
import app.command.UndoCommand;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;

import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.MultiSelectListPreference;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.ThrottledAction;
import com.ml.planik.android.activity.list.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.logic.houseplancreator.R;

/**
 * Controller for plan toolbar.
 *
 */
public final class ToolbarController implements PlanController.SelectionHandler {

	/**
	 * These commands are static single instances, so onCommandClicked can route them by reference
	 * comparison; the snap toggle's checked state therefore lives on the class and is reloaded
	 * from preferences in each constructor.
	 */
	private static final PasteCommand pasteCommand = new PasteCommand();
	// local commands
	private static final UndoCommand undoCommand = new UndoCommand();
	private static final RedoCommand redoCommand = new RedoCommand();
	private static final ButtonCommand shareCommand = new ButtonCommand(R.drawable.ic_action_share,
			R.string.command_share);
	private static final ButtonCommand shareSdCommand = new ButtonCommand(R.drawable.ic_action_sd_card,
			R.string.command_share_sd);
	private static final ButtonCommand printCommand = new ButtonCommand(R.drawable.ic_action_print,
			R.string.command_print);
	private static final ButtonCommand projectCommand = new ButtonCommand(R.drawable.ic_action_tune,
			R.string.command_project);
	private static final ButtonCommand settingsCommand = new ButtonCommand(R.drawable.ic_action_settings,
			R.string.command_settings);
	private static final ButtonCommand helpCommand = new ButtonCommand(R.drawable.ic_action_book,
			R.string.menu_help);
	private static final ButtonCommand tourCommand = new ButtonCommand(R.drawable.ic_action_help,
			R.string.menu_tour);
	private static final ButtonCommand threeDCommand = new ButtonCommand(R.drawable.ic_action_3d,
			R.string.menu_3d);
	private static final ButtonCommand importCommand = new ButtonCommand(R.drawable.ic_action_down,
			R.string.menu_import);
	/**
	 * Snap toggle backed by the "magnet" preference, defaulting to true; its checked state selects
	 * the highlighted background in the static strip.
	 */
	private static final ToggleCommand snapCommand = new ToggleCommand(R.drawable.ic_action_magnet,
			R.string.toolbar_shortcut_magnet, "magnet", true);
	/**
	 * Opens a keypad dialog for the interior snap distance instead of becoming the plan
	 * controller's mode.
	 */
	private static final WallThicknessCommand snapDistanceCommand = new WallThicknessCommand(
			R.drawable.ic_action_magnet, R.string.toolbar_shortcut_magnet_distance);


	private final PlanMieszkaniaActivity activity;
	private final PlanController planController;
	private final RecyclerView toolbarView;
	private final ToolbarAdapter contextAdapter;
	private final ToolbarAdapter staticAdapter;
	private final View levelsPanel;
	private final View levelsButton;
	/**
	 * Commands derived from the latest selection, kept apart from the adapter so clearSelection
	 * can republish them at any time.
	 */
	private final List<Tool> commands = new ArrayList<Tool>();
	/**
	 * Set when settings are opened so the next clearSelection does a full static rebuild and picks
	 * up changes to the toolbar_buttons preference.
	 */
	private boolean scrollDemoPending;
	/**
	 * Canvas emptiness at the last full static rebuild; a change forces a rebuild, because editing
	 * buttons exist only for a non-empty canvas.
	 */
	private boolean canvasWasEmpty;
	private PlanHit selection;
	/**
	 * Built with 500 passed to ThrottledAction; when it fires it re-enters setActive with force
	 * set.
	 */
	private final ThrottledAction scrollDemoTimer = new ThrottledAction(500) {

		@Override
		protected void runAction() {
			setActive(true);
		}
	};
	/**
	 * Read once from the entitlements; decides whether the import button is placed in the static
	 * strip.
	 */
	private final boolean hasImportCommand;
	/**
	 * Count of leading static items that are editing buttons; only this range is rebound in the
	 * lightweight refresh, and it is 0 after a rebuild on an empty canvas.
	 */
	private int staticToolbarSelectedCount;

	/**
	 * Stops any fling first so it cannot carry the strip away from position 0 again; does nothing
	 * when no layout manager is attached.
	 */
	private void scrollToStart() {
		toolbarView.stopScroll();
		final RecyclerView.LayoutManager lm = toolbarView.getLayoutManager();
		if (lm != null) {
			lm.scrollToPosition(0);
		}
	}

	public ToolbarController(final PlanMieszkaniaActivity activity, final PlanController planController) {
		this.activity = activity;
		this.planController = planController;
		final Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(activity));
		hasImportCommand = entitlements.getPolygon();

		toolbarView = (RecyclerView) activity.findViewById(R.id.context_toolbar);
		contextAdapter = new ToolbarAdapter(this, planController, activity);
		toolbarView.setAdapter(contextAdapter);
		// With Integer.MAX_VALUE every position is below scrollOffset in onBindViewHolder, so
		// unchecked context buttons get the high background; the static adapter keeps 0 and the
		// plain background.
		contextAdapter.scrollOffset = Integer.MAX_VALUE;

		// static toolbars
		staticAdapter = new ToolbarAdapter(this, planController, activity);
		final RecyclerView staticToolbar = (RecyclerView) activity.findViewById(R.id.static_toolbar);
		staticToolbar.setHasFixedSize(true);
		staticToolbar.setAdapter(staticAdapter);
		staticToolbar.setItemAnimator(null);
		levelsPanel = activity.findViewById(R.id.levels);
		levelsButton = activity.findViewById(R.id.levels_button);
		levelsButton.setBackgroundResource(R.drawable.toolbar_background);
		((ImageView) levelsButton.findViewById(R.id.toolbar_button_image)).setImageResource(R.drawable.ic_action_levels);
		((TextView) levelsButton.findViewById(R.id.toolbar_button_label)).setText(R.string.command_level);
		levelsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap with the panel hidden asks the plan controller to finish editing, and with
				// it shown cancels the selection; the panel itself is shown by stop and hidden by
				// isReady.
				if (levelsPanel.getVisibility() == View.GONE) {
					planController.finishEdit();
				} else {
					planController.cancelSelection();
				}
			}
		});

		// Fills both strips before any selection arrives; with the stored selection still null and
		// a null argument, no scroll is triggered.
		setSelection(null);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// demo of scrollable toolbar
		if (prefs.getBoolean("toolbarScrollDemo", true)) {
			// Demo swing in pixels, 85% of one button size.
			final float buttonSize = activity.getResources().getDimensionPixelSize(R.dimen.toolbar_button) * .85f;
			// Animating 0 to 6π over 6 seconds gives three cosine cycles; the offset -(1 - cos t)
			// * buttonSize goes from 0 to -2 * buttonSize at t = π and back to 0 at t = 2π, three
			// times over.
			final ValueAnimator anim = ValueAnimator.ofFloat(0, (float) (6 * Math.PI));
			anim.setDuration(6000);
			anim.setInterpolator(new LinearInterpolator());
			final LinearLayoutManager layoutManager = ((LinearLayoutManager) toolbarView.getLayoutManager());
			if (layoutManager != null) {
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(final ValueAnimator v) {
						layoutManager.scrollToPositionWithOffset(0, (int) -((1 - Math.cos((float) v.getAnimatedValue())) * buttonSize));
					}
				});
				anim.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationCancel(Animator animation) {
						// Cancelling also records the demo as shown, so touching the strip early
						// stops it from playing on later launches.
						onAnimationEnd(animation, false);
					}

					@Override
					public void onAnimationEnd(Animator v, boolean finished) {
						// store preference indicating that toolbar demo was already shown
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("toolbarScrollDemo", false);
						editor.apply();
					}
				});
				// The demo waits 2.5 seconds after construction before it moves.
				anim.setStartDelay(2500);
				anim.start();
				// Any touch on the context strip cancels the demo and detaches this listener;
				// returning false lets the touch scroll or click as usual.
				toolbarView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {

					@Override
					public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
						anim.cancel();
						view.removeOnItemTouchListener(this);
						return false;
					}
				});
			}
		}

		canvasWasEmpty = planController.getCanvasHolder().getCanvas().isEmpty();

		// Syncs the shared snap toggle with the stored magnet preference.
		snapCommand.loadState(prefs);
	}

	@Override
	public void setActive(boolean force) {
		// Acts only while the levels panel is showing. When requestRun returns true the method
		// stops there; otherwise the activity refreshes the level buttons at once.
		if (levelsPanel.getVisibility() == View.GONE) {
			return;
		}
		if (scrollDemoTimer.requestRun(force)) {
			return;
		}

		activity.refreshLevels();
	}

	@Override
	public boolean isReady() {
		// Returns false if the panel is already hidden; otherwise hides it, restores the plain
		// levels button background and returns true.
		if (levelsPanel.getVisibility() == View.GONE) {
			return false;
		}
		// hide level buttons
		levelsPanel.setVisibility(View.GONE);
		levelsButton.setBackgroundResource(R.drawable.toolbar_background);
		return true;
	}

	@Override
	public void stop() {
		// Refreshes the level buttons before showing the panel, marks the levels button selected
		// and scrolls the context strip back to its start.
		activity.refreshLevels();
		levelsPanel.setVisibility(View.VISIBLE);
		levelsButton.setBackgroundResource(R.drawable.toolbar_background_selected);
		scrollToStart();
	}

	@Override
	public void setSelection(final PlanHit selection) {
		// Rebuilt from scratch on every call; null entries in selection.commands are skipped.
		commands.clear();
		if (selection != null) {
			if (selection.commands != null) {
				for (final Tool command : selection.commands) {
					if (command != null) {
						commands.add(command);
					}
				}
			}
			if (selection.owner != null) {
				// Color tools are added only when ColorTool.countSelected reports at least one
				// selected item on the owner.
				if (ColorTool.countSelected(selection.owner) > 0) {
					commands.add(new ColorTool(selection.owner));
					commands.add(new CopyColorCommand(selection));
				}
				if (selection.owner instanceof Furniture) {
					final Furniture furniture = (Furniture) selection.owner;
					// The hatch tool is offered only for furniture whose hatches are not null.
					if (furniture.getHatches() != null) {
						commands.add(new HatchTool(furniture));
					}
				}
			}
		}

		// Publishes the new list and refreshes the static strip before the previous selection is
		// replaced, since the scroll decision below still needs the old one.
		clearSelection();

		// scroll when the selection type changes or the selection appears or disappears
		if (this.selection != null && selection != null) {
			if (this.selection.type != selection.type) {
				scrollToStart();
			}
		} else if (this.selection != null || selection != null) {
			scrollToStart();
		}
		this.selection = selection;
	}

	@Override
	public void clearSelection() {
		// Republishes the current command list to the context strip rather than emptying it, then
		// refreshes the static strip.
		contextAdapter.items.clear();
		contextAdapter.items.addAll(commands);
		contextAdapter.notifyDataSetChanged();

		final boolean canvasEmpty = planController.getCanvasHolder().getCanvas().isEmpty();

		// update static toolbar
		if ((canvasWasEmpty == canvasEmpty) && !staticAdapter.items.isEmpty() && !scrollDemoPending) {
			// lightweight refresh of the editing buttons
			if (!canvasEmpty) {
				staticAdapter.notifyItemRangeChanged(0, staticToolbarSelectedCount);
			}
		} else {
			// overall update requested
			canvasWasEmpty = canvasEmpty;
			staticAdapter.items.clear();
			if (!canvasEmpty) {
				// toolbar_buttons holds the user's multi-select choice; the snap and snap_distance
				// buttons appear only if listed.
				Set<String> buttons = MultiSelectListPreference.parseValues(PreferenceManager.getDefaultSharedPreferences(activity).getString("toolbar_buttons", null));
				if (buttons.contains("snap")) {
					staticAdapter.items.add(snapCommand);
				}
				if (buttons.contains("snap_distance")) {
					staticAdapter.items.add(snapDistanceCommand);
				}
				staticAdapter.items.add(undoCommand);
				staticAdapter.items.add(redoCommand);
				staticAdapter.items.add(pasteCommand);
			}
			// Recorded before the app-level buttons are appended: 5 with both snap buttons chosen,
			// 3 with neither, 0 for an empty canvas.
			staticToolbarSelectedCount = staticAdapter.items.size();
			staticAdapter.items.add(threeDCommand);
			staticAdapter.items.add(shareCommand);
			staticAdapter.items.add(shareSdCommand);
			if (hasImportCommand) {
				staticAdapter.items.add(importCommand);
			}
			// Print is offered only on API level 19 and above.
			if (Build.VERSION.SDK_INT >= 19) {
				staticAdapter.items.add(printCommand);
			}
			staticAdapter.items.add(projectCommand);
			staticAdapter.items.add(settingsCommand);
			staticAdapter.items.add(helpCommand);
			staticAdapter.items.add(tourCommand);
			staticAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Command button callback.
	 */
	public void onCommandClicked(Tool command) {
		// Local buttons are matched by identity against the static instances; anything unmatched,
		// including selection commands, becomes the plan controller's mode.
		if (command == shareCommand) {
			activity.share(false, false);
		} else if (command == shareSdCommand) {
			activity.share(true, true);
		} else if (command == printCommand) {
			activity.print(false);
		} else if (command == projectCommand) {
			activity.showProjectSettings();
		} else if (command == settingsCommand) {
			// Forces a full static rebuild on the next clearSelection so changed toolbar settings
			// take effect.
			scrollDemoPending = true;
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		} else if (command == helpCommand) {
			activity.startActivity(new Intent(activity, HelpActivity.class).putExtra("page", "quickstart.html#view"));
		} else if (command == tourCommand) {
			activity.startTour(true);
		} else if (command == threeDCommand) {
			activity.show3d();
		} else if (command == importCommand) {
			activity.showImport();
		} else if (command instanceof ToggleCommand) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			((ToggleCommand) command).toggle(prefs);
			activity.applyPreferences(prefs);
			// update state
			final int index = staticAdapter.items.indexOf(command);
			if (index >= 0) {
				staticAdapter.notifyItemChanged(index);
			}
		} else if (command == snapDistanceCommand) {
			((WallThicknessCommand) command).showThicknessDialog(activity, planController);
		} else {
			planController.setMode(command);
		}
	}

	/**
	 * Backs both strips; the controller fills items directly and must call a notify method after
	 * each change.
	 */
	private static class ToolbarAdapter extends RecyclerView.Adapter<ToolbarAdapter.ToolbarViewHolder> {

		private final List<Tool> items = new ArrayList<Tool>();
		/**
		 * Positions below this value that are not checked get the high background.
		 */
		private int scrollOffset = 0;

		private final ToolbarController controller;
		private final PlanController planController;
		private final LayoutInflater inflater;

		private ToolbarAdapter(final ToolbarController controller, PlanController planController, final Context context) {
			this.controller = controller;
			this.planController = planController;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public ToolbarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View v = inflater.inflate(R.layout.toolbar_icon, parent, false);
			final ToolbarViewHolder holder = new ToolbarViewHolder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(ToolbarViewHolder holder, int position) {
			final Tool command = items.get(position);
			final boolean selected = command.isChecked();
			final boolean invisible = position < scrollOffset;
			holder.itemView.setBackgroundResource(selected ? R.drawable.toolbar_background_selected : invisible ? R.drawable.toolbar_background_high : R.drawable.toolbar_background);
			holder.iconView.setImageResource(command.getIcon());
			holder.labelView.setText(command.getLabel());
			// runMode is asked on every bind, which is why clearSelection rebinds the editing
			// range; disabled icons get an opaque grey tint, while 0 is a fully transparent tint
			// that leaves the icon unchanged.
			final boolean enabled = planController.runMode(command);
			holder.itemView.setEnabled(enabled);
			holder.iconView.setColorFilter(enabled ? 0 : 0xFF808080);
		}

		private class ToolbarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			ImageView iconView;
			TextView labelView;

			ToolbarViewHolder(final View itemView) {
				super(itemView);
				iconView = (ImageView) itemView.findViewById(R.id.toolbar_button_image);
				labelView = (TextView) itemView.findViewById(R.id.toolbar_button_label);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// ignore clicks on holders without a valid position
				final int pos = getAdapterPosition();
				// -1 is RecyclerView.NO_POSITION, returned when the holder's item was removed or
				// the data changed after layout.
				if (pos != -1) {
					controller.onCommandClicked(items.get(pos));
				}
			}
		}

	}

	/**
	 * Button whose checked state mirrors a boolean preference; the value is cached in enabled so
	 * isChecked needs no preference access.
	 */
	private static class ToggleCommand extends ButtonCommand {

		private final String preferenceKey;
		private final boolean defaultValue;
		private boolean enabled;

		private ToggleCommand(int icon, int label, String preferenceKey, boolean defaultValue) {
			super(icon, label);
			this.preferenceKey = preferenceKey;
			this.defaultValue = defaultValue;
		}

		private void toggle(SharedPreferences prefs) {
			// Flips the stored value rather than the cached one and writes it with apply, so the
			// cache matches the preference even if the two had drifted.
			this.enabled = !prefs.getBoolean(preferenceKey, defaultValue);
			final SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(preferenceKey, enabled);
			ed.apply();
		}

		private void loadState(SharedPreferences prefs) {
			this.enabled = prefs.getBoolean(preferenceKey, defaultValue);
		}

		@Override
		public boolean isChecked() {
			return enabled;
		}

	}

	/**
	 * Button that edits the model's interior snap distance through a keypad dialog and acts as the
	 * keypad's listener; planController and canvas are captured on each showThicknessDialog call
	 * and must be set before the listener callbacks use them.
	 */
	@SuppressWarnings("boxing")
	private static class WallThicknessCommand extends ButtonCommand implements KeypadController.KeypadListener {

		private double thickness;
		private boolean cancelled;
		private PlanController planController;
		private MapRenderer canvas;

		private WallThicknessCommand(int icon, int label) {
			super(icon, label);
		}

		@SuppressLint("InflateParams")
		private void showThicknessDialog(final Context context, final PlanController planController) {
			// show dialog
			final View keypadView = LayoutInflater.from(context).inflate(R.layout.keyboard_dialog, null);
			final KeypadController keypad = new KeypadController(context, keypadView, this, false);
			this.canvas = planController.getCanvasHolder().getCanvas();
			this.planController = planController;
			// Each dialog starts from the current interior snap, with cancelled reset.
			thickness = canvas.model.getInteriorSnap();
			cancelled = false;
			new CustomAlertDialogBuilder(context).setView(keypadView).setTitle(R.string.project_settings_wall_thickness_interior)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Submits the keypad entry first; the listener callbacks may update
							// thickness and cancelled before they are checked below.
							keypad.onKey("ok");
							if (cancelled) {
								canvas.model.setInteriorSnap(thickness);
								dialog.dismiss();
							} else {
								keypad.setValue(thickness, false);
							}
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			// Called after the dialog is shown, with the current RenderDefaults draw mode.
			keypad.configure(RenderDefaults.drawMode, false, false, false);
		}

		@Override
		public double limit(double a) {
			// Keeps the clamped value for the OK handler but hands the input back to the keypad
			// unchanged.
			this.thickness = Plan.clampWidthLimit(a);
			return a;
		}

		@Override
		public void cancel() {
			this.cancelled = true;
		}

		@Override
		public void openBluetooth() {
		}

		@Override
		public void applyUnit(Plan.LengthUnit unit, boolean asDefault) {
			planController.setUnit(unit);
		}

		@Override
		public double getValue(boolean displayUnits) {
			// Reports the model's current interior snap as the keypad's value.
			return canvas.model.getInteriorSnap();
		}

	}

	/**
	 * Inert command holding only icon and label resources: execute returns false and isUndoable
	 * always returns false, so it has an effect only through onCommandClicked's identity routing.
	 */
	private static class ButtonCommand extends EmptyCommand {

		private final int iconResId;
		private final int labelResId;

		private ButtonCommand(int icon, int label) {
			this.iconResId = icon;
			this.labelResId = label;
		}

		@Override
		public boolean execute(PlanController controller, Plan plan, Level context, MapRenderer mapRenderer,
				PlanHit[] selection) {
			return false;
		}

		@Override
		public int getIcon() {
			return iconResId;
		}

		@Override
		public int getLabel() {
			return labelResId;
		}

		@Override
		public boolean isUndoable(Tool.Trigger trigger) {
			return false;
		}

	}

}
