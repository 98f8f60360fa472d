/*
 * Edits one end of a wall by dragging, through a slot tool from ToolFactory.defaultFactory.
 * execute creates the tool with a fresh ChangeSet and the owner's document. When the drag begins,
 * the wall is selected. Each drag update shows the tool's shape at the cursor as an overlay and
 * applies the change set to the plan. The drag callbacks use tool and changes, so execute must run
 * before them.
 */
package app.command;

import app.core.Geometry;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;

public final class PropertyEditCommand extends CurveDragCommand {
    private final Wall wall;
    private final Wall.WallEnd wallEnd;
    private PlanTool tool;
    private PlanTool.ChangeSet changes;

    public PropertyEditCommand(Wall wall, Wall.WallEnd wallEnd, Vector3 first) {
        // The first point and its origin coordinates are handed to CurveDragCommand.
        super(first, first.originX, first.originY);
        this.wall = wall;
        this.wallEnd = wallEnd;
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        tool = ToolFactory.defaultFactory.createSlotTool(wall, wallEnd).begin(plan, changes = new PlanTool.ChangeSet(), owner.document);
        // Returning false keeps the command active for the drag that follows.
        return false;
    }

    @Override
    public boolean onDragStart(PlanController owner, Plan plan, Level level, MapRenderer renderer) {
        tool.update(level);
        renderer.refresh(false, true);
        return false;
    }

    @Override
    protected void onDragBegin(MapRenderer renderer) {
        renderer.setSelection(Geometry.toSelection(wall));
        renderer.refresh(true, false);
    }

    @Override
    public void onDragUpdate(Plan plan, Level level, MapRenderer renderer, double cx, double cy) {
        // The shape is built into renderer.scratchTrail and shown as the overlay before the
        // changes are applied.
        renderer.setOverlay(tool.buildShape(cx, cy, renderer.scratchTrail));
        changes.apply(plan, level);
        renderer.invalidate(false);
    }
}
