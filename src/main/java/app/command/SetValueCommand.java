/*
 * Applies the repeated numeric input as the font size of dimension text and redraws.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.DimTextSettings;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

public final class SetValueCommand extends BaseCommand {
    private final DimTextSettings house;

    public SetValueCommand(DimTextSettings h) {
        house = h;
    }

    @Override public boolean isRepeatable() {
        return true;
    }

    @Override public boolean update(
            Plan store, Level config, MapRenderer sink,
            PlanController ctx, double q) {
        // The value is truncated toward zero, so 12.7 becomes 12.
        house.applyFontSize((int) q, ctx.document);
        sink.invalidate(false);
        return false;
    }
}
