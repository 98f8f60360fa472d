/*
 * Lets the user recolor one color slot of an editable plan item. execute picks the slot: with
 * several enabled slots it opens a choice dialog whose result starts a new ColorTool for that
 * slot, and with exactly one it uses that slot directly. It then opens the color picker, whose
 * values reach update, which writes each color to the target at once. finish saves the final color
 * as the document default for that item type and reports the change to the target.
 */
package app.command;

import app.drawing.ColorPalette;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Surface;
import app.measure.label.StyledLabel;
import app.chart.shape.HatchFill;
import app.chart.shape.LineItem;
import app.chart.shape.MeasurementPoint;
import app.render.AppServices;
import app.render.Actions;
import pl.logic.houseplancreator.R;

/**
 * A color picker tool
 */
public final class ColorTool extends BaseCommand {

	/**
	 * Starts from the full slot count and subtracts one for each disabled slot, so five slots with
	 * two disabled give 3.
	 */
	public static int countSelected(Surface surface) {
		int count = surface.getCount2();
		for (int i = count - 1; i >= 0; --i) {
			if (!surface.isEnabled(i)) {
				--count;
			}
		}
		return count;
	}

	/**
	 * Maps the item's type to the document key that holds its default color. The checks run in
	 * order and the first match wins; any other type yields null, which finish treats as nothing
	 * to store.
	 */
	public static String getDefaultColorKey(Surface editable, int colorIndex) {
		if ((editable instanceof Room)) {
			return "defRoomColor";
		} else if ((editable instanceof LineItem)) {
			return "defLineColor";
		} else if ((editable instanceof StyledLabel)) {
			return "defLabelColor";
		} else if ((editable instanceof HatchFill)) {
			return "defRectangleHatchColor";
		} else if ((editable instanceof MeasurementPoint)) {
			return "defNumCircleColor";
		} else if (editable instanceof Level.LevelAdapter || editable instanceof Level) {
			return colorIndex == 0 ? "defLevelColorTop" : "defLevelColorBottom";
		} else if ((editable instanceof Edge)) {
			// For edges, slots 1 to 4 have their own keys, while 0, a negative index or anything
			// above 4 falls back to the inner edge color.
			switch (colorIndex) {
			case 1:
				return "defEdgeColorOut";
			case 2:
				return "defEdgeColorOutCorner";
			case 3:
				return "defEdgeColorOutSep";
			case 4:
				return "defEdgeColorOutSepCorner";
			default:
				return "defEdgeColorIn";
			}
		}
		return null;
	}

	private final Editable2 target;
	/**
	 * Slot color read at construction, or -1 when no slot was given; finish compares against it to
	 * decide whether anything changed.
	 */
	private final int originalColor;
	private int selectedIndex;
	/**
	 * Last value received from the picker; it starts equal to originalColor, so finishing without
	 * a pick stores nothing.
	 */
	private int currentColor;

	public ColorTool(Editable2 target) {
		// Index -1 means no slot is chosen yet, so execute has to pick one.
		this(target, -1);
	}

	private ColorTool(Editable2 target, int selectedIndex) {
		this.target = target;
		this.selectedIndex = selectedIndex;
		this.originalColor = selectedIndex < 0 ? -1 : target.getColor(selectedIndex);
		this.currentColor = originalColor;
	}

	private boolean canApply() {
		return !target.getItem(selectedIndex).bounded;
	}

	@Override
	public boolean onPress(PlanController controller, Plan floorPlan, Level level, final MapRenderer renderer, double xr, double yr) {
		if (canApply()) {
			return true;
		}
		return super.onPress(controller, floorPlan, level, renderer, xr, yr);
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean keepsFrame() {
		return true;
	}

	@Override
	public boolean execute(final PlanController controller, final Plan floorPlan, final Level level, final MapRenderer renderer, PlanHit[] hitTarget) {
		// Collect the enabled slot indexes in ascending order; si holds exactly count entries.
		if (selectedIndex < 0 && target != null) {
			final int count = countSelected(target);
			int[] si = new int[count];
			int last = 0;
			for (int i = 0; i < target.getCount2(); ++i) {
				if (target.isEnabled(i)) {
					si[last] = i;
					++last;
				}
			}
			// With several slots the dialog is only opened here. This instance keeps index -1 and
			// ends below, while the chosen slot is edited by the ColorTool that the callback
			// installs.
			if (count > 1) {
				AppServices.codec.showColorDialog(si, target, new Actions.Callback<Integer>() {
					@Override
					public void onResult(Integer result) {
						controller.setMode(new ColorTool(target, result));
					}

					@Override
					public void onCancel() {
					}
				});
			} else if (count == 1) {
				selectedIndex = si[0];
			}
		}
		if (selectedIndex >= 0) {
			final ColorPalette current = target.getItem(selectedIndex);
			// A slot whose palette is NONE has nothing to edit, so the tool ends at once.
			if (current == ColorPalette.NONE) {
				return true;
			}
			// A bounded slot opens the free picker at its current color. Otherwise bounded mode is
			// switched off first, and the picker is then reopened limited to the slot's palette
			// colors.
			if (current.bounded) {
				controller.getCanvasHolder().showColorPicker(true, null,
						target.getColor(selectedIndex), controller);
			} else {
				// remove bounded color mode
				controller.getCanvasHolder().showColorPicker(false, null, 0, controller);
				controller.getCanvasHolder().showColorPicker(true, current.colors,
						target.getColor(selectedIndex), controller);
			}
			renderer.invalidate(true);
			return false; 
		}
		return true;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_color;
	}

	@Override
	public int getLabel() {
		return R.string.command_color;
	}

	@Override
	public boolean isExclusive() {
		return true;
	}

	@Override
	public void finish(Level level, PlanController controller) {
		// Only a changed color is saved: it becomes the document default under the key for this
		// type and slot, and then the target gets a SET_COLOR update.
		if (currentColor != originalColor) {
			String colorKey = getDefaultColorKey(target, selectedIndex);
			if (colorKey != null) {
				controller.document.putInt(colorKey, currentColor);
			}
			target.update(level, Editable2.EditAction.SET_COLOR);
		}
	}

	@Override
	public boolean isUndoable(Tool.Trigger trigger) {
		// Only a run with a concrete slot changes a color; the run that only opens the dialog has
		// nothing to undo.
		return selectedIndex >= 0;
	}

	@Override
	public boolean update(Plan floorPlan, Level level, final MapRenderer renderer, PlanController controller, double value) {
		// The picker value arrives as a double and is cast to an int color. It is applied at once,
		// so the plan shows the color while the user is still picking.
		this.currentColor = (int) value;
		this.target.setColor(selectedIndex, this.currentColor);
		boolean update = canApply();
		renderer.invalidate(update);
		return update;
	}
}
