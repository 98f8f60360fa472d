/*
 * Drags out a wall, either one passed in or a new one placed in the first room at the start point.
 * execute prepares a dimension tool over a fresh ChangeSet. Each drag update rebuilds the overlay
 * from that tool and applies the ChangeSet to the plan.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import pl.logic.houseplancreator.R;

public final class DrawRoomCommand extends CurveDragCommand {

    private Wall room;
    private PlanTool.ChangeSet dragState;
    private PlanTool dragger;

    public DrawRoomCommand(final double x, final double y) {
        super(x, y);
        room = null;
    }

    public DrawRoomCommand(final Wall wall, final Vector3 origin) {
        super(origin, wall.getStartX(), wall.getStartY());
        room = wall;
    }

    @Override
    public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer renderer, final PlanHit[] hits) {
        if (room == null) {
            // With no rooms there is nothing to attach the wall to, so a message is shown and true
            // is returned.
            if (level.getRoomCount() == 0) {
                controller.showMessage(R.string.plan_add_draw_no_rooms, true);
                return true;
            }
            // new item is centered on the start point inside the first room
            final Room parent = level.rooms.get(0);
            room = new Wall(parent, 0.0, 0.0, controller.document);
            // Position is relative to the parent's start and offset by half the scale and
            // thickness; a start at (500, 300), parent at (100, 100), scale 80 and thickness 20
            // give (360, 190).
            room.setPosition(getX() - parent.getStartX() - room.getScale() / 2.0, getY() - parent.getStartY() - room.getThickness() / 2.0);
            parent.addWall(room);
            setEnd(room.getStartX(), room.getStartY());
        }
        dragState = new PlanTool.ChangeSet();
        dragger = ToolFactory.defaultFactory.createDimTool(room, null).begin(plan, dragState, controller.document);
        return false;
    }

    @Override
    public boolean onDragStart(final PlanController controller, final Plan plan, final Level level, final MapRenderer renderer) {
        dragger.update(level);
        // If the renderer's layer is no longer this wall, the wall's style is applied and the
        // field is cleared.
        if (renderer.getLayer() != room) {
            controller.applyStyle(PlanHit.forWall(room), false);
            room = null;
        }
        renderer.invalidate(true);
        return true;
    }

    @Override
    public void onDragUpdate(final Plan plan, final Level level, final MapRenderer renderer, final double x, final double y) {
        renderer.setOverlay(dragger.buildShape(x, y, renderer.scratchTrail));
        dragState.apply(plan, level);
        renderer.invalidate(false);
    }
}
