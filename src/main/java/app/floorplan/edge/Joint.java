/*
 * A wall corner where edge a ends and edge b begins, inside one Room; the constructor makes itself
 * a's end and b's start, then places itself at the intersection of the two edge lines.
 * Neighbouring corners are linked through prev and next, which setNeighbors must fill before any
 * bend, linking, merge or split method runs, since those dereference them. Moving goes through
 * moveTo, which rewrites both edge endpoints, recomputes the position and shifts b's doors by the
 * change in b's spacing. Linking decisions (collectNeighbors, tryJoin) and editability (getState,
 * isFixed) are derived from the lock flags of the two edges and of the corners around them.
 * tryRemove and splitAt edit the owning room's edge list and then rebuild its corners.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.command.RotateCommand;
import app.command.Settings2;
import app.command.Tool;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import app.overlay.path.link.LinkUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A wall corner movable through its two {@link Edge} endpoints
 *
 */
public final class Joint extends XmlElement implements Editable2.Movable<Void>, PointSource, VisibilityCalculator.Vertex, Connectable, Renderable {

    /**
     * Shared by all corners; each constructor takes the current value negated and increments it,
     * so the first corner gets id -1, the next -2.
     */
    private static int nextId = 1;

    /**
     * Null until setNeighbors is called.
     */
    private Joint prev;
    private Joint next;

    /**
     * Owning room; every position change ends with its invalidate.
     */
    private final Room sheet;

    /**
     * a ends at this corner and b starts here, as wired in the constructor.
     */
    public final Edge a;
    public final Edge b;

    /**
     * Cached corner position, written only by updatePosition.
     */
    public double posX;
    public double posY;

    public Joint(Room sheet, Edge a, Edge b) {
        super(-nextId++);
        this.sheet = sheet;
        this.a = a;
        this.b = b;
        this.a.setEnd(this);
        this.b.setStart(this);
        // Runs last so the position comes from the already wired edges; it also calls
        // sheet.invalidate, so sheet must not be null.
        updatePosition();
    }

    /** Angle (0 to 2pi) between the vectors from (cx, cy) to v0 and to v1. */
    public static double signedAngle(double v0x, double v0y, double cx, double cy, double v1x, double v1y) {
        // Example: if angleOf gives 0 for v0 and pi/2 for v1, the difference is -pi/2 and the
        // result is 3pi/2.
        double angle = Geometry.angleOf(v0x - cx, v0y - cy) - Geometry.angleOf(v1x - cx, v1y - cy);
        // A negative difference is shifted into 0..2pi.
        return angle < 0.0 ? angle + 2 * Math.PI : angle;
    }

    @Override
    public double getX() {
        return posX;
    }

    @Override
    public double getY() {
        return posY;
    }

    @Override
    public int getLayer() {
        return 1;
    }

    @Override
    public VisibilityCalculator.Segment[] getEdges() {
        // Index 0 is the incoming edge a and index 1 is the outgoing edge b.
        VisibilityCalculator.Segment[] segments = new VisibilityCalculator.Segment[2];
        segments[0] = a;
        int flags = 4 | 1;
        segments[1] = b;
        return segments;
    }

// -----------------------------------------
// link module: activation
// -----------------------------------------

    @Override
    public boolean isEnabled2() {
        return false;
    }

    public void setNeighbors(Joint prev, Joint next) {
        this.prev = prev;
        this.next = next;
    }

    @Override
    public void collectNeighbors(Collection<Connectable> blacklist, Collection<Connectable> target, double offsetX, double offsetY) {
        // With exactly one blacklisted item nothing is added to target.
        if (blacklist.size() == 1) {
            return;
        }
        // fwd tells whether the offset points along a; moving along a size-locked a, or against a
        // blocked a, pulls in both edges instead of the corner alone.
        boolean fwd = Geometry.isAhead(offsetX, offsetY, a.dx, a.dy);
        if (fwd && a.isSizeLocked() || !fwd && a.isBlocked()) {
            target.add(a);
            target.add(b);
        } else {
            fwd = Geometry.isAhead(offsetX, offsetY, b.dx, b.dy);
            if (fwd && b.isSizeLocked() || !fwd && b.isBlocked()) {
                target.add(a);
                target.add(b);
            } else if (Math.abs(bendAngle()) >= 0.87) {
                target.add(a);
                target.add(b);
            } else {
                target.add(this);
            }
        }
    }

