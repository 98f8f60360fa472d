package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import pl.logic.houseplancreator.R;

/**
 * Command that does nothing and finishes at once; the flag says whether it keeps the current
 * selection when it starts.
 */
public class NoCommand extends EmptyCommand {
    private final boolean enabled;

    public NoCommand() {
        this(false);
    }

    public NoCommand(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.command_nocommand;
    }

    @Override
    public boolean canRepeat() {
        return enabled;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_accept;
    }

}
