/*
 * Lets the user drag a furniture handle while a room editor and change set from ToolFactory track
 * the changes. execute must run before any drag callback, because it creates the session and
 * editor that those callbacks dereference.
 */
package app.command;

import app.chart.shape.Furniture;
import app.drawing.LinearDimension;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;

/**
 * Drag-based editor for a placed {@link Furniture} item. Starts a {@link PlanTool.ChangeSet}
 * session on the execute() call, then on each drag update builds the shape via a
 * {@link PlanTool} editor and applies the session.
 */
public final class ItemEditTool extends CurveDragCommand {

    private final Furniture.Handle item;
    private PlanTool.ChangeSet session;
    private PlanTool editor;
    /**
     * Perimeter captured in execute, only for tagged items; for untagged items it stays 0 and is
     * never read.
     */
    private double startValue;

    public ItemEditTool(Furniture.Handle item, Vector3 ups) {
        super(ups, item.getX1(), item.getY1());
        this.item = item;
    }

    @Override
    public boolean execute(PlanController gc, Plan plan, Level level, MapRenderer renderer, PlanHit[] h) {
        if (item.getFurniture().hasTag()) {
            startValue = item.getFurniture().getPerimeter();
        }
        session = new PlanTool.ChangeSet();
        // The editor is created for the handle with both extra arguments null and is bound to this
        // session and the controller's document.
        editor = ToolFactory.defaultFactory.createRoomTool(item, null, null).begin(plan, session, gc.document);
        return false;
    }

    @Override
    public boolean onDragStart(PlanController gc, Plan plan, Level level, MapRenderer renderer) {
        if (item.getFurniture().hasTag()) {
            // Change in perimeter since execute; for example 400 then and 430 now passes 30 to the
            // level's room manager under the item's title.
            double dragDelta = item.getFurniture().getPerimeter() - startValue;
            level.roomManager.adjust(item.getFurniture().getTitle(), dragDelta);
        }
        renderer.clearSelection();
        // Selection is cleared before the editor updates, and the view is fully invalidated
        // afterwards.
        editor.update(level);
        renderer.invalidate(true);
        return true;
    }

    @Override
    protected void onDragBegin(MapRenderer renderer) {
        renderer.select(new LinearDimension(item));
    }

    @Override
    public void onDragUpdate(Plan plan, Level level, MapRenderer renderer, double worldX, double worldY) {
        renderer.setOverlay(editor.buildShape(worldX, worldY, renderer.scratchTrail));
        // The session is applied again after every shape rebuild, so the plan follows each drag
        // sample.
        session.apply(plan, level);
        renderer.invalidate(false);
    }

    @Override
    public boolean isExclusive() {
        return item.getFurniture().isEnabled2();
    }
}
