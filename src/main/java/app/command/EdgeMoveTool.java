/*
 * Drags one edge of the plan. execute builds a single tool, either from the edge's chain when
 * shift is set or by joining the edge with no target, and gives it a fresh change set. Each drag
 * update rebuilds that tool's shape at the pointer, shows it as the overlay and applies the change
 * set. Starting a drag marks the tool as not repeatable.
 */
package app.command;

import app.core.Geometry;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;

/** Moves an edge */
public final class EdgeMoveTool extends CurveDragCommand {

	private final Edge edge;
	private final boolean reverse;
	private PlanTool activeLine;
	private boolean enabled = true;
	private PlanTool.ChangeSet dragState;

	public EdgeMoveTool(final Edge edge, boolean shift, Vector3 loc) {
		// The drag is anchored at the edge's start vertex.
		super(loc, edge.start.posX, edge.start.posY);
		this.edge = edge;
		this.reverse = shift;
	}

	@Override
	public boolean isRepeatable() {
		return enabled;
	}

	@Override
	public boolean execute(PlanController controller, Plan floorPlan, Level level, MapRenderer renderer, PlanHit[] hitTarget) {
		// With shift the whole chain moves through its own tool; without it the edge is joined
		// alone.
		activeLine = reverse
				? edge.chain.createTool(floorPlan)
				: edge.tryJoin(null, true, null, null, ToolFactory.defaultFactory);
		// If no tool can be built, the command ends before any drag starts.
		if (activeLine == null) {
			return true;
		}
		dragState = new PlanTool.ChangeSet();
		activeLine.begin(floorPlan, dragState, controller.document);
		return false;
	}

	@Override
	public boolean onDragStart(PlanController controller, Plan floorPlan, Level level, MapRenderer renderer) {
		// After a drag has begun, isRepeatable returns false.
		enabled = false;
		activeLine.update(level);
		renderer.setSelection(edge.getCatalog());
		renderer.invalidate(true);
		return true;
	}

	@Override
	protected void onDragBegin(MapRenderer renderer) {
		renderer.setSelection(Geometry.toSelection(edge.getNeighbors()));
	}

	@Override
	public void onDragUpdate(Plan floorPlan, Level level, MapRenderer renderer, double x, double y) {
		renderer.setOverlay(activeLine.buildShape(x, y, renderer.scratchTrail));
		// Applying the change set right after building the shape keeps the plan in step with the
		// overlay.
		dragState.apply(floorPlan, level);
		renderer.invalidate(false);
	}

}
