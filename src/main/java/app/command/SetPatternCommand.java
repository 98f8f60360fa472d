/*
 * Toggles one Toggleable, redraws the whole renderer and finishes at once. Its label and icon are
 * fixed resources.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Toggleable;
import pl.logic.houseplancreator.R;

public final class SetPatternCommand extends EmptyCommand {
    private final Toggleable pattern;

    public SetPatternCommand(Toggleable pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // toggle is called on every execution, so running the command twice restores the first
        // state.
        pattern.toggle();
        renderer.invalidate(true);
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.command_setPattern;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_dash;
    }
}
