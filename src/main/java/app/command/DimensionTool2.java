/*
 * Creates a dimension line or drags an existing one by its reference points. The point constructor
 * makes a new dimension on the first execute, and the other constructor wraps an existing one.
 * captureBounds copies six points of the dimension into static arrays that every instance shares.
 * The drag adapter built in execute reads those arrays as node offsets, and its IndexHolder limits
 * which target type each node may snap to. Each drag update passes the pointer to the adapter's
 * hit test and shows the result as the overlay.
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
import app.floorplan.tools.VisibilityCalculator;
import app.overlay.path.DefaultScale;
import app.overlay.path.DimensionLine;
import app.render.Canvas2;

public final class DimensionTool2 extends CurveDragCommand {
    /**
     * These arrays are overwritten by every captureBounds call, so they always hold the points of
     * the dimension captured last; nodes 0 to 5 of the adapter index them.
     */
    private static final double[] xCoords = new double[6], yCoords = new double[6];
    /**
     * Only the point constructor sets this to true, and onDragStart applies the dimension's style
     * only in that case.
     */
    private final boolean isNew;
    /**
     * This is assigned in execute and dereferenced in onDragUpdate, so execute must run before any
     * drag update.
     */
    private PathFinder<DimensionLine.Snapshot> dragAdapter;
    private DimensionLine dimension;

    public DimensionTool2(double startX, double startY) {
        super(startX, startY);
        isNew = true;
    }

    public DimensionTool2(DimensionLine dimension, Vector3 start) {
        super(start.originX, start.originY, 0.0, 0.0);
        this.dimension = dimension;
        captureBounds(dimension);
        isNew = false;
    }

    /**
     * Example: for x=50 and y=20, the line runs from (-50,20) to (150,20), the start handle moves
     * to (50,-20) and the mid handle to (50,20). The text size comes from the "defDimText"
     * setting, or 15 when that setting is absent. The dimension joins the level before its points
     * are captured.
     */
    public static DimensionLine createDimension(double x, double y, Plan plan, Level level, Settings2 settings) {
        var defaultLength = 100.0;
        var offset = 40.0;
        var dimension = new DimensionLine(x - defaultLength, y, x + defaultLength, y, plan, level, DefaultScale.DEFAULT, DimensionLine.Mode.DIMENSION, settings.getInt("defDimText", 15));
        dimension.handleStart.moveTo(null, x, y - offset);
        dimension.handleMid.moveTo(null, x, y);
        level.dimensions.add(dimension);

        captureBounds(dimension);
        return dimension;
    }

    private static PathFinder<DimensionLine.Snapshot> createDragAdapter(DimensionLine dimension, VisibilityCalculator layer) {
        // The adapter keeps a snapshot taken at creation, and moveTo hands that snapshot back to
        // the dimension.
        return new PathFinder<>(dimension.snapshot(), layer) {
            // One filter object is reused, and filterFor retargets it on every call, so a returned
            // filter reflects only the latest node asked for.
            final IndexHolder indexHolder = new IndexHolder();

            @Override
            public int nodeCount() {
                return 6;
            }

            @Override
            public NodeFilter filterFor(int node) {
                return indexHolder.withIndex(node);
            }

            @Override
            public double offsetX(int node) {
                return xCoords[node];
            }

            @Override
            public double offsetY(int node) {
                return yCoords[node];
            }

            @Override
            protected void moveTo(DimensionLine.Snapshot snapshot, double x, double y) {
                dimension.moveTo(snapshot, x, y);
            }
        };
    }

    /**
     * Node order: 0 is local point 0, 1 is offset point 0, 2 and 3 are the left and right guides,
     * and 4 and 5 are the two ends of the mid handle.
     */
    private static void captureBounds(DimensionLine dimension) {
        xCoords[0] = dimension.getLocalX(0);
        yCoords[0] = dimension.getLocalY(0);
        xCoords[1] = dimension.getOffsetX(0);
        yCoords[1] = dimension.getOffsetY(0);
        xCoords[2] = dimension.leftGuide.getX();
        yCoords[2] = dimension.leftGuide.getY();
        xCoords[3] = dimension.rightGuide.getX();
        yCoords[3] = dimension.rightGuide.getY();
        xCoords[4] = dimension.handleMid.getX1();
        yCoords[4] = dimension.handleMid.getY1();
        xCoords[5] = dimension.handleMid.getX2();
        yCoords[5] = dimension.handleMid.getY2();
    }

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // Only the first execute of a new tool creates the dimension at the press point and resets
        // the drag threshold; later calls reuse it.
        if(dimension == null) {
            dimension = createDimension(getX(), getY(), plan, level, controller.document);
            resetThreshold();
        }

        // A snapping layer is built only while the grid is shown; otherwise the adapter gets null.
        var layer = plan.isShowGrid() ? LayerFactory.createRelationLayer(plan, level, dimension) : null;
        dragAdapter = createDragAdapter(dimension, layer);
        return false;
    }


    @Override
    public boolean onDragStart(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
        if(isNew) controller.applyStyle(PlanHit.forDim(dimension, 0.0), false);
        renderer.invalidate(true);
        return true;
    }

    @Override
    public void onDragUpdate(Plan plan, Level level, MapRenderer renderer, double x, double y) {
        renderer.setOverlay(dragAdapter.hitTest(x, y, renderer.scratchTrail));
        renderer.invalidate(false);
    }

    @Override
    public boolean drawPreview(Canvas2 canvas, Viewport viewport, RenderStyle style) {
        dimension.drawHandles(canvas);
        return true;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    // Nodes 0 and 1 accept only target type 3, nodes 2 to 5 any other type.
    private static final class IndexHolder extends PathFinder.NodeFilter {
        private int index;

        private IndexHolder withIndex(int i) {
            index = i;
            return this;
        }

        @Override
        public boolean accepts(int targetType) {
            boolean ok;
            switch(index) {
                case 0, 1 -> ok = targetType == 3;
                case 2, 3, 4, 5 -> ok = targetType != 3;
                // filterFor passes its node index straight through, so any index outside 0 to 5
                // throws here.
                default -> throw new IllegalStateException();
            }
            return ok;
        }
    }

}
