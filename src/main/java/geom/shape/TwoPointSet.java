/*
 * Holds up to two points where two circles meet, built by create, with a null array standing for
 * the empty set. contains and intersect match a position against the stored points within
 * tolerance, and closestPoint picks the nearer one.
 */
package geom.shape;

import app.core.Geometry;
import app.floorplan.edge.Vector3;

public final class TwoPointSet extends Shape {
    private final double[] points;

    private TwoPointSet(double[] points) {
        this.points = points;
    }

    // Intersection of the circle of radius w1 around (ax, ay) with the circle of radius w2 around (bx, by).
    public static Shape create(double ax, double ay, double bx, double by, double w1, double w2) {
        double dx = bx - ax;
        double dy = by - ay;
        double d = Geometry.length(dx, dy);

        // For concentric circles, equal radii share the whole circle, so a Circle is returned;
        // otherwise the set is empty.
        if (Geometry.isZero(d)) {
            return Geometry.isZero(w1 - w2) ?
                    new Circle(ax, ay, w1) :
                    new TwoPointSet(null);
        }

        double[] points = new double[4];

        double cx;
        {
            double w1Sq = (w1 * w1);
            double w2Sq = (w2 * w2);

            // a is the distance from (ax, ay) along the centre line to the chord's midpoint, and h
            // is half the chord. Centres (0, 0) and (6, 0) with both radii 5 give a = 3 and h = 4,
            // so the points are (3, 4) and (3, -4).
            double a = (w1Sq - w2Sq + d * d) / (2.0 * d);
            cx = dx * a / d;
            double cy = dy * a / d;


            double h = Math.sqrt(w1Sq - a * a);
            double rx = -dy * h / d;
            double ry = dx * h / d;

            points[0] = ax + cx + rx;
            points[1] = ay + cy + ry;

            points[2] = ax + cx - rx;
            points[3] = ay + cy - ry;
        }
        return new TwoPointSet(points);
    }

    @Override
    public Vector3 intersect(Vector3 out, double p, double p1, double s, double t, double e, double f) {
        if (containsPoint(out)) {
            return out;
        } else {
            return null;
        }
    }

    @Override
    public boolean contains(double x, double y) {
        double[] points = this.points;
        if (points == null) {
            return false;
        }

        double dist = Geometry.lengthSquared(x - points[0], y - points[1]);
        if (Geometry.isZero(dist)) {
            return true;
        }

        dist = Geometry.lengthSquared(x - points[2], y - points[3]);
        return Geometry.isZero(dist);
    }

    @Override
    public void closestPoint(Vector3 out, double x, double y) {
        double[] points = this.points;
        // For the empty set, the query point is returned as it is.
        if (points == null) {
            out.setXY(x, y);
        } else {
            double dist0 = Geometry.distance(x, y, points[0], points[1]);
            // The test is strict, so on a tie the second point (index 2) is chosen.
            int index = dist0 < Geometry.distance(x, y, points[2], points[3]) ? 0 : 2;
            out.setXY(points[index], points[index + 1]);
        }
    }
}
