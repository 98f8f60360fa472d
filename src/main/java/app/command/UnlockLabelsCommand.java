/*
 * Clears a room geometry's cached label data, applies that geometry's style through the controller
 * and requests a full redraw; execute always reports completion.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.measure.label.RoomGeometry;
import pl.logic.houseplancreator.R;

public final class UnlockLabelsCommand extends EmptyCommand {

    private final RoomGeometry labels;

    public UnlockLabelsCommand(RoomGeometry labels) {
        this.labels = labels;
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        // The cache is cleared first, ahead of the style call and redraw that follow.
        labels.clearCache();
        controller.applyStyle(labels.getStyle(), false);
        renderer.invalidate(true);
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_lock;
    }

    @Override
    public int getLabel() {
        return R.string.command_unlock_labels;
    }
}
