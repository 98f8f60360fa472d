/*
 * Models a plan dimension line: a measured span from (startX, startY) to (endX, endY) plus four
 * control coordinates in xs/ys. From these an EdgeGeometry is computed, along with a sorted map of
 * BrushStroke split points found by intersecting the line with room edges, walls and openings.
 * invalidate drives the whole cycle: it recomputes geometry, clears and regathers the splits, and
 * records which anchors produced them. draw, hitTest and drawText then walk the splits in map
 * order and treat each gap between consecutive distances as one labelled span. The static scratch
 * buffers are shared by all instances, so each geometry result must be read before the next call
 * that writes them.
 */
package app.overlay.path;

import app.core.Geometry;
import app.command.Settings2;
import app.command.VisibilityTool;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.export.dxf.DxfWriter;
import app.floorplan.hit.PlanHit;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import app.floorplan.edge.DimTextSettings;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.IntProperty;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.floorplan.edge.XmlElement;
import app.overlay.path.link.Connectable;
import app.overlay.path.link.LinkUtils;
import app.render.Canvas2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import pl.logic.houseplancreator.R;

public class DimensionLine extends XmlElement implements Editable2.Movable<DimensionLine.Snapshot>, DimTextSettings, VisibilityTool.Home, IntProperty {
    /**
     * Shared output buffer for segment intersections and for the rotated label offset in drawText;
     * every caller reads it straight away, before another write.
     */
    private static final double[] scratch = new double[2];

    /**
     * Shared output for collectPointHits projections; its origin values are copied into a new
     * BrushStroke before the next projection.
     */
    private static final Vector3 scratchPoint = new Vector3(0.0D, 0.0D);

    /**
     * Three handles, given indices 0, 1 and 2 on this line; draw and drawText take the midpoint of
     * handleStart's two ends as the leader-line target.
     */
    public final ControlPoint handleStart = new ControlPoint(this, 0);

    public final ControlPoint handleMid = new ControlPoint(this, 1);

    public final ControlPoint handleEnd = new ControlPoint(this, 2);

    /**
     * The guides passed as true and false are the left and right guides; invalidate always adds a
     * split where each one projects onto the line.
     */
    public final EndpointView snapPoints = new EndpointView(this);

    public final EndpointSegment leftGuide = new EndpointSegment(true, this);

    public final EndpointSegment rightGuide = new EndpointSegment(false, this);

    /**
     * Splits along the line, in the map's key order; each key is also its own value unless
     * getOrAddSegment later replaces the value for an equal key.
     */
    public final TreeMap<BrushStroke, BrushStroke> segments = new TreeMap<>();

    /**
     * Both boxes are filled by geometry.compute: bounds limits which rooms, walls and openings are
     * tested and which changes trigger a refresh, and selection is tested against the clip in
     * draw.
     */
    private final BoundingBox bounds = new BoundingBox();

    private final BoundingBox selection = new BoundingBox();

    private final Plan context;

    private final Level styles;

    /**
     * Anchors that produced at least one split during the last invalidate, so refreshIfTouched and
     * refreshTouched can rebuild when they change even if they lie outside bounds.
     */
    private final Set<Anchor> touched = new HashSet<>();

    protected double startX;

    protected double startY;

    protected double endX;

    protected double endY;

    /**
     * Four control coordinates, indexed 0 to 3 by the constructors, moveTo and the copy
     * constructor.
     */
    protected double[] xs = new double[4];

    protected double[] ys = new double[4];

    /**
     * Label font size; computeArrowhead also scales the tail from it, with 25 giving a 37.5 tail.
     */
    protected int fontSize = 25;

    UnitSystem units;

    /**
     * cut tests one measuring line and adds projected point hits; area also tests a second line
     * from point 2 and draws a dashed box. At least one of them must be set for isVisible.
     */
    boolean cut = true;

    boolean area = false;

    /**
     * Derived from this line by compute; all drawing and hit tests read its xs, ys, deltaX and
     * deltaY rather than the raw fields.
     */
    protected final EdgeGeometry geometry;

    /**
     * Set by every new split and cleared by rebuildSegments; draw relinks splits only while it is
     * true.
     */
    protected boolean dirty = true;

    private boolean ignoreStructure = false;

    private boolean ignoreDoors = false;

    private boolean aligned = false;

    /**
     * Draw mode seen at the last draw, used to tell fillCanvas when the global mode has changed
     * since.
     */
    private Plan.LengthUnit lineStyle;

    /**
     * Bare instance without a plan or level; invalidate therefore skips structure scanning and
     * only adds the two guide splits.
     */
    protected DimensionLine() {
        super(0);
        this.context = null;
        this.styles = null;
        this.units = DefaultScale.DEFAULT;
        this.geometry = new EdgeGeometry(Mode.DIMENSION);
    }

