/*
 * Sets the door, hole or window kind of an existing opening, or fits a new opening of that kind
 * between a wall's neighbouring openings. It then passes the result to the controller as a door
 * hit. The kind also picks the label and icon resources, which are 0 for any other kind.
 */
package app.command;

import app.core.Geometry;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class AddOpeningCommand extends EmptyCommand {
	private final Opening.DoorType kind;
	private final Opening element;
	private final Node wall;
	private final Vector3 room;

	public AddOpeningCommand(final Opening element1, final Opening.DoorType kind1) {
		element = element1;
		kind = kind1;
		wall = null;
		room = null;
	}

	@Override
	public int getLabel() {
		switch (kind) {
			case DOOR:
				return R.string.command_addDoor_door;
			case HOLE:
				return R.string.command_addDoor_hole;
			case WINDOW:
				return R.string.command_addDoor_window;
			default:
				return 0;
		}
	}

	@Override
	public int getIcon() {
		switch (kind) {
			case DOOR:
				return R.drawable.ic_action_door;
			case HOLE:
				return R.drawable.ic_action_hole;
			case WINDOW:
				return R.drawable.ic_action_window;
			default:
				return 0;
		}
	}

	@Override
	public boolean execute(final PlanController context, final Plan document, final Level levelData,
						   final MapRenderer renderer, final PlanHit... selection) {
		// For an existing opening only the type changes; its offset and width stay as they are.
		if (element != null){
			element.setType(kind);
			context.applyStyle(PlanHit.forDoor(element, 0.0), false);
			renderer.invalidate(true);
		} else if (room != null && wall != null) {
			final Opening opening = Opening.createOpening(kind, wall,
					Geometry.distance(room, wall.copyPosition()), context.document);
			final Opening before = wall.getOwner().previous(opening);
			final Opening after = wall.getOwner().next(opening);
			// The gap runs from the end of the previous opening (or 0) to the start of the next
			// one (or the wall's scale). The created offset is treated as a centre and moved to
			// the left edge, clamped up to the gap start, and the width is cut to fit. Example:
			// width 90 at offset 100 gives 55; a previous opening ending at 70 lifts it to 70; a
			// next one at 140 cuts the width to 70.
			final double minOffset = before == null ? 0.0 : before.getOffset() + before.getWidth();
			final double maxOffset = after == null ? wall.getScale() : after.getOffset();
			final double absOffset = opening.getOffset() - opening.getWidth() / 2.0;
			final double minExtent = absOffset < minOffset ? minOffset : absOffset;
			opening.setOffset(minExtent);
			opening.setWidth(opening.getWidth() + minExtent > maxOffset
					? maxOffset - minExtent : opening.getWidth());
			wall.getOwner().add(opening, wall);
			wall.invalidate();
			context.applyStyle(PlanHit.forDoor(opening, 0.0), false);
		}
		return true;
	}
}
