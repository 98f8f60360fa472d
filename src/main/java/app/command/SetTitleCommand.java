/*
 * Copies a label's current display text into the plan title, shows a confirmation and reselects
 * the label.
 */
package app.command;

import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import pl.logic.houseplancreator.R;

public class SetTitleCommand extends EmptyCommand {

    private final StyledLabel item;

    public SetTitleCommand(StyledLabel item) {
        this.item = item;
    }

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hitBuffer) {
        // The text is resolved in the current draw mode and level, so the title matches what the
        // label shows at that moment.
        plan.setTitle(item.getDisplayText(RenderDefaults.drawMode, level));
        controller.showMessage(R.string.command_setTitle_toast, false);
        controller.applyStyle(PlanHit.forLabel(item, level), false);
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_setprimary;
    }

    @Override
    public int getLabel() {
        return R.string.command_setTitle;
    }
}
