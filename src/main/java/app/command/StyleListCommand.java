/*
 * Applies a list of style commands to the plan. The element index by id is built once, and then
 * each command string is parsed, bound to that index and applied to the document and level in
 * array order. The command redraws everything and ends right away.
 */
package app.command;

import java.util.Map;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.colors.fills.Fill;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;

public class StyleListCommand extends EmptyCommand {
	private final String[] commands;

	public StyleListCommand(String[] commands) {
		this.commands = commands;
	}

	@Override
	public boolean execute(PlanController controller, Plan floorPlan, Level level, MapRenderer renderer, PlanHit[] hitTarget) {
		// run style lists
		Map<Integer, XmlElement> indexById = Fill.indexById(floorPlan);
		for (String comm: commands) {
			Fill.parse(comm).bind(indexById).apply(controller.document, level);
		}
		renderer.invalidate(true);
		return true;
	}
}
