/*
 * Stores a 2D outline as a clipper path, growing its bounding box with each added point. overlaps
 * matches only when the value lies in the inclusive min/max range and the boxes intersect. Both
 * range ends start at 0 until their setters run.
 */
package app.render.mesh;

import app.core.PolygonUtils;
import app.drawing.BoundingBox;

// an outline with its bounding box and the range of values in which it applies.
public class Obstacle {
    private final de.lighti.clipper.Path points = new de.lighti.clipper.Path(4);
    private final BoundingBox bounds = new BoundingBox();
    private double maxValue, minValue;

    public void addPoint(double x, double y) {
        points.add(PolygonUtils.toPoint(x, y));
        bounds.extend(x, y);
    }

    de.lighti.clipper.Path getPoints() {
        return points;
    }

    /**
     * Both range ends are inclusive; the bounds parameter shadows the field, so this.bounds is the
     * outline's box.
     */
    boolean overlaps(double value, BoundingBox bounds) {
        return (value >= this.minValue && value <= this.maxValue) && this.bounds.intersects(bounds);
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }
}
