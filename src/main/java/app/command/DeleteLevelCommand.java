/*
 * Removes one level and shows the level that removeLevel returns, then marks the plan changed and
 * redraws. The command is offered only while the plan has more than one level, and it may be
 * repeated.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class DeleteLevelCommand extends EmptyCommand {
	private final int level;

	public DeleteLevelCommand(final int level1) {
		level = level1;
	}

	@Override
	public int getLabel() {
		return R.string.command_level_delete;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public boolean isAvailable(final PlanController context, final Plan document,
							   final Level levelData, final MapRenderer r) {
		return document.getLevelCount() > 1;
	}

	@Override
	public boolean canRepeat() {
		return true;
	}

	@Override
	public boolean execute(final PlanController context, final Plan document,
						   final Level levelData, final MapRenderer renderer, final PlanHit... selection) {
		if (levelData != null || level >= 0) {
			// A non-negative level field wins; otherwise the current level's id is used. Example:
			// level -1 with a current level of id 2 removes level 2. With neither, nothing is
			// removed.
			final int removedIndex = level < 0
					? levelData.getId() : level;
			final Level shown = document.removeLevel(removedIndex);
			renderer.setSession(shown, true);
			context.setChanged(true);
			renderer.invalidate(true);
		}
		return true;
	}
}
