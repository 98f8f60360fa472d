/*
 * Handler whose input callbacks do no work: a screen press reports false, drags and canvas presses
 * report true, and it is never repeatable. Subclasses such as MirrorCommand and SplitCommand put
 * their action in execute.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

public abstract class EmptyCommand extends AbstractHandler {

    @Override
    public boolean onPress(Plan plan, Level level, MapRenderer renderer, double wx, double wy, int sx, int sy) {
        return false;
    }

    @Override
    public boolean onDrag(Plan plan, Level level, MapRenderer renderer, double wx, double wy, int sx, int sy) {
        return true;
    }

    @Override
    public boolean onPress(PlanController owner, Plan plan, Level level, MapRenderer renderer, double cx, double cy) {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }
}
