/*
 * Caches the rectangle a rotated label occupies, centred on the origin and padded on every side by
 * the label's half height. update rotates two corners by the label's angle; the other two are
 * their negations, so all four follow from x1, y1, x2 and y2. The corners are recomputed only when
 * width, height or angle change. draw, getCorners, extendBounds and appendCorners read these
 * cached corners, and draw also keeps one path per canvas platform.
 */
package app.measure.label;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.render.Canvas2;
import lib.collections.CoordinateList;

class RotatedBounds {
    // Shared scratch buffer for rotating corner points.
    private static final double[] POINT = new double[2];
    private final StyledLabel label;
    private Canvas2.PathBuilder path;
    private String pathOwner;
    private double lastWidth;
    private double lastHeight;
    private double angle;
    private double x1;
    private double y1;
    private double x2;
    private double y2;

    RotatedBounds(StyledLabel label) {
        this.label = label;
    }

    // Recomputes the two rotated corners; returns false if size and angle are unchanged.
    private boolean update(double right, double top) {
        if (this.lastWidth == right && this.lastHeight == top && this.angle == this.label.getAngle()) {
            return false;
        }
        this.lastWidth = right;
        this.lastHeight = top;
        this.angle = this.label.getAngle();
        double pad = this.label.getHalfHeight();
        // Adds padding to the half extents. For width 10, height 4, pad 1 and angle 0, the corners
        // become (-6,-3) and (6,-3), and their negations (6,3) and (-6,3) complete the rectangle.
        right = (right / 2.0d) + pad;
        top = (top / 2.0d) + pad;
        // POINT is static and shared by every instance, so the lock keeps two rotations from
        // interleaving.
        synchronized (POINT) {
            POINT[0] = -right;
            POINT[1] = -top;
            Geometry.rotate(POINT, 0.0d, 0.0d, this.angle);
            this.x1 = POINT[0];
            this.y1 = POINT[1];
            POINT[0] = right;
            POINT[1] = -top;
            Geometry.rotate(POINT, 0.0d, 0.0d, this.angle);
            this.x2 = POINT[0];
            this.y2 = POINT[1];
        }
        return true;
    }

    /**
     * tc and dc are taken relative to the label's centre. The point is rotated back by the cached
     * angle into the unrotated frame and tested against the padded half extents, edges included.
     */
    boolean contains(double tc, double dc, double width, double height, double angle) {
        boolean inside = false;
        double pad = this.label.getHalfHeight();
        double halfW = (width / 2.0d) + pad;
        double halfH = (height / 2.0d) + pad;
        synchronized (POINT) {
            POINT[0] = tc;
            POINT[1] = dc;
            Geometry.rotate(POINT, 0.0d, 0.0d, -this.angle);
            if (POINT[0] >= (-halfW) && POINT[0] <= halfW &&
                    POINT[1] >= (-halfH) && POINT[1] <= halfH) {
                inside = true;
            }
        }

        return inside;
    }

    void draw(Canvas2 cxt, double width, double height, boolean fill) {
        boolean newPath;
        if (this.path == null || !cxt.getPlatform().equals(this.pathOwner)) {
            this.path = cxt.createPath();
            this.pathOwner = cxt.getPlatform();
            newPath = true;
        } else {
            newPath = false;
        }
        // update is evaluated before newPath so the corners are refreshed even when a new path
        // forces a rebuild. With the operands swapped, short-circuiting would skip it.
        if (update(width, height) || newPath) {
            this.path.reset();
            this.path.moveTo(this.x1, this.y1);
            this.path.lineTo(this.x2, this.y2);
            this.path.lineTo(-this.x1, -this.y1);
            this.path.lineTo(-this.x2, -this.y2);
            this.path.close();
        }
        Canvas2.PathBuilder cliprect = this.path;
        if (fill) {
            cxt.fillPath(cliprect);
        } else {
            cxt.strokePath(cliprect);
        }
    }

    /**
     * ret needs at least four slots and receives only two corners; the other two are their
     * negations.
     */
    void getCorners(double[] ret, double width, double height) {
        update(width, height);
        ret[0] = this.x1;
        ret[1] = this.y1;
        ret[2] = this.x2;
        ret[3] = this.y2;
    }

    void extendBounds(double x, double y, double width, double height, BoundingBox bounds) {
        update(width, height);
        bounds.extend(x + this.x1, y + this.y1);
        bounds.extend(x + this.x2, y + this.y2);
        bounds.extend(x - this.x1, y - this.y1);
        bounds.extend(x - this.x2, y - this.y2);
    }

    /**
     * Appends eight values, the four corners in order around the rectangle, offset by tc and dc.
     */
    void appendCorners(double tc, double dc, double width, double height, CoordinateList list) {
        update(width, height);
        list.add(tc + this.x1);
        list.add(dc + this.y1);
        list.add(tc + this.x2);
        list.add(dc + this.y2);
        list.add(tc - this.x1);
        list.add(dc - this.y1);
        list.add(tc - this.x2);
        list.add(dc - this.y2);
    }
}
