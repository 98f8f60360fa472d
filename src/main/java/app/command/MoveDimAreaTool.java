/*
 * Lets the user move the mid or end handle of one dimension line. execute writes a DIM_SCOPE hit
 * into the first slot, whose nested command applies the dimension's style. It also switches the
 * renderer layer to the mid handle and builds a snapping layer when the grid is shown. A press
 * that lands on the overlay picks a control point, and dragging then moves that handle through an
 * adapter. Without a picked handle, presses and drags fall through to the base class. The hit
 * filter accepts only handles whose line is this dimension.
 */
package app.command;

import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.overlay.path.ControlPoint;
import app.overlay.path.DimensionLine;
import app.render.Canvas2;
import pl.logic.houseplancreator.R;

public final class MoveDimAreaTool extends BaseCommand {
    private final DimensionLine dimension;
    private final PlanHit.HitFilter dimHandleFilter;
    /**
     * This is null while the grid is hidden; execute builds it, and every adapter created on press
     * reuses it.
     */
    private VisibilityCalculator dimAdapter;

    /**
     * A null value sends drags to the base class; both press handlers reset it.
     */
    private PathFinder<Void> dragAdapter;

    public MoveDimAreaTool(DimensionLine dimension) {
        this.dimension = dimension;
        this.dimHandleFilter = new DimensionFilter(dimension);
    }

    private static PathFinder<Void> createAdapter(DimensionLine dimension, VisibilityCalculator layer, ControlPoint handle) {
        // The adapter carries no snapshot (a null Void), and moveTo forwards each position to the
        // chosen handle.
        return new PathFinder<>(null, layer) {
            @Override
            protected void moveTo(Void target, double x, double y) {
                handle.moveTo(target, x, y);
            }
        };
    }

    @Override
    public boolean onPress(PlanController controller, Plan plan, Level level, MapRenderer renderer, double x, double y) {
        // Clearing the adapter here keeps a later drag from moving a handle picked by an earlier
        // press.
        dragAdapter = null;
        return super.onPress(controller, plan, level, renderer, x, y);
    }

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // This overwrites the first entry of the caller's array, so hits needs at least one slot.
        hits[0] = PlanHit.create(PlanHit.HitType.DIM_SCOPE, new BaseHandler(), new NoCommand() {
            @Override
            public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
                controller.applyStyle(PlanHit.forDim(dimension, 0.0), true);
                return true;
            }
        });

        renderer.switchLayer(dimension.handleMid, true);
        dimAdapter = plan.isShowGrid() ? LayerFactory.createMarkerLayer(dimension, level, plan, renderer) : null;
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_drag;
    }

    @Override
    public PlanHit.HitType[] getFilter() {
        return new PlanHit.HitType[]{PlanHit.HitType.DIM_SCOPE};
    }

    @Override
    public int getLabel() {
        return R.string.command_moveDimArea;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    public boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int dx, int dy) {
        var adapter = dragAdapter;
        // With no handle picked, the drag is handled as the base class does.
        if(adapter == null) return super.onDrag(plan, level, renderer, x, y, dx, dy);
        renderer.setOverlay(adapter.hitTest(x, y, renderer.scratchTrail));
        renderer.invalidate(false);
        return false;
    }

    @Override
    public boolean drawOverlay(Canvas2 canvas, Viewport renderer, RenderStyle style) {
        dimension.drawHandles(canvas);
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public PlanHit.HitFilter getHitFilter() {
        return dimHandleFilter;
    }


    @Override
    public boolean onPress(Plan plan, Level level, MapRenderer renderer, double x, double y, int iX, int iY) {
        // The overlay is tested at the integer pointer coordinates with a PRESS action.
        var hit = renderer.buildOverlay(iX, iY, PlanHit.PointerAction.PRESS, null);
        if(hit == null) {
            dragAdapter = null;
            return super.onPress(plan, level, renderer, x, y, iX, iY);
        }
        var handle = hit.owner;
        if(handle instanceof ControlPoint marker) {
            // Only this dimension's mid and end handles get an adapter; any other control point
            // clears it.
            dragAdapter = (marker == dimension.handleMid || marker == dimension.handleEnd) ? createAdapter(dimension, dimAdapter, marker) : null;
        }
        return false;
    }

    @Override
    public Tool.Outcome onPointerMove(Plan plan, Level level, MapRenderer renderer, PlanController controller, PlanHit hit) {
        // Pointer movement is reported as handled without changing anything.
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    private static class DimensionFilter extends PlanHit.HitFilter {
        private final DimensionLine dimension;

        private DimensionFilter(DimensionLine dimension) {
            this.dimension = dimension;
        }

        @Override
        public boolean acceptsAll(ControlPoint handle) {
            // Matching is by identity of the handle's line.
            return handle.line == dimension;
        }
    }
}
