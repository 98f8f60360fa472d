/*
 * Turns an edge into an open gap. The edge's owner is emptied and given one new HOLE opening
 * spanning the edge, and the hit slot is pointed at that hole so the caller gets it as the current
 * hit.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Edge;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import pl.logic.houseplancreator.R;

public class DeleteEdgeCommand extends EmptyCommand {

    private final Edge edge;

    public DeleteEdgeCommand(Edge edge) {
        this.edge = edge;
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        edge.getOwner().clear();
        // One size argument is the level height less the floor's raised-floor height, e.g. 280 -
        // 20 = 260; the id comes from the shared default generator.
        Opening hole = new Opening(IdGenerator.DEFAULT.next(), Opening.DoorType.HOLE,
                edge, edge.getScale(), 0, level.getHeight() - edge.getFloor().getRaisedFloorHeight(), 0, 2
        );
        edge.getOwner().add(hole, edge);
        edge.invalidate();
        hit[0] = PlanHit.forDoor(hole, 0);
        renderer.invalidate(true);
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public int getLabel() {
        return R.string.command_deleteEdge;
    }
}
