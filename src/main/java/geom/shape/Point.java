/*
 * A single fixed point: contains and intersect accept only positions at zero distance from it
 * within tolerance, and closestPoint always returns it.
 */
package geom.shape;

import app.core.Geometry;
import app.floorplan.edge.Vector3;

public class Point extends Shape {

    private final double x;
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The segment arguments are ignored; only out's current origin is tested, and out is returned
     * unchanged on a match.
     */
    @Override
    public Vector3 intersect(Vector3 out, double p, double p1, double s, double t, double e, double f) {
        double dist0 = Geometry.distance(out.originX, out.originY, x, y);
        if (Geometry.isZero(dist0)) {
            return out;
        } else {
            return null;
        }
    }

    @Override
    public boolean contains(double x, double y) {
        double dist = Geometry.distance(x, y, this.x, this.y);
        return Geometry.isZero(dist);
    }

    @Override
    public void closestPoint(Vector3 out, double x, double y) {
        out.setXY(this.x, this.y);
    }
}
