/*
 * Sets one radius on every heatmap marker of the current level. execute stores the level and owner
 * for the callback. It averages the markers' radii (radii 2 and 4 give 3, and no markers gives 0)
 * and offers that value in a number dialog. onResult ignores values of 0 or below. Otherwise it
 * sets the radius on each marker and collects the heatmaps. It then switches the owner to a no-op
 * command before updating each heatmap with the radius action.
 */
package app.command;

import java.util.ArrayList;
import java.util.List;

import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;
import app.chart.shape.Heatmap;
import app.chart.shape.HeatmapMarker;
import app.render.Actions;
import app.render.AppServices;

/**
 * Sets the radius of all heatmap markers.
 */
public class RadiusTool extends EmptyCommand implements Actions.Callback<Double> {

    /**
     * Set in execute; onResult depends on execute having run first.
     */
    private Level model;
    private PlanController owner;

    @Override
    public boolean execute(PlanController owner, Plan model, Level data, final MapRenderer view, PlanHit[] result) {

        this.model = data;
        this.owner = owner;
        int heatmaps = 0;
        double totalRadius = 0;

        for (Furniture marker : data.furniture.items()) {
            if (!(marker instanceof HeatmapMarker)) {
                continue;
            }
            heatmaps += 1;
            totalRadius += ((HeatmapMarker) marker).getRadius();
        }
        AppServices.codec.showNumberInputDialog(null, heatmaps == 0? 0: totalRadius / heatmaps, RenderDefaults.drawMode, this);
        return true;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onResult(Double result) {

        if (result <= 0) {
            return;
        }
        List<Heatmap> source = new ArrayList<>();

        for (Furniture mark : model.furniture.items()) {
            if (mark instanceof HeatmapMarker) {
                ((HeatmapMarker) mark).setRadius(result);
            } else if (mark instanceof Heatmap) {
                source.add((Heatmap) mark);
            }
        }

        // The mode is reset before the heatmaps are updated.
        owner.setMode(new NoCommand());

        for (Heatmap item : source) {
            item.update(model, Editable2.EditAction.HEATMAP_SET_RADIUS);
        }
    }
}
