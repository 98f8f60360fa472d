package app.core;

import app.chart.shape.Furniture;
import app.chart.shape.ShapePlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * All furniture of a level, whichever room or group holds it.
 */
public class ObjectList extends ArrayList<Furniture> {
    /** Lowest first: the order in which stacked pieces (stair flights) are laid from the floor up. */
    public static final Comparator<ShapePlot> BY_DISTANCE = Comparator.comparingDouble(ShapePlot::getBottom);

    public List<Furniture> items() {
        return this;
    }
}