    /**
     * Standalone line without a plan. Point 0 is offset from the start by the given width and
     * height offsets, points 1 and 3 sit on the start, and point 2 keeps its default zero.
     */
    public DimensionLine(double startX, double startY, double endX, double endY, double widthOffset, double heightOffset, int fontSize) {
        super(0);
        this.context = null;
        this.styles = null;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.xs[0] = startX + widthOffset;
        this.ys[0] = startY + heightOffset;
        // Chained assignment puts the start point into both index 1 and index 3.
        this.xs[1] = this.xs[3] = startX;
        this.ys[1] = this.ys[3] = startY;
        this.fontSize = fontSize;
        this.units = DefaultScale.DEFAULT;
        this.geometry = new EdgeGeometry(Mode.DIMENSION);
        invalidate();
    }

    /**
     * Takes a fresh id from the default generator and otherwise delegates.
     */
    public DimensionLine(double startX, double startY, double endX, double endY, Plan context, Level styles, UnitSystem units, Mode mode, int fontSize) {
        this(IdGenerator.DEFAULT.next(), startX, startY, endX, endY, context, styles, units, mode, fontSize);
    }

    public DimensionLine(int id, double startX, double startY, double endX, double endY, Plan context, Level styles, UnitSystem units, Mode mode, int fontSize) {
        super(id);
        this.context = context;
        this.styles = styles;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        double dx = endX - startX, dy = endY - startY;
        // In DIMENSION mode points 0 and 1 shift by one eighth of the span, turned a quarter turn.
        // For start (0,0) and end (8,0) that gives (0,-1); MARKER mode keeps them on the start.
        if (mode == Mode.DIMENSION) {
            // offset the line perpendicular to the measured span
            this.ys[0] = this.ys[1] = startY - dx / 8.0D;
            this.xs[0] = this.xs[1] = startX + dy / 8.0D;
        } else {
            this.xs[0] = this.xs[1] = startX;
            this.ys[0] = this.ys[1] = startY;
        }
        // For start (0,0) and end (8,0) this puts point 2 at (0,-4).
        this.xs[2] = (endY + startY) / 2.0D + startX - startY;
        this.ys[2] = startY - (endX + startX) / 2.0D + startX;
        this.xs[3] = startX;
        this.ys[3] = startY;
        this.fontSize = fontSize;
        this.units = units;
        this.geometry = new EdgeGeometry(mode);
        invalidate();
    }

    /**
     * Copies geometry settings but takes the level, units and alignment from the arguments, draws
     * a new id from ids, and keeps the source plan. The geometry is rebuilt fresh in the source's
     * mode.
     */
    public DimensionLine(DimensionLine copyFrom, Level styles, UnitSystem units, IdGenerator ids, boolean aligned) {
        super(ids.next());
        this.context = copyFrom.context;
        this.styles = styles;
        this.startX = copyFrom.startX;
        this.startY = copyFrom.startY;
        this.endX = copyFrom.endX;
        this.endY = copyFrom.endY;
        // Bounded by this line's four-slot arrays, so copyFrom must hold at least four values.
        for (int i = 0; i < this.xs.length; i++) {
            this.xs[i] = copyFrom.xs[i];
            this.ys[i] = copyFrom.ys[i];
        }
        this.fontSize = copyFrom.fontSize;
        this.units = units;
        this.geometry = new EdgeGeometry(copyFrom.geometry.mode);
        this.cut = copyFrom.cut;
        this.area = copyFrom.area;
        this.ignoreStructure = copyFrom.ignoreStructure;
        this.ignoreDoors = copyFrom.ignoreDoors;
        this.aligned = aligned;
        invalidate();
    }

    /**
     * Inverse of readAttributes: booleans are true only for the text "1", the mode is always
     * DIMENSION, and the units fall back to the default scale.
     */
    public DimensionLine(Map<String, String> attrs, IdGenerator ids, Plan context, Level styles) {
        super(parseId(attrs, ids));
        this.startX = Geometry.parseDouble(attrs.get("x0"));
        this.startY = Geometry.parseDouble(attrs.get("y0"));
        this.endX = Geometry.parseDouble(attrs.get("x1"));
        this.endY = Geometry.parseDouble(attrs.get("y1"));
        // The loaded arrays keep whatever length was saved. Code that indexes 0 to 3, the copy
        // constructor and moveTo among it, expects at least four values.
        this.xs = Geometry.parseDoubles(attrs.get("lx"));
        this.ys = Geometry.parseDoubles(attrs.get("ly"));
        // Geometry, bounds and splits are not computed here; they stay empty until invalidate
        // runs.
        this.fontSize = Geometry.parseInt(attrs.get("f"));
        this.context = context;
        this.styles = styles;
        this.geometry = new EdgeGeometry(Mode.DIMENSION);
        this.cut = "1".equals(attrs.get("cut"));
        this.area = "1".equals(attrs.get("area"));
        this.ignoreStructure = "1".equals(attrs.get("ignoreStructure"));
        this.ignoreDoors = "1".equals(attrs.get("ignoreDoors"));
        this.aligned = "1".equals(attrs.get("ag"));
        this.units = DefaultScale.DEFAULT;
    }

