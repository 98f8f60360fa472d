/*
 * Drags one handle of a shape item. execute records the perimeter of a titled item and builds a
 * preview that forwards its moves to the handle and uses the handle's style shape as its solver.
 * Each drag update shows the preview's hit-test result as the overlay. onDragStart updates the
 * item with the handle-move action, normalizes the handle's coordinates and shifts the room
 * manager by the change in perimeter.
 */
package app.command;

import app.core.Geometry;
import geom.shape.Shape;
import app.floorplan.tools.VisibilityCalculator;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.chart.shape.CoordStructure;
import app.chart.shape.CoordStructure.PointHandle;

public final class MoveFurnitureCommand extends CurveDragCommand {

    private final CoordStructure item;
    private final PointHandle itemType;
    private PathFinder<Void> preview;
    /**
     * Holds the perimeter at execute time; it stays 0 for untitled items, which onDragStart also
     * skips.
     */
    private double initialOffset;

    public MoveFurnitureCommand(PointHandle itemType, CoordStructure item, double x, double y) {
        super(x, y, itemType.getX(), itemType.getY());
        this.itemType = itemType;
        this.item = item;
    }

    private static PathFinder<Void> createPreview(final PointHandle handle, VisibilityCalculator walls, final Shape shape) {
        return new PathFinder<Void>(null, walls) {

            @Override
            protected void moveTo(Void state, double x, double y) {
                handle.moveTo(state, x, y);
            }

            @Override
            public Shape createSolver() {
                return shape;
            }
        };
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        if (!Geometry.isBlank(item.getTitle())) {
            initialOffset = item.getPerimeter();
        }
        // The item's painter is passed as the walls argument only when the plan shows its grid;
        // otherwise the preview gets null.
        preview = createPreview(itemType, data.isShowGrid() ? item.createPainter(data, level, itemType) : null, item.getHandleStyle(itemType.index));
        return false;
    }

    @Override
    public boolean onDragStart(PlanController controller, Plan data, Level level, MapRenderer renderer) {
        item.update(level, Editable2.EditAction.MOVE_FURNITURE_HANLE);
        renderer.clearSelection();
        itemType.normalizeCoords();
        if (!Geometry.isBlank(item.getTitle()))
            level.roomManager.adjust(item.getTitle(), item.getPerimeter() - initialOffset);
        renderer.refresh(false, true);
        return false;
    }

    @Override
    protected void onDragBegin(MapRenderer renderer) {
        renderer.setSelection(item.getConnectors(itemType));
        renderer.refresh(true, false);
    }

    @Override
    public void onDragUpdate(Plan data, Level level, MapRenderer renderer, double x, double y) {
        renderer.setOverlay(preview.hitTest(x, y, renderer.scratchTrail));
        renderer.invalidate(false);
    }

    @Override
    public boolean isRepeatable() {
        // Whether the command can repeat follows the item's own draggable flag.
        return item.isDraggable();
    }
}
