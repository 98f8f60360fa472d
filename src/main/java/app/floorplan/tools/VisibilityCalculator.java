/*
 * Searches segments and vertices near an origin for the best point to lock onto and writes it into
 * a VisibilityResult. computeVisibility resets the shared SearchState and offers the vertex
 * handler first. Only if nothing was hit does it offer the edge handler and then, once an edge is
 * held, the wall handler, which looks for crossings with that edge; on compact zoom, grid guide
 * lines are also fed straight to those two. Each handler filters by layer, region, the raycaster
 * shape and accepts, and records a better hit with the endpoints to show. Hit type 1 is an edge
 * and type 2 a vertex or crossing.
 */
package app.floorplan.tools;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.RenderDefaults;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.PointSource;
import app.floorplan.edge.Vector3;
import geom.shape.Shape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VisibilityCalculator {

    private static final Vector3 ORIGIN = new Vector3(0, 0);

    /**
     * A segment as the search sees it: two endpoints, a layer, allow/block tests passed to
     * Geometry, and isOpen, which lets a segment skip the region overlap test.
     */
    public static interface Segment {
        boolean allowsLayer(int layer);

        boolean blocksLayer(int layer);

        boolean isOpen();

        int getLayer();

        double getX1();

        double getY1();

        double getX2();

        double getY2();
    }

    /**
     * A point on a layer with the segments meeting there; their far endpoints become the visible
     * points when the vertex wins.
     */
    public static interface Vertex {
        Segment[] getEdges();

        int getLayer();

        double getX();

        double getY();
    }

    public interface SegmentVisitor {
        void visit(Segment seg);
    }

    public interface VertexVisitor {
        void visit(Vertex vertex);
    }

    /**
     * Mutable search context reused across calls: reset loads it from a result, the handlers
     * update the hit fields, and copyFrom reads them back. bestDistance is compared with edge
     * hits, bestRange with the halved distances of vertex and crossing hits.
     */
    public static class SearchState {
        double originX, originY;
        double maxDistance;
        double radiusLimit;
        public BoundingBox region; // the bounding box
        PathFinder.NodeFilter layerFilter;
        Shape raycaster; // the boundary shape
        int layer; // the current layer
        double viewX, viewY; // the collision point
        double bestDistance;
        double bestRange;
        int hitType; // the collision type
        Segment hitSegment;
        /**
         * Layer that was current when the held edge was hit; the wall handler passes it to that
         * edge's allow/block tests.
         */
        int hitIndex;
        private Object hitTarget;
        /**
         * Endpoints to report for the current hit, rebuilt whenever a better hit is recorded.
         */
        private List<VisiblePoint> visiblePoints = new ArrayList(2);


        /**
         * Replaces the visible points with the far endpoint of each given segment. viewX/viewY
         * must already hold the hit point, since distances are measured from it; an empty array
         * leaves no points.
         */
        void addSegments(Segment[] edges) {
            visiblePoints.clear();
            Segment[] list = edges;
            int count = edges.length;

            for (int index = 0; index < count; ++index) {
                Segment edge = list[index];
                addVisiblePoint(edge);
            }
        }

        /**
         * Adds whichever endpoint is farther from the view point, the first one on a tie. Example:
         * view (0,0) and segment (1,0)-(5,0) add (5,0).
         */
        void addVisiblePoint(Segment edge) {
            if (Geometry.lengthSquared(edge.getX1() - viewX, edge.getY1() - viewY) < Geometry.lengthSquared(edge.getX2() - viewX, edge.getY2() - viewY))
                visiblePoints.add(new VisibilityCalculator.VisiblePoint(edge.getX2(), edge.getY2()));
            else
                visiblePoints.add(new VisibilityCalculator.VisiblePoint(edge.getX1(), edge.getY1()));
        }

        /**
         * Loads origin and limits from the result, clears the previous hit, and starts both best
         * values at Plan.defaultZoom. Vertex and edge hits must measure below that value;
         * crossings may equal it. The result is cleared too, so a search with no hit leaves it at
         * type 0, that starting distance and no points.
         */
        void reset(VisibilityCalculator.VisibilityResult result, BoundingBox boundingBox, PathFinder.NodeFilter nodeFilter, Shape shape) {
            originX = result.originX;
            originY = result.originY;
            maxDistance = result.radius;
            radiusLimit = result.limit;
            region = boundingBox;
            layerFilter = nodeFilter;
            raycaster = shape;
            this.bestDistance = Plan.defaultZoom;
            this.bestRange = Plan.defaultZoom;
            hitType = 0;
            hitSegment = null;
            visiblePoints.clear();
            result.hitType = 0;
            result.nearestDistance = Plan.defaultZoom;
            result.points.clear();
            hitTarget = null;
        }

        public void setLayer(int layer) {
            this.layer = layer;
        }

        /**
         * Starts the visible points over with the far endpoint of one segment.
         */
        void restartWith(Segment edge) {
            visiblePoints.clear();
            addVisiblePoint(edge);
        }
    }

    private static final boolean areParallel(Segment edge, Segment edge1) {
        return Geometry.isParallel(edge.getX2() - edge.getX1(), edge.getY2() - edge.getY1(),
                edge1.getX2() - edge1.getX1(), edge1.getY2() - edge1.getY1());
    }

    /**
     * Rounds to the nearest multiple of the current zoom, with halves rounded up by Math.round.
     * Example: zoom 5 and x 12.4 give round(2.48) = 2, so 10; x 12.5 gives 15.
     */
    public static double snapToGridX(double x) {
        double zoom = RenderDefaults.currentZoom();
        return zoom * Math.round(x / zoom);
    }

    /**
     * Same rounding as snapToGridX, applied to y.
     */
    public static double snapToGridY(double y) {
        double zoom = RenderDefaults.currentZoom();
        return zoom * Math.round(y / zoom);
    }

    /**
     * Open segments pass without a box check; others must overlap the box.
     */
    private static final boolean isSegmentInside(Segment edge, BoundingBox boundingBox) {
        return edge.isOpen() || boundingBox.intersectsRect(edge.getX1(), edge.getY1(), edge.getX2(), edge.getY2());
    }

    private static final boolean isVertexInside(Vertex vertex, BoundingBox boundingBox) {
        return boundingBox.contains(vertex.getX(), vertex.getY());
    }

    public static final class VisibilityResult {

        /**
         * Puts higher hit types first, so vertex or crossing hits precede edge hits and those
         * precede misses; within one type, the smaller nearestDistance comes first, and equal
         * values compare as 0.
         */
        public static final Comparator<VisibilityResult> DISTANCE_ORDER = new Comparator<VisibilityResult>() {
            public int compare(VisibilityResult first, VisibilityResult second) {
                int firstType = first.hitType;
                int secondType = second.hitType;
                if (firstType > secondType) {
                    return -1;
                } else if (firstType < secondType) {
                    return 1;
                } else {
                    double firstDistance = first.nearestDistance;
                    double secondDistance = second.nearestDistance;
                    if (firstDistance < secondDistance) {
                        return -1;
                    } else {
                        return firstDistance > secondDistance ? 1 : 0;
                    }
                }
            }
        };
        public int index;
        public int hitType;
        public Segment nearestSegment;
        public double originX;
        public double originY;
        public double radius;
        public double limit;
        public Object hitTarget;
        public double nearestDistance;
        public final List<PointSource> points = new ArrayList(2);

        /**
         * Adds the endpoint farther from (x, y), the same choice as SearchState.addVisiblePoint,
         * with the first endpoint on a tie.
         */
        public void addClosestEndpoint(double x, double y, Segment edge) {
            if (Geometry.lengthSquared(edge.getX1() - x, edge.getY1() - y) < Geometry.lengthSquared(edge.getX2() - x, edge.getY2() - y))
                points.add(new VisiblePoint(edge.getX2(), edge.getY2()));
            else
                points.add(new VisiblePoint(edge.getX1(), edge.getY1()));
        }

        public void clear() {
            points.clear();
        }

        /**
         * The origin fields are overwritten with the hit point, so a result reused for a later
         * search starts from there. An edge hit reports twice bestDistance, a type-2 hit bestRange
         * (already half the distance), and type 0 gets Double.MAX_VALUE.
         */
        void copyFrom(SearchState source) {
            int type = hitType = source.hitType;
            originX = source.viewX;
            originY = source.viewY;
            nearestSegment = source.hitSegment;
            if (type != 0) {
                if (type == 1) nearestDistance = source.bestDistance * 2.0;
                else if (type == 2) nearestDistance = source.bestRange;
            } else nearestDistance = Double.MAX_VALUE;
            points.clear();
            points.addAll(source.visiblePoints);
            hitTarget = source.hitTarget;
        }
    }

    /**
     * Static output buffer for the wall handler's intersectSegments calls, shared by every
     * instance.
     */
    private static final double hitBuffer[] = new double[2];

    private final EdgeHandler edgeHandler;
    private final VertexHandler vertexHandler;
    private final WallHandler wallHandler;
    public final SearchState state;

    public VisibilityCalculator() {
        this.edgeHandler = new VisibilityCalculator.EdgeHandler(this);
        this.vertexHandler = new VisibilityCalculator.VertexHandler(this);
        this.wallHandler = new VisibilityCalculator.WallHandler(this);
        this.state = new VisibilityCalculator.SearchState();
    }

    public void useSegmentHandler(VisibilityCalculator.SegmentVisitor visitor) {
    }

    public void useVertexHandler(VisibilityCalculator.VertexVisitor visitor) {
    }

    public boolean accepts(Segment edge) {
        return true;
    }

    public void computeVisibility(VisibilityCalculator.VisibilityResult result, BoundingBox boundingBox, PathFinder.NodeFilter nodeFilter, Shape shape) {
        this.state.reset(result, boundingBox, nodeFilter, shape);
        this.useVertexHandler(this.vertexHandler);
        // Edges and crossings are searched only when the vertex pass hit nothing.
        if (this.state.hitType == 0) {
            Segment verticalGuide = null;
            this.useSegmentHandler(this.edgeHandler);
            Segment horizontalGuide = null;
            // Lines through the origin's nearest grid point are offered like segments. They are
            // open, so the region test admits them, and on layer 10, so layerFilter must accept
            // that layer.
            if (RenderDefaults.isCompactZoom()) {
                double gridX = snapToGridX(result.originX);
                double gridY = snapToGridY(result.originY);
                verticalGuide = segmentFromSize(gridX, 0.0D, 0.0D, 1.0D, true, 10);
                horizontalGuide = segmentFromSize(0.0D, gridY, 1.0D, 0.0D, true, 10);
                this.edgeHandler.visit(verticalGuide);
                this.edgeHandler.visit(horizontalGuide);
            }

            // The wall pass intersects everything with hitSegment, so it needs a held edge; the
            // guides are offered again so a crossing with a grid line can win.
            if (this.state.hitSegment != null) {
                this.useSegmentHandler(this.wallHandler);
                if (RenderDefaults.isCompactZoom()) {
                    this.wallHandler.visit(verticalGuide);
                    this.wallHandler.visit(horizontalGuide);
                }
            }
        }

        // With no hit, the result keeps what reset wrote.
        if (this.state.hitType != 0) {
            result.copyFrom(this.state);
        }
    }

    private final static class VisiblePoint implements PointSource {
        final double posX, posY;

        private VisiblePoint(double posX, double posY) {
            this.posX = posX;
            this.posY = posY;
        }

        @Override
        public double getX() {
            return posX;
        }

        @Override
        public double getY() {
            return posY;
        }
    }

    /**
     * Finds the crossing of the held edge with another segment. A crossing counts when it lies
     * inside the raycaster shape and half its distance from the origin is at most bestRange. It
     * then replaces the hit as type 2, with the far endpoints of both segments as visible points.
     */
    private static class WallHandler implements VisibilityCalculator.SegmentVisitor {
        private final VisibilityCalculator owner;

        private WallHandler(VisibilityCalculator owner) {
            this.owner = owner;
        }

        public void visit(Segment seg) {
            if (!this.owner.state.layerFilter.accepts(seg.getLayer())) return;
            SearchState state = owner.state;
            // The held segment itself and segments parallel to it are skipped, since neither gives
            // a single crossing. The held edge is tested on the layer it was hit on, the other
            // segment on the current layer.
            if (seg != state.hitSegment &&
                    isSegmentInside(seg, state.region)
                    && !areParallel(state.hitSegment, seg)
                    && Geometry.intersectSegments(hitBuffer, state.hitSegment.getX1(), state.hitSegment.getY1(), state.hitSegment.getX2(), state.hitSegment.getY2(),
                    seg.getX1(), seg.getY1(), seg.getX2(),
                    seg.getY2(),
                    state.hitSegment.allowsLayer(state.hitIndex),
                    state.hitSegment.blocksLayer(state.hitIndex),
                    seg.allowsLayer(state.layer),
                    seg.blocksLayer(state.layer),
                    -0.01)) {

                // Halving keeps crossings on the vertex handler's scale, since both compare with
                // bestRange; with <=, a crossing at equal range replaces an earlier one.
                double dist = Geometry.distance(state.originX, state.originY, hitBuffer[0], hitBuffer[1]) / 2.0;
                if (dist <= this.owner.state.bestRange && this.owner.accepts(seg) && state.raycaster.contains(hitBuffer[0], hitBuffer[1])) {
                    state.hitType = 2;
                    state.bestRange = dist;
                    state.viewX = hitBuffer[0];
                    state.viewY = hitBuffer[1];
                    // The held edge's far endpoint comes first, then the crossing segment's.
                    state.restartWith(state.hitSegment);
                    state.addVisiblePoint(seg);
                    // The hit belongs to two segments, so no single target is kept.
                    state.hitTarget = null;
                }
            }
        }
    }

    /**
     * Holds the segment whose raycaster intersection has the smallest originZ below bestDistance
     * as hitSegment for the wall pass, making it a type-1 hit.
     */
    private static class EdgeHandler implements VisibilityCalculator.SegmentVisitor {
        private final VisibilityCalculator owner;

        private EdgeHandler(VisibilityCalculator owner) {
            this.owner = owner;
        }

        public void visit(Segment seg) {
            if (!this.owner.state.layerFilter.accepts(seg.getLayer())) return;
            if (isSegmentInside(seg, this.owner.state.region)) {
                SearchState state = owner.state;
                // ORIGIN, a static Vector3 shared by every instance, is passed to
                // projectOntoSegment and then to raycaster.intersect, in that order.
                if (Geometry.projectOntoSegment(state.originX, state.originY, seg.getX1(), seg.getY1(),
                        seg.getX2(), seg.getY2(),
                        seg.allowsLayer(state.layer),
                        seg.blocksLayer(state.layer), ORIGIN)) {
                    Vector3 edgeHit = state.raycaster.intersect(ORIGIN, state.originX, state.originY, seg.getX1(), seg.getY1(), seg.getX2(), seg.getY2());
                    if (edgeHit != null && edgeHit.originZ < this.owner.state.bestDistance && this.owner.accepts(seg)) {
                        state.hitType = 1;
                        state.bestDistance = edgeHit.originZ;
                        state.viewX = edgeHit.originX;
                        state.viewY = edgeHit.originY;
                        state.hitSegment = seg;
                        state.hitIndex = state.layer;
                        state.restartWith(seg);
                        state.hitTarget = seg;
                    }
                }
            }
        }
    }

    /**
     * Segment between two given points that is always open and allows every layer; blocks decides
     * blocksLayer for all layers.
     */
    public static Segment segmentFromCorners(final double x1, final double y1, final double x2, final double y2,
                                             final boolean blocks, final int layer) {
        return new Segment() {
            public boolean allowsLayer(int layerIndex) {
                return true;
            }

            public boolean isOpen() {
                return true;
            }

            public boolean blocksLayer(int layerIndex) {
                return blocks;
            }

            public int getLayer() {
                return layer;
            }

            public double getX1() {
                return x1;
            }

            public double getY1() {
                return y1;
            }

            public double getX2() {
                return x2;
            }

            public double getY2() {
                return y2;
            }
        };
    }

    /**
     * Segment from a start point and an extent, ending at start plus (x, y), so (gridX, 0) with
     * extent (0, 1) ends at (gridX, 1). It blocks every layer and takes open as given.
     */
    public static Segment segmentFromSize(final double firstX, final double firstY, final double x, final double y,
                                          final boolean open, final int layer) {
        return new Segment() {
            public boolean allowsLayer(int layerIndex) {
                return true;
            }

            public boolean isOpen() {
                return open;
            }

            public boolean blocksLayer(int layerIndex) {
                return true;
            }

            public int getLayer() {
                return layer;
            }

            public double getX1() {
                return firstX;
            }

            public double getY1() {
                return firstY;
            }

            public double getX2() {
                return firstX + x;
            }

            public double getY2() {
                return firstY + y;
            }
        };
    }

    /**
     * Vertex at fixed coordinates on the given layer; the segments array is returned as passed.
     */
    public static Vertex vertexAt(final double x, final double y, final int layer, final Segment[] segments) {
        return new Vertex() {
            public Segment[] getEdges() {
                return segments;
            }

            public int getLayer() {
                return layer;
            }

            public double getX() {
                return x;
            }

            public double getY() {
                return y;
            }
        };
    }

    /**
     * A vertex wins when its layer is accepted, it lies in both the region and the raycaster
     * shape, and half its distance from the origin is below bestRange. It then becomes a type-2
     * hit whose visible points are its segments' far endpoints.
     */
    private static class VertexHandler implements VisibilityCalculator.VertexVisitor {
        private final VisibilityCalculator owner;

        private VertexHandler(VisibilityCalculator owner) {
            this.owner = owner;
        }

        public void visit(Vertex vertex) {
            if (!this.owner.state.layerFilter.accepts(vertex.getLayer())) return;
            if (isVertexInside(vertex, this.owner.state.region)) {
                SearchState state = this.owner.state;
                // Example: origin (0,0) and vertex (6,8) give distance 10, halved to 5.
                double dist = Geometry.distance(state.originX, state.originY, vertex.getX(), vertex.getY()) / 2.0;
                if (dist < state.bestRange && 2 >= state.hitType && state.raycaster
                        .contains(vertex.getX(), vertex.getY())) {
                    state.hitType = 2;
                    state.bestRange = dist;
                    state.viewX = vertex.getX();
                    state.viewY = vertex.getY();
                    // viewX/viewY are set before this call because addSegments measures from them.
                    state.addSegments(vertex.getEdges());
                    state.hitTarget = vertex;
                }
            }
        }
    }
}
