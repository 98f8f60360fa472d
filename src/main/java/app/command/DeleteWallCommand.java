/*
 * Removes a wall from its own plan's wall list, invalidates the rooms derived from it, empties its
 * owner and drops it from the selection, then records the change and clears the style selection.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class DeleteWallCommand extends EmptyCommand {
	private final Wall wall;

	public DeleteWallCommand(Wall wall) {
		this.wall = wall;
	}

	@Override
	public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer view, PlanHit[] line_y) {
		// Uses the wall's own plan, not the plan passed in.
		this.wall.getPlan().walls.remove(this.wall);
		level.roomManager.invalidateFor(this.wall);
		this.wall.getOwner().clear();
		level.selectedItems.remove(this.wall);
		level.invalidate();
		level.applyChange(this.wall, this.wall);
		controller.applyStyle(null, false);
		return true;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public int getLabel() {
		return R.string.command_deleteWall;
	}
}
