/*
 * Keeps an axis-aligned rectangle as min and max x and y, and grows it point by point through
 * extend, which the include methods and ensureNonDegenerate all go through. A reset box holds
 * inverted bounds, with min at Double.MAX_VALUE and max at its negation, so the first extend sets
 * both min and max to that point. isEmpty detects this state from minX alone. The query methods
 * test points, boxes and segments against the current bounds, some with a margin, and report
 * center, size and aspect ratio.
 */
package app.drawing;

import app.core.Geometry;
import app.floorplan.edge.Vector3;

public class BoundingBox {
    /**
     * Built by the no-arg constructor, so it starts reset; isEmpty is true and includeBox ignores
     * it.
     */
    public static final BoundingBox EMPTY=new BoundingBox();
    /**
     * Bounds are inclusive; while reset, width and height overflow to negative infinity
     * (-MAX_VALUE minus MAX_VALUE).
     */
    protected double minX;
    protected double maxX;
    protected double maxY;
    protected double minY;

    public BoundingBox() {
        reset();
    }

    public BoundingBox(BoundingBox clone) {
        this.minX=clone.minX;
        this.maxX=clone.maxX;
        this.minY=clone.minY;
        this.maxY=clone.maxY;
    }

    private static double maxOf(double a, double b) {
        return a > b ? a: b;
    }

    private static double minOf(double a, double b) {
        return a < b ? a: b;
    }

    /**
     * Each bound is checked on its own, so on a reset box a first point such as (3, 4) becomes
     * both min and max on both axes, giving a zero-size box.
     */
    public void extend(double x, double y) {
        if (x < minX) {
            minX=x;
        }

        if (x > maxX) {
            maxX=x;
        }

        if (y < minY) {
            minY=y;
        }

        if (y > maxY) {
            maxY=y;
        }
    }

    public void includePoint(Vector3 p) {
        extend(p.originX, p.originY);
    }

    /**
     * The empty check matters because extending with the sentinel corners would push minX and minY
     * to -MAX_VALUE and maxX and maxY to MAX_VALUE, covering everything.
     */
    public void includeBox(BoundingBox b) {
        if (b.isEmpty()) {
            return;
        }

        extend(b.minX, b.minY);
        extend(b.maxX, b.maxY);
    }

    /**
     * Only the first two elements are read, as x then y, so the array needs at least two.
     */
    public void includeCoords(double[] coords) {
        extend(coords[0], coords[1]);
    }

    /**
     * Each side moves outward by amount, so a 10 by 4 box with amount 1 becomes 12 by 6; a
     * negative amount shrinks it.
     */
    public void expand(double amount) {
        minX-=amount;
        minY-=amount;
        maxX+=amount;
        maxY+=amount;
    }

    public void reset() {
        minY=minX=Double.MAX_VALUE;
        maxY=maxX=-Double.MAX_VALUE;
    }

    public boolean contains(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public boolean containsPoint(Vector3 p) {
        return p.originX >= minX && p.originX <= maxX && p.originY >= minY && p.originY <= maxY;
    }

    /**
     * The box is widened by margin on every side before the same inclusive test as containsPoint.
     */
    public boolean containsWithMargin(Vector3 p, double margin) {
        return p.originX >= minX - margin && p.originX <= maxX + margin &&
               p.originY >= minY - margin && p.originY <= maxY + margin;
    }

    /**
     * A zero width, as after a single point, is widened by 0.5 on each side, so x = 2 becomes 1.5
     * to 2.5. An empty box is returned unchanged.
     */
    public BoundingBox ensureNonDegenerate() {
        if (!isEmpty()) {
            if (getWidth() == 0.0D) {
                extend(minX - 0.5D, minY);
                extend(maxX + 0.5D, minY);
            }

            if (getHeight() == 0.0D) {
                // The same for a zero-height box around the old y.
                extend(minX, minY - 0.5D);
                extend(minX, maxY + 0.5D);
            }
        }

        return this;
    }

    public double getCenterX() {
        return (minX + maxX) / 2.0D;
    }

    public double getCenterY() {
        return (minY + maxY) / 2.0D;
    }

    public double getHeight() {
        return maxY - minY;
    }

    /**
     * With a zero height, floating-point division gives infinity, or NaN when the width is also
     * zero.
     */
    public double getAspectRatio() {
        return getWidth() / getHeight();
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public boolean isEmpty() {
        return minX == Double.MAX_VALUE;
    }

    /**
     * Inequalities are strict, so a box that shares any edge with b, including b itself, is not
     * inside.
     */
    public boolean isStrictlyInside(BoundingBox b) {
        return minX > b.minX && maxX < b.maxX && minY > b.minY && maxY < b.maxY;
    }

    /**
     * (a1, a2) and (b1, b2) are opposite corners in either order, sorted per axis with minOf and
     * maxOf. For example, corners (5, 0) and (1, 2) span x 1 to 5 and overlap a box with x 4 to 8.
     * Touching edges count as intersecting.
     */
    public boolean intersectsRect(double a1, double a2, double b1, double b2) {
        return !(maxOf(a1, b1) < minX || minOf(a1, b1) > maxX) &&
               !(maxOf(a2, b2) < minY || minOf(a2, b2) > maxY);
    }

    @Override
    public String toString() {
        return minX + ", " + minY + " ... " + maxX + ", " + maxY;
    }

    public boolean intersects(BoundingBox b) {
        // Quick routine to check if two bounding boxes intersect.
        if (b.minX > maxX) {
            return false;
        }

        if (b.maxX < minX) {
            return false;
        }

        if (b.minY > maxY) {
            return false;
        }

        return !(b.maxY < minY);
    }

    /**
     * b is grown by margin on every side before the same four separating tests; a margin of zero
     * matches intersects.
     */
    public boolean intersectsWithMargin(BoundingBox b, double margin) {
        // Quick routine to check if two bounding boxes intersect.
        if (b.minX - margin > maxX) {
            return false;
        }

        if (b.maxX + margin < minX) {
            return false;
        }

        if (b.minY - margin > maxY) {
            return false;
        }

        return !(b.maxY + margin < minY);
    }

    /**
     * Tests the given line segment against each edge of this box in turn
     * and returns the first non-null intersection result.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return the intersection with the first edge that the segment crosses,
     * or null if it crosses none.
     */
    public double[] findEdgeIntersections(double x1, double y1, double x2, double y2) {
        // Edges are tried in a fixed order: the minY edge, then the maxX, maxY and minX edges.
        // When the segment crosses two edges, the result comes from the earlier edge in that
        // order, not necessarily the one nearest (x1, y1).
        double[] edge=Geometry.intersectSegments(x1, y1, x2, y2, minX, minY, maxX, minY, true, 0.0);

        if (edge != null) {
            return edge;
        }

        edge=Geometry.intersectSegments(x1, y1, x2, y2, maxX, minY, maxX, maxY, true, 0.0);

        if (edge != null) {
            return edge;
        }

        edge=Geometry.intersectSegments(x1, y1, x2, y2, maxX, maxY, minX, maxY, true, 0.0);

        if (edge != null) {
            return edge;
        }

        return Geometry.intersectSegments(x1, y1, x2, y2, minX, maxY, minX, minY, true, 0.0);
    }
}
