/*
 * Base for drag commands built on OffsetDragCommand. A screen press stores its position relative
 * to the renderer's view offset, and world-space presses and drags go to the superclass; all of
 * these handlers return false. It never repeats, is always persistent, and is undoable only for
 * the ANY and VALUE triggers.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

public abstract class BaseCommand extends OffsetDragCommand {
    public BaseCommand() {
        // Passes zeros up; setOffset overwrites the inherited offsetX and offsetY on each screen
        // press.
        super(0, 0);
    }

    @Override
    public boolean onPress(PlanController owner, Plan plan, Level level, MapRenderer renderer, double cx, double cy) {
        super.onPress(owner, plan, level, renderer, cx, cy);
        return false;
    }

    @Override
    public boolean canRepeat() {
        return false;
    }

    public void setOffset(int x_, int y_, MapRenderer renderer) {
        // The stored offset is the screen coordinate minus the view offset truncated to int. For
        // example, a press at x 120 with a view offset of 20.7 gives 120 - 20 = 100.
        this.offsetX = x_ - (int) renderer.strategy.getOffsetX();
        this.offsetY = y_ - (int) renderer.strategy.getOffsetY();
    }

    @Override
    public boolean onDrag(Plan plan, Level level, MapRenderer renderer, double cx, double cy, int sx, int sy) {
        super.onDrag(plan, level, renderer, cx, cy, sx, sy);
        return false;
    }

    @Override
    public boolean onPress(Plan plan, Level level, MapRenderer renderer, double wx, double wy, int sx, int sy) {
        setOffset(sx, sy, renderer);
        return false;
    }

    @Override
    public boolean isUndoable(Tool.Trigger trigger) {
        return trigger == Tool.Trigger.ANY || trigger == Tool.Trigger.VALUE;
    }

    @Override
    public final boolean isPersistent() {
        return true;
    }
}
