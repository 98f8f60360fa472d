/*
 * Drag tool that slides one end of a dimension line along a fixed track: the segment from the
 * line's local point 3 to its offset point 3, both captured at construction. begin must be called
 * before buildShape, because it snapshots the offset-point distances that each move uses to
 * rebuild the line. Each pointer position is projected onto the track and handed to the endpoint's
 * moveTo.
 */
package app.overlay.path;

import app.command.Settings2;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.tools.PlanTool;
import app.overlay.path.link.Connectable;

public class SegmentTool extends PlanTool {
    /**
     * Static output vector for the projection, shared by every instance and overwritten on each
     * buildShape.
     */
    private static final Vector3 origin = new Vector3(0.0d, 0.0d);
    private final double minY;
    private EndpointSegment.Coefficients coefficients;
    private final EndpointSegment segment;
    private final double minX;
    private final double maxX;
    private final double maxY;

    public SegmentTool(EndpointSegment __segment, DimensionLine b2dx) {
        this.segment = __segment;
        this.minX = b2dx.getLocalX(3);
        this.minY = b2dx.getLocalY(3);
        this.maxX = b2dx.getOffsetX(3);
        this.maxY = b2dx.getOffsetY(3);
    }

    public void update(Level b2d) {
    }

    public boolean isBlocking(Connectable obj, Plan dims, Level b2d) {
        return false;
    }

    public Vector3 buildShape(double __x2, double __y2, BoundingBox shape) {
        // The pointer is projected onto the track captured at construction, so later changes to
        // the line do not move the track during a drag.
        Geometry.projectOntoSegment(__x2, __y2, minX, minY, maxX, maxY, false, origin);
        this.segment.moveTo(this.coefficients, origin.originX, origin.originY);
        // Always returns null once the endpoint has been moved.
        return null;
    }

    /**
     * Reads the live end coordinates, so the position reflects the latest move.
     */
    public double[] getPosition() {
        double x;
        double y;
        if (this.segment.isFirst) {
            x = this.segment.line.startX;
            y = this.segment.line.startY;
        } else {
            x = this.segment.line.endX;
            y = this.segment.line.endY;
        }
        return PlanTool.toPoint(x, y);
    }

    public PlanTool begin(Plan viewports, PlanTool.ChangeSet changeSet, Settings2 flipBState) {
        this.coefficients = new EndpointSegment.Coefficients(this.segment);
        return this;
    }

    public void setState(int activeGuides, boolean isSliding) {
    }
}