    @Override
    public PlanTool tryJoin(Connectable neighbor, boolean locked, DimensionLine status, BrushStroke stroke, ToolFactory strategy) {
        // A fixed corner can only move its whole room, and only when that room is not move-locked
        // and the neighbour is not on the room's layer; otherwise linking is refused.
        if (isFixed()) {
            Room owner = a.getFloor();
            if (!owner.isMoveLocked() && !LinkUtils.isOnLayer(owner, neighbor)) {
                return strategy.createRoomDrag(owner, stroke);
            }
            return null;
        }
        if (neighbor != null) {
            if (neighbor instanceof Joint) {
                Joint end2 = (Joint) neighbor;
                // The previous or next corner cannot be linked when the edge between it and this
                // corner is size-locked.
                if (end2 == prev && a.isSizeLocked()) {
                    return null;
                }
                if (end2 == next && b.isSizeLocked()) {
                    return null;
                }

            } else if (neighbor instanceof Edge) {
                // angle and dy form the displacement of status point 3; linking is refused when it
                // runs along a size-locked edge that touches the neighbouring edge.
                double angle = status.getOffsetX(3) - status.getLocalX(3);
                double dy = status.getOffsetY(3) - status.getLocalY(3);
                Edge edge = (Edge) neighbor;
                // prev.a is the edge ending at the previous corner, and next.b the edge starting
                // at the next one.
                if (prev.a == edge && a.isSizeLocked()) {
                    if (Geometry.isAhead(a.dx, a.dy, angle, dy)) {
                        return null;
                    }
                }
                if (next.b == edge && b.isSizeLocked()) {
                    if (Geometry.isAhead(b.dx, b.dy, angle, dy)) {
                        return null;
                    }
                }
            } else if (neighbor instanceof Opening.Leaf) {
                // For an opening, its wall must not be size-locked and the other edge at this
                // corner must not be move-locked.
                Node n = ((Opening.Leaf) neighbor).getDoor().getWall();
                if (n == a && (a.isSizeLocked() || b.isMoveLocked())) {
                    return null;
                }
                if (n == b && (b.isSizeLocked() || a.isMoveLocked())) {
                    return null;
                }
            }
        }
        // Any neighbour not refused above gets a point tool built for b.
        return strategy.createPointTool(b);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void update(Level level, Editable2.EditAction action) {
    }

    @Override
    public boolean isCompatibleWith(Editable2 item) {
        // Only the two edges of this corner and its owning room are compatible.
        return item == b || item == a || item == sheet;
    }

    @Override
    public int getCount2() {
        return 0;
    }

    @Override
    public ItemPainter[] getCatalog() {
        return null;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    @Override
    public DimensionLine[] getWalls(Plan sheet, Level level) {
        return null;
    }

    @Override
    public boolean isLocked(int i) {
        return false;
    }

    @Override
    public Status getState(int i) {
        // The loop runs at most once per corner of the room, so a room whose edges are all locked
        // cannot loop forever.
        int attempts = a.getFloor().corners.size();
        // walk past locked edges on both sides; any corner that is not fixed makes this one editable
        Edge a1 = a;
        Edge a2 = b;
        while (attempts > 0) {
            if (a1 != null) {
                // Walks back from a and forward from b past locked edges; the first unlocked edge
                // on each side is judged by its far corner, and a non-fixed one makes this corner
                // editable.
                if (a1.isLocked()) {
                    a1 = a1.getPrevEdge();
                } else {
                    if (!a1.start.isFixed()) {
                        return Status.OK;
                    }
                    a1 = null;
                }
            }
            if (a2 != null) {
                if (a2.isLocked()) {
                    a2 = a2.getNextEdge();
                } else {
                    if (!a2.end.isFixed()) {
                        return Status.OK;
                    }
                    a2 = null;
                }
            }
            attempts--;
        }
        // Reached when both sides stop at fixed corners or the walk runs out of steps.
        return Status.LOCKED;
    }

    @Override
    public Tool findMatch(Renderable match, int i) {
        // Rotation is offered whatever match and index are passed.
        return new RotateCommand(this);
    }

    @Override
    public Target createTarget(Plan sheet, Settings2 opts, int i) {
        return null;
    }

    @Override
    public Plan.LengthUnit getStatus(int i) {
        return Plan.LengthUnit.ANGLE;
    }

    @Override
    public double getProgress(int i) {
        // Reported in degrees; a bend of pi/2 radians shows as 90.
        return Math.toDegrees(bendAngleRadians());
    }

// -----------------------------------------
// points module
// -----------------------------------------

    @Override
    public void apply(Plan sheet, Level level, Viewport context, lib.collections.CoordinateList target) {
        // Appends x then y as two consecutive values.
        target.add(posX);
        target.add(posY);
    }

    @Override
    public void setColor(int i, int argument) {
    }

    @Override
    public void readAttributes(Map<String, String> attr) {
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> children) {
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public String getName(int idx) {
        return null;
    }

    @Override
    public int getColor(int idx) {
        return 0;
    }

// -----------------------------------------
// base methods
// -----------------------------------------

    /** Splits this corner by inserting a new wall after {@link #a}, perpendicular to the given edge. */
    public void splitAt(Edge edge) {
        // (dir, pnx) is the edge direction turned a quarter turn, (dy, -dx), with the edge's own
        // length.
        double dir = edge.dy;
        double pnx = -edge.dx;
        // No split when the bend cosine is below 0.87 in magnitude, or when either edge is short.
        if (Math.abs(bendAngle()) < 0.87) {
            return;
        }
        if (a.isShort()) {
            return;
        }
        if (b.isShort()) {
            return;
        }
        double lx = posX;
        double ly = posY;
        double rx = posX + dir;
        double ry = posY + pnx;
        Room owner = a.getFloor();
        // Edge coordinates are stored relative to the room start, hence the subtraction.
        Edge splitEdge = new Edge(owner,
                lx - owner.getStartX(), ly - owner.getStartY(),
                rx - owner.getStartX(), ry - owner.getStartY(),
                a.getThickness(), IdGenerator.DEFAULT);
        // Copies each color slot of the given edge onto the new wall.
        for (int i = 0; i < edge.getCount2(); i++) {
            splitEdge.setColor(i, edge.getColor(i));
        }
        List<Edge> walls = owner.edges;
        // Inserted right after a; rebuildCorners then creates the corners the new wall needs.
        walls.add(walls.indexOf(a) + 1, splitEdge);
        owner.rebuildCorners();
    }

    /**
     * Removes a short a, else a short b; with neither short it merges b into a only when autoJoin
     * is false, and returns whether the room changed.
     */
    public boolean tryRemove(boolean autoJoin) {
        Room sheet = getSheet();
        boolean dirty;
        boolean merge;
        if (a.isShort()) {
            sheet.edges.remove(a);
            sheet.getDocument().selectedItems.remove(a);
            sheet.getDocument().roomManager.invalidateFor(a);
            a.getOwner().clear();
            dirty = true;
            merge = false;
        } else if (b.isShort()) {
            sheet.edges.remove(b);
            sheet.getDocument().selectedItems.remove(b);
            sheet.getDocument().roomManager.invalidateFor(b);
            b.getOwner().clear();
            dirty = true;
            merge = false;
        } else if (!autoJoin) {
            sheet.edges.remove(b);
            sheet.getDocument().selectedItems.remove(b);
            // A bend cosine of -1 means a straight corner: b's openings move onto a, each offset
            // pushed past a by a.getScale().
            if (Geometry.isZero(bendAngle() + 1.0)) {
                double shift = a.getScale();
                for (Opening o : b.getOwner().all()) {
                    o.setOffset(o.getOffset() + shift);
                    b.getOwner().moveTo(o, a, false);
                }
            } else {
                sheet.getDocument().roomManager.invalidateFor(a);
                sheet.getDocument().roomManager.invalidateFor(b);

                a.getOwner().clear();
                b.getOwner().clear();
                // merge wall A + B
                a.dx = next.posX - prev.posX;
                a.dy = next.posY - prev.posY;
            }
            dirty = true;
            merge = true;
        } else {
            // do nothing, wait for next run
            dirty = false;
            merge = false;
        }
        if (merge) {
            // move wall A to start at the previous corner
            a.setPosition(prev.posX - sheet.getStartX(), prev.posY - sheet.getStartY());
        }
        if (dirty) {
            sheet.rebuildCorners();
        }
        return dirty;
    }

    @Override
    public PlanHit getPaint() {
        return PlanHit.forCorner(this, 0.0);
    }

// -----------------------------------------
// Property accessors
// -----------------------------------------

    /**
     * Bend angle at this corner between {@link #prev} and {@link #next}.
     */
    public double bendAngle() {
        // Returns a cosine, not an angle; the straight-corner test in tryRemove expects -1.
        return Geometry.cosineBetween(prev.posX, prev.posY, posX, posY, next.posX, next.posY);
    }

    /** Like {@link #bendAngle()}, but skips neighbouring corners that share this corner's position. */
    public double farBendAngle() {
        int idx;
        Joint next = this.next;
        idx = sheet.corners.size();
        // Skips neighbours at this exact position; the corner count bounds the walk in case every
        // corner coincides.
        while (next.posX == posX && next.posY == posY) {
            if (idx-- > 0) {
                next = next.next;
            } else {
                break;
            }
        }
        Joint prev = this.prev;
        idx = sheet.corners.size();
        while (prev.posX == posX && prev.posY == posY) {
            if (idx-- > 0) {
                prev = prev.prev;
            } else {
                break;
            }
        }
        return Geometry.cosineBetween(prev.posX, prev.posY, posX, posY, next.posX, next.posY);
    }

    @Override
    public List<Painter> getDimensions(Plan sheet, Level level, double intensity) {
        List<Painter> handlers = new ArrayList<>(1);
        // A single marker painter for this corner.
        handlers.add(new MarkerPainter(this));
        return handlers;
    }

    @Override
    public ColorPalette getItem(int i) {
        return ColorPalette.NONE;
    }

    /**
     * Bend from prev to next as angle in 0..2pi radians.
     */
    public double bendAngleRadians() {
        return signedAngle(prev.posX, prev.posY, posX, posY, next.posX, next.posY);
    }

// -----------------------------------------
// Property mutators
// -----------------------------------------

    /** Recompute {@link #posX}/{@link #posY} from the two incident edges and invalidate the sheet. */
    public void updatePosition() {
        // With b's position flag set, the corner is simply b's start.
        if (b.isPosFlag()) {
            posX = b.getStartX();
            posY = b.getStartY();
        } else {
            // Otherwise solves for the line intersection; example: a from (0,0) with direction
            // (1,0), b from (5,3) with direction (0,-1) gives denom -1, t 5 and position (5,0).
            double denom = a.dx * b.dy - a.dy * b.dx;
            if (Geometry.isZero(denom)) {
                posX = b.getStartX();
                posY = b.getStartY();
                // Parallel edges fall back to b's start and return before sheet.invalidate is
                // called.
                return;
            }
            double t = ((a.getStartY() - b.getStartY()) * b.dx
                    - (a.getStartX() - b.getStartX()) * b.dy) / denom;
            posX = a.getStartX() + a.dx * t;
            posY = a.getStartY() + t * a.dy;
        }
        sheet.invalidate();
    }

    public void moveTo(double x, double y) {
        // Flags are cleared first so updatePosition takes the line intersection rather than b's
        // start.
        a.resetPosFlag();
        b.resetPosFlag();
        a.setEndpoint(x, y, false);
        b.setEndpoint(x, y, true);
        // b's spacing is read before repositioning so doors shift by exactly the change it causes.
        double prev = b.getSpacing();
        updatePosition();
        a.resetOffset();
        b.resetOffset();
        b.adjustDoors(prev - b.getSpacing());
        sheet.invalidate();
    }

    @Override
    public void moveTo(Void t, double x, double y) {
        moveTo(x, y);
    }

// -----------------------------------------
// Relations
// -----------------------------------------

    public Room getSheet() {
        return sheet;
    }

    /**
     * A new two-element array on each call.
     */
    public Edge[] getNodes() {
        return new Edge[]{a, b};
    }

    public Joint getNext() {
        return next;
    }

    public Joint getPrev() {
        return prev;
    }

    public boolean isFixed() {
        // With either edge size-locked, one move lock fixes the corner; otherwise both edges must
        // be move-locked and not share a location.
        if (a.isSizeLocked() || b.isSizeLocked()) {
            return a.isMoveLocked() || b.isMoveLocked();
        } else {
            return a.isMoveLocked() && b.isMoveLocked() && !a.isSameLocation(b);
        }
    }
}
