/*
 * Removes a styled label by cutting its link to its container. It then passes null to the
 * controller's applyStyle and redraws the whole view.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import pl.logic.houseplancreator.R;

public final class DeleteCommand extends EmptyCommand {
	private final StyledLabel label;

	public DeleteCommand(final StyledLabel handle) {
		label = handle;
	}

	@Override
	public int getLabel() {
		return R.string.command_deleteLabel;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_delete;
	}

	@Override
	public boolean execute(final PlanController context, final Plan document,
	 	 final Level levelData, final MapRenderer renderer, final PlanHit... selection) {
		// The label object itself is untouched apart from this link, so it stays usable by whoever
		// holds it.
		label.setContainer(null);
		context.applyStyle(null, false);
		renderer.invalidate(true);
		return true;
	}
}
