/*
 * Drags an end control point of a path, index 0 or 3, from that point's position. execute builds a
 * tracker that moves the point, passing a highlight layer only while the grid is shown and null
 * otherwise. Each drag update hit-tests the pointer through the tracker and sets the result as the
 * overlay. The tracker exists only after execute, so execute must run before any drag update.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.overlay.path.ControlPoint;

public final class DimensionCommand extends CurveDragCommand {
	private final ControlPoint point;
	private PathFinder<Void> tracker;

	public DimensionCommand(final ControlPoint p, final Vector3 pos0) {
		super(pos0, p.getX1(), p.getY1());
		final int i = p.index;
		// Any other index, such as 1 or 2, is rejected with IllegalArgumentException before the
		// point is stored.
		if (i != 0 && i != 3) {
			throw new IllegalArgumentException();
		}
		point = p;
	}

	private static PathFinder<Void> createTracker(final ControlPoint point, final VisibilityCalculator f) {
		return new PathFinder<Void>(null, f) {
			@Override
			protected void moveTo(final Void th, final double x1, final double y1) {
				point.moveTo(th, x1, y1);
			}
		};
	}

	@Override
	public boolean isExclusive() {
		return true;
	}

	@Override
	public boolean execute(final PlanController context, final Plan document,
	 	 final Level levelData, final MapRenderer renderer, final PlanHit... selection) {
		final VisibilityCalculator f = document.isShowGrid() ? LayerFactory.createHighlightLayer(point, levelData) : null;
		tracker = createTracker(point, f);
		return false;
	}

	@Override
	protected boolean onDragStart(final PlanController context, final Plan document,
	 	 final Level levelData, final MapRenderer r) {
		r.invalidate(true);
		return true;
	}

	@Override
	public void onDragUpdate(final Plan document, final Level levelData, final MapRenderer r,
							 final double x1, final double y1) {
		r.setOverlay(tracker.hitTest(x1, y1, r.scratchTrail));
		r.invalidate(false);
	}
}