    /**
     * Intersects the given segment with the measuring line, and in area mode also with the
     * parallel line through point 2. Each hit becomes a split credited to source and linked to
     * linker.
     */
    private void collectSegmentHits(double x1, double y1, double x2, double y2, Anchor source, Connectable linker) {
        if (this.cut) {
            double[] pt = scratch;
            // The tolerance in cut mode stretches the segments, compared with the 0.0 used for
            // area hits, so hits that fall exactly at the segment ends count.
            if (Geometry.intersectSegments(pt, this.geometry.xs[1], this.geometry.ys[1], this.geometry.deltaX + this.geometry.xs[1], this.geometry.deltaY + this.geometry.ys[1], x1, y1, x2, y2, true, 1.0E-5D)) {
                BrushStroke segment = new BrushStroke(pt[0], pt[1], this.geometry, linker);
                addSegment(segment);
                this.touched.add(source);
            }
        }
        // Area hits use zero tolerance, so only intersections strictly within both segments count.
        if (this.area) {
            double[] pt = scratch;
            if (Geometry.intersectSegments(pt, this.geometry.xs[1], this.geometry.ys[1], this.geometry.deltaX + this.geometry.xs[1], this.geometry.deltaY + this.geometry.ys[1], x1, y1, x2, y2, true, 0.0D)) {
                BrushStroke segment = new BrushStroke(pt[0], pt[1], this.geometry, linker);
                addSegment(segment);
                this.touched.add(source);
            }
            if (Geometry.intersectSegments(pt, this.geometry.xs[2], this.geometry.ys[2], this.geometry.deltaX + this.geometry.xs[2], this.geometry.deltaY + this.geometry.ys[2], x1, y1, x2, y2, true, 0.0D)) {
                BrushStroke segment = new BrushStroke(pt[0], pt[1], this.geometry, linker);
                addSegment(segment);
                this.touched.add(source);
            }
        }
    }

    /**
     * Adds a split where (x, y) projects onto the measuring line, only in cut mode. With force the
     * projection is kept whatever its z value; otherwise z must be below 1e-4.
     */
    private void collectPointHits(double x, double y, Anchor source, Connectable linker, boolean force) {
        if (this.cut) {
            Vector3 pt = scratchPoint;
            if (Geometry.projectOntoSegment(x, y, this.geometry.xs[1], this.geometry.ys[1], this.geometry.xs[1] + this.geometry.deltaX, this.geometry.ys[1] + this.geometry.deltaY, -1.0E-5D, true, pt) && (force || pt.originZ < 1.0E-4D)) {
                BrushStroke segment = new BrushStroke(pt.originX, pt.originY, this.geometry, linker);
                addSegment(segment);
                // Guide hits pass a null source and are not recorded as touched.
                if (source != null)
                    this.touched.add(source);
            }
        }
    }

    /**
     * Tests every opening owned by parent's owner whose resolved box comes within 0.1 of bounds,
     * cutting the line against both its primary and secondary leaf.
     */
    private void collectNodeHits(Node parent) {
        for (Opening opening : parent.getOwner().all()) {
            if (opening.resolve(this.context, this.styles).intersectsWithMargin(this.bounds, 0.1D)) {
                Opening.Geometry geom = opening.getGeometry(this.context, this.styles);
                Opening.Leaf leaf = geom.getPrimaryLeafOf();
                collectSegmentHits(leaf.getX1(), leaf.getY1(), leaf.getX2(), leaf.getY2(), opening, leaf);
                leaf = geom.getSecondaryLeafOf();
                collectSegmentHits(leaf.getX1(), leaf.getY1(), leaf.getX2(), leaf.getY2(), opening, leaf);
            }
        }
    }

