/*
 * Changes the orientation of one piece of furniture when executed. It invalidates the item,
 * reports a MIRROR edit to it for the level, redraws the whole renderer, and finishes at once.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;
import pl.logic.houseplancreator.R;

public final class MirrorCommand extends EmptyCommand {
    private final Furniture target;
    private final boolean horizontal;

    public MirrorCommand(Furniture target, boolean horizontal) {
        this.target = target;
        this.horizontal = horizontal;
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // The horizontal variant calls resetRotation; the other variant toggles the Y mirror flag
        // from its current isReversedY value.
        if (horizontal)
            target.resetRotation();
        else target.setMirrorY(!target.isReversedY());

        target.invalidate();
        target.update(level, Editable2.EditAction.MIRROR);
        renderer.invalidate(true);
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.command_mirror;
    }

    @Override
    public int getIcon() {
        // The icon follows the same flag as execute.
        return horizontal ? R.drawable.ic_action_flipx : R.drawable.ic_action_flipy;
    }
}
