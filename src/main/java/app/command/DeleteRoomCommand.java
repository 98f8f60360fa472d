/*
 * Removes one room from the level passed to execute, passes null to applyStyle and marks the plan
 * changed. No redraw is requested here.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class DeleteRoomCommand extends EmptyCommand {
	private final Room room;

	public DeleteRoomCommand(final Room room1) {
		room = room1;
	}

	@Override
	public int getLabel() {
		return R.string.command_deleteRoom;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public boolean execute(final PlanController context, final Plan document,
						   final Level levelData, final MapRenderer r, final PlanHit... selection) {
		levelData.removeRoom(room);
		context.applyStyle(null, false);
		context.setChanged(true);
		return true;
	}
}
