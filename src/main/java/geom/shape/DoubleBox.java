/*
 * A shape made of two segments with the same run (width, height), one starting at (ax, ay) and one
 * at (bx, by). contains accepts a point on either segment. intersect tests a query segment against
 * whichever segment lies nearer the reference point. closestPoint projects onto the first segment
 * only.
 */
package geom.shape;

import app.core.Geometry;
import app.floorplan.edge.Vector3;

public class DoubleBox extends Shape {

    private final static Vector3 scratch = new Vector3(0, 0);
    private final static double[] scratchArr = new double[2];
    private final double ay;
    private final double ax;
    private final double by;
    private final double bx;
    private final double width;
    private final double height;

    public DoubleBox(double ax, double ay, double bx, double by, double width, double height) {
        this.ax = ax;
        this.ay = ay;
        this.bx = bx;
        this.by = by;
        this.width = width;
        this.height = height;
    }

    /**
     * The parameters ax, ay, bx and by shadow the fields, which are read through this. (ax, ay) is
     * the reference point and (bx, by)-(cx, cy) is the query segment.
     */
    @Override
    public Vector3 intersect(Vector3 out, double ax, double ay, double bx, double by, double cx, double cy) {

        double k_1 = Geometry.distanceToSegment(ax, ay, this.ax, this.ay, this.ax + width, this.ay + height);
        double k_2 = Geometry.distanceToSegment(ax, ay, this.bx, this.by, this.bx + width, this.by + height);

        // Test against whichever of the two boxes lies nearer to the reference point.
        boolean intersects;
        if (k_1 < k_2) {
            // Both branches fill the same static array, which is read back below as result.
            double[] scratchArr = DoubleBox.scratchArr;
            intersects = Geometry.intersectSegments(scratchArr, bx, by, cx, cy,
                    this.ax, this.ay, this.ax + width, this.ay + height, false, 0);
        } else {
            double[] scratchArr = DoubleBox.scratchArr;
            intersects = Geometry.intersectSegments(scratchArr, bx, by, cx, cy,
                    this.bx, this.by, this.bx + width, this.by + height, false, 0);
        }
        if (intersects) {
            double[] result = scratchArr;
            out.setXYZ(result[0], result[1], Geometry.distance(result[0], result[1], ax, ay));
            return out;
        }
        // With no crossing, out is returned without being rewritten if the reference point lies on
        // the query segment, and null is returned otherwise.
        Vector3 scratch1 = DoubleBox.scratch;
        Geometry.projectOntoSegment(ax, ay, bx, by, cx, cy, false, scratch1);
        double dist = scratch1.originZ;
        if (Geometry.isZero(Math.sqrt(dist))) {
            return out;
        } else {
            return null;
        }
    }

    @Override
    public boolean contains(double x, double y) {
        double ax = this.ax;
        double ay = this.ay;

        Vector3 scratch1 = DoubleBox.scratch;

        double squared_dist;
        // The first segment is tried first; the second is checked only when the point is not on
        // the first.
        Geometry.projectOntoSegment(x, y, ax, ay, ax + width, ay + height, false, scratch1);
        squared_dist = scratch1.originZ;
        if (Geometry.isZero(Math.sqrt(squared_dist))) {
            return true;
        } else {
            double ax1 = this.bx;
            double ay1 = this.by;

            Vector3 scratch2 = DoubleBox.scratch;
            Geometry.projectOntoSegment(x, y, ax1, ay1, ax1 + width, ay1 + height, false, scratch2);
            squared_dist = scratch2.originZ;
            return Geometry.isZero(Math.sqrt(squared_dist));
        }
    }

    @Override
    public void closestPoint(Vector3 out, double x, double y) {
        double ax = this.ax;
        double ay = this.ay;
        Geometry.projectOntoSegment(x, y, ax, ay, ax + this.width, ay + this.height, false, out);
    }
}
