/*
 * Drags the end of a line segment from its current position. execute builds a tracker that moves
 * that end, using a selection layer made from the plan, the level, the line and the opposite end.
 * Each drag update searches from the end's current position to the pointer and sets the result as
 * the overlay. The line's handles are drawn as the preview. execute must run before any drag
 * update, because the tracker is created there.
 */
package app.command;

import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.LayerFactory;
import app.overlay.path.EndpointSegment;
import app.render.Canvas2;

public final class PlaceObjectCommand extends CurveDragCommand {
	private PathFinder<EndpointSegment.Coefficients> tracker;
	private final EndpointSegment element;

	public PlaceObjectCommand(final EndpointSegment handle, final Vector3 pos0) {
		super(pos0, handle.getX(), handle.getY());
		element = handle;
	}

	@Override
	public boolean isExclusive() {
		return true;
	}

	@Override
	public boolean execute(final PlanController context, final Plan document,
							final Level levelData, final MapRenderer renderer, final PlanHit... selection) {
		tracker = new PathFinder<EndpointSegment.Coefficients>(new EndpointSegment.Coefficients(element),
				LayerFactory.createSelectionLayer(document, levelData, element.line, element.getOpposite())) {
			@Override
			protected void moveTo(final EndpointSegment.Coefficients th, final double t, final double x1) {
				element.moveTo(th, t, x1);
			}

			@Override
			public boolean shouldStop() {
				// shouldStop turns true once the squared length is below 1, that is, once the line
				// is shorter than 1 unit.
				return element.line.getLengthSquared() < 1.0;
			}
		};
		return false;
	}

	@Override
	public boolean onDragStart(final PlanController context, final Plan document,
								final Level levelData, final MapRenderer renderer) {
		// The refresh flags are (false, true) here and (true, false) in onDragBegin. Unlike the
		// other drag commands shown, this method returns false.
		renderer.refresh(false, true);
		return false;
	}

	@Override
	protected void onDragBegin(final MapRenderer renderer) {
		renderer.refresh(true, false);
	}

	@Override
	public void onDragUpdate(final Plan document, final Level levelData, final MapRenderer renderer,
							  final double x1, final double y1) {
		renderer.setOverlay(tracker.search(element.getX(), element.getY(), x1, y1, renderer.scratchTrail));
		renderer.invalidate(false);
	}

	@Override
	public boolean drawPreview(final Canvas2 canvas, final Viewport t, final RenderStyle s) {
		element.line.drawHandles(canvas);
		return true;
	}
}
