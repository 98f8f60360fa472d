/*
 * Splits one edge at the point given by a PointSource. It then applies the change to the edge's
 * floor with no dimension anchor, selects the corner found at edge.end after the split, and
 * finishes at once.
 */
package app.command;

import app.drawing.MapRenderer;
import app.drawing.PointSource;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

public class SplitCommand extends EmptyCommand {
    private final Edge edge;
    private final PointSource sp;

    public SplitCommand(Edge edge, PointSource sp) {
        this.edge = edge;
        this.sp = sp;
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // The point is read at execution time, not when the command is built.
        double[] cp = sp.getPoint();
        edge.splitAt(cp, plan);
        level.applyChange(edge.getFloor(), DimensionLine.Anchor.NONE);
        owner.applyStyle(PlanHit.forCorner(edge.end, 0), false);
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_corner;
    }

    @Override
    public int getLabel() {
        return R.string.command_split;
    }
}