    /**
     * Refreshes each split's links, then compares each split with the one before it. A pair linked
     * in neither direction gets the lock drawable as its marker, any other pair gets 0, and the
     * first split is left unchanged.
     */
    private void rebuildSegments() {
        for (BrushStroke segment : this.segments.keySet())
            segment.refreshLinks(this);
        BrushStroke previous = null;
        // a segment not linked with its predecessor in either direction gets the lock marker
        for (BrushStroke segment : this.segments.values()) {
            if (previous != null) {
                int color = !LinkUtils.allMatched(segment, previous, this) && !LinkUtils.allMatched(previous, segment, this) ? R.drawable.lock : 0;
                segment.setWallCache(color);
            }
            previous = segment;
        }
        this.dirty = false;
    }

    /**
     * With sin 0 and cos 1 this returns labelAngleY as it is.
     */
    public double getScreenY() {
        // Rotates the label offset by the unit system's angle. getScreenX below is the matching
        // first component.
        return this.geometry.labelAngleY * this.units.getCos() - this.geometry.labelAngleX * this.units.getSin();
    }

    /**
     * Point accessors: local values are the geometry points, offset values add the line's delta
     * vector to reach the far side.
     */
    public double getLocalX(int point) {
        return this.geometry.xs[point];
    }

    public double getOffsetX(int point) {
        return this.geometry.xs[point] + this.geometry.deltaX;
    }

    /**
     * Emits the four corners as x,y pairs in loop order: the start point, point 0, point 0 plus
     * delta, and start plus delta.
     */
    @Override
    public void apply(Plan context, Level styles, Viewport viewport, lib.collections.CoordinateList dest) {
        dest.add((this.geometry.startX));
        dest.add((this.geometry.startY));
        dest.add((this.geometry.xs[0]));
        dest.add((this.geometry.ys[0]));
        dest.add((this.geometry.xs[0] + this.geometry.deltaX));
        dest.add((this.geometry.ys[0] + this.geometry.deltaY));
        dest.add((this.geometry.startX + this.geometry.deltaX));
        dest.add((this.geometry.startY + this.geometry.deltaY));
    }

    public double getLocalY(int point) {
        return this.geometry.ys[point];
    }

    public double getOffsetY(int point) {
        return this.geometry.ys[point] + this.geometry.deltaY;
    }

    /**
     * value indexes the font size table, and the chosen size is also saved as the default under
     * "defDimText". Only the geometry is recomputed; the splits are kept.
     */
    @Override
    public void applyFontSize(int value, Settings2 settings) {
        this.fontSize = DimTextSettings.DimOption.FONT_SIZE.values[value];
        settings.putInt("defDimText", this.fontSize);
        this.geometry.compute(this, this.bounds, this.selection);
    }

    /**
     * Calls draw on every split key, with no canvas.
     */
    public void resetSegments() {
        for (BrushStroke segment : this.segments.keySet())
            segment.draw();
    }

    public boolean isAligned() {
        return this.aligned;
    }

    /**
     * Requires cut or area, and at least one of structure or doors still included.
     */
    public boolean isVisible() {
        return (this.cut || this.area) && (!this.ignoreStructure || !this.ignoreDoors);
    }

    /**
     * The flag is stored as ignoreStructure, so true removes walls and edges from the split
     * search. isStructureShown returns it unchanged.
     */
    @Override
    public void setStructureShown(boolean ignoreStructure, Settings2 settings) {
        this.ignoreStructure = ignoreStructure;
        invalidate();
    }

    /**
     * Rebuilds position from an earlier snapshot plus the total drag offset, so repeated moves do
     * not accumulate error. Any move clears the aligned flag.
     */
    @Override
    public void moveTo(DimensionLine.Snapshot old, double deltaX, double deltaY) {
        this.startX = old.startX + deltaX;
        this.startY = old.startY + deltaY;
        this.endX = old.endX + deltaX;
        this.endY = old.endY + deltaY;
        for (int i = 0; i < old.xs.length; i++) {
            this.xs[i] = old.xs[i] + deltaX;
            this.ys[i] = old.ys[i] + deltaY;
        }
        this.aligned = false;
        invalidate();
    }

