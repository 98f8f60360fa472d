/*
 * Builds inset outlines of floor-plan shapes as Edge segments with FixedVertex corners, in the
 * Segment and Vertex forms that VisibilityCalculator searches. Each builder (opening, clipper
 * path, room, wall rectangle) returns a ShapeResult. That result holds the shifted edges, the
 * unshifted originals under the same indices when asked for, and the next free index, so
 * consecutive calls can number edges without collisions. The polygon and room builders emit edges
 * in loop order and then call resolveIntersections, which joins each neighbouring pair at a shared
 * corner. The opening and rectangle builders compute their corners directly. The static scratch
 * array, shared by every call, carries each joint point from the intersection step to the edge
 * updates.
 */
package app.floorplan.tools;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShapeBuilder {

    /**
     * Vertex at a position fixed when it is built, always reported on layer 0, listing the edges
     * that meet there; the edges array is kept as passed.
     */
    public static class FixedVertex implements VisibilityCalculator.Vertex {
        private final double posX;
        private final double posY;
        private final VisibilityCalculator.Segment[] edges;

        public FixedVertex(double posX, double posY, VisibilityCalculator.Segment... edges) {
            this.posX = posX;
            this.posY = posY;
            this.edges = edges;
        }

        public VisibilityCalculator.Segment[] getEdges() {
            return edges;
        }

        public int getLayer() {
            return 0;
        }

        public double getX() {
            return posX;
        }

        public double getY() {
            return posY;
        }
    }

    /**
     * Output of one builder call: edges holds the inset segments in order, allEdges the source
     * segments (null unless keepOriginals was set), vertices the corner points, and nextIndex the
     * first index this result did not use.
     */
    public static class ShapeResult {

        private ShapeResult(boolean keepOriginals, int capacity) {
            allEdges = keepOriginals ? new ArrayList(capacity) : null;
            edges = new ArrayList(capacity);
            vertices = new ArrayList(capacity);
        }

        public int nextIndex;
        public final List<Edge> allEdges;
        public final List<Edge> edges;
        public final List<FixedVertex> vertices;

        /**
         * Walks the edges as a closed loop, pairing each edge with the one before it (the last
         * edge comes before the first). It moves the previous edge's end and the current edge's
         * start onto one joint, so offset neighbours meet instead of overlapping or leaving a gap.
         * An empty list only sets nextIndex.
         */
        private ShapeResult resolveIntersections(int index) {
            int previousIndex = edges.size() - 1;

            for (int currentIndex = 0; currentIndex < edges.size(); ++currentIndex) {
                Edge previous = edges.get(previousIndex);
                Edge current = edges.get(currentIndex);
                // Parallel neighbours have no single crossing, so the joint is the current edge's
                // start and the previous edge is stretched to reach it.
                if (Geometry.isParallel(previous.dx(), previous.dy(), current.dx(), current.dy())) {
                    scratch[0] = current.startX;
                    scratch[1] = current.startY;
                } else {
                    // Otherwise the crossing of the two edges' lines goes into scratch; moving
                    // endpoints to it slides them along their own lines.
                    Geometry.intersectSegments(scratch,
                            previous.startX, previous.startY,
                            previous.endX, previous.endY,
                            current.startX, current.startY, current.endX, current.endY,
                            false, 0.0D);
                    // When the cross product is negative, the endpoints from before this step are
                    // recorded as separate vertices before they are overwritten below. nextEdge
                    // then links the pair; these three fields are assigned nowhere else.
                    if (Geometry.cross(previous.startX, previous.startY, scratch[0], scratch[1], current.endX, current.endY) < 0.0) {
                        vertices.add(previous.endVertex = new FixedVertex(previous.endX, previous.endY, previous));
                        vertices.add(current.startVertex = new FixedVertex(current.startX, current.startY, current));
                        previous.nextEdge = current;
                    }
                }

                // Both edges move to the joint in every case. Because the loop wraps, each edge
                // gets its start set while current and its end set one pass later while previous.
                current.startX = scratch[0];
                current.startY = scratch[1];
                previous.endX = scratch[0];
                previous.endY = scratch[1];
                // The joint vertex lists the arriving edge first, then the leaving one.
                vertices.add(new FixedVertex(scratch[0], scratch[1], previous, current));
                previousIndex = currentIndex;
            }

            // The caller passes its index counter, already one past the last index it assigned.
            nextIndex = index;
            return this;
        }
    }

    /**
     * Movable segment with a kind and an index shared with its original copy in allEdges; only
     * ShapeBuilder code can move its endpoints. As a Segment it allows every layer, blocks none,
     * is never open and sits on layer 0.
     */
    public static class Edge implements VisibilityCalculator.Segment {

        /**
         * Returns the segment shifted sideways by distance. scale turns the direction into step, a
         * vector of length |distance|, and both endpoints move by step turned a quarter, (-stepY,
         * stepX). Example: (0,0)-(10,0) with distance 2 gives scale 5, step (2,0) and shift (0,2),
         * so (0,2)-(10,2); distance -2 gives scale -5 and shift (0,-2). A zero-length input yields
         * scale 0 and NaN coordinates.
         */
        private static Edge offsetEdge(EdgeKind kind, double x1, double y1, double x2, double y2, double distance, int index) {
            double dx = x2 - x1;
            double dy = y2 - y1;
            double scale = Geometry.length(dx, dy) / distance;
            double stepX = dx / scale;
            double stepY = dy / scale;
            return new Edge(kind, x1 - stepY, y1 + stepX, x2 - stepY, y2 + stepX, index);
        }

        public enum EdgeKind {
            EDGE,
            WALL,
            DOOR;
        }

        public List<Edge> adjacent;
        public Edge nextEdge;
        public FixedVertex startVertex;
        public FixedVertex endVertex;
        public final int index;
        public final EdgeKind kind;
        private double startX;
        private double startY;
        private double endX;
        private double endY;

        private Edge(EdgeKind kind, double startX, double startY, double endX, double endY, int index) {
            this.kind = kind;
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.index = index;
        }

        public boolean allowsLayer(int layer) {
            return true;
        }

        public boolean blocksLayer(int layer) {
            return false;
        }

        public double dx() {
            return endX - startX;
        }

        public double dy() {
            return endY - startY;
        }

        public int getLayer() {
            return 0;
        }

        public double getX1() {
            return startX;
        }

        public double getX2() {
            return endX;
        }

        public double getY1() {
            return startY;
        }

        public double getY2() {
            return endY;
        }

        public boolean isOpen() {
            return false;
        }
    }

    private static final double[] scratch = new double[2];

    /**
     * Builds the two side edges of an opening, each joining an end of the outer line to the
     * matching end of the inner line, moved inward along each line and outward across it by inset.
     * nextIndex is set to index + 2 first, so the early returns, which leave edges empty, still
     * reserve both indices.
     */
    public static ShapeResult buildOpening(Opening.Geometry opening, double inset, boolean keepOriginals, int index) {
        ShapeResult result = new ShapeResult(keepOriginals, 2);
        result.nextIndex = index + 2;
        double frontDx = opening.outerCoords[2] - opening.outerCoords[0];
        double frontDy = opening.outerCoords[3] - opening.outerCoords[1];
        double backDx = opening.innerCoords[2] - opening.innerCoords[0];
        double backDy = opening.innerCoords[3] - opening.innerCoords[1];
        double frontLength = Geometry.length(frontDx, frontDy);
        // A line shorter than twice the inset would have its ends moved past each other, so no
        // edges are made.
        if (frontLength < inset * 2.0)
            return result;
        double backLength = Geometry.length(backDx, backDy);
        if (backLength < inset * 2.0)
            return result;
        // Dividing each delta by length / inset gives a step of length inset along that line.
        double frontSteps = frontLength / inset;
        double backSteps = backLength / inset;
        double frontStepX = frontDx / frontSteps;
        double frontStepY = frontDy / frontSteps;
        double backStepX = backDx / backSteps;
        double backStepY = backDy / backSteps;
        if (keepOriginals) {
            result.allEdges.add(new Edge(Edge.EdgeKind.DOOR, opening.outerCoords[0], opening.outerCoords[1], opening.innerCoords[0], opening.innerCoords[1], index));
            result.allEdges.add(new Edge(Edge.EdgeKind.DOOR, opening.outerCoords[2], opening.outerCoords[3], opening.innerCoords[2], opening.innerCoords[3], index + 1));
        }

        // Example: outer (0,0)-(10,0), inner (0,5)-(10,5) and inset 1 give steps (1,0) on both
        // lines. The first edge runs (1,-1)-(1,6) and the second (9,-1)-(9,6), each starting one
        // unit beyond the outer line and ending one unit beyond the inner.
        result.edges.add(new Edge(Edge.EdgeKind.DOOR, opening.outerCoords[0] + frontStepX + frontStepY, opening.outerCoords[1] + frontStepY - frontStepX, opening.innerCoords[0] + backStepX - backStepY, opening.innerCoords[1] + backStepY + backStepX, index));
        result.edges.add(new Edge(Edge.EdgeKind.DOOR, opening.outerCoords[2] - frontStepX + frontStepY, opening.outerCoords[3] - frontStepY - frontStepX, opening.innerCoords[2] - backStepX - backStepY, opening.innerCoords[3] - backStepY + backStepX, index + 1));
        result.nextIndex = index + 2;
        return result;
    }

    /**
     * Turns a closed clipper path into inset edges. It drops repeated points and collinear
     * corners, then makes one edge per remaining corner, offset by -inset, the opposite sign from
     * buildShape. Points are removed from the passed path itself, so the caller's path changes.
     */
    public static ShapeResult buildPolygon(de.lighti.clipper.Path path, double inset, boolean keepOriginals, int index) {
        ShapeResult result = new ShapeResult(keepOriginals, path.size());

        // drop points that repeat their predecessor
        int previous = path.size() - 1;
        // current advances as previous + 1, so after a removal the same index, now holding the
        // following point, is checked again. previous becomes current - 1, which is -1 at index 0
        // and wraps to the new last index at the top of the next pass. A one-point path matches
        // itself and ends up empty.
        for (int current = 0; current < path.size(); current = previous + 1) {
            de.lighti.clipper.Point.LongPoint point = path.get(current);
            if (previous < 0) previous = path.size() - 1;

            de.lighti.clipper.Point.LongPoint previousPoint = path.get(previous);
            if (Geometry.isZero(previousPoint.getX() - point.getX()) && Geometry.isZero(previousPoint.getY() - point.getY())) {
                previous = current - 1;
                path.remove(current);
            } else {
                previous = current;
            }
        }

        double[] from = new double[2];
        double[] to = new double[2];
        int corner = path.size() - 1;

        // corner is the point under test, before its predecessor and next its successor, wrapping
        // at both ends. The first pass tests the last point against point 0, so edges come out as
        // into-last, into-0, into-1 and so on, each ending where the next begins.
        for (int next = 0; next < path.size(); next = corner + 1) {
            if (corner < 0) corner = path.size() - 1;

            int before = corner - 1;
            if (before < 0) before = path.size() - 1;

            de.lighti.clipper.Point.LongPoint beforePoint = path.get(before);
            de.lighti.clipper.Point.LongPoint nextPoint = path.get(next);
            de.lighti.clipper.Point.LongPoint cornerPoint = path.get(corner);
            // A corner whose incoming and outgoing directions are parallel adds no turn. After
            // removing it, the old next point sits at the removed index and is tested next, with
            // the removed point's predecessor as its before. For the last point, corner becomes -1
            // and wraps to the new last point.
            if (Geometry.isParallel(cornerPoint.getX() - beforePoint.getX(), cornerPoint.getY() - beforePoint.getY(), nextPoint.getX() - cornerPoint.getX(), nextPoint.getY() - cornerPoint.getY())) {
                path.remove(corner);
                next--;
                corner = next;
            } else {
                PolygonUtils.toDoubles(beforePoint, from);
                PolygonUtils.toDoubles(cornerPoint, to);
                if (keepOriginals) {
                    result.allEdges.add(new Edge(Edge.EdgeKind.EDGE, from[0], from[1], to[0], to[1], index));
                }

                // The edge ending at this corner is emitted; its original and offset copy share
                // one index, which then advances for the next kept corner.
                result.edges.add(Edge.offsetEdge(Edge.EdgeKind.EDGE, from[0], from[1], to[0], to[1], -inset, index));
                corner = next;
                ++index;
            }
        }

        return result.resolveIntersections(index);
    }

    /**
     * Builds inset edges from the room's edge list in iteration order, offset by +inset and
     * skipping locked edges. Only unlocked edges use up an index; capacity is sized from
     * room.corners.
     */
    public static ShapeResult buildShape(Room room, double inset, boolean keepOriginals, int index) {
        ShapeResult result = new ShapeResult(keepOriginals, room.corners.size());
        Iterator iterator = room.edges.iterator();

        while (iterator.hasNext()) {
            app.floorplan.edge.Edge wallEdge = (app.floorplan.edge.Edge) iterator.next();
            if (!wallEdge.isLocked()) {
                if (keepOriginals) {
                    result.allEdges.add(new Edge(Edge.EdgeKind.EDGE, wallEdge.start.posX, wallEdge.start.posY, wallEdge.end.posX, wallEdge.end.posY, index));
                }

                result.edges.add(Edge.offsetEdge(Edge.EdgeKind.EDGE, wallEdge.start.posX, wallEdge.start.posY, wallEdge.end.posX, wallEdge.end.posY, inset, index));
                ++index;
            }
        }

        return result.resolveIntersections(index);
    }

    /**
     * Builds a closed four-edge loop from the wall's corners, moving each corner by offset along
     * the wall and by the same amount across it. offset is the wall's delta times inset /
     * getScale(). Example: delta (10,0), getScale() 10 and inset 1 give offset (1,0), so corners
     * (0,0),(10,0),(10,4),(0,4) become (-1,-1),(11,-1),(11,5),(-1,5).
     */
    public static ShapeResult buildRectangle(Wall wall, double inset, boolean keepOriginals, int index) {
        ShapeResult result = new ShapeResult(keepOriginals, 4);
        double steps = wall.getScale() / inset;
        double offsetX = wall.getDeltaX() / steps;
        double offsetY = wall.getDeltaY() / steps;
        Wall.WallEnd first = wall.corners[0];
        Wall.WallEnd second = wall.corners[1];
        Wall.WallEnd third = wall.corners[2];
        Wall.WallEnd fourth = wall.corners[3];
        double x1 = first.getX() - offsetX + offsetY;
        double y1 = first.getY() - offsetY - offsetX;
        double x2 = second.getX() + offsetX + offsetY;
        double y2 = second.getY() + offsetY - offsetX;
        double x3 = third.getX() + offsetX - offsetY;
        double y3 = third.getY() + offsetY + offsetX;
        double x4 = fourth.getX() - offsetX - offsetY;
        double y4 = fourth.getY() - offsetY + offsetX;
        if (keepOriginals) {
            result.allEdges.add(new Edge(Edge.EdgeKind.WALL, first.getX(), first.getY(), second.getX(), second.getY(), index));
            result.allEdges.add(new Edge(Edge.EdgeKind.WALL, second.getX(), second.getY(), third.getX(), third.getY(), index + 1));
            result.allEdges.add(new Edge(Edge.EdgeKind.WALL, third.getX(), third.getY(), fourth.getX(), fourth.getY(), index + 2));
            result.allEdges.add(new Edge(Edge.EdgeKind.WALL, fourth.getX(), fourth.getY(), first.getX(), first.getY(), index + 3));
        }

        Edge firstEdge = new Edge(Edge.EdgeKind.WALL, x1, y1, x2, y2, index);
        Edge secondEdge = new Edge(Edge.EdgeKind.WALL, x2, y2, x3, y3, index + 1);
        Edge thirdEdge = new Edge(Edge.EdgeKind.WALL, x3, y3, x4, y4, index + 2);
        Edge fourthEdge = new Edge(Edge.EdgeKind.WALL, x4, y4, x1, y1, index + 3);
        result.edges.add(firstEdge);
        result.edges.add(secondEdge);
        result.edges.add(thirdEdge);
        result.edges.add(fourthEdge);
        // The corners are joined already, so vertices are built directly; each lists the edge
        // leaving it first, then the one arriving, the reverse of resolveIntersections' order.
        result.vertices.add(new FixedVertex(x1, y1, firstEdge, fourthEdge));
        result.vertices.add(new FixedVertex(x2, y2, secondEdge, firstEdge));
        result.vertices.add(new FixedVertex(x3, y3, thirdEdge, secondEdge));
        result.vertices.add(new FixedVertex(x4, y4, fourthEdge, thirdEdge));
        result.nextIndex = index + 4;
        return result;
    }
}
