package app.floorplan.edge;

import app.core.Geometry;
import app.command.Settings2;
import geom.shape.LinkChain;
import geom.shape.Shape;
import app.floorplan.tools.BaseDragger;
import app.floorplan.tools.FixtureList;
import app.floorplan.tools.FloorAreaProbe;
import app.floorplan.tools.ItemMover;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.VisibilityCalculator;
import app.drawing.BoundingBox;
import app.drawing.IconCache;
import app.drawing.MapRenderer;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import app.render.Canvas2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interactive drag handler for an {@link Edge}.
 * Moving the head edge also drags the nearby parallel edges of the level.
 *
 * <p>State: {@code 0} - anchors are up to date.
 * {@code 1} - anchors must be rebuilt; the draggers of the anchor edges get deactivated.
 * {@code 2} - anchors must be rebuilt.</p>
 */
public class ChainDragger extends BaseHandler implements Painter, Editable2.Movable<Void> {

    /**
     * Shared by every instance and reused by each refreshAnchors and moveTo call, so anchor
     * computation and dragging are not reentrant across draggers.
     */
    private static final double[] offsetBuffer = new double[2];
    /**
     * Scratch result of projectOntoSegment; isCrossing reads its weight and originZ right after each
     * call, before the next call overwrites them.
     */
    private static final Vector3 origin = new Vector3(0.0, 0.0);

    /**
     * These constants mirror the values 0, 1 and 2 that state holds; the methods compare against
     * the literals directly.
     */
    private final int stateCurrent = 0;
    private final int stateActive = 1;
    private final int stateIdle = 2;

    /** Wall that anchors this drag. */
    private final Edge head;

    /** Nearby edges that will be dragged together with {@link #head}. */
    private final Map<Edge, Anchor> anchors;

    /** Normalized direction of {@link #head}; used to compute handle center. */
    private double unitX;
    private double unitY;
    /** World coordinates of the drag handle (midpoint of {@link #head}, shifted perpendicular to it). */
    double centerX;
    double centerY;

    /** See class doc. */
    private int state;

    /** Snapshot of an anchor edge taken at refresh time; offset is its start relative to the projection onto {@link #head}. */
    private static final class Anchor {

        private final Edge edge;
        private final double startX;
        private final double startY;
        private final double offsetX;
        private final double offsetY;

        private Anchor(Edge edge, double offsetX, double offsetY) {
            this.edge = edge;
            this.startX = edge.start.posX;
            this.startY = edge.start.posY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

    }

    ChainDragger(Edge head) {
        this.head = head;
        this.anchors = new HashMap<>();
        // Starts stale so the first hasAnchors or distanceTo call builds the anchor set.
        this.state = 2;
    }

    /**
     * Returns true when segment {@code a} lies within {@code tol} of {@code b} and their
     * projections onto {@code b} overlap. Uses the shared {@link #origin} buffer.
     */
    private static boolean isCrossing(Edge a, Edge b, double tol) {
        double apx = a.start.posX;
        double apy = a.start.posY;
        double bsx = b.start.posX;
        double bsy = b.start.posY;
        double bex = b.end.posX;
        double bey = b.end.posY;
        Geometry.projectOntoSegment(apx, apy,
                bsx, bsy, bex, bey, false, origin);
        // Keep the projection parameter and distance of a's start now, because the next
        // projectOntoSegment call overwrites origin.
        double alpha = origin.weight;
        double distStart = origin.originZ;
        Geometry.projectOntoSegment(a.end.posX, a.end.posY,
                bsx, bsy, bex, bey, false, origin);
        // Reject only when both endpoints of a are farther than tol from b; one close endpoint is
        // enough to continue.
        if (!(distStart > tol && origin.originZ > tol)) {
            double beta = origin.weight;
            double lo;
            double hi;
            if (beta < alpha) { lo = beta; hi = alpha; } else { lo = alpha; hi = beta; }
            // The projections overlap b unless both lie at or past one end, e.g. weights 1.2 and
            // 1.5 give lo 1.2, which is rejected.
            if (!(lo >= 1.0) && !(hi <= 0.0)) {
                return !Geometry.isLeftOf(apx, apy,
                        a.end.posX, a.end.posY,
                        b.start.posX, b.start.posY);
            }
        }
        return false;
    }

