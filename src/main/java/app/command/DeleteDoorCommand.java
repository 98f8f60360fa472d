/*
 * Deletes an opening from its wall's owner, then invalidates its wall, any wall its geometry
 * collides with, the level's change record and, for titled openings, the room manager.
 */
package app.command;

import app.core.Geometry;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import pl.logic.houseplancreator.R;

public final class DeleteDoorCommand extends EmptyCommand {

    private final Opening door;

    public DeleteDoorCommand(Opening door) {
        this.door = door;
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        door.getWall().getOwner().removeShape(door);
        door.getWall().invalidate();
        // The geometry is read after the removal; a null colliding wall leaves only the opening's
        // own wall invalidated.
        Node wall = door.getGeometry(data, level).getCollidingWall();
        if (wall != null) {
            wall.invalidate();
        }
        level.applyChange(door, door);
        // Untitled openings are skipped here, so room data is rebuilt only when the deleted
        // opening carried a title.
        if (!Geometry.isBlank(door.getTitle())) level.roomManager.invalidate();
        controller.applyStyle(null, false);
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public int getLabel() {
        return R.string.command_deleteDoor_door;
    }
}
