package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.render.AppServices.Labels;
import pl.logic.houseplancreator.R;

/**
 * Appends a fresh, empty level to the plan and switches to it. The default
 * name is derived from how many floors already exist (ground, first,
 * second, ...).
 */
public final class AddLevelCommand extends EmptyCommand {
	/**
	 * Suggests a sensible default name for the next floor based on how many
	 * floors already exist.
	 */
	static String floorName(Plan plan, Level currentLevel) {
		// A single level already named "1st floor" counts as one floor more.
		var currentName = currentLevel.getText();
		var levelCountAdjustment = 0;
		// When the only level is already named "1st floor", the next one is treated as the second
		// floor.
		if (plan.getLevelCount() == 1 && "1st floor".equals(currentName))
			levelCountAdjustment = 1;
		final int floorCount = plan.getLevelCount() + levelCountAdjustment;

		final int labelId = switch (floorCount) {
			case 0 -> R.string.default_groundfloor;
			case 1 -> R.string.default_firstfloor;
			case 2 -> R.string.default_secondfloor;
			case 3 -> R.string.default_thirdfloor;
			default -> R.string.default_nfloor;
		};
		// The number passed to the label is the unadjusted level count, even when the label choice
		// was adjusted.
		return Labels.getString(labelId, String.valueOf(plan.getLevelCount()));
	}

	@Override
	public boolean canRepeat() {
		return true;
	}

	@Override
	public boolean execute(PlanController controller, Plan plan, Level currentLevel, MapRenderer view, PlanHit[] hit) {
		String name = floorName(plan, currentLevel);
		// Integer.MAX_VALUE is passed in place of a concrete index when the level is created.
		Level level = new Level(Integer.MAX_VALUE, name, plan);
		level.setColor(0, controller.document.getInt("defLevelColorTop", 16745756));
		level.setColor(1, controller.document.getInt("defLevelColorBottom", 16745756));
		view.setSession(plan.addLevel(level, true), true);
		controller.setChanged(true);
		view.invalidate(true);
		return true;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_addlevel;
	}

	@Override
	public int getLabel() {
		return R.string.command_level_add;
	}
}
