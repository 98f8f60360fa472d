/*
 * Duplicates a dimension line and shifts the copy sideways by the original's horizontal extent
 * plus 10. The copy is added to the level's dimensions and selected.
 */
package app.command;

import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DefaultScale;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

public final class CloneStuffCommand extends EmptyCommand {
    private final DimensionLine line;

    public CloneStuffCommand(DimensionLine line) {
        this.line = line;
    }

    @Override public boolean execute(
            PlanController ctx, Plan store, Level config,
            MapRenderer sink, PlanHit[] hits) {
        // The extent covers points 0 and 3, each at both its local and its offset position.
        BoundingBox box = new BoundingBox();
        box.extend(line.getLocalX(3), line.getLocalY(3));
        box.extend(line.getOffsetX(3), line.getOffsetY(3));

        box.extend(line.getLocalX(0), line.getLocalY(0));
        box.extend(line.getOffsetX(0), line.getOffsetY(0));

        DimensionLine n = new DimensionLine(line, config, DefaultScale.DEFAULT, IdGenerator.DEFAULT, false);
        // A box 40 wide moves the copy 50 along x and 0 along y, so it sits just beside the
        // original.
        n.moveTo(n.snapshot(), 10 + box.getWidth(), 0);
        config.dimensions.add(n);
        ctx.applyStyle(PlanHit.forDim(n, 0), false);
        return true;
    }

    @Override public int getIcon() {
        return R.drawable.ic_action_clone;
    }

    @Override public int getLabel() {
        return R.string.command_stuff_clone;
    }
}
