/*
 * Plan elements a dimension stroke can link to: one call gathers neighbouring candidates around a
 * point, and the other tries a join, which LinkUtils reads as failed when it returns null.
 */
package app.overlay.path.link;

import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;

import java.util.Collection;

public interface Connectable {
    void collectNeighbors(Collection<Connectable> candidates, Collection<Connectable> exclude, double sx, double sy);

    PlanTool tryJoin(Connectable target, boolean carry, DimensionLine anchor,
                     BrushStroke headStroke, ToolFactory factory);
}
