/*
 * Drag handle for the start or end of a dimension line. Moving it rewrites that end and then
 * rebuilds all four offset points xs/ys from signed distances captured earlier. A Coefficients
 * object must be built first, as SegmentTool.begin does, to snapshot each offset point's signed
 * distance from the baseline. The distances live in a static array that applyPosition reads
 * directly, so the Coefficients argument itself is not consulted, and the most recent construction
 * applies to every handle.
 */
package app.overlay.path;

import app.scene.ConstraintSolver;
import app.core.Geometry;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.PointSource;
import app.floorplan.edge.Vector3;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.floorplan.tools.VisibilityCalculator.Segment;
import app.floorplan.tools.VisibilityCalculator.Vertex;
import app.overlay.path.link.Connectable;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import lib.collections.CoordinateList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A draggable end of a dimension line. isFirst selects the (startX, startY) end over the
 * (endX, endY) end.
 */
public class EndpointSegment extends BaseHandler implements Editable2.Movable<EndpointSegment.Coefficients>, PointSource, Vertex, Connectable {
    public final DimensionLine line;
    public final boolean isFirst;

    public static class Coefficients {
        /**
         * Shared by all instances; each constructor overwrites every slot.
         */
        private static final double[] weights = new double[4];

        /**
         * Stores, for each offset point, its distance to the line through start and end, with the
         * sign set by isLeftOf: positive on one side, negative on the other.
         */
        public Coefficients( EndpointSegment __source) {
            for (int i = 0; i < weights.length; i++) {
                double mirrorDistance = Geometry.distanceToLine(__source.line.xs[i], __source.line.ys[i], __source.line.startX, __source.line.startY, __source.line.endX, __source.line.endY);
                boolean leftSide = Geometry.isLeftOf(__source.line.startX, __source.line.startY, __source.line.endX, __source.line.endY, __source.line.xs[i], __source.line.ys[i]);
                weights[i] = mirrorDistance * (leftSide ? 1 : -1);
            }
        }

        /**
         * Same signed distances, but every x coordinate (start, end and offset points) is first
         * passed through ConstraintSolver.mirror with b2dy, while y coordinates are kept.
         */
        public Coefficients(EndpointSegment b2dx, double b2dy) {
            double mirroredLeftX = ConstraintSolver.mirror(b2dy, b2dx.line.startX);
            double mirroredRightX = ConstraintSolver.mirror(b2dy, b2dx.line.endX);

            for (int i = 0; i < weights.length; i++) {
                double mirroredX = ConstraintSolver.mirror(b2dy, b2dx.line.xs[i]);
                double mirrorDistance = Geometry.distanceToLine(mirroredX, b2dx.line.ys[i], mirroredLeftX, b2dx.line.startY, mirroredRightX, b2dx.line.endY);
                boolean leftSide = Geometry.isLeftOf(mirroredLeftX, b2dx.line.startY, mirroredRightX, b2dx.line.endY, mirroredX, b2dx.line.ys[i]);
                weights[i] = mirrorDistance * (leftSide ? 1 : -1);
            }
        }
    }

    /**
     * Two unit segments from this end, one along x and one along y.
     */
    public Segment[] getEdges() {
        return new Segment[]{VisibilityCalculator.segmentFromSize(getX(), getY(), 1.0d, 0.0d, false, 0), VisibilityCalculator.segmentFromSize(getX(), getY(), 0.0d, 1.0d, false, 0)};
    }

    EndpointSegment(boolean __r2, DimensionLine b2dx) {
        this.isFirst = __r2;
        this.line = b2dx;
    }

    /**
     * Adds nothing, so in BrushStroke.refreshLinks an endpoint never removes other links.
     */
    public void collectNeighbors(Collection<Connectable> collection, Collection<Connectable> collection2, double dx, double dy) {
    }

    public void apply(Plan viewports, Level b2d, Viewport b2dpoint,  CoordinateList vec) {
        if (this.isFirst) {
            vec.add(this.line.startX);
            vec.add(this.line.startY);
            return;
        }
        vec.add(this.line.endX);
        vec.add(this.line.endY);
    }

    public double getX() {
        if (this.isFirst) {
            return this.line.startX;
        }
        return this.line.endX;
    }

    public double getY() {
        if (this.isFirst) {
            return this.line.startY;
        }
        return this.line.endY;
    }

    public int getLayer() {
        return 2;
    }

    /**
     * Squared distance, consistent with the other handles' distance methods.
     */
    public double distanceTo(Vector3 vec) {
        if (this.isFirst) {
            return Geometry.lengthSquared(vec.originX - this.line.startX, vec.originY - this.line.startY);
        }
        return Geometry.lengthSquared(vec.originX - this.line.endX, vec.originY - this.line.endY);
    }

    /**
     * The first end returns the line's rightGuide and the second its leftGuide.
     */
    public EndpointSegment getOpposite() {
        return this.isFirst ? this.line.rightGuide : this.line.leftGuide;
    }

    public void moveTo(Coefficients dimensionCoeffs, double x, double y) {
        applyPosition(dimensionCoeffs, x, y, true);
    }

    /**
     * Ignores all its arguments except dim and always returns a face tool for this handle and dim.
     */
    public PlanTool tryJoin(Connectable connectable, boolean z, DimensionLine dim, BrushStroke source, ToolFactory toolFactory) {
        return ToolFactory.defaultFactory.createFaceTool(this, dim);
    }

    public void applyPosition(Coefficients coefficients, double x, double y, boolean invalidate) {
        if (this.isFirst) {
            this.line.startX = x;
            this.line.startY = y;
        } else {
            this.line.endX = x;
            this.line.endY = y;
        }
        // Rebuilds each offset point at signed distance w along the baseline's unit normal from
        // the start point: (startX - w*ny, startY + w*nx). Example: start (0, 0), new end (0, 10)
        // gives n = (0, 1), so w = 2 places the point at (-2, 0).
        double dx = this.line.endX - this.line.startX;
        double dy = this.line.endY - this.line.startY;
        double distance = Geometry.length(dx, dy);
        // For a zero-length line the end is still moved, but the offset points, the aligned flag
        // and the invalidation are left untouched.
        if (!Geometry.isZero(distance)) {
            double nx = dx / distance;
            double ny = dy / distance;
            for (int i = 0; i < Coefficients.weights.length; i++) {
                this.line.xs[i] = this.line.startX - (Coefficients.weights[i] * ny);
                this.line.ys[i] = this.line.startY + (Coefficients.weights[i] * nx);
            }
            this.line.setAligned(false);
            if (invalidate) {
                this.line.invalidate();
            }
        }
    }

    /**
     * Returns a single marker at this handle's end.
     */
    public List<Painter> getDimensions(Plan dims, Level b2d, double b2dpoint) {
        List<Painter> dimensionPainters = new ArrayList();
        if (this.isFirst) {
            dimensionPainters.add(new MarkerPainter(this.line.startX, this.line.startY));
        } else {
            dimensionPainters.add(new MarkerPainter(this.line.endX, this.line.endY));
        }
        return dimensionPainters;
    }
}
