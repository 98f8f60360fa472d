/*
 * Turns a stroke collected by the base drawing tool into line items. onPress cleans the points and
 * anchors each one to the nearest edge within a squared tolerance. When both ends of a segment are
 * anchored, it draws a line between anchor positions, taken from adjacent edges in turn until a
 * pair does not cross existing routes. A segment with one or no anchor gets a line whose anchored
 * end sits on its edge and whose free end stays at the stroke point. Zero-length segments are
 * skipped in both passes. A single resulting line is selected; otherwise the selection is cleared.
 */
package app.command;

import java.util.ArrayList;
import java.util.List;

import app.core.Geometry;
import app.floorplan.tools.ShapeBuilder.Edge;
import app.editor.snap.RouteSegmentIndex;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.chart.shape.CoordStructure;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;

public class PolylineTool extends RoomDrawTool {

    private final LineItem.Pattern pattern;
    private final PlanHit.HitType annotation;

    public PolylineTool(RoomDrawTool.Listener listener) {
        super(listener);
        this.pattern = null;
        this.annotation = null;
    }

    /**
     * Uses the document-based line constructor with the given style when no fixed pattern was set.
     */
    private LineItem newLine(Level model, PlanController owner, LineItem.Style pattern) {

        return this.pattern == null?
            new LineItem(model.furnitureList, owner.document, pattern):
            new LineItem(model.furnitureList, this.pattern);
    }

    /**
     * Returns the best anchor, or null when nothing is close enough. An edge's start point within
     * tolerance wins outright, shrinks the tolerance and sets nearest to 0, which blocks plain
     * projections from later edges. Otherwise the point is projected onto the edge. Among that
     * edge's neighbour segments, the one closest to the projection parameter is chosen, judged
     * against nearest over the edge length. If no neighbour qualifies, the plain projection is
     * kept when its originZ beats nearest.
     */
    static EdgeAnchor nearestHit(RouteSegmentIndex grid, double[] coordinate, double tolerance) {

        double nearest = tolerance, distance;
        EdgeAnchor result = null;
        // A static Vector3 used as the projection output, overwritten on every call.
        Vector3 coords = ORIGIN;

        for (Edge edge : grid.segments) {

            distance = Geometry.distanceSquared(coordinate[0], coordinate[1], edge.getX1(), edge.getY1());
            if (distance <= tolerance) {

                result = new EdgeAnchor(edge);
                tolerance = distance;
                nearest = 0.0;
                continue;
            }
            if (!Geometry.projectOntoSegment(coordinate[0], coordinate[1], edge.getX1(), edge.getY1(), edge.getX2(), edge.getY2(), true, coords) || !(coords.originZ < tolerance)) {
                continue;
            }
            // Scales the threshold by the edge length so neighbour candidates are compared in the
            // parameter's units.
            distance = nearest / Geometry.length(edge.dx(), edge.dy());
            RouteSegmentIndex.SegmentDistance segment = null;

            for (RouteSegmentIndex.SegmentDistance candidate : grid.getNeighbors(edge)) {

                // Squared gap between a neighbour's distance and the projection parameter; the
                // smallest gap below the threshold wins.
                double test = Math.pow(candidate.distance - coords.weight, 2.0);

                if (test < distance) {

                    distance = test;
                    segment = candidate;
                }
            }
            if (segment == null) {

                if (coords.originZ < nearest) {

                    nearest = coords.originZ;
                    result = new EdgeAnchor(edge, coords.weight);
                }
            } else if (distance * Geometry.length(edge.dx(), edge.dy()) < tolerance) {

                tolerance = distance * Geometry.length(edge.dx(), edge.dy());
                nearest = 0.0;
                result = new EdgeAnchor(edge, segment);
            }
        }
        return result;
    }

    @Override
    protected PlanHit.HitType getMode() {
        return annotation == null? PlanHit.HitType.DRAWING_ANNOTATION: annotation;
    }

