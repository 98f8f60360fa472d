package app.command;

import app.core.Geometry;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.chart.shape.AbstractFurniture;

/**
 * Flip opening (door) horizontally or vertically
 */
public final class OpeningFlipTool extends CurveDragCommand {

	/**
	 * The low bit picks the first mirror flag.
	 */
	private static boolean isEvenStep(int i) {
		return (i % 2) == 0;
	}

	/**
	 * Bit 1 picks the second mirror flag, so steps 0 to 3 cover all four flag combinations.
	 */
	private static boolean isOddPair(int i) {
		return ((i / 2) % 2) != 0;
	}

	/**
	 * Finds the closest side of door in plan to (x,y) location and applies it.
	 */
	public static boolean snapToNearestSide(Opening door, double x, double y, 
			Plan floorPlan, Level level) {
		AbstractFurniture symbol = door.getGeometry(floorPlan, level).symbol;
		// search corners
		int count = door.getType() == Opening.DoorType.DOOR ? 8 : 4;
		int candidate = -1;
		boolean bestCandidate = door.use2DSymbol;
		double nearestDistance = Double.MAX_VALUE;
		for (int i = 0; i < count; ++i) {
			// the second half of the steps uses the other symbol
			if (i == 4) {
				door.use2DSymbol = !door.use2DSymbol;
			}
			Vector3 corner = symbol.frameFor(isEvenStep(i),
					isOddPair(i));
			double approxDist = Geometry.distanceSquared(corner.originX,
					corner.originY, x, y);
			if (approxDist < nearestDistance) {
				bestCandidate = door.use2DSymbol;
				candidate = i;
				nearestDistance = approxDist;
			}
		}
		// Returns setMirror's result so callers redraw only when it reports a change.
		door.use2DSymbol = bestCandidate;
		// modify settings
		return door.setMirror(isEvenStep(candidate),
				isOddPair(candidate));
	}

	private final Opening door;

	public OpeningFlipTool(Opening door, Vector3 loc) {
		super(loc, loc.originX, loc.originY);
		this.door = door;
	}

	@Override
	public boolean onDragStart(PlanController controller, Plan floorPlan, Level level, MapRenderer renderer) {
		// Openings that affect walls need the level outline cleared before flipping.
		if (door.getType().affectsWalls) {
			level.clearOutline();
		}
		renderer.invalidate(true);
		return true;
	}

	@Override
	public void onDragUpdate(Plan floorPlan, Level level, MapRenderer renderer, double x, double y) {
		if (snapToNearestSide(door, x, y, floorPlan, level)) {
			if (door.getType().affectsWalls) {
				door.invalidate();
			}
			renderer.invalidate(false);
		}
	}

	@Override
	public boolean isExclusive() {
		// Openings that affect walls cannot repeat.
		return !door.getType().affectsWalls;
	}

}