    /** Rebuilds {@link #anchors} if stale. Idempotent. */
    private void refreshAnchors() {
        // skip when already refreshed (0)
        int state = this.state;
        // State 0 means the anchors already match the head, so repeated calls cost nothing.
        if (state == 0) {
            return;
        }
        // The previous anchors get their dimension draggers switched off before the map is
        // cleared, because after clear() they can no longer be reached.
        if (state == 1) {
            // deactivate the draggers of the previous anchors
            for (Edge anchor : this.anchors.keySet()) {
                anchor.chain.setActive(false);
            }
        }
        this.anchors.clear();
        // A locked head drags nothing along; the map stays empty and state stays non-zero, so the
        // next call checks again.
        if (this.head.isLocked()) {
            return;
        }
        // A zero-length head gives a zero length here, and the unit vector becomes NaN.
        double length = Geometry.length(this.head.dx, this.head.dy);
        this.unitX = this.head.dx / length;
        this.unitY = this.head.dy / length;
        BoundingBox bbox = head.toLine(null);
        // walk every room; collect bbox overlapping walls with a roughly parallel direction
        for (Room room : this.head.getFloor().getDocument().rooms) {
            // The room bounds test is a cheap pre-filter before each edge of the room is tested
            // against the same 0.1 margin.
            if (room.getPathBounds().intersectsWithMargin(bbox, 0.1)) {
                for (Edge candidate : room.edges) {
                    if (candidate == this.head) {
                        continue;
                    }
                    if (candidate.toLine(null).intersectsWithMargin(bbox, 0.1)) {
                        // directions nearly parallel or antiparallel
                        double cos = (this.unitX * candidate.dx + this.unitY * candidate.dy) / Geometry.length(candidate.dx, candidate.dy);
                        double scale = this.head.getThickness() + candidate.getThickness();
                        // |cos| > 0.95 keeps edges within about 18 degrees of parallel, in either
                        // direction.
                        if (cos < -0.95 || cos > 0.95) {
                            // The tolerance grows with the combined length of the two edges, so
                            // longer walls may sit farther apart and still be anchored.
                            if (isCrossing(candidate, this.head, Geometry.toleranceFor(scale))) {
                                // Intersects the line through the candidate's start, perpendicular
                                // to the head, with the head's line; offsetBuffer receives that
                                // foot point.
                                Geometry.intersectSegments(offsetBuffer,
                                        candidate.start.posX,
                                        candidate.start.posY,
                                        candidate.start.posX - this.unitY,
                                        candidate.start.posY + this.unitX,
                                        this.head.start.posX,
                                        this.head.start.posY,
                                        this.head.end.posX,
                                        this.head.end.posY,
                                        false, 0.0);
                                // The stored offset is the candidate start minus its foot point on
                                // the head, i.e. the perpendicular spacing that moveTo restores.
                                anchors.put(candidate, new Anchor(candidate, candidate.start.posX - offsetBuffer[0], candidate.start.posY - offsetBuffer[1]));
                                // Newly found anchors also have their own draggers switched off
                                // while this handler is active.
                                if (this.state == 1) {
                                    candidate.chain.setActive(false);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Set only after a full rebuild; the locked-head early return leaves the anchors stale.
        this.state = 0;
    }

    @Override
    public void paint(Canvas2 g, MapRenderer map) {
        Edge wall = head;
        double originX = wall.start.posX;
        double originY = wall.start.posY;
        double midX = (originX + wall.end.posX) / 2.0;
        double midY = (originY + wall.end.posY) / 2.0;
        // offset the handle perpendicular to the wall
        double radius = map.getScale() * 4.0 / 2.0;
        // (unitY, -unitX) is the head direction turned a quarter turn, so the handle moves
        // perpendicular to the midpoint.
        centerX = midX + radius * unitY;
        centerY = midY - radius * unitX;
        MarkerPainter.drawMarker(g, map.getProjection(), true, centerX, centerY, midX, midY,
                IconCache.build(Geometry.angleOf(this.unitX, this.unitY) % Math.PI, false, 0.0, Math.PI));
    }

    /** Marks the anchors stale; with {@code true} the anchors' own draggers are deactivated on refresh. */
    public void setActive(boolean show) {
        // Both values force a rebuild on the next query; only 1 also deactivates the anchors'
        // draggers.
        this.state = show ? 1 : 2;
    }

    public PlanTool createTool(Plan sheet) {
        Set<Room> rooms = new HashSet<>();
        Set<Edge> edges = new HashSet<>();
        // Uses the anchors as last refreshed; the neighbours of every moved edge go along because
        // their shared corners move too.
        for (Edge anchor : anchors.keySet()) {
            rooms.add(anchor.getFloor());
            edges.add(anchor);
            edges.add(anchor.getPrevEdge());
            edges.add(anchor.getNextEdge());
        }
        rooms.add(head.getFloor());
        edges.add(head);
        edges.add(head.getPrevEdge());
        edges.add(head.getNextEdge());
        List<PlanTool.DragSession> sessions = new ArrayList<>(rooms.size());
        for (Room room : rooms) {
            sessions.add(new PlanTool.DragSession(room));
        }
        // Sets are passed by reference, so the DragTask sees the same rooms and edges gathered
        // here.
        return new DragTask(new FixtureList(sheet, anchors.keySet()), sessions, rooms, edges);
    }

    public boolean hasAnchors() {
        refreshAnchors();
        return !anchors.isEmpty();
    }

    public double distanceTo(Vector3 v) {
        refreshAnchors();
        if (anchors.isEmpty()) {
            // MAX_VALUE keeps a handler with nothing to drag from winning any nearest-handle
            // comparison.
            return Double.MAX_VALUE;
        }
        // centerX/centerY are written in paint, so the distance uses the handle position from the
        // last paint.
        return Geometry.lengthSquared(v.originX - centerX, v.originY - centerY);
    }

    @Override
    public void moveTo(Void t, double x, double y) {
        // The head moves first; each anchor is then placed relative to the new head line through
        // (x, y).
        head.dragTo(x, y);
        // reapply stored offset against the new head placement (offset preserves edge spacing)
        for (Anchor a : anchors.values()) {
            // Projects the anchor's start taken at refresh time onto the moved head line, along
            // the head's perpendicular.
            Geometry.intersectSegments(offsetBuffer, a.startX, a.startY,
                    a.startX - this.unitY, a.startY + this.unitX,
                    x, y, x + this.unitX, y + this.unitY, false, 0.0);
            // Adding the stored offset back keeps each anchor at the same perpendicular spacing it
            // had from the head when refreshed.
            a.edge.dragTo(offsetBuffer[0] + a.offsetX, offsetBuffer[1] + a.offsetY);
        }
    }

    /**
     * Drag tool moving the head edge together with its anchors.
     * {@link #edges} also holds the neighbouring edges of every moved edge.
     */
    private final class DragTask extends BaseDragger<ChainDragger, Void> {

        private final Shape shape;
        private final Set<Room> rooms;
        private final Set<Edge> edges;

        private DragTask(FixtureList fixtures, Collection<PlanTool.DragSession> sessions, Set<Room> rooms, Set<Edge> edges) {
            super(ChainDragger.this, null, fixtures, sessions);
            // the shape covers every edge affected by the drag
            this.shape = new LinkChain(edges.toArray(new Edge[edges.size()]));
            this.rooms = rooms;
            this.edges = edges;
        }

        /** Splits the corners of an edge whose neighbouring edge does not move with it. */
        private void relinkEnds(Edge edge, Set<Edge> moving) {
            // A corner is split only where the neighbouring edge is outside the moving set, so
            // corners shared by two moving edges stay joined.
            if (!moving.contains(edge.getPrevEdge())) {
                edge.start.splitAt(edge);
            }
            if (!moving.contains(edge.getNextEdge())) {
                edge.end.splitAt(edge);
            }
        }

        @Override
        protected Shape getBounds() {
            return shape;
        }

        @Override
        protected VisibilityCalculator createNode(Plan sheet, Level level) {
            return ItemMover.buildBlockers(sheet, level, head, anchors.keySet());
        }

        @Override
        protected double getX() {
            return head.getStartX();
        }

        @Override
        protected double getY() {
            return head.getStartY();
        }

        @Override
        protected boolean isAllowed(Plan sheet) {
            // checks for rooms with an area below 1 and for moved edges intersecting a wall of the selected level
            for (Room sh : rooms) {
                if (sh.getFloorArea() < 1.0) {
                    return true;
                }
            }
            for (Edge edge : edges) {
                for (Edge candidate : sheet.getSelectedLevel().getRoomWalls()) {
                    if (candidate.intersects(edge)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public PlanTool begin(Plan sheet, PlanTool.ChangeSet changes, Settings2 settings) {
            super.begin(sheet, changes, settings);
            changes.addDimsMulti(new FloorAreaProbe(edges), edges);
            // The head is passed the anchor set without itself, so its corners are always checked
            // against their neighbours.
            relinkEnds(head, anchors.keySet());
            for (Edge element : anchors.keySet()) {
                relinkEnds(element, anchors.keySet());
            }
            return this;
        }

        @Override
        public void update(Level level) {
            // when the edge before the head is short, run the stepper from the head's start
            if (head.getPrevEdge().isShort()) {
                BoundingBox bounds = new BoundingBox();
                // The box holds only the origin, so the search is bounded by that one point.
                bounds.extend(0.0, 0.0);
                stepper.snapEnabled = false;
                stepper.search(head.getStartX(), head.getStartY(),
                        head.start.posX, head.start.posY, bounds);
            }
            // prune zero-length edges and mark the affected edges dirty
            for (Room shape : rooms) {
                // Zero-length edges are pruned before marking, so the neighbours gathered below
                // come from the pruned chain.
                shape.removeZeroLengthEdges();
            }
            // A set, so a neighbour shared by two moved edges is marked only once.
            Set<Node> dirtyEdges = new HashSet<>();
            dirtyEdges.add(head);
            dirtyEdges.add(head.getPrevEdge());
            dirtyEdges.add(head.getNextEdge());
            for (Anchor anchor : anchors.values()) {
                dirtyEdges.add(anchor.edge);
                dirtyEdges.add(anchor.edge.getPrevEdge());
                dirtyEdges.add(anchor.edge.getNextEdge());
            }
            level.roomManager.invalidateFor(dirtyEdges.toArray(new Edge[dirtyEdges.size()]));
        }

    }

}
