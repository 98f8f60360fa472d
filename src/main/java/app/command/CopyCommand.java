/*
 * Runs a copy action on one element, or on the level when no element is given. If
 * AppServices.documents reports that element as editable, it shows a copy message. The static
 * isCopyable decides which plan items qualify for copying.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.XmlElement;
import app.chart.shape.Furniture;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import app.render.AppServices;
import pl.logic.houseplancreator.R;

public class CopyCommand extends EmptyCommand {
    private final XmlElement owner;

    public CopyCommand(final XmlElement owner) {
        this.owner = owner;
    }

    /**
     * Null and background furniture are not copyable; other furniture, StyledLabel and Room are,
     * and any other type is not.
     */
    public static boolean isCopyable(final Editable2 target) {
        if (target == null) {
            return false;
        }
        if (target instanceof Furniture) {
            return !((Furniture) target).isBackground();
        }
        return target instanceof StyledLabel || target instanceof Room;
    }

    @Override
    public boolean canRepeat() {
        return true;
    }

    @Override
    public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer renderer, final PlanHit[] hits) {
        // copies the given element, or the whole level when none is given
        if (AppServices.documents.isEditable(owner != null ? owner : level)) {
            controller.showMessage(R.string.clip_copy_message, false);
        }
        // Returns true whether or not the element was editable.
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.clip_copy;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_content_copy;
    }
}
