/*
 * Locks one styled label and then applies a style to the label's container bounds through the
 * controller. It finishes in a single execute call, which returns true.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import pl.logic.houseplancreator.R;

public final class LockCommand2 extends EmptyCommand {
    private final StyledLabel target;

    public LockCommand2(final StyledLabel target) {
        this.target = target;
    }

    @Override
    public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer renderer, final PlanHit[] hits) {
        target.setLocked(true);
        controller.applyStyle(target.getContainerBounds(), false);
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.command_lock_label;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_unlock;
    }
}