    /**
     * The order matters: geometry first, so the guides and bounds are current; then clear, add the
     * guide splits, and reset touched before scanning the level.
     */
    @Override
    public void invalidate() {
        this.geometry.compute(this, this.bounds, this.selection);
        this.segments.clear();
        collectPointHits(this.leftGuide.getX(), this.leftGuide.getY(), null, this.leftGuide, true);
        collectPointHits(this.rightGuide.getX(), this.rightGuide.getY(), null, this.rightGuide, true);
        this.touched.clear();
        if (this.styles != null && isVisible()) {
            for (Room room : this.styles.rooms) {
                // Rooms get a search margin of twice their tallest wall height, but a flat 5 when
                // doors are ignored.
                double margin = this.ignoreDoors ? 5.0D : (room.maxWallHeight() * 2.0D);
                if (room.resolve(this.context, this.styles).intersectsWithMargin(this.bounds, margin)) {
                    for (Edge edge : room.edges) {
                        if (!edge.isZeroLength() && !edge.isIgnoringDimensions()) {
                            if (!this.ignoreStructure) {
                                // Edges parallel to the line are not intersected, yet their start
                                // node may still add a projected split.
                                if (!Geometry.isParallel(edge.dx, edge.dy, this.geometry.deltaX, this.geometry.deltaY))
                                    collectSegmentHits(edge.start.posX, edge.start.posY, edge.end.posX, edge.end.posY, edge, edge);
                                collectPointHits(edge.start.posX, edge.start.posY, edge, edge.start, false);
                            }
                            if (!this.ignoreDoors)
                                collectNodeHits(edge);
                        }
                    }
                }
                // Walls are tested against bounds with a fixed margin of 0.5 and resolved with no
                // plan or level.
                for (Wall wall : room.walls) {
                    if (wall.resolve(null, null).intersectsWithMargin(this.bounds, 0.5D)) {
                        for (Wall.WallSide wallSide : wall.sides) {
                            if (!this.ignoreStructure)
                                collectSegmentHits(wallSide.getX1(), wallSide.getY1(), wallSide.getX2(), wallSide.getY2(), wall, wallSide);
                        }
                        if (!this.ignoreDoors)
                            collectNodeHits(wall);
                    }
                }
            }
        }
    }

    /**
     * Draws nothing when a clip is given and the selection box misses it.
     */
    public void draw(Canvas2 canvas, RenderStyle style, Viewport viewport, BoundingBox clip) {
        if (clip == null || this.selection.intersects(clip)) {
            this.geometry.drawHead(canvas, style);
            // Splits are relinked lazily here, so callers of invalidate need not draw immediately.
            if (this.dirty)
                rebuildSegments();
            boolean colorChanged = this.lineStyle != RenderDefaults.drawMode;
            this.lineStyle = RenderDefaults.drawMode;
            double previous = 0.0D;
            for (BrushStroke segment : this.segments.keySet()) {
                this.geometry.drawDimension(segment, canvas, style);
                // Each span runs from the previous split distance to this one, and its label sits
                // at the midpoint. Distances 0, 1.2 and 3.0 give no label for the first, then
                // spans 1.2 and 1.8 labelled at 0.6 and 2.1.
                double ranking = segment.distance, value = ranking - previous, labelRank = (previous + ranking) / 2.0D;
                // spans shorter than 0.05 get no label
                if (!(value < 0.05D)) {
                    // Connector and leader lines are drawn only when the unit system gives a
                    // non-zero sine or cosine. The leader goes from the nearer connector end to
                    // handleStart's midpoint.
                    if (!Geometry.isZero(this.units.getSin()) || !Geometry.isZero(this.units.getCos())) {
                        style.drawLine(canvas, segment.brush[2], segment.brush[3], segment.brush[4], segment.brush[5], false);
                        double x = (this.handleStart.getX1() + this.handleStart.getX2()) / 2.0D;
                        double y = (this.handleStart.getY1() + this.handleStart.getY2()) / 2.0D;
                        if (Geometry.distance(segment.brush[2], segment.brush[3], x, y) < Geometry.distance(segment.brush[4], segment.brush[5], x, y)) {
                            style.drawLine(canvas, segment.brush[2], segment.brush[3], x, y, false);
                        } else {
                            style.drawLine(canvas, segment.brush[4], segment.brush[5], x, y, false);
                        }
                    }
                    // Labels whose clear box misses the clip are skipped, unless the split has
                    // clearListener set.
                    if (segment.clearListener || clip == null || segment.clearCanvas.intersects(clip))
                        segment.fillCanvas(canvas, style, this, value, colorChanged, labelRank);
                }
                // previous advances even after a skipped short span, so the next span measures
                // only from this split.
                previous = ranking;
            }
        }
    }

    @Override
    public void setColor(int index, int color) {}

    /**
     * Equal splits merge: the existing one absorbs the new one through brushSize and stays in the
     * map, and the new object is dropped.
     */
    protected BrushStroke addSegment(BrushStroke dimensionInfo) {
        this.dirty = true;
        BrushStroke existingInfo = this.segments.get(dimensionInfo);
        if (existingInfo == null) {
            this.segments.put(dimensionInfo, dimensionInfo);
            return dimensionInfo;
        }
        existingInfo.brushSize(dimensionInfo);
        return existingInfo;
    }

    public void setAligned(boolean aligned) {
        this.aligned = aligned;
    }

    @Override
    public boolean isSpacesShown() {
        return false;
    }

