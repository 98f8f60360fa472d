/*
 * Toggles automatic edge dimensions on the active level. If any aligned dimension line exists,
 * every aligned line is removed and nothing is added. Otherwise each unlocked, non-zero-length
 * edge of every room gets a new aligned dimension line. An edge is skipped when a dimension line
 * near the room already joins its two joints. The view is invalidated in both cases.
 */
package app.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.overlay.path.DefaultScale;
import app.overlay.path.DimensionLine;

public class DimensionCommand2 extends EmptyCommand {
	private static boolean isNear(Joint joint, double x, double y) {
		// Compares within 1e-4 on each axis, so points that are equal up to rounding count as the
		// same joint.
		return Math.abs(joint.posX - x) < 1.0E-4D && Math.abs(joint.posY - y) < 1.0E-4D;
	}

	@Override
	public boolean execute(PlanController controller, Plan model, Level level, MapRenderer view, PlanHit[] hits) {
		// When aligned dimensions already exist, the command removes them instead
		for (DimensionLine existing : level.dimensions) {
			if (existing.isAligned()) {
				// A separate iterator does the removal, because removing inside the enclosing
				// for-each would break that iteration. The method returns right after, so the
				// outer loop never resumes.
				Iterator<DimensionLine> i = level.dimensions.iterator();

				while (i.hasNext()) {
					if (i.next().isAligned()) {
						i.remove();
					}
				}

				view.invalidate(true);
				return true;
			}
		}

		// Text size from the document, 15 when unset. It also sets how far the new lines sit from
		// their edge.
		int textSize = controller.document.getInt("defDimText", 15);
		BoundingBox dimBounds = new BoundingBox();
		List<DimensionLine> nearby = new ArrayList<>();

		for (Room room : level.rooms) {
			nearby.clear();
			// Only dimension lines whose local-to-offset box intersects the room's bounds are
			// kept, so each edge is checked against those alone.
			BoundingBox bbox = room.resolve(model, level);

			for (DimensionLine dim : level.dimensions) {
				dimBounds.reset();
				dimBounds.extend(dim.getLocalX(3), dim.getLocalY(3));
				dimBounds.extend(dim.getOffsetX(3), dim.getOffsetY(3));
				if (bbox.intersects(dimBounds)) {
					nearby.add(dim);
				}
			}

			edges:
			for (Edge edge : room.edges) {
				if (!edge.isLocked()) {
					// Skip edges that already carry a dimension in either direction
					for (DimensionLine di : nearby) {
						double dLocX = di.getLocalX(3);
						double dLocY = di.getLocalY(3);
						double dOffX = di.getOffsetX(3);
						double dOffY = di.getOffsetY(3);
						// A line matches when its local and offset points lie on the edge's start
						// and end, in either order.
						if (isNear(edge.start, dLocX, dLocY) && isNear(edge.end, dOffX, dOffY) || isNear(edge.end, dLocX, dLocY) && isNear(edge.start, dOffX, dOffY)) {
							continue edges;
						}
					}

					// A zero-length edge has no direction, so it gets no dimension.
					double elen = Geometry.length(edge.dx, edge.dy);
					if (elen == 0.0D) {
						continue;
					}
					// (vX, vY) is the edge's unit direction and (-vY, vX) its normal. The start
					// handle is moved twice the text size along that normal. For example, an edge
					// from (0,0) to (100,0) with text size 15 puts it at (0,30).
					double vX = edge.dx / elen;
					double offset = textSize;
					double vY = edge.dy / elen;
					DimensionLine dim = new DimensionLine(edge.start.posX, edge.start.posY, edge.end.posX, edge.end.posY, model, level, DefaultScale.DEFAULT, DimensionLine.Mode.DIMENSION, textSize);
					dim.handleStart.moveTo(null, edge.start.posX - vY * offset * 2.0D, edge.start.posY + vX * offset * 2.0D);
					dim.handleMid.moveTo(null, edge.start.posX, edge.start.posY);
					dim.setAligned(true);
					// Lines added here take part in the proximity scan of the rooms that follow.
					level.dimensions.add(dim);
				}
			}
		}

		view.invalidate(true);
		return true;
	}
}
