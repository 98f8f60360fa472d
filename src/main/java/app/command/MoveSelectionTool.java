/*
 * Draws a new dimension line with press and drag. execute stores the owner and whether it has
 * moves in progress, and fills result[0] with a hit that offers a cancel sub-command. The first
 * press overload creates a dimension and snaps its left guide to the visibility result around the
 * press. It also builds a drag handler for the right guide, which onDrag drives toward the
 * pointer. The owner press overload ends the drawing: it discards a line whose squared length is
 * below 1 or selects it. If moves were in progress, it stops them, as finish does.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import geom.shape.Unbounded;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.VisibilityCalculator;
import pl.logic.houseplancreator.R;

/**
 * Draws a new {@link DimensionLine}.
 */
public class MoveSelectionTool extends NoOpBaseCommand {

    private DimensionLine selection;
    private PathFinder<EndpointSegment.Coefficients> dragHandler;
    private boolean editing;
    /**
     * Kept from execute because the press overload that creates the dimension has no owner
     * parameter; execute must run first.
     */
    private PlanController owner;

    private VisibilityCalculator highlight;
    private final HatchState hatchState = new HatchState();

    /**
     * A node filter that rejects one index. It starts at 2, so only the first visibility pass
     * excludes node 2; afterwards -1 matches no non-negative node.
     */
    private static final class HatchState extends PathFinder.NodeFilter {

        int excludedIndex = 2;
        
        @Override
        public boolean accepts(int node) {
            return node != excludedIndex;
        }
    }
    

    @Override
    public boolean execute(PlanController owner, Plan model, Level data, MapRenderer view, PlanHit[] result) {
        this.owner = owner;
        // Records whether moves were already in progress, so that the owner press and finish stop
        // them only in that case.
        editing = owner.hasMoves();
        // Requires the caller's array to have at least one slot.
        result[0] = new PlanHit(0.0, PlanHit.HitType.DRAWING_DIM, new BaseHandler(),
            new Tool[] {
                new NoCommand() {
                    @Override
                    public boolean execute(PlanController owner, Plan model, Level data, MapRenderer view, PlanHit[] result) {
                        // The cancel entry clears the selection.
                        owner.applyStyle(null, true);
                        return true;
                    }

                    @Override
                    public boolean isRepeatable() {
                        return true;
                    }

                    @Override
                    public int getIcon() {
                        return R.drawable.ic_action_remove;
                    }

                    @Override
                    public int getLabel() {
                        return android.R.string.cancel;
                    }
                }
            }
        );
        return false;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    public boolean onPress(Plan model, Level data, MapRenderer view, double x, double y, int what, int when) {

        // Created at (0, 0); the press point is applied to the left guide below.
        selection = DimensionTool2.createDimension(
            0.0, 0.0, model, data, owner.document
        );
        highlight = LayerFactory.createSelectionLayer(model, data, selection, null);

        VisibilityCalculator.VisibilityResult result = new VisibilityCalculator.VisibilityResult();
        result.originX = x;
        result.originY = y;
        // With no selection layer, the result keeps the raw press point as the left end.
        if (highlight != null) {
            highlight.computeVisibility(result, view.scratchTrail, hatchState, Unbounded.UNBOUNDED);
        }

        selection.leftGuide.moveTo(new EndpointSegment.Coefficients(selection.leftGuide), result.originX, result.originY);
        dragHandler = new PathFinder<EndpointSegment.Coefficients>(
            new EndpointSegment.Coefficients(selection.rightGuide),
            LayerFactory.createSelectionLayer(model, data, selection, selection.leftGuide)
        ) {
            @Override
            public boolean shouldStop() {
                // Stops the search while the line is shorter than one unit.
                return selection.getLengthSquared() < 1.0;
            }

            @Override
            protected void moveTo(EndpointSegment.Coefficients coefficients, double x, double y) {
                selection.rightGuide.moveTo(coefficients, x, y);
            }
        };
        hatchState.excludedIndex = -1;
        return false;
    }

    @Override
    public boolean onDrag(Plan model, Level data, MapRenderer view, double x, double y, int what, int when) {

        // Drags that come before any creating press are ignored.
        if (selection == null) {
            return false;
        }
        // Searches from the right guide's current position to the pointer, so the end moves along
        // a path rather than jumping.
        view.setOverlay(dragHandler.search(selection.rightGuide.getX(), selection.rightGuide.getY(), x, y, view.scratchTrail));
        view.invalidate(false);
        return false;
    }

    /**
     * Selects the finished dimension, or discards it when it is shorter than one unit.
     */
    @Override
    public boolean onPress(PlanController owner, Plan model, Level data, MapRenderer view, double x, double y) {

        if (selection == null) {

            owner.applyStyle(null, true);

        } else if (selection.getLengthSquared() < 1.0) {

            data.dimensions.remove(selection);
            view.invalidate(true);

        } else {

            owner.applyStyle(PlanHit.forDim(selection, 0.0), true);
        }

        if (editing) {
            owner.stopMoves();
        }
        return true;
    }

    @Override
    public void finish(Level data, PlanController view) {
        if (editing) {
            view.stopMoves();
        }
    }
}