    @Override
    public boolean onPress(PlanController owner, Plan model, Level data, MapRenderer view, double x, double y) {

        RouteSegmentIndex grid = new RouteSegmentIndex(model, data, null);
        // Anchor tolerance, compared with squared distances in nearestHit. For example,
        // defaultZoom 4 gives 16.
        double walls = Plan.defaultZoom * 4.0;
        removeFlatPoints(false, -0.8);
        alignAxes(false);
        removeClosePoints(100.0, false);
        // Compact mode also snaps the points to a step of sqrt(defaultZoom) * 1.5 (3 when
        // defaultZoom is 4) and removes flat points again.
        if (RenderDefaults.compactMode) {

            snapToGrid(Math.sqrt(Plan.defaultZoom) * 1.5);
            removeFlatPoints(false, -0.8);
        }

        EdgeAnchor[] anchors = new EdgeAnchor[points.size()];
        int u = 0;

        for (double[] coords : points) {

            anchors[u] = nearestHit(grid, coords, walls);
            u += 1;
        }

        List<CoordStructure> multilines = new ArrayList<>();
        LineItem.Style style = pattern == null? LineItem.Style.of(owner.document.getInt("defLinePattern", LineItem.Style.SOLID.code)): pattern.style;
        // Squared half grid size, passed to the crossing test. For example, gridSize 10 gives 25.
        double length = Math.pow(model.gridSize / 2.0, 2.0);
        double[] anchor = new double[2];
        double[] end = new double[2];

        for (int anchorIndex = 1; anchorIndex < points.size(); anchorIndex++) {

            double[] startCoords = points.get(anchorIndex - 1);
            double[] endCoords = points.get(anchorIndex);

            if (Geometry.isZero(startCoords[0] - endCoords[0]) && Geometry.isZero(startCoords[1] - endCoords[1])) {
                continue;
            }
            EdgeAnchor startAnchor = anchors[anchorIndex-1], endAnchor = anchors[anchorIndex];

            // One or both may be null.
            if (startAnchor != null && endAnchor != null) {

                CoordStructure childItem = newLine(data, owner, style);
                multilines.add(childItem);

                // Only indices valid on both anchors are tried. The first pair that does not cross
                // an existing route ends the loop; if every pair crosses, the last pair tried is
                // used.
                int points = Math.min(startAnchor.pointCount(), endAnchor.pointCount());
                for (int pointIndex = 0; pointIndex < points; pointIndex += 1) {

                    startAnchor.fillPoint(pointIndex, anchor);
                    endAnchor.fillPoint(pointIndex, end);

                    if (!RouteSegmentIndex.crossesRoute(anchor[0], anchor[1], end[0], end[1], data, length, multilines)) {
                        break;
                    }
                }
                childItem.createHandle(0).moveTo(null, anchor[0], anchor[1]);
                childItem.createHandle(1).moveTo(null, end[0], end[1]);
                // Lines from this pass go into multilines before the next segment, so later
                // crossing tests see them.
                FurniturePlacementCommand.placeAt(childItem, data);
            }
        }
        for (int anchorIndex = 1; anchorIndex < this.points.size(); anchorIndex++) {

            double[] startCoordinate = points.get(anchorIndex - 1);
            double[] endCoordinate = points.get(anchorIndex);

            if (Geometry.isZero(startCoordinate[0] - endCoordinate[0]) && Geometry.isZero(startCoordinate[1] - endCoordinate[1])) {
                continue;
            }
            EdgeAnchor startAnchor = anchors[anchorIndex-1];
            EdgeAnchor endAnchor = anchors[anchorIndex];

            if (startAnchor != null && endAnchor != null) {
                continue;
            }
            CoordStructure startIndicator = newLine(data, owner, style);
            // After the first pass, multilines only decides whether exactly one line was made, so
            // additions stop at two.
            if (multilines.size() < 2) {

                multilines.add(startIndicator);
            }
            CoordStructure.PointHandle drag0 = startIndicator.createHandle(0);
            CoordStructure.PointHandle drag1 = startIndicator.createHandle(1);

            if (startAnchor != null) {

                startAnchor.attachTo(startIndicator.createHandle(0));
            } else {
                drag0.moveTo(null, startCoordinate[0], startCoordinate[1]);
            }
            if (endAnchor != null) {

                endAnchor.attachTo(startIndicator.createHandle(1));

            } else {

                drag1.moveTo(null, endCoordinate[0], endCoordinate[1]);
            }
            FurniturePlacementCommand.placeAt(startIndicator, data);
        }
        // A line is selected only when exactly one was produced; otherwise the selection is
        // cleared.
        owner.applyStyle(multilines.size() == 1? PlanHit.forFurniture((Furniture) multilines.get(0), 0.0): null, false);
        view.invalidate(true);
        return true;
    }

    private final static Vector3 ORIGIN = new Vector3(0.0, 0.0);

    /**
     * Anchors a stroke point to an edge in one of three ways: the edge start (fraction 0), a
     * fraction along the edge, or a neighbour segment's projection. Positions are always taken
     * from the edge's adjacent list, not from the edge itself.
     */
    private static class EdgeAnchor {

        private final Edge edge;
        private final double fraction;
        private final RouteSegmentIndex.SegmentDistance segment;
        /**
         * Static and shared by all anchors; it is overwritten by each segment projection.
         */
        private static final double[] SCRATCH = new double[2];
        /**
         * Set by fillPoint and reused by attachTo, so attachTo places the handle on the last
         * adjacent edge filled, or on index 0 if fillPoint never ran.
         */
        private int index;

        private EdgeAnchor(Edge edge) {
            this.edge = edge;
            this.fraction = 0.0;
            this.segment = null;
        }

        private EdgeAnchor(Edge edge, double fraction) {
            this.edge = edge;
            this.fraction = fraction;
            this.segment = null;
        }

        private EdgeAnchor(Edge edge, RouteSegmentIndex.SegmentDistance segment) {
            this.edge = edge;
            this.fraction = segment.distance;
            this.segment = segment;
        }

        void fillPoint(int index, double[] result) {

            this.index = index;
            final Edge adjacent = edge.adjacent.get(index);

            if (segment == null) {

                // Linear interpolation along the adjacent edge. For example, start (0, 0), dx 10,
                // dy 0 and fraction 0.25 give (2.5, 0).
                result[0] = adjacent.getX1() + adjacent.dx() * fraction;
                result[1] = adjacent.getY1() + adjacent.dy() * fraction;

            } else {
                segment.fillProjection(edge.adjacent.get(index), index, SCRATCH);
                result[0] = SCRATCH[0];
                result[1] = SCRATCH[1];
            }
        }

        void attachTo(CoordStructure.PointHandle drag) {

            Edge adjacent = edge.adjacent.get(index);

            if (segment == null) {

                drag.moveTo(null, adjacent.getX1() + adjacent.dx() * fraction, adjacent.getY1() + adjacent.dy() * fraction);

            } else {

                segment.fillProjection(edge.adjacent.get(index), index, SCRATCH);
                drag.moveTo(null, SCRATCH[0], SCRATCH[1]);
            }
        }

        int pointCount() {
            return edge.adjacent.size();
        }
    }
}
