/*
 * A circle outline as a shape. contains accepts points on the circumference within tolerance,
 * closestPoint scales the offset from the centre out to the radius, and intersect finds where a
 * line meets the circle.
 */
package geom.shape;

import app.core.Geometry;
import app.floorplan.edge.Vector3;

public final class Circle extends Shape {

    private final double cx;
    private final double cy;
    private final double radius;

    public Circle(double cx, double cy, double radius) {
        this.cx = cx;
        this.cy = cy;
        this.radius = radius;
    }

    /**
     * Uses the infinite line through (s, t) and (e, f) and returns the meeting point nearer (p,
     * p1), with z as its squared distance. For centre (0, 0), radius 5 and a line from (-10, 3) to
     * (10, 3): dist1 = 60 / 20 = 3, d_lerp = 10 and h_sqrt = 4, giving (-4, 3) and (4, 3).
     */
    @Override
    public Vector3 intersect(Vector3 out, double p, double p1, double s, double t, double e, double f) {
        double a = e - s;
        double b = f - t;
        double c = (cx - s) * b - (cy - t) * a;

        double dist1 = Math.abs(c) / Geometry.length(a, b);

        if (dist1 > radius) {
            return null;
        }

        double d = Geometry.length(a, b);

        a /= d;
        b /= d;

        // These locals shadow the fields and hold the centre relative to (s, t).
        double cx = this.cx - s;
        double cy = this.cy - t;

        double d_lerp = a * cx + b * cy;
        double h_sqrt = Math.sqrt(radius * radius - dist1 * dist1);

        double px = s + (d_lerp - h_sqrt) * a;
        double py = t + (d_lerp - h_sqrt) * b;

        double qx = s + (d_lerp + h_sqrt) * a;
        double qy = t + (d_lerp + h_sqrt) * b;

        double distSq0 = Geometry.lengthSquared(px - p, py - p1);
        double distSq1 = Geometry.lengthSquared(qx - p, qy - p1);
        if (distSq0 < distSq1) {
            return out.setXYZ(px, py, distSq0);
        } else {
            return out.setXYZ(qx, qy, distSq1);
        }
    }

    @Override
    public boolean contains(double x, double y) {
        return Geometry.isZero(Geometry.lengthSquared(x - cx, y - cy) - (radius * radius));
    }

    @Override
    public void closestPoint(Vector3 out, double x, double y) {
        double dx = x - cx;
        double dy = y - cy;
        double scale = radius / Geometry.length(dx, dy);
        out.setXY(dx * scale + cx, dy * scale + cy);
    }
}
