/*
 * Marks a label as primary and then selects it through the controller's applyStyle without
 * confirmation, so the canvas, selection handler and toolbar all show that label. The command also
 * reports a fixed icon and label resource.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import pl.logic.houseplancreator.R;

public final class SetPrimaryCommand extends EmptyCommand {
	private final StyledLabel item;

	public SetPrimaryCommand(final StyledLabel item) {
		this.item = item;
	}

	@Override
	public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer canvas, final PlanHit[] itemHit) {
		item.setPrimary(true);
		controller.applyStyle(PlanHit.forLabel(item, level), false);
		return true;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_setprimary;
	}

	@Override
	public int getLabel() {
		return R.string.command_setprimary;
	}
}
