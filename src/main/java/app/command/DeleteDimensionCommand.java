/*
 * Deletes one dimension line from its level, then resets the controller's applied style; the icon
 * and label give the delete action's resources.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

public class DeleteDimensionCommand extends EmptyCommand {

    private final DimensionLine dimension;

    public DeleteDimensionCommand(DimensionLine dimension) {
        this.dimension = dimension;
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        level.dimensions.remove(dimension);
        // The style reset comes after the removal, the same order the door delete command uses,
        // and execute then reports completion with true.
        controller.applyStyle(null, false);
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public int getLabel() {
        return R.string.command_deleteDim;
    }
}
