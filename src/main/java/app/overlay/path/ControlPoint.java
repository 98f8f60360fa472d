/*
 * Handle for one offset point of a dimension line, chosen by index into the line's xs/ys arrays.
 * For hit-testing and visibility it exposes the segment from that point to the point plus the
 * geometry's (deltaX, deltaY). The getters read line.geometry's arrays, whereas moveTo writes
 * line.xs/ys, clears the aligned flag and invalidates the line.
 */
package app.overlay.path;

import app.core.Geometry;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.tools.VisibilityCalculator.Segment;
import lib.collections.CoordinateList;

public final class ControlPoint extends BaseHandler implements Editable2.Movable<Void>, Segment {
    public final DimensionLine line;
    public final int index;

    ControlPoint(DimensionLine b2dx, int b2dy) {
        this.line = b2dx;
        this.index = b2dy;
    }

    /**
     * Emits both segment ends as four coordinates: the offset point, then that point shifted by
     * the geometry delta.
     */
    public void apply(Plan viewports, Level b2d, Viewport b2dpoint,  CoordinateList pathExclusiveVec) {
        pathExclusiveVec.add(this.line.geometry.xs[this.index]);
        pathExclusiveVec.add(this.line.geometry.ys[this.index]);
        pathExclusiveVec.add(this.line.geometry.xs[this.index] + this.line.geometry.deltaX);
        pathExclusiveVec.add(this.line.geometry.ys[this.index] + this.line.geometry.deltaY);
    }

    /**
     * Squared distance from the vector's origin to the nearer of the two segment ends.
     */
    public double minDistance(Vector3 vec) {
        return Math.min(Geometry.distanceSquared(this.line.geometry.xs[this.index], this.line.geometry.ys[this.index], vec.originX, vec.originY), Geometry.distanceSquared(this.line.geometry.xs[this.index] + this.line.geometry.deltaX, this.line.geometry.ys[this.index] + this.line.geometry.deltaY, vec.originX, vec.originY));
    }


    /**
     * Squared distance from the vector's origin to the nearest point of the segment, which may lie
     * between the ends.
     */
    public double distanceToPoint(Vector3 vec) {
        return Geometry.distanceToSegmentSquared(vec.originX, vec.originY, this.line.geometry.xs[this.index], this.line.geometry.ys[this.index], this.line.geometry.xs[this.index] + this.line.geometry.deltaX, this.line.geometry.ys[this.index] + this.line.geometry.deltaY);
    }

    public void moveTo(Void p, double __x2, double __y2) {
        this.line.xs[this.index] = __x2;
        this.line.ys[this.index] = __y2;
        this.line.setAligned(false);
        this.line.invalidate();
    }

    public double getX1() {
        return this.line.geometry.xs[this.index];
    }

    public double getY1() {
        return this.line.geometry.ys[this.index];
    }

    public boolean allowsLayer(int i) {
        return true;
    }

    public boolean blocksLayer(int i) {
        return true;
    }

    /**
     * Index 0 maps to layer 3 and index 3 to layer 4; any other index throws, so handles for
     * indices 1 and 2 must not be asked for a layer.
     */
    public int getLayer() {
        if (this.index == 0) {
            return 3;
        }
        if (this.index == 3) {
            return 4;
        }
        throw new IllegalArgumentException();
    }

    public double getX2() {
        return this.line.geometry.xs[this.index] + this.line.geometry.deltaX;
    }

    public double getY2() {
        return this.line.geometry.ys[this.index] + this.line.geometry.deltaY;
    }

    public boolean isOpen() {
        return false;
    }
}