    @Override
    public String getName(int position) {
        return null;
    }

    /**
     * Returns the ignore flag, so true means structure is left out of the split search.
     */
    @Override
    public boolean isStructureShown() {
        return this.ignoreStructure;
    }

    /**
     * Maps the current size back to its position in the font size table.
     */
    @Override
    public int getFontSizeIndex() {
        return Geometry.indexOf(DimTextSettings.DimOption.FONT_SIZE.values, this.fontSize);
    }

    @Override
    public int getColor(int value) {
        return 0;
    }

    /**
     * Like isStructureShown, this reports the ignore flag stored by setDoorsShown.
     */
    @Override
    public boolean isDoorsShown() {
        return this.ignoreDoors;
    }

    @Override
    public void setDoorsShown(boolean ignoreDoors, Settings2 settings) {
        this.ignoreDoors = ignoreDoors;
        invalidate();
    }

    @Override
    public void update(Level selected, Editable2.EditAction act) {}

    @Override
    public int getValue() {
        return this.fontSize;
    }

    /**
     * Writes state into attrs under the keys the map constructor reads. Units, mode and plan links
     * are not written.
     */
    @Override
    public void readAttributes(Map<String, String> attrs) {
        attrs.put("name", "dim");
        attrs.put("x0", Geometry.formatDouble(this.startX));
        attrs.put("y0", Geometry.formatDouble(this.startY));
        attrs.put("x1", Geometry.formatDouble(this.endX));
        attrs.put("y1", Geometry.formatDouble(this.endY));
        attrs.put("lx", Geometry.joinDoubles(this.xs, true));
        attrs.put("ly", Geometry.joinDoubles(this.ys, true));
        attrs.put("f", Geometry.formatInt(this.fontSize));
        // Booleans are written as "1" or empty, which the loader reads back as false.
        attrs.put("cut", this.cut ? "1" : "");
        attrs.put("area", this.area ? "1" : "");
        attrs.put("ignoreStructure", this.ignoreStructure ? "1" : "");
        attrs.put("ignoreDoors", this.ignoreDoors ? "1" : "");
        attrs.put("ag", this.aligned ? "1" : "");
    }

    @Override
    public int getHeightLabelRes() {
        return R.string.property_custom_setHeight;
    }

    @Override
    public String[] getFontSizeLabels() {
        return DimTextSettings.DimOption.FONT_SIZE.getLabels();
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> dest) {}

