/*
 * Base for render targets that only react to time. adjust forwards each timestamp to onTick, apply
 * does nothing, and getPainter returns null. period is stored for subclasses to use.
 */
package app.floorplan.tools;

import app.drawing.ItemPainter;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Renderable;

public abstract class TimedAction implements Renderable.Target {
    protected final int period;

    public TimedAction(int period) {
        this.period = period;
    }

    @Override
    public void apply(Level level) {
    }

    @Override
    public void adjust(double timestamp, Plan plan, Level level) {
        onTick(timestamp, level);
    }

    @Override
    public ItemPainter getPainter() {
        return null;
    }

    protected abstract void onTick(double timestamp, Level level);
}
