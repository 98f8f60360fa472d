/*
 * A drag tool that sets the renderer strategy's offset to the drag delta minus a fixed offset. It
 * repeats, cannot be undone and runs exclusively.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

public class OffsetDragCommand extends NoOpBaseCommand {

    // subtracted from the drag position before it is applied
    protected int offsetX, offsetY;

    public OffsetDragCommand(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int dx, int dy) {
        // For example, a drag delta of (30,5) with a fixed offset of (10,0) gives a strategy
        // offset of (20,5).
        dx = dx - offsetX;
        dy = dy - offsetY;
        renderer.strategy.setOffset(dx, dy);
        // Each drag step redraws with invalidate(false), while a press uses invalidate(true).
        renderer.invalidate(false);
        return false;
    }

    @Override
    public boolean onPress(PlanController controller, Plan plan, Level level, MapRenderer renderer, double px, double py) {
        renderer.invalidate(true);
        return true;
    }

    @Override
    public boolean canRepeat() {
        return true;
    }

    @Override
    public boolean isUndoable(Tool.Trigger fromKeyboard) {
        return false;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