    @Override
    public boolean isCompatibleWith(Editable2 other) {
        return false;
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
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Adds a split at (x, y) that joins with nothing. For an equal existing key, TreeMap keeps the
     * old key and maps it to the new stroke, and the earlier stroke is returned.
     */
    public BrushStroke getOrAddSegment(double x, double y) {
        this.dirty = true;
        BrushStroke segment = new BrushStroke(x, y, this.geometry, NullListener.INSTANCE);
        BrushStroke oldSegment = this.segments.put(segment, segment);
        return (oldSegment != null) ? oldSegment : segment;
    }

    /**
     * Extends dest by point 3 and its offset, then by point 0 and its offset. Both of the latter
     * are pushed past point 0, along the direction from 3 to 0, by 1.5 times the font size.
     */
    public void computeArrowhead(BoundingBox dest) {
        double aX1 = getLocalX(3), aY1 = getLocalY(3), aX0 = getLocalX(0), aY0 = getLocalY(0), dX = aX0 - aX1, dY = aY0 - aY1,
                length = Geometry.length(dX, dY), tailsize = this.fontSize * 1.5D;
        dest.extend(aX1, aY1);
        dest.extend(getOffsetX(3), getOffsetY(3));
        dX = dX / length * tailsize;
        dY = dY / length * tailsize;
        dest.extend(aX0 + dX, aY0 + dY);
        dest.extend(getOffsetX(0) + dX, getOffsetY(0) + dY);
    }

    public void onRemoved() {}

    /**
     * Rebuilds when the changed zone comes within 0.001 of bounds, or when the object fed a split
     * last time.
     */
    public void refreshIfTouched(BoundingBox changedZone, Anchor object) {
        if (changedZone.intersectsWithMargin(this.bounds, 0.001D) || this.touched.contains(object))
            invalidate();
    }

    @Override
    public DimensionLine[] getWalls(Plan context, Level styles) {
        return null;
    }

    /**
     * Sets the raw size with no table lookup, recomputing only the geometry.
     */
    @Override
    public void setValue(int value) {
        this.fontSize = value;
        this.geometry.compute(this, this.bounds, this.selection);
    }

    /**
     * Same test as refreshIfTouched for many objects, invalidating at most once.
     */
    public void refreshTouched(BoundingBox changedZone, Collection<? extends Anchor> objects) {
        if (changedZone.intersectsWithMargin(this.bounds, 0.001D)) {
            invalidate();
            return;
        }
        for (Anchor object : objects) {
            if (this.touched.contains(object)) {
                invalidate();
                break;
            }
        }
    }

    @Override
    public ColorPalette getItem(int position) {
        return ColorPalette.NONE;
    }

    @Override
    public void setSpacesShown(boolean ignoreSpaces, Settings2 settings) {}

    public void drawHandles(Canvas2 canvas) {
        if (this.area || this.cut) {
            canvas.setColor(0);
            if (this.cut) {
                canvas.setStroke(1.0F, true, 6.0F, 4.0F, 2.0F, 4.0F);
                canvas.drawLine(this.geometry.xs[1], this.geometry.ys[1], this.geometry.xs[1] + this.geometry.deltaX, this.geometry.ys[1] + this.geometry.deltaY);
            }
            if (this.area) {
                canvas.setStroke(1.0F, true, 5.0F, 5.0F);
                canvas.drawLine(this.geometry.xs[2], this.geometry.ys[2], this.geometry.xs[1], this.geometry.ys[1]);
                canvas.drawLine(this.geometry.xs[2] + this.geometry.deltaX, this.geometry.ys[2] + this.geometry.deltaY, this.geometry.xs[1] + this.geometry.deltaX, this.geometry.ys[1] + this.geometry.deltaY);
                canvas.drawLine(this.geometry.xs[1], this.geometry.ys[1], this.geometry.xs[1] + this.geometry.deltaX, this.geometry.ys[1] + this.geometry.deltaY);
                canvas.drawLine(this.geometry.xs[2], this.geometry.ys[2], this.geometry.xs[2] + this.geometry.deltaX, this.geometry.ys[2] + this.geometry.deltaY);
            }
        }
    }

    /**
     * Writes one span, from previous to current, to DXF: label and split boxes, connector lines
     * under the same condition as draw, then the formatted span length.
     */
    public void drawText(DxfWriter writer, BrushStroke current, BrushStroke previous, Plan.LengthUnit context) throws IOException {
        this.geometry.drawLabelBox(writer, previous, current);
        this.geometry.drawDimensionBox(writer, previous);
        this.geometry.drawDimensionBox(writer, current);
        double ranking = current.distance, value = ranking - previous.distance, labelRank = (previous.distance + ranking) / 2.0D;
        if (!Geometry.isZero(this.units.getSin()) || !Geometry.isZero(this.units.getCos())) {
            writer.writeLine(Canvas2.DrawMode.DIMS, current.brush[2], current.brush[3], current.brush[4], current.brush[5]);
            double x = (this.handleStart.getX1() + this.handleStart.getX2()) / 2.0D;
            double y = (this.handleStart.getY1() + this.handleStart.getY2()) / 2.0D;
            if (Geometry.distance(current.brush[2], current.brush[3], x, y) < Geometry.distance(current.brush[4], current.brush[5], x, y)) {
                writer.writeLine(Canvas2.DrawMode.DIMS, current.brush[2], current.brush[3], x, y);
            } else {
                writer.writeLine(Canvas2.DrawMode.DIMS, current.brush[4], current.brush[5], x, y);
            }
        }
        // The label offset (0, label font size) is rotated by the line angle and added to the
        // midpoint, then moved up by half the font size.
        scratch[0] = 0.0D;
        scratch[1] = current.getLabelFontSize();
        Geometry.rotate(scratch, 0.0D, 0.0D, this.geometry.angle);
        writer.writeText(this.units.formatLength(value), this.geometry.pointX(labelRank) + scratch[0], this.geometry.pointY(labelRank) + scratch[1] - (current.getLabelFontSize() / 2), this.geometry.angle, this.fontSize, true);
    }

    /**
     * Walks the spans as draw does, skipping zero-length ones. Results go back through the
     * one-slot arrays: a corner hit scores 30000 with its squared distance as rank, and a hit
     * inside the label polygon scores 10100 with rank 0.
     */
    public PathTarget hitTest(Vector3 location, double[] distance, double[] rank, double margin, boolean hullOnly) {
        double previous = 0.0D;
        for (BrushStroke segment : this.segments.keySet()) {
            double ranking = segment.distance, value = ranking - previous, labelRank = (previous + ranking) / 2.0D;
            if (!Geometry.isZero(value)) {
                segment.getBrushVector(this, labelRank);
                // With hullOnly the walk stops after filling the first non-empty span's brush,
                // returning null.
                if (hullOnly)
                    return null;
                // corner hits score higher than hits inside the label box
                for (int i = 0; i < 8; i += 2) {
                    // margin is compared with a squared distance, so it must be given squared.
                    double d = Geometry.distanceSquared(location.originX, location.originY, segment.brush[i], segment.brush[i + 1]);
                    if (d < margin) {
                        distance[0] = 30000.0D;
                        rank[0] = d;
                        return new PathTarget(segment, value, this);
                    }
                }
                if (Geometry.isInPolygon(segment.brush, location.originX, location.originY)) {
                    distance[0] = 10100.0D;
                    rank[0] = 0.0D;
                    return new PathTarget(segment, value, this);
                }
            }
            previous = ranking;
        }
        return null;
    }

    /**
     * Five markers: the middle of the offset line, both measured endpoints, and both ends of the
     * offset line, the last two turned to the line's angle.
     */
    @Override
    public List<Painter> getDimensions(Plan context, Level styles, double scale) {
        List<Painter> marks = new ArrayList<>();
        marks.add(new MarkerPainter((this.geometry.xs[0] * 2.0D + this.geometry.deltaX) / 2.0D, (this.geometry.ys[0] * 2.0D + this.geometry.deltaY) / 2.0D));
        marks.add(new MarkerPainter(this.startX, this.startY));
        marks.add(new MarkerPainter(this.endX, this.endY));
        double angle = (new Vector2(this.geometry.deltaX, this.geometry.deltaY)).angle();
        marks.add(new MarkerPainter(this.geometry.xs[0], this.geometry.ys[0], angle));
        marks.add(new MarkerPainter(this.geometry.xs[0] + this.geometry.deltaX, this.geometry.ys[0] + this.geometry.deltaY, angle));
        return marks;
    }

    public DimensionLine.Snapshot snapshot() {
        return new DimensionLine.Snapshot(this);
    }

    /**
     * For a span from (0,0) to (3,4) this is 25.
     */
    public double getLengthSquared() {
        return Geometry.lengthSquared(this.endX - this.startX, this.endY - this.startY);
    }

    /**
     * Returns the split just below location, otherwise the one just above; the result is null when
     * neither exists, including when only an equal key is present.
     */
    public BrushStroke findNearestSegment(BrushStroke location) {
        BrushStroke segment = this.segments.lowerKey(location);
        if (segment == null)
            segment = this.segments.higherKey(location);
        return segment;
    }

    public PlanHit getDimensionStyle() {
        return null;
    }

    /**
     * Pairs with getScreenY to rotate the label offset by the unit system's angle; with sin 0 and
     * cos 1 it returns labelAngleX.
     */
    public double getScreenX() {
        return this.geometry.labelAngleX * this.units.getCos() + this.geometry.labelAngleY * this.units.getSin();
    }

    /**
     * Supplies the rotation used by the label offsets and connector checks, and the text that
     * drawText writes for each span length.
     */
    public interface UnitSystem {
        double getSin();

        double getCos();

        String formatLength(double length);

        double convertLength(double length);
    }

    /**
     * Each mode carries a factor: 1.0 for DIMENSION, 0.0 for MARKER.
     */
    public enum Mode {
        DIMENSION(1.0D), MARKER(0.0D);

        final double factor;

        Mode(double factor) {
            this.factor = factor;
        }
    }

    /**
     * Marker type for objects that can produce splits; touched stores them by identity or by their
     * own equality.
     */
    public interface Anchor {
        public static final Anchor NONE = new Anchor() {
        };
    }

    /**
     * Connectable that joins with nothing: tryJoin returns the null tool and no neighbours are
     * collected.
     */
    private static class NullListener implements Connectable {
        private static final Connectable INSTANCE = new DimensionLine.NullListener();

        @Override
        public PlanTool tryJoin(Connectable other, boolean outgoing, DimensionLine location, BrushStroke border, ToolFactory factory) {
            return ToolFactory.nullTool;
        }

        @Override
        public void collectNeighbors(Collection<Connectable> out, Collection<Connectable> candidates, double originX, double originY) {}
    }

    /**
     * Fixed record of position for moveTo to offset from; its arrays hold exactly four values.
     */
    public static final class Snapshot {
        private final double startX;

        private final double startY;

        private final double endX;

        private final double endY;

        private final double[] xs = new double[4];

        private final double[] ys = new double[4];

        private Snapshot(DimensionLine line) {
            this.startX = line.startX;
            this.startY = line.startY;
            this.endX = line.endX;
            this.endY = line.endY;
            // The source line's arrays must hold no more than four values, or the copy throws.
            System.arraycopy(line.xs, 0, this.xs, 0, line.xs.length);
            System.arraycopy(line.ys, 0, this.ys, 0, line.ys.length);
        }
    }
}
