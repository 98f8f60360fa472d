/*
 * The shape covering the whole plane: every point is contained, intersect returns out unchanged,
 * closestPoint returns the query point, and UNBOUNDED is a shared instance.
 */
package geom.shape;

import app.floorplan.edge.Vector3;

public final class Unbounded extends Shape {

    public final static Shape UNBOUNDED = new Unbounded();

    @Override
    public Vector3 intersect(Vector3 out, double p, double p1, double s, double t, double e, double f) {
        return out;
    }

    @Override
    public boolean contains(double x, double y) {
        return true;
    }

    @Override
    public void closestPoint(Vector3 out, double x, double y) {
        out.setXY(x, y);
    }
}
