/*
 * Moves a level one place up or down in the plan's level order and shows it, and it disables
 * itself at the top or bottom end.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import java.util.List;
import pl.logic.houseplancreator.R;

public final class LevelCommand extends EmptyCommand {

    private final boolean up;
    /**
     * Id of the level to shift; a negative value means the level passed to execute.
     */
    private final int level;

    public LevelCommand(int level, boolean up) {
        this.level = level;
        this.up = up;
    }

    @Override
    public boolean canRepeat() {
        return true;
    }

    @Override
    public int getIcon() {
        return up ? R.drawable.ic_action_up : R.drawable.ic_action_down;
    }

    @Override
    public int getLabel() {
        return up ? R.string.command_level_up : R.string.command_level_down;
    }

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] planHit) {
        int num = this.level < 0 ? level.getId() : this.level;

        // The level returned by shiftLevel is the one the renderer shows afterwards.
        Level newlevel = plan.shiftLevel(num, up);
        renderer.setSession(newlevel, false);

        controller.setChanged(true);
        renderer.invalidate(true);
        return true;
    }

    @Override
    public boolean isAvailable(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
        List<Level> list = plan.getLevels();
        Level middle = this.level < 0 ? level : plan.findLevel(this.level);

        // A plan with no levels offers no shift in either direction.
        if (list.isEmpty())
            return false;

        // Up is unavailable when the level is last in the list, and down when it is first. For
        // example, with levels [A,B,C], up is unavailable for C.
        return up ? !list.get(list.size() - 1).equals(middle) : !list.get(0).equals(middle);
    }
}
