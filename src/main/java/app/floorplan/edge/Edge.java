/*
 * Represents one wall segment of a room outline. The segment is stored as an offset from the
 * room's start point plus a vector (dx, dy), and its world endpoints are read from the start and
 * end Joint objects. Edits such as dragging, moving an endpoint, splitting or changing thickness
 * rewrite the stored offset or vector. They then call invalidate, which refreshes the document,
 * the room's measurements and wall layer, and the bounds handler, and they activate the
 * ChainDragger of the affected edges. Openings hang off the edge in an EditManager, placed by
 * their distance from the start, and markings are merged into colour spans that applyStyle draws
 * along the segment. The attribute-map constructor reads back the keys that readAttributes writes.
 */
package app.floorplan.edge;

import app.command.ResizeCommand;
import app.command.Settings2;
import app.command.Tool;
import app.core.EditManager;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.LockPainter;
import app.drawing.PointSource;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.ArrowBase;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.TimedAction;
import app.floorplan.tools.ToolFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import app.overlay.path.link.LinkUtils;
import app.render.AppServices;
import app.render.Canvas2;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import lib.collections.CoordinateList;
import geom.shape.TwoPointSet;
import pl.logic.houseplancreator.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class Edge extends XmlElement
        implements LevelDimSettings, Node, EdgeSource,
        StyleListener, Renderable, Editable2.Movable<Void>, VisibilityCalculator.Segment,
        Connectable, DimensionLine.Anchor, Mapper {
    /**
     * Set by updateMarkings: null when there are no markings, otherwise the merged spans that
     * applyStyle draws, each measured as a distance from the start joint.
     */
    public Collection<Marking.Span> spans;

    /**
     * Neighbouring edges in the room outline; isBlocked, dragTo, createTarget and getState
     * dereference them directly, so setNeighbors or the setters must run before those are used.
     */
    private Edge prevEdge, nextEdge;
    /**
     * Most geometry here (length, projection, bounds) reads posX/posY from these joints rather
     * than the stored offset and vector.
     */
    public Joint start, end;
    /**
     * posFlag is set by setPosition, cleared by resetPosFlag and saved as "pos"; locked is the
     * length lock reported by isSizeLocked and saved as "locked".
     */
    private boolean posFlag, locked = false, moveLocked = false;
    /**
     * Five colour slots addressed by index 0..4 in getColor and setColor; the four secondary slots
     * share the default that readAttributes omits and the parser falls back to.
     */
    private int color = 0xFFF7DD, offsetColor0 = 0xDEE5C3,
            offsetColor1 = 0xDEE5C3, shadowColor0 = 0xDEE5C3, shadowColor1 = 0xDEE5C3;
    private List<Marking> markings;
    private boolean ignoreDimensions;
    private String note;
    private double height = 250;

    /**
     * Reset on every invalidate so cached bounds follow the geometry.
     */
    public final EdgeBounds handler = new EdgeBounds(this);

    /**
     * Switched on after moves and thickness changes; getDimensions draws it only while it has
     * anchors.
     */
    public final ChainDragger chain;

    private final Room floor;
    /**
     * Holds the openings placed on this edge; getOwner exposes it.
     */
    private final EditManager doors;
    private double offsetX, offsetY; // local position
    public double dx, dy; // vector from start to end
    /**
     * setThickness clamps through Plan.clampWidth, the constructors store the given value as is.
     */
    private double thickness;

    /**
     * Copies e shifted by (-x, -y): with e from (100,50) to (300,50) and x=100, y=50 the copy gets
     * offset (0,0) and vector (200,0). Colours, locks, note, openings and markings are copied;
     * joints and neighbours stay unset.
     */
    public Edge(Edge e, double x, double y, Room floor, IdGenerator ids) {
        this(floor, e.start.posX - x, e.start.posY - y, e.end.posX - x, e.end.posY - y, e.thickness, ids);
        posFlag = e.posFlag;
        locked = e.locked;
        moveLocked = e.moveLocked;
        color = e.color;
        offsetColor0 = e.offsetColor0;
        offsetColor1 = e.offsetColor1;
        shadowColor0 = e.shadowColor0;
        shadowColor1 = e.shadowColor1;
        for (Opening alt : e.doors.all()) {
            // Each opening is rebuilt with this edge as its owner and a fresh id before it is
            // added to this edge's manager.
            doors.add(new Opening(alt, this, ids), this);
        }
        if (e.markings != null) {
            markings = new ArrayList<>(e.markings.size());
            for (Marking edge : e.markings) {
                markings.add(new Marking(edge, this, 0, 0, ids));
            }
            // Rebuilds spans and registers the copy in the document's selected items when any span
            // remains.
            updateMarkings();
        }
        ignoreDimensions = e.ignoreDimensions;
        note = e.note;
    }

    /**
     * The end is turned into a vector: offset (10,20) with end (110,20) gives dx=100, dy=0.
     */
    public Edge(Room floor, double offsetX, double offsetY, double end_X, double end_Y, double thickness, IdGenerator ids) {
        super(ids.next());
        this.chain = new ChainDragger(this);
        this.floor = floor;
        doors = new EditManager(floor.getDocument());
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        dx = end_X - offsetX;
        dy = end_Y - offsetY;
        this.thickness = thickness;
    }

    /**
     * Parses the keys that readAttributes writes; flags are true only for the exact string "1".
     */
    public Edge(Room floor, Map<String, String> attrs, IdGenerator ids) {
        super(XmlElement.parseId(attrs, ids));
        this.chain = new ChainDragger(this);
        this.floor = floor;
        this.doors = new EditManager(floor.getDocument());
        offsetX = Geometry.parseDouble(attrs.get("x"));
        offsetY = Geometry.parseDouble(attrs.get("y"));
        dx = Geometry.parseDouble(attrs.get("dx"));
        dy = Geometry.parseDouble(attrs.get("dy"));
        posFlag = "1".equals(attrs.get("pos"));
        this.thickness = Geometry.parseDouble(attrs.get("t"));
        // A thickness of zero falls back to the plan's wall width, so a wall is never built with
        // zero thickness from this path.
        if (this.thickness == 0) this.thickness = floor.getDocument().plan.getWallWidth();
        locked = "1".equals(attrs.get("locked"));
        moveLocked = "1".equals(attrs.get("moveLocked"));
        color = Geometry.parseColor(attrs.get("c"), 0xFFF7DD);
        offsetColor0 = Geometry.parseColor(attrs.get("of0"), 0xDEE5C3);
        offsetColor1 = Geometry.parseColor(attrs.get("of1"), 0xDEE5C3);
        shadowColor0 = Geometry.parseColor(attrs.get("os0"), 0xDEE5C3);
        shadowColor1 = Geometry.parseColor(attrs.get("os1"), 0xDEE5C3);
        ignoreDimensions = "1".equals(attrs.get("igDim"));
        note = attrs.get("note");
    }

    /**
     * Only direction is compared. Parallel to both neighbours gives false; parallel to neither
     * gives true unless the neighbours are parallel to each other; parallel to exactly one gives
     * whether this edge is not parallel to the other one.
     */
    private boolean isSplitRequired() {
        boolean samePrev = isSameLocation(prevEdge);
        boolean sameNext = isSameLocation(nextEdge);
        if (samePrev && sameNext)
            return false;
        if (!(samePrev || sameNext))
            return !prevEdge.isSameLocation(nextEdge);
        return !isOverlappingWith(samePrev ? nextEdge : prevEdge);
    }

    @Override
    public final boolean allowsLayer(int layer) {
        // Bit 0 of the layer mask, while blocksLayer tests bit 1.
        return (layer & 1) > 0;
    }

    @Override
    public void collectNeighbors(Collection<Connectable> out, Collection<Connectable> ignore, double x, double y) {

    }

    /**
     * Segment intersection from 2D cross products; edges that share a joint never count, so
     * neighbours do not report crossing each other.
     */
    public boolean intersects(Edge edge) {
        if (end == edge.start || end == edge.end || start == edge.start || start == edge.end)
            return false;
        double p2px = end.posX - start.posX;
        double p2py = end.posY - start.posY;
        double p3px = edge.end.posX - edge.start.posX;
        double p3py = edge.end.posY - edge.start.posY;
        double d2 = (p2px * p3py - p2py * p3px);
        // Parallel or collinear segments give a zero denominator and are treated as not crossing.
        if (Geometry.isZero(d2))
            return false;
        double p1px = start.posX - edge.start.posX;
        double p1py = start.posY - edge.start.posY;
        // Example: this (0,0)-(2,2) and other (0,2)-(2,0) give d2 = -8, p1 = (0,-2), t2 = -4/-8 =
        // 0.5 and t1 = 0.5, so they intersect; the 1e-7 slack also accepts touching at an
        // endpoint.
        double t2 = (p3px * p1py - p3py * p1px) / d2;
        if (t2 < -0.0000001 || t2 > 1.0000001) //0<=t2<=1
            return false;
        double t1 = (p2px * p1py - p2py * p1px) / d2;
        return !(t1 < -0.0000001 || t1 > 1.0000001); //0<=t1<=1
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    public void resetPosFlag() {
        posFlag = false;
    }

    /**
     * Blocked when move-locked, when length-locked and a split would be needed, or when a
     * length-locked neighbour is not parallel to this edge.
     */
    public boolean isBlocked() {
        return isMoveLocked() || (isSizeLocked() && isSplitRequired())
                || (prevEdge.isSizeLocked() && !isSameLocation(prevEdge))
                || (nextEdge.isSizeLocked() && !isSameLocation(nextEdge));
    }

    @Override
    public void apply(Plan plan, Level level, Viewport vh, CoordinateList out) {
        out.add(start.posX);
        out.add(start.posY);
        out.add(end.posX);
        out.add(end.posY);
    }

    @Override
    public Vector3 resolve(Vector3 pos, boolean offset) {
        Vector3 out = Geometry.projectOntoSegment(pos.originX, pos.originY, start.posX, start.posY, end.posX, end.posY, offset);
        if (out == null) return null;
        out.children = new Joint[]{out.weight > 0.5 ? end : start};
        return out;
    }

    public boolean isIgnoringDimensions() {
        return ignoreDimensions;
    }

    @Override
    public Vector3 copyPosition() {
        return new Vector3(start.posX, start.posY);
    }

    /**
     * Compares directions only, so two parallel edges far apart also count as the same location.
     */
    public boolean isSameLocation(Edge edge) {
        return Geometry.isParallel(dx, dy, edge.dx, edge.dy);
    }

    /**
     * The length lock is stored in the locked field. isSelected reads it, and readAttributes saves
     * it as "locked".
     */
    @Override
    public void setSizeLocked(boolean flag) {
        this.locked = flag;
    }

    @Override
    public double getX2() {
        return end.posX;
    }

    public boolean isOverlappingWith(Edge edge) {
        return Geometry.isParallel(dx, dy, edge.dx, edge.dy);
    }

    /**
     * Tests the stored vector with a 1e-4 tolerance, whereas isShort tests the joint positions
     * with 1e-3; isLocked is true if either holds.
     */
    public boolean isZeroLength() {
        return Math.abs(dx) < .0001 && Math.abs(dy) < .0001;
    }

    @Override
    public double getWidth() {
        return end.posX;
    }

    boolean isPosFlag() {
        return posFlag;
    }

    @Override
    public double getDepth() {
        return start.posY;
    }

    @Override
    public double getY1() {
        return start.posY;
    }

    @Override
    public BoundingBox resolve(Plan plan, Level level) {
        BoundingBox result = new BoundingBox();
        result.extend(start.posX, start.posY);
        result.extend(end.posX, end.posY);
        return result;
    }

    public boolean isShort() {
        return Math.abs(end.posX - start.posX) < 0.001 && Math.abs(end.posY - start.posY) < 0.001;
    }

    @Override
    public PlanTool tryJoin(Connectable edge, boolean ignoreAdjacent, DimensionLine wall, BrushStroke pg, ToolFactory tool) {
        if (!isBlocked())
            return tool.createWallTool(this, wall, pg);
        if (ignoreAdjacent)
            return null;
        if (floor.isMoveLocked()) return null;
        return edge == null || !LinkUtils.isOnLayer(floor, edge) ? tool.createRoomDrag(floor, pg) : null;
    }

    public Edge getPrevEdge() {
        return prevEdge;
    }

    void setNeighbors(Edge prevEdge, Edge nextEdge) {
        this.prevEdge = prevEdge;
        this.nextEdge = nextEdge;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        floor.getDocument().invalidate();
        floor.resetMeasurements();
        floor.refreshWallLayer();
        handler.invalidate();
    }

    @Override
    public List<Marking> collectEdges(boolean create) {
        if (create && markings == null)
            markings = new ArrayList<>();
        return markings;
    }

    /**
     * Converts the world point to an offset from the room start before rebuilding joints and
     * offsets.
     */
    public void dragTo(double x, double y) {
        offsetX = x - floor.getStartX();
        offsetY = y - floor.getStartY();
        invalidate();
        // The next edge's spacing, its length beyond its first opening, is taken before the joints
        // move. After the move the change is applied to its openings. Example: length 300 with an
        // opening at 100 gives spacing 200; if the length becomes 310 the spacing is 210, distance
        // is -10 and the opening moves to 110, so it keeps its distance from the far end.
        double distance = nextEdge.getSpacing();
        resetPosFlag();
        nextEdge.resetPosFlag();
        start.updatePosition();
        end.updatePosition();
        // Both edges re-derive their stored offset from the updated start joints, which also sets
        // posFlag again.
        resetOffset();
        nextEdge.resetOffset();
        distance -= nextEdge.getSpacing();
        nextEdge.adjustDoors(distance);
        floor.invalidate();
        chain.setActive(true);
        prevEdge.chain.setActive(true);
        nextEdge.chain.setActive(true);
    }

    @Override
    public boolean isVisible() {
        return floor.isBalcony();
    }

    @Override
    public void moveTo(Void arg, double x, double y) {
        dragTo(x, y);
    }

    @Override
    public void setColor(int index, int value) {
        switch (index) {
            case 0 -> color = value;
            case 1 -> offsetColor0 = value;
            case 2 -> offsetColor1 = value;
            case 3 -> shadowColor0 = value;
            case 4 -> shadowColor1 = value;
            default -> throw new IllegalArgumentException();
        }
    }

    public void adjustDoors(double dist) {
        // Subtracts dist from every opening's offset, so a negative dist pushes openings away from
        // the start.
        for (Opening e : doors.all()) {
            e.slideTo(e.getOffset() - dist, 0);
        }
    }

    @Override
    public int getSize() {
        return 0;
    }

    /**
     * flag true moves the start and keeps the end. Start (0,0) to end (100,0) with (20,0) gives
     * dx=80 and a start at 20. flag false moves the end and keeps the start, because the offset is
     * rebuilt as the new end minus the new vector.
     */
    void setEndpoint(double x, double y, boolean flag) {
        if (flag) {
            dx = end.posX - x;
            dy = end.posY - y;
            offsetX = x - floor.getStartX();
            offsetY = y - floor.getStartY();
        } else {
            dx = x - start.posX;
            dy = y - start.posY;
            offsetX = x - dx - floor.getStartX();
            offsetY = y - dy - floor.getStartY();
        }
        invalidate();
        chain.setActive(true);
    }

    @Override
    public void select() {
        floor.resetMeasurements();
        floor.refreshWallLayer();
    }

    /**
     * Returns whether the value changed, so callers can skip redundant updates.
     */
    public boolean setIgnoreDimensions(boolean flag) {
        boolean b = ignoreDimensions != flag;
        ignoreDimensions = flag;
        return b;
    }

    @Override
    public boolean isLocked() {
        return isZeroLength() || isShort();
    }

    @Override
    public boolean isMoveLocked() {
        return moveLocked;
    }

    public void setNextEdge(Edge nextEdge) {
        this.nextEdge = nextEdge;
    }

    @Override
    public void applyOffset(double dist, final Vector3 out) {
        double len = Math.sqrt(dx * dx + dy * dy) / dist;
        out.originX = start.posX + dx / len;
        out.originY = start.posY + dy / len;
    }

    @Override
    public boolean isRotateLocked() {
        return false;
    }

    /**
     * Arrow tool spanning the edge from its start to its end. prevSide and nextSide record whether
     * that neighbour was counted as joined when the arrow was built.
     */
    private final class EdgeArrow extends ArrowBase {
        private Vector3 tmp = new Vector3(0, 0);
        private final boolean prevSide, nextSide;

        private EdgeArrow(Plan plan, PlanTool tool1, boolean prev, PlanTool tool2, boolean next, int flag, Settings2 settings) {
            super(new PlanTool.ChangeSet(), plan, tool1, tool2, start.posX, start.posY, end.posX, end.posY, flag, settings);
            this.prevSide = prev;
            this.nextSide = next;
        }

        @Override
        public double getLength() {
            return Edge.this.getScale();
        }

        @Override
        protected void computePoint(boolean left, double offLeft, double offRight, double offStart, double[] out) {
            // When the joined neighbour on that side is length-locked, the point comes from a
            // TwoPointSet built from that neighbour's far joint, this edge's opposite end and the
            // neighbour's length, so the point honours the locked length. Otherwise the default
            // computation is used.
            if (left && prevSide && prevEdge.isSizeLocked()) {
                TwoPointSet.create(prevEdge.start.posX, prevEdge.start.posY,
                        end.posX, end.posY, prevEdge.getScale(), offLeft).closestPoint(tmp, offRight, offStart);
                out[0] = tmp.originX;
                out[1] = tmp.originY;
            } else if (!left && nextSide && nextEdge.isSizeLocked()) {
                TwoPointSet.create(nextEdge.end.posX, nextEdge.end.posY,
                        start.posX, start.posY, nextEdge.getScale(), offLeft).closestPoint(tmp, offRight, offStart);
                out[0] = tmp.originX;
                out[1] = tmp.originY;
            } else super.computePoint(left, offLeft, offRight, offStart, out);
        }
    }

    @Override
    public Renderable.Target createTarget(Plan plan, Settings2 settings, int mode) {
        // mode 1 edits the wall thickness
        if (mode == 1)
            return new TimedAction(mode) {
                @Override
                protected void onTick(double progress, Level level) {
                    // Each tick applies the animated thickness, then refreshes every room whose
                    // outline comes within 1 unit of the thickened box and the openings on any of
                    // its edges near it.
                    setThickness(progress);
                    BoundingBox lines = toLine(plan);
                    for (Room e : floor.getDocument().rooms)
                        if (e.getPathBounds().intersectsWithMargin(lines, 1)) {
                            e.resetMeasurements();
                            for (Edge line : e.edges)
                                if (lines.intersectsWithMargin(line.toLine(plan), 1))
                                    XmlElement.invalidateAll(line.doors.all());
                        }
                    // The latest thickness is also stored as the exteriorWallThickness setting.
                    settings.putFloat("exteriorWallThickness", (float) progress);
                }
            };
        // A neighbour counts as joined when it is blocked or parallel to this edge; that side is
        // free unless it is joined and its joint is fixed.
        boolean prevJoined = prevEdge.isBlocked() || Geometry.isParallel(prevEdge.dx, prevEdge.dy, dx, dy);
        boolean prevFree = !(prevJoined && start.isFixed());
        boolean nextJoined = nextEdge.isBlocked() || Geometry.isParallel(nextEdge.dx, nextEdge.dy, dx, dy);
        boolean nextFree = !(nextJoined && end.isFixed());

        // With both sides free, a side is inactive when it alone is joined or its neighbour's
        // chain has anchors. One active side picks 1 (prev) or 2 (next), and two active sides pick
        // 0. With none active, the choice falls to whichever side alone is not joined. Example:
        // prev joined, next not, no anchors gives prevActive false, nextActive true, flag 2. A
        // side that is not free forces 0.
        int flag;
        if (prevFree && nextFree) {
            boolean bothJoined = prevJoined && nextJoined;
            boolean prevActive = !((!bothJoined && prevJoined) || prevEdge.chain.hasAnchors());
            boolean nextActive = !((!bothJoined && nextJoined) || nextEdge.chain.hasAnchors());
            if (prevActive && !nextActive) flag = 1;
            else if (!prevActive && nextActive) flag = 2;
            else if (prevActive) flag = 0;
            else if (prevJoined && !nextJoined) flag = 1;
            else if (prevJoined || !nextJoined) flag = 0;
            else flag = 2;
        } else flag = 0;

        // Each free side gets a point tool when joined, otherwise a wall tool for that neighbour;
        // a side that is not free gets null.
        PlanTool arg = !prevFree ? null : prevJoined ? ToolFactory.defaultFactory.createPointTool(this)
                : ToolFactory.defaultFactory.createWallTool(prevEdge, (DimensionLine) null, null),
                arg1 = !nextFree ? null : nextJoined ? ToolFactory.defaultFactory.createPointTool(nextEdge)
                        : ToolFactory.defaultFactory.createWallTool(nextEdge, (DimensionLine) null, null);
        return new EdgeArrow(plan, arg, prevJoined, arg1, nextJoined, flag, settings);
    }

    @Override
    public int getCount2() {
        // Matches the five colour slots handled by getColor, setColor and getName.
        return 5;
    }

    @Override
    public int getCount() {
        return floor.isBalcony() ? 1 : 2;
    }

    @Override
    public double getHeight() {
        return floor.getHeight();
    }

    @Override
    public ItemPainter[] getCatalog() {
        return new ItemPainter[]{new LockPainter(this)};
    }

    @Override
    public boolean isEnabled(int index) {
        return true;
    }

    @Override
    public boolean isEnabled2() {
        return false;
    }

    @Override
    public PlanHit getPaint() {
        return null;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    void setStart(Joint start) {
        this.start = start;
    }

    @Override
    public double getScale() {
        // Length measured from the joint positions, not from the stored vector.
        return Geometry.length(end.posX - start.posX, end.posY - start.posY);
    }

    @Override
    public double getProgress(int index) {
        // Index 0 reports the length, any other index the thickness.
        return index == 0 ? getScale() : thickness;
    }

    @Override
    public boolean isSizeLocked() {
        return locked;
    }

    void setEnd(Joint end) {
        this.end = end;
    }

    @Override
    public Vector2 getBounds() {
        return new Vector2(this);
    }

    /**
     * Stores a room-relative offset and marks the position as set through posFlag.
     */
    public void setPosition(double offsetX, double offsetY) {
        this.posFlag = true;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public double getX1() {
        return start.posX;
    }

    @Override
    public void applyStyle(Canvas2 paint) {
        // The spans are positions along the edge, so they are scaled by the unit direction: on
        // (0,0)-(0,200) a span 50..120 draws from (0,50) to (0,120). The alpha is forced opaque
        // before drawing.
        double dx = end.posX - start.posX, dy = end.posY - start.posY,
                scale = Math.sqrt(dx * dx + dy * dy);
        dx /= scale;
        dy /= scale;
        for (Marking.Span span : spans) {
            paint.setColor(0xff000000 | span.color);
            paint.drawLine(start.posX + span.low * dx, start.posY + span.low * dy,
                    start.posX + span.high * dx, start.posY + span.high * dy);
        }
    }


    @Override
    public Renderable.Status getState(int index) {
        // Index 0 is LOCKED for a length-locked edge, LOCKED_OTHER when both neighbours are
        // blocked and both joints are fixed, and OK otherwise; other indices are always OK.
        return index == 0 ? locked ? Renderable.Status.LOCKED
                : prevEdge.isBlocked() && nextEdge.isBlocked() && start.isFixed() && end.isFixed()
                ? Renderable.Status.LOCKED_OTHER : Renderable.Status.OK : Renderable.Status.OK;
    }

    @Override
    public final boolean blocksLayer(int layer) {
        return (layer & 2) > 0;
    }

    @Override
    public double getRotation() {
        return start.posX;
    }

    public void setPrevEdge(Edge prevEdge) {
        this.prevEdge = prevEdge;
    }

    @Override
    public String getName(int index) {
        // Labels for the same five colour indices as getColor; other indices throw.
        return AppServices.Labels.getString(switch (index) {
            case 0 -> R.string.props_edge_color;
            case 1 -> R.string.props_edge_color_ext;
            case 2 -> R.string.props_edge_color_ext_cor;
            case 3 -> R.string.props_edge_color_ext_sep;
            case 4 -> R.string.props_edge_color_ext_cor_sep;
            default -> throw new IllegalArgumentException();
        });
    }

    @Override
    public void setRotateLocked(boolean flag) {
    }

    @Override
    public void setEdges(List<Marking> edges, boolean update) {
        // Stores the given list itself and rebuilds spans only when update is true.
        markings = edges;
        if (update)
            updateMarkings();
    }

    public void setThickness(double thickness) {
        // Invalidation, opening refresh and chain activation happen only when the clamped value
        // actually differs.
        double d = Plan.clampWidth(thickness);
        boolean b = d != this.thickness;
        this.thickness = d;
        if (b) {
            invalidate();
            floor.invalidate();
            XmlElement.invalidateAll(doors.all());
            chain.setActive(true);
        }
    }

    public double getSpacing() {
        // Distance from the opening returned by doors.first() to the end of the edge; 0 with no
        // openings.
        if (doors.isEmpty()) return 0;
        return getScale() - doors.first().getOffset();
    }

    @Override
    public DimensionLine[] getWalls(Plan plan, Level level) {
        return null;
    }

    public void setOffsetX(double offsetX) {
        // Takes a world coordinate and stores it relative to the room start, like setOffsetY.
        this.offsetX = offsetX - floor.getStartX();
    }

    public void setOffsetY(double offsetY) {
        this.offsetY = offsetY - floor.getStartY();
    }

    @Override
    public double getArea() {
        return end.posY;
    }

    /**
     * coords is a world point and is rewritten in place to room-relative values. The new edge
     * starts there with this edge's colours but not its locks or note, and it sits directly after
     * this edge in the room's list. This edge then ends at the split point and loses its length
     * lock.
     */
    public void splitAt(double[] coords, Plan plan) {
        setPosition(start.posX - floor.getStartX(), start.posY - floor.getStartY());
        coords[0] -= floor.getStartX();
        coords[1] -= floor.getStartY();
        var e = new Edge(floor, coords[0], coords[1], coords[0] + dx, coords[1] + dy, thickness, IdGenerator.DEFAULT);
        e.setPosition(coords[0], coords[1]);
        e.color = this.color;
        e.offsetColor0 = this.offsetColor0;
        e.offsetColor1 = this.offsetColor1;
        e.shadowColor0 = this.shadowColor0;
        e.shadowColor1 = this.shadowColor1;
        floor.edges.add(floor.edges.indexOf(this) + 1, e);
        setSizeLocked(false);
        dx = coords[0] - offsetX;
        dy = coords[1] - offsetY;
        floor.rebuildCorners();
        floor.invalidate();
        chain.setActive(false);
        if (doors.isEmpty()) return;
        // Converts the split point back to world space to get its distance from the start joint.
        double dist = Geometry.length(coords[0] + floor.getStartX() - start.posX, coords[1] + floor.getStartY() - start.posY);
        // Iterates a copy because moving an opening changes the manager's collection. Openings at
        // or beyond the split are rebased onto the new edge: with a split at 120, an opening at
        // 150 becomes 30, while one at 80 stays.
        for (Opening attr : new ArrayList<>(doors.all())) {
            attr.invalidate();
            if (attr.getOffset() >= dist) {
                attr.setOffset(attr.getOffset() - dist);
                doors.moveTo(attr, e, true);
            }
        }
    }

    @Override
    public double getThickness() {
        return thickness;
    }

    @Override
    public boolean isLocked(int index) {
        return false;
    }

    /**
     * Keeps the document's selected items in step: the edge is listed only while it has at least
     * one merged span.
     */
    void updateMarkings() {
        if (markings == null || markings.isEmpty()) {
            spans = null;
            floor.getDocument().selectedItems.remove(this);
            return;
        }
        spans = Marking.mergedSpans(markings);
        if (spans.isEmpty()) floor.getDocument().selectedItems.remove(this);
        else floor.getDocument().selectedItems.add(this);
    }

    @Override
    public double getStartX() {
        // World position derived from the room start plus the stored offset.
        return floor.getStartX() + offsetX;
    }

    @Override
    public int getColor(int index) {
        return switch (index) {
            case 0 -> color;
            case 1 -> offsetColor0;
            case 2 -> offsetColor1;
            case 3 -> shadowColor0;
            case 4 -> shadowColor1;
            default -> throw new IllegalArgumentException();
        };
    }

    @Override
    public double getStartY() {
        return floor.getStartY() + offsetY;
    }

    @Override
    public int getLayer() {
        return 5;
    }

    void resetOffset() {
        // Re-derives the stored offset from the current start joint, which also sets posFlag.
        setPosition(start.posX - floor.getStartX(), start.posY - floor.getStartY());
    }

    public PointSource newLine(Vector3 pos) {
        return new PointOnEdge(pos.originX, pos.originY);
    }

    @Override
    public Plan.LengthUnit getStatus(int index) {
        return null;
    }

    /**
     * Centre-line box grown by the thickness; createTarget uses it to find rooms and edges near
     * this wall.
     */
    public BoundingBox toLine(Plan plan) {
        var bb = new BoundingBox();
        bb.extend(start.posX, start.posY);
        bb.extend(end.posX, end.posY);
        bb.expand(thickness);
        return bb;
    }

    @Override
    public void update(Level level, Editable2.EditAction mode) {
    }

    /**
     * Keeps the requested point and projects it onto the current segment on every call, so it
     * follows the edge as the edge moves.
     */
    private class PointOnEdge extends PointSource {
        private final Vector3 scratch = new Vector3(0, 0);
        private final double px, py;

        private PointOnEdge(double px, double py) {
            this.px = px;
            this.py = py;
        }

        @Override
        public double[] getPoint() {
            Geometry.projectOntoSegment(px, py, start.posX, start.posY, end.posX, end.posY, false, scratch);
            double weight = scratch.weight;
            // keep the point strictly inside the edge
            if (weight < 0.01) weight = 0.01;
            if (weight > 0.99) weight = 0.99;
            point[0] = end.posX * weight + start.posX * (1 - weight);
            point[1] = end.posY * weight + start.posY * (1 - weight);
            return point;
        }
    }

    @Override
    public void readAttributes(Map<String, String> out) {
        // Positions are written relative to the room start from the start joint, with bounded
        // formatting at a 1E10 limit. Flags are written as "1" or an empty string, which the
        // parser reads back as false.
        out.put("name", "edge");
        out.put("x", Geometry.formatBounded(start.posX - floor.getStartX(), true, 1E10));
        out.put("y", Geometry.formatBounded(start.posY - floor.getStartY(), true, 1E10));
        out.put("dx", Geometry.formatBounded(dx, true, 1E10));
        out.put("dy", Geometry.formatBounded(dy, true, 1E10));
        out.put("pos", posFlag ? "1" : "");
        out.put("t", Geometry.formatDouble(thickness));
        out.put("locked", locked ? "1" : "");
        out.put("moveLocked", moveLocked ? "1" : "");
        out.put("c", Geometry.formatColor(color));
        // Secondary colours are written only when they differ from the default the parser falls
        // back to.
        if (offsetColor0 != 0xDEE5C3) out.put("of0", Geometry.formatColor(offsetColor0));
        if (offsetColor1 != 0xDEE5C3) out.put("of1", Geometry.formatColor(offsetColor1));
        if (shadowColor0 != 0xDEE5C3) out.put("os0", Geometry.formatColor(shadowColor0));
        if (shadowColor1 != 0xDEE5C3) out.put("os1", Geometry.formatColor(shadowColor1));
        out.put("igDim", ignoreDimensions ? "1" : "");
        out.put("note", note);
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> out) {
        // Openings are always written; markings only when the list exists.
        out.put("doors", doors.all());
        if (markings != null)
            out.put("markings", markings);
    }

    @Override
    public boolean isCompatibleWith(Editable2 other) {
        // Only the owning room counts as compatible.
        return other == floor;
    }

    public Edge getNextEdge() {
        return nextEdge;
    }

    @Override
    public void setMoveLocked(boolean flag) {
        this.moveLocked = flag;
    }

    @Override
    public EditManager getOwner() {
        return doors;
    }

    @Override
    public double getY2() {
        return end.posY;
    }

    @Override
    public ColorPalette getItem(int index) {
        return ColorPalette.FULL_PALETTE;
    }

    public Room getFloor() {
        return floor;
    }

    public Edge[] getNeighbors() {
        // Always three entries: this edge, then prev, then next.
        return new Edge[]{this, prevEdge, nextEdge};
    }

    @Override
    public Tool findMatch(Renderable item, int index) {
        return new ResizeCommand(item, index);
    }

    @Override
    public List<Painter> getDimensions(Plan plan, Level level, double scale) {
        // Adds the chain while it has anchors, an edge marker unless move-locked, and a marker for
        // each unfixed joint, so up to four painters.
        List<Painter> out = new ArrayList<>(4);
        if (chain.hasAnchors()){
            out.add(chain);
        }
        if (!moveLocked) out.add(new MarkerPainter(this));
        if (!start.isFixed()) out.add(new MarkerPainter(start));
        if (!end.isFixed()) out.add(new MarkerPainter(end));
        return out;
    }
}
