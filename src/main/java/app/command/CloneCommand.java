/*
 * Duplicates a level, either the given source or the current one, adds the copy to the plan and
 * switches the view to it.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class CloneCommand extends EmptyCommand {

    /**
     * Level to copy. When it is null, execute copies the level it is called with.
     */
    private final Level source;

    public CloneCommand(Level source) {
        this.source = source;
    }

    @Override
    public boolean canRepeat() {
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_clone;
    }

    @Override
    public int getLabel() {
        return R.string.command_stuff_clone;
    }

    @Override
    public boolean execute(final PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hitBuffer) {
        if (source != null) {
            level = source;
        }
        // The copy gets a default floor name from AddLevelCommand and ids from
        // IdGenerator.DEFAULT.
        String defName = AddLevelCommand.floorName(plan, level);
        Level newLevel = new Level(level, defName, IdGenerator.DEFAULT);
        // The level returned by addLevel is the one shown, not the object that was constructed.
        newLevel = plan.addLevel(newLevel, true);
        renderer.setSession(newLevel, true);
        renderer.invalidate(true);
        controller.setChanged(true);
        return true;
    }
}
