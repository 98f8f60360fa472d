/*
 * Treats the shape as the segment from (minX, minY) to (maxX, maxY). intersect meets a query
 * segment with it, contains tests whether a point lies on it, and closestPoint projects onto it.
 * Every method reads the bounds through the protected getters, so a subclass can override them,
 * for instance after the zero-filled no-arg constructor.
 */
package geom.shape;

import app.core.Geometry;
import app.floorplan.edge.Vector3;

public class Box extends Shape {

    /**
     * Scratch buffers shared by every Box; intersect and contains read each result immediately
     * after filling it.
     */
    private final static Vector3 scratch = new Vector3(0, 0);
    private final static double[] scratchArr = new double[2];
    private final double maxY;
    private final double maxX;
    private final double minY;
    private final double minX;

    protected Box() {
        this.minX = 0;
        this.minY = 0;
        this.maxX = 0;
        this.maxY = 0;
    }

    public Box(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Returns the crossing of segment (bx, by)-(cx, cy) with the box segment, with z as its
     * distance from (ax, ay). Failing that, it returns the min corner if it lies on the query
     * segment, else null.
     */
    @Override
    public Vector3 intersect(Vector3 out, double ax, double ay, double bx, double by, double cx, double cy) {

        double[] result = scratchArr;
        boolean intersects = Geometry.intersectSegments(result, bx, by, cx, cy,
                this.getMinX(), this.getMinY(), this.getMaxX(), this.getMaxY(), false, 0);
        if (intersects) {
            out.setXYZ(result[0], result[1], Geometry.distance(result[0], result[1], ax, ay));
            return out;
        }
        Vector3 scratch1 = Box.scratch;
        Geometry.projectOntoSegment(this.getMinX(), this.getMinY(), bx, by, cx, cy, false, scratch1);
        // originZ is square-rooted before the zero test, so it is used as a squared distance.
        double dist = scratch1.originZ;
        if (Geometry.isZero(Math.sqrt(dist))) {
            out.setXYZ(this.getMinX(), this.getMinY(), Geometry.distance(this.getMinX(), this.getMinY(), ax, ay));
            return out;
        } else {
            return null;
        }
    }

    @Override
    public boolean contains(double x, double y) {
        double minX = this.getMinX();
        double minY = this.getMinY();
        double maxX = this.getMaxX();
        double maxY = this.getMaxY();
        Vector3 scratch1 = Box.scratch;
        // A point counts only when its projection onto the segment is at zero distance, within
        // Geometry.isZero's tolerance.
        Geometry.projectOntoSegment(x, y, minX, minY, maxX, maxY, false, scratch1);
        return Geometry.isZero(Math.sqrt(scratch1.originZ));
    }

    @Override
    public void closestPoint(Vector3 out, double x, double y) {
        Geometry.projectOntoSegment(x, y, this.getMinX(), this.getMinY(), this.getMaxX(), this.getMaxY(), false, out);
    }

    protected double getMinX() {
        return minX;
    }

    protected double getMaxX() {
        return maxX;
    }

    protected double getMinY() {
        return minY;
    }

    protected double getMaxY() {
        return maxY;
    }
}
