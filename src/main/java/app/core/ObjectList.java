/*
 * Gathers every piece of furniture on one level into a single list, next to the level's
 * background, and offers a filtered view of the pieces that cut patterns. The view holds no copy:
 * each walk or size call filters the list again, so it reflects later adds and removes.
 */
package app.core;

import app.chart.shape.Furniture;
import app.chart.shape.ShapePlot;
import app.floorplan.edge.PatternHost;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * All furniture of a level, whichever room or group holds it, and the level's background image.
 */
public class ObjectList extends ArrayList<Furniture> {
    /** Lowest first: the order in which stacked pieces (stair flights) are laid from the floor up. */
    public static final Comparator<ShapePlot> BY_DISTANCE = Comparator.comparingDouble(ShapePlot::getBottom);

    public Furniture background;

    /** The furniture that cuts patterns into the rooms, as a live view of this list. */
    public final Collection<PatternHost> patterns = new AbstractCollection<PatternHost>() {
        @Override
        public Iterator<PatternHost> iterator() {
            return ObjectList.this.stream().filter(PatternHost.class::isInstance).map(PatternHost.class::cast).iterator();
        }

        @Override
        public int size() {
            // Counts by filtering again, so each call costs a full pass over the list.
            return (int) ObjectList.this.stream().filter(PatternHost.class::isInstance).count();
        }
    };

    public List<Furniture> items() {
        return this;
    }
}
