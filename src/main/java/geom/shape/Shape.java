/*
 * Base for the constraint shapes, which override intersect, contains and closestPoint;
 * containsPoint tests a vector's origin through contains.
 */
package geom.shape;

import app.floorplan.edge.Vector3;

public abstract class Shape {
    public abstract Vector3 intersect(Vector3 out, double p, double p1, double s, double t, double e, double f);

    public final boolean containsPoint(Vector3 point) {
        return contains(point.originX, point.originY);
    }

    public abstract boolean contains(double x, double y);

    public abstract void closestPoint(Vector3 out, double x, double y);
}
