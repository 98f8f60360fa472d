package app.floorplan.edge;

import app.command.ResizeCommand;
import app.command.Settings2;
import app.command.Tool;
import app.core.EditManager;
import app.core.Geometry;
import app.core.PolygonUtils;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.LockPainter;
import app.drawing.Viewport;
import app.export.dxf.PathCommand;
import app.floorplan.hit.PlanHit;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.logic.houseplancreator.R;

/**
 * <p>Wall class.</p>
 *
 */
public final class Wall extends XmlElement implements Node, Editable2.Movable<Void>, Renderable,
        LevelDimSettings, Mapper, DimensionLine.Anchor, EdgeSource, StyleListener {
    private Room plan;
    private final EditManager doorSet;
    /** Thickness */
    private double thickness;
    public double posX;
    public double posY;
    /** Wall size. */
    private double deltaX;
    private double deltaY;
    public final WallEnd[] corners = new WallEnd[4];

    /**
     * <p>getDeltaX.</p>
     *
     * @return a double
     */
    public double getDeltaX() {
        return deltaX;
    }

    /**
     * <p>getDeltaY.</p>
     *
     * @return a double
     */
    public double getDeltaY() {
        return deltaY;
    }

    public static class Point {
        private static final Vector3 ORIGIN = new Vector3(0, 0);
        public final double x, y;

        private Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public final class WallEnd extends BaseHandler implements Editable2.Movable<Point>, PointSource, VisibilityCalculator.Vertex {
        private final int index;
        private final int offset;

        private WallEnd(int index) {
            this.index = index;
            offset = index * 2;
        }

        @Override
        public VisibilityCalculator.Segment[] getEdges() {
            // The two sides that meet at this corner are the one leaving it and the one arriving
            // at it. The one arriving wraps from side 3 back to corner 0.
            return new VisibilityCalculator.Segment[]{sides[index], sides[index > 0 ? index - 1 : 3]};
        }

        @Override
        public void apply(Plan plan, Level level, Viewport viewport, lib.collections.CoordinateList out) {
            out.add(cornerCoords[offset]);
            out.add(cornerCoords[offset + 1]);
        }

        /**
         * <p>getX.</p>
         *
         * @return a double
         */
        @Override
        public double getX() {
            return cornerCoords[offset];
        }

        /**
         * <p>getY.</p>
         *
         * @return a double
         */
        @Override
        public double getY() {
            return cornerCoords[offset + 1];
        }

        /**
         * <p>getLayer.</p>
         *
         * @return a int
         */
        @Override
        public int getLayer() {
            return 1;
        }

        public Point getEndpoint() {
            // cornerOrder maps each corner to the one across the wall's thickness at the same end:
            // 0 pairs with 1, and 2 pairs with 3.
            final int offset2 = cornerOrder[index] * 2;
            return new Point(cornerCoords[offset2], cornerCoords[offset2 + 1]);
        }

        @Override
        public void moveTo(Point target, double x, double y) {
            // A move to the handle's own position is ignored, so the geometry is left untouched
            // and invalidate() is not called.
            if (target.x - x == 0 && target.y - y == 0) {
                return;
            }
            // Corners 0 and 3 lie at the stored start of the wall. Moving one of them shifts posX
            // and posY, so the doors are shifted afterwards to keep their place along the wall.
            final boolean pinned = index == 0 || index == 3;
            final double offsetBefore = doorOffset();
            // Handles 1 and 2 sit at the far end, so the segment is flipped. This lets the same
            // arithmetic rebuild the wall from its start point.
            final double side = index == 0 || index == 3 ? 1 : -1;
            final Vector2 segment = new Vector2((target.x - x) * side, (target.y - y) * side);
            final Vector2 perpendicular = segment.perpendicular();
            // The shared static ORIGIN vector is used as scratch space. That makes this method
            // unsafe to call on two walls at once from different threads.
            Point.ORIGIN.setXY(x, y);
            // This steps half a thickness across the wall, back to the centre line. The sign
            // depends on whether the handle is on side 0-1 or side 2-3.
            Point.ORIGIN.addScaled(perpendicular, -thickness * (index <= 1 ? 1 : -1) / 2);
            if (side < 0) {
                Point.ORIGIN.addScaled(segment, -segment.length);
            }
            // posX and posY are stored relative to the room start, so the room offset is
            // subtracted here and again for the deltas below.
            posX = Point.ORIGIN.originX - plan.getStartX();
            posY = Point.ORIGIN.originY - plan.getStartY();
            Point.ORIGIN.addScaled(segment, segment.length);
            deltaX = Point.ORIGIN.originX - posX - plan.getStartX();
            deltaY = Point.ORIGIN.originY - posY - plan.getStartY();
            invalidate();
            if (pinned) {
                shiftDoors(offsetBefore - doorOffset());
            }
        }

        @Override
        public boolean isCompatibleWith(Editable2 other) {
            return other == Wall.this;
        }
    }

    public final class WallSide implements VisibilityCalculator.Segment, Connectable {
        private final int fromIndex;
        private final int toIndex;

        private WallSide(int fromIndex, int toIndex) {
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
        }

        /**
         * <p>getX1.</p>
         *
         * @return a double
         */
        @Override
        public double getX1() {
            return cornerCoords[fromIndex * 2];
        }

        /**
         * <p>getY1.</p>
         *
         * @return a double
         */
        @Override
        public double getY1() {
            return cornerCoords[fromIndex * 2 + 1];
        }

        /**
         * <p>getX2.</p>
         *
         * @return a double
         */
        @Override
        public double getX2() {
            return cornerCoords[toIndex * 2];
        }

        /**
         * <p>getY2.</p>
         *
         * @return a double
         */
        @Override
        public double getY2() {
            return cornerCoords[toIndex * 2 + 1];
        }

        @Override
        public PlanTool tryJoin(Connectable other, boolean conversion, DimensionLine dimension, BrushStroke stroke, ToolFactory factory) {
            if (conversion) {
                throw new IllegalStateException("Not implemented");
            }
            // With no other connectable, or one not on the same material, an unlocked wall falls
            // back to a dimension tool. A position-locked wall gets no tool in that case.
            if (other == null || !LinkUtils.isOnMaterial(Wall.this, other)) {
                return positionLocked ? null : factory.createDimTool(Wall.this, stroke);
            }
            // A size-locked wall refuses the bound tool for the sides that start at corners 1 and
            // 3, which are the two end caps.
            if (sizeLocked && (fromIndex == 1 || fromIndex == 3)) {
                return null;
            }
            return factory.createBoundTool(Wall.this, deltaX, deltaY, fromIndex, dimension, stroke);
        }

        public Wall getWall() {
            return Wall.this;
        }

        /**
         * <p>getLayer.</p>
         *
         * @return a int
         */
        @Override
        public int getLayer() {
            return 6;
        }

        /**
         * <p>blocksLayer.</p>
         *
         * @param layer a int
         * @return a boolean
         */
        @Override
        public boolean blocksLayer(int layer) {
            return false;
        }

        /**
         * <p>allowsLayer.</p>
         *
         * @param layer a int
         * @return a boolean
         */
        @Override
        public boolean allowsLayer(int layer) {
            return true;
        }

        /**
         * <p>isOpen.</p>
         *
         * @return a boolean
         */
        @Override
        public boolean isOpen() {
            return false;
        }

        /**
         * <p>collectNeighbors.</p>
         *
         * @param out       a {@link java.util.Collection} object.
         * @param ignored   a {@link java.util.Collection} object.
         * @param coord     a double
         * @param threshold a double
         */
        @Override
        public void collectNeighbors(Collection<Connectable> out, Collection<Connectable> ignored, double coord, double threshold) {
        }
    }

    private final double[] cornerCoords = new double[8];
    public final BoundingBox bounds = new BoundingBox();
    private Vector3 startPoint = new Vector3(0, 0);
    private Vector3 endPoint = new Vector3(0, 0);
    public final WallSide[] sides = new WallSide[]{
            new WallSide(0, 1),
            new WallSide(1, 2),
            new WallSide(2, 3),
            new WallSide(3, 0)
    };
    private double wallHeight;
    private double slope;
    private boolean sizeLocked = false;
    private de.lighti.clipper.Paths outlineCache;
    private boolean positionLocked = false;
    private boolean rotateLocked = false;
    private int[] wallColors = new int[]{0xfff7dd, 0xfff7dd, 0xfff7dd, 0xfff7dd, 0xfff7dd};
    private PathCommand renderCache;
    private String note;
    private static final int[] cornerOrder = new int[]{1, 0, 3, 2};
    private List<Marking> markings;
    public Collection<Marking.Span> visibleMarkings;
    private Vector2 normalCache;

    /**
     * <p>Constructor for Wall.</p>
     *
     * @param plan    a {@link Room} object.
     * @param posX_   a double
     * @param posY_   a double
     * @param deltaX_ a double
     * @param deltaY_ a double
     * @param width   a double
     */
    public Wall(Room plan, double posX_, double posY_, double deltaX_, double deltaY_, double width) {
        this(IdGenerator.DEFAULT.next(), plan, posX_, posY_, deltaX_, deltaY_, width, 0.0);
    }

    /**
     * <p>Constructor for Wall.</p>
     *
     * @param plan a {@link Room} object.
     * @param posX a double
     * @param posY a double
     * @param s    a {@link Settings2} object.
     */
    public Wall(Room plan, double posX, double posY, Settings2 s) {
        this(IdGenerator.DEFAULT.next(), plan, posX, posY, 300.0, 0.0, s.getFloat("wallThickness", 12.0F), 0.0);
    }

    public Wall(int id, Room plan, double posX, double posY, double deltaX, double deltaY, double width, double height) {
        super(id);
        this.plan = plan;
        doorSet = new EditManager(plan.getDocument());
        // A position that fails the validity check falls back to 0. The deltas are stored without
        // any such check.
        this.posX = Geometry.isValid(posX) ? posX : 0.0;
        this.posY = Geometry.isValid(posY) ? posY : 0.0;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        // Thickness is raised to at least 5. Larger values are not capped here, but the timed
        // resize clamps thickness to the range 5 to 300.
        this.thickness = width < 5.0 ? 5.0 : width;
        this.wallHeight = height;
        for (int i = 0; i < 4; i++) {
            corners[i] = new WallEnd(i);
        }
    }

    /**
     * <p>Constructor for Wall.</p>
     *
     * @param plan  a {@link Room} object.
     * @param attrs a {@link java.util.Map} object.
     * @param ctx   a {@link IdGenerator} object.
     */
    public Wall(Room plan, Map<String, String> attrs, IdGenerator ctx) {
        this(parseId(attrs, ctx), plan, Geometry.parseDouble(attrs.get("x")),
                Geometry.parseDouble(attrs.get("y")),
                Geometry.parseDouble(attrs.get("dx")),
                Geometry.parseDouble(attrs.get("dy")),
                Geometry.parseDouble(attrs.get("w")),
                Geometry.parseDouble(attrs.get("h")));
        slope = Geometry.parseDouble(attrs.get("slope"));
        // Only the exact value "1" enables a lock. A missing or empty attribute leaves it off,
        // which matches what readAttributes writes.
        sizeLocked = "1".equals(attrs.get("sizeLocked"));
        positionLocked = "1".equals(attrs.get("positionLocked"));
        rotateLocked = "1".equals(attrs.get("rotateLocked"));
        for (int i = 0; i < this.wallColors.length; i++) {
            // A missing or unparsable colour falls back to the default wall colour.
            wallColors[i] = Geometry.parseColor(attrs.get("c" + i), 0xfff7dd);
        }
        note = attrs.get("note");
    }

    /**
     * <p>Constructor for Wall.</p>
     *
     * @param other    a {@link Wall} object.
     * @param plan     a {@link Room} object.
     * @param posX the x transform
     * @param posY the y transform
     * @param ctx      a {@link IdGenerator} object.
     */
    public Wall(Wall other, Room plan, double posX, double posY, IdGenerator ctx) {
        // The source position is turned into absolute coordinates through the source room's start,
        // then made relative to the posX and posY arguments.
        this(ctx.next(), plan, other.posX + other.plan.getStartX() - posX, other.plan.getStartY() + other.posY - posY,
                other.deltaX, other.deltaY, other.thickness, other.wallHeight);
        for (Opening opening : other.doorSet.all()) {
            doorSet.add(new Opening(opening, this, ctx), this);
        }
        slope = other.slope;
        sizeLocked = other.sizeLocked;
        rotateLocked = other.rotateLocked;
        System.arraycopy(other.wallColors, 0, wallColors, 0, wallColors.length);
        if (other.markings != null) {
            markings = new ArrayList<>(other.markings.size());
            for (Marking marking : other.markings) {
                markings.add(new Marking(marking, this, 0, 0, ctx));
            }
            // Markings are recomputed so that the copy registers itself in the document's set of
            // marked walls.
            updateMarkings();
        }
        note = other.note;
    }


    /**
     * <p>containsPoint.</p>
     *
     * @param x a double
     * @param y a double
     * @return a boolean
     */
    public boolean containsPoint(double x, double y) {
        return Geometry.isInPolygon(cornerCoords, x, y);
    }

    /**
     * <p>outline.</p>
     *
     * @return a {@link de.lighti.clipper.Paths} object.
     */
    public de.lighti.clipper.Paths outline() {
        if (outlineCache != null) {
            return outlineCache;
        }
        de.lighti.clipper.Path outer = buildPolygon(0.001);
        // A zero-length wall yields a two-point path. It becomes the whole outline, with no
        // openings clipped out of it.
        if (outer.size() == 2) {
            outlineCache = new de.lighti.clipper.Paths();
            outlineCache.add(outer);
        } else {
            // The openings are clipped out of the wall polygon, and the result is cached until
            // invalidate() or select() clears it.
            de.lighti.clipper.Clipper walls = new de.lighti.clipper.DefaultClipper(0);
            walls.addPath(outer, de.lighti.clipper.Clipper.PolyType.SUBJECT, true);
            for (Opening opening : doorSet.all()) {
                walls.addPath(opening.getGeometry(null, null).getPath(),
                        de.lighti.clipper.Clipper.PolyType.CLIP, true);
            }
            outlineCache = PolygonUtils.differenceOf(walls);
        }
        return outlineCache;
    }

    /**
     * Builds the wall outline polygon, enlarged on every side by the given margin.
     * A wall of zero length gives a two-point path across its thickness.
     *
     * @param margin a double
     * @return a {@link de.lighti.clipper.Path} object.
     */
    public de.lighti.clipper.Path buildPolygon(double margin) {
        double length = getScale();
        if (length == 0.0) {
            de.lighti.clipper.Path line = new de.lighti.clipper.Path(2);
            line.add(PolygonUtils.toPoint(plan.getStartX() + posX, plan.getStartY() + posY - thickness / 2.0));
            line.add(PolygonUtils.toPoint(plan.getStartX() + posX, plan.getStartY() + posY + thickness / 2.0));
            return line;
        }
        de.lighti.clipper.Path polygon = new de.lighti.clipper.Path(4);
        double dx = deltaX;
        // The margin is split into parts along the wall and across it. Each corner is pushed
        // outward on both axes, which enlarges the polygon on every side.
        double alongX = margin * dx / length;
        double dy = deltaY;
        double alongY = margin * dy / length;
        // length / thickness scales (dy, -dx) down to a normal of exactly the thickness. This is
        // the same construction that updateCorners uses.
        double scale = length / thickness;
        double normalX = dy / scale;
        double normalY = -dx / scale;
        double x1 = plan.getStartX() + posX + normalX / 2.0;
        double y1 = plan.getStartY() + posY + normalY / 2.0;
        polygon.add(PolygonUtils.toPoint(x1 - alongX + alongY, y1 - alongY - alongX));
        double x2 = x1 + this.deltaX;
        double y2 = y1 + this.deltaY;
        polygon.add(PolygonUtils.toPoint(x2 + alongX + alongY, y2 + alongY - alongX));
        double x3 = x2 - normalX;
        double y3 = y2 - normalY;
        polygon.add(PolygonUtils.toPoint(x3 + alongX - alongY, y3 + alongY + alongX));
        polygon.add(PolygonUtils.toPoint(x3 - this.deltaX - alongX - alongY, y3 - this.deltaY - alongY + alongX));
        PolygonUtils.orient(polygon);
        return polygon;
    }

    /**
     * <p>Getter for the field plan.</p>
     *
     * @return a {@link Room} object.
     */
    public Room getPlan() {
        return plan;
    }

    /**
     * <p>Getter for the field posX.</p>
     *
     * @return a double
     */
    @Override
    public double getStartX() {
        return posX;
    }

    /**
     * <p>Getter for the field posY.</p>
     *
     * @return a double
     */
    @Override
    public double getStartY() {
        return posY;
    }

    /**
     * <p>getDepth.</p>
     *
     * @return a double
     */
    @Override
    public double getDepth() {
        updateCorners();
        return startPoint.originY;
    }

    /**
     * <p>getWidth.</p>
     *
     * @return a double
     */
    @Override
    public double getWidth() {
        updateCorners();
        return endPoint.originX;
    }

    /**
     * <p>getRotation.</p>
     *
     * @return a double
     */
    @Override
    public double getRotation() {
        updateCorners();
        return startPoint.originX;
    }

    /**
     * <p>getArea.</p>
     *
     * @return a double
     */
    @Override
    public double getArea() {
        updateCorners();
        return endPoint.originY;
    }

    /**
     * <p>resolve.</p>
     *
     * @param plan  a {@link Plan} object.
     * @param level a {@link Level} object.
     * @return a {@link BoundingBox} object.
     */
    @Override
    public BoundingBox resolve(Plan plan, Level level) {
        updateCorners();
        return bounds;
    }

    /**
     * Mirrors the wall across the vertical line at the given x coordinate.
     *
     * @param axisX a double
     */
    public void mirrorX(double axisX) {
        double doubled = (axisX - plan.getStartX()) * 2.0;
        double oldX = posX;
        // Both ends are reflected about axisX, measured relative to the room start. posX gets the
        // reflected start, and deltaX gets the reflected end minus the new start. For example,
        // axisX = 10 with a room start of 0, posX = 2 and deltaX = 3 gives posX = 18 and deltaX =
        // -3.
        deltaX = doubled - (deltaX + oldX) - (posX = doubled - oldX);
        invalidate();
    }

    /**
     * <p>invalidate.</p>
     */
    @Override
    public void invalidate() {
        // Every cache derived from the geometry is dropped here. Resetting the bounds is what
        // makes updateCorners recompute the corners.
        normalCache = null;
        outlineCache = null;
        bounds.reset();
        plan.getDocument().invalidate();
        doorSet.disposeAll();
        if (renderCache != null) {
            renderCache.clear();
        }
    }

    /**
     * <p>setPosition.</p>
     *
     * @param x a double
     * @param y a double
     */
    public void setPosition(double x, double y) {
        posX = x;
        posY = y;
        invalidate();
    }

    /**
     * <p>collectEdges.</p>
     *
     * @param create whether to create an empty list when there is none
     * @return a {@link java.util.List} object.
     */
    @Override
    public List<Marking> collectEdges(boolean create) {
        if (create && markings == null) {
            markings = new ArrayList<>();
        }
        return markings;
    }

    /**
     * <p>getName.</p>
     *
     * @param i a int
     * @return a {@link String} object.
     */
    @Override
    public String getName(int i) {
        switch (i) {
            case 0:
                return AppServices.Labels.getString(R.string.props_wall_color_front);
            case 1:
                return AppServices.Labels.getString(R.string.props_wall_color_right);
            case 2:
                return AppServices.Labels.getString(R.string.props_wall_color_back);
            case 3:
                return AppServices.Labels.getString(R.string.props_wall_color_left);
            case 4:
                return AppServices.Labels.getString(R.string.props_wall_color_top);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * <p>getIndex.</p>
     *
     * @param i a int
     * @return a int
     */
    @Override
    public int getColor(int i) {
        return wallColors[i];
    }

    /**
     * <p>getProgress.</p>
     *
     * @param i a int
     * @return a double
     */
    @Override
    public double getProgress(int i) {
        return i == 0 ? getScale() : thickness;
    }

    /**
     * <p>getSize.</p>
     *
     * @return a int
     */
    @Override
    public int getSize() {
        return -1;
    }

    /**
     * <p>moveTo.</p>
     *
     * @param ignored a {@link java.lang.Void} object.
     * @param x a double
     * @param y a double
     */
    @Override
    public void moveTo(Void ignored, double x, double y) {
        setPosition(x, y);
    }

    /**
     * <p>getStatus.</p>
     *
     * @param i a int
     * @return a {@link Plan.LengthUnit} object.
     */
    @Override
    public Plan.LengthUnit getStatus(int i) {
        return null;
    }

    /**
     * <p>applyOffset.</p>
     *
     * @param factor a double
     * @param coord  a {@link Vector3} object.
     */
    @Override
    public void applyOffset(double factor, Vector3 coord) {
        double dx = endPoint.originX - startPoint.originX;
        double dy = endPoint.originY - startPoint.originY;
        // The direction vector is scaled to a length of factor, measured from startPoint. For
        // example, with a direction of (30, 40) and a factor of 10, the point lands 6 along x and
        // 8 along y from startPoint.
        double dist = Math.sqrt(dx * dx + dy * dy) / factor;
        coord.originX = startPoint.originX + dx / dist;
        coord.originY = startPoint.originY + dy / dist;
    }

    /**
     * <p>getBounds.</p>
     *
     * @return a {@link Vector2} object.
     */
    @Override
    public Vector2 getBounds() {
        if (normalCache != null) {
            return normalCache;
        }
        // A zero-length wall falls back to the direction (1, 0). This keeps the vector non-zero
        // for anything that takes its normal.
        return normalCache = new Vector2(deltaX == 0 && deltaY == 0 ? 1 : deltaX, deltaY);
    }

    /**
     * <p>getLength.</p>
     *
     * @return a double
     */
    @Override
    public double getThickness() {
        return thickness;
    }

    /**
     * <p>isLocked.</p>
     *
     * @param i a int
     * @return a boolean
     */
    @Override
    public boolean isLocked(int i) {
        return false;
    }

    /**
     * <p>setSize.</p>
     *
     * @param index a int
     * @param color a int
     */
    @Override
    public void setColor(int index, int color) {
        wallColors[index] = color;
    }

    /**
     * <p>isCompatibleWith.</p>
     *
     * @param other a {@link Editable2} object.
     * @return a boolean
     */
    @Override
    public boolean isCompatibleWith(Editable2 other) {
        return false;
    }

    /**
     * <p>select.</p>
     */
    @Override
    public void select() {
        outlineCache = null;
        if (renderCache != null) {
            renderCache.clear();
        }
    }

    /**
     * <p>Getter for the field doorSet.</p>
     *
     * @return a {@link EditManager} object.
     */
    @Override
    public EditManager getOwner() {
        return doorSet;
    }

    /**
     * <p>setEdges.</p>
     *
     * @param list      a {@link java.util.List} object.
     * @param calculate a boolean
     */
    @Override
    public void setEdges(List<Marking> list, boolean calculate) {
        if (list == null) {
            markings = null;
        } else if (markings == null) {
            markings = new ArrayList<>(list);
        } else {
            // Incoming markings replace any existing ones that share a subId. Markings with other
            // subIds are kept, and the new ones are appended.
            Set<Object> set = new HashSet<>();
            for (Marking marking : list) {
                set.add(marking.subId);
            }
            for (int i = 0; i < markings.size(); ) {
                if (set.contains(markings.get(i).subId)) {
                    markings.remove(i);
                } else {
                    i++;
                }
            }
            markings.addAll(list);
        }
        if (calculate) {
            updateMarkings();
        }
    }

    void updateMarkings() {
        // The wall is added to or removed from the document's selectedItems to match whether any
        // spans are visible. This keeps that set in step with visibleMarkings.
        if (markings == null || markings.isEmpty()) {
            visibleMarkings = null;
            plan.getDocument().selectedItems.remove(this);
            return;
        }
        visibleMarkings = Marking.mergedSpans(markings);
        if (visibleMarkings.isEmpty()) {
            plan.getDocument().selectedItems.remove(this);
        } else {
            plan.getDocument().selectedItems.add(this);
        }
    }

    /**
     * <p>resolve.</p>
     *
     * @param coord a {@link Vector3} object.
     * @param snap  a boolean
     * @return a {@link Vector3} object.
     */
    @Override
    public Vector3 resolve(Vector3 coord, boolean snap) {
        return Geometry.projectOntoSegment(coord.originX, coord.originY,
                startPoint.originX,
                startPoint.originY, endPoint.originX, endPoint.originY, snap);
    }

    /**
     * <p>getNote.</p>
     *
     * @return a {@link String} object.
     */
    public String getNote() {
        return note;
    }

    /**
     * <p>apply.</p>
     *
     * @param plan a {@link Plan} object.
     * @param h    a {@link Level} object.
     * @param viewport       a {@link Viewport} object.
     * @param out  a {@link lib.collections.CoordinateList} object.
     */
    @Override
    public void apply(Plan plan, Level h, Viewport viewport, lib.collections.CoordinateList out) {
        for (WallEnd corner : corners) {
            out.add(corner.getX());
            out.add(corner.getY());
        }
    }

    /**
     * <p>copyPosition.</p>
     *
     * @return a {@link Vector3} object.
     */
    @Override
    public Vector3 copyPosition() {
        updateCorners();
        return new Vector3(startPoint.originX, startPoint.originY);
    }

    /**
     * <p>setSizeLocked.</p>
     *
     * @param checked a boolean
     */
    @Override
    public void setSizeLocked(boolean checked) {
        sizeLocked = checked;
    }

    /**
     * <p>isRotateLocked.</p>
     *
     * @return a boolean
     */
    @Override
    public boolean isRotateLocked() {
        return rotateLocked;
    }

    /**
     * <p>isMoveLocked.</p>
     *
     * @return a boolean
     */
    @Override
    public boolean isMoveLocked() {
        return positionLocked;
    }

    /**
     * <p>isSelected.</p>
     *
     * @return a boolean
     */
    @Override
    public boolean isSizeLocked() {
        return sizeLocked;
    }

    /**
     * <p>setRotateLocked.</p>
     *
     * @param checked a boolean
     */
    @Override
    public void setRotateLocked(boolean checked) {
        rotateLocked = checked;
    }

    /**
     * <p>setMoveLocked.</p>
     *
     * @param checked a boolean
     */
    @Override
    public void setMoveLocked(boolean checked) {
        positionLocked = checked;
    }

    /**
     * <p>setPlan.</p>
     *
     * @param newPlan a {@link Room} object.
     */
    public void setPlan(Room newPlan) {
        Room oldPlan = plan;
        if (newPlan == oldPlan) {
            return;
        }
        // The offset between the rooms is applied to both coordinates, so the wall keeps its
        // absolute position. It is applied before plan is reassigned.
        posX += oldPlan.getStartX() - newPlan.getStartX();
        posY += plan.getStartY() - newPlan.getStartY();
        plan = newPlan;
        invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Renderable.Target createTarget(Plan plan, Settings2 props, int operation) {
        return new TimedAction(operation) {
            @Override
            protected void onTick(double value, Level level) {
                // Period 0 resizes the length about the wall's centre. Any other period sets the
                // thickness, clamped to the range 5 to 300.
                if (period == 0) {
                    if (value > 10000.0) {
                        value = 10000.0;
                    }
                    double scale = getScale();
                    // A wall of zero length has no direction to resize along, so it is left as is.
                    if (scale == 0.0) {
                        return;
                    }
                    double x = deltaX / scale;
                    double y = deltaY / scale;
                    // The start moves back by half the change in length. For example, a length
                    // change from 300 to 400 moves the start 50 back along the direction.
                    double offset = (value - scale) / 2.0;
                    posX -= x * offset;
                    posY -= y * offset;
                    deltaX = x * value;
                    deltaY = y * value;
                } else {
                    thickness = value < 5.0 ? 5.0 : value > 300.0 ? 300.0 : value;
                }
                invalidate();
                level = plan.getSelectedLevel();
                level.applyChange(Wall.this, Wall.this);
            }
        };
    }

    /**
     * Recomputes the corner coordinates and the bounds when the bounds have been reset.
     */
    public void updateCorners() {
        // Corner coordinates and bounds are rebuilt only after invalidate() has reset the bounds,
        // so any setter that changes posX, posY, deltaX, deltaY or thickness without calling
        // invalidate() leaves stale corners behind. setThickness is one such setter.
        if (!bounds.isEmpty()) {
            return;
        }
        // Dividing the length by the thickness gives a factor that turns the direction vector into
        // a normal exactly one thickness long. For example, a 300 long wall that is 12 thick gives
        // a factor of 25, and deltaX = 300 gives a normal of (0, -12).
        double scale = getScale() / thickness;
        // When the length is zero, only the bounds are extended, so cornerCoords, startPoint and
        // endPoint keep whatever values they held before.
        if (scale == 0) {
            bounds.extend(plan.getStartX() + posX, plan.getStartY() + posY - thickness / 2.0);
            bounds.extend(plan.getStartX() + posX, plan.getStartY() + posY + thickness / 2.0);
            return;
        }
        double dx = deltaY / scale;
        double dy = -deltaX / scale;
        // The first corner sits half a thickness along the normal from the stored start point.
        // Corners then run start, end, far end, far start, which is the order the WallSide pairs
        // and cornerOrder rely on.
        double x1 = plan.getStartX() + posX + dx / 2.0;
        double y1 = plan.getStartY() + posY + dy / 2.0;
        cornerCoords[0] = x1;
        cornerCoords[1] = y1;
        bounds.extend(x1, y1);
        double x2 = x1 + deltaX;
        double y2 = y1 + deltaY;
        cornerCoords[2] = x2;
        cornerCoords[3] = y2;
        bounds.extend(x2, y2);
        double x3 = x2 - dx;
        double y3 = y2 - dy;
        cornerCoords[4] = x3;
        cornerCoords[5] = y3;
        // endPoint receives corner 2 and startPoint receives corner 3. The getters built on these
        // fields read them in crossed pairs, and resolve() snaps to the segment between them.
        endPoint.originX = x3;
        endPoint.originY = y3;
        bounds.extend(x3, y3);
        double x4 = x3 - deltaX;
        double y4 = y3 - deltaY;
        cornerCoords[6] = x4;
        cornerCoords[7] = y4;
        startPoint.originX = x4;
        startPoint.originY = y4;
        bounds.extend(x4, y4);
    }

    /**
     * <p>doorOffset.</p>
     *
     * @return a double
     */
    public double doorOffset() {
        if (doorSet.isEmpty()) {
            return 0.0;
        }
        // This is the distance from the first door to the far end. moveTo compares it before and
        // after a move to find how far the doors must shift.
        return getScale() - doorSet.first().getOffset();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public double getHeight() {
        return wallHeight;
    }

    @Override
    public DimensionLine[] getWalls(Plan plan, Level level) {
        return null;
    }

    @Override
    public List<Painter> getDimensions(Plan plan, Level level, double ratio) {
        List<Painter> markers = new ArrayList<>();
        // A wall locked for both size and rotation gets no corner handles.
        if (sizeLocked && rotateLocked) {
            return markers;
        }
        for (WallEnd corner : corners) {
            markers.add(new MarkerPainter(corner));
        }
        return markers;
    }

    @Override
    public PlanHit getPaint() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public boolean isEnabled2() {
        return false;
    }

    public PathCommand getRenderer(Canvas2 canvas2) {
        if (renderCache == null) {
            renderCache = new PathCommand(canvas2, 0, false, Canvas2.DrawMode.WALLS);
        }
        if (renderCache.matches(canvas2)) {
            return renderCache;
        }
        PolygonUtils.drawPolygons(renderCache, outline());
        return renderCache;
    }

    /**
     * <p>maxSlopeHeight.</p>
     *
     * @return a double
     */
    public double maxSlopeHeight() {
        // A height of zero or less means the wall inherits the document height.
        double wallHeight = this.wallHeight <= 0 ? plan.getDocument().getHeight() : this.wallHeight;
        // The slope is capped at the percentage that the height over the wall length allows. For
        // example, a height of 250 over a length of 500 caps the slope at 50.
        return Math.min(slope, wallHeight / getScale() * 100.0);
    }

    /**
     * <p>getCatalog.</p>
     *
     * @return an array of {@link ItemPainter} objects.
     */
    @Override
    public ItemPainter[] getCatalog() {
        return new ItemPainter[]{new LockPainter(this)};
    }

    @Override
    public Tool findMatch(Renderable renderable, int index) {
        return new ResizeCommand(renderable, index);
    }

    @Override
    public Renderable.Status getState(int index) {
        return index == 0 && sizeLocked ? Renderable.Status.LOCKED : Renderable.Status.OK;
    }

    @Override
    public ColorPalette getItem(int index) {
        return ColorPalette.FULL_PALETTE;
    }

    @Override
    public int getCount2() {
        return 5;
    }

    @Override
    public boolean isEnabled(int i) {
        // The top colour (index 4) is offered only when the wall differs from the default height
        // or has a slope.
        return i != 4 || wallHeight != plan.getDocument().getHeight() || slope != 0.0;
    }

    @Override
    public boolean isLocked() {
        return (!Geometry.isValid(deltaX) || !Geometry.isValid(deltaY)) || Math.abs(this.deltaX) > 1e12 || Math.abs(this.deltaY) > 1e12 || Math.abs(posX) > 1e12 || Math.abs(posY) > 1e12;
    }

    @Override
    public void readAttributes(Map<String, String> attrs) {
        attrs.put("name", "wall");
        attrs.put("x", Geometry.formatDouble(posX));
        attrs.put("dx", Geometry.formatDouble(deltaX));
        attrs.put("y", Geometry.formatDouble(posY));
        attrs.put("dy", Geometry.formatDouble(deltaY));
        attrs.put("w", Geometry.formatDouble(thickness));
        attrs.put("h", Geometry.formatDouble(wallHeight));
        attrs.put("slope", Geometry.formatDouble(slope));
        attrs.put("sizeLocked", sizeLocked ? "1" : "");
        attrs.put("positionLocked", positionLocked ? "1" : "");
        attrs.put("rotateLocked", rotateLocked ? "1" : "");
        attrs.put("note", note);
        for (int i = 0; i < wallColors.length; i++) {
            attrs.put("c" + i, Geometry.formatColor(wallColors[i]));
        }
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> children) {
        children.put("doors", doorSet.all());
        if (markings != null) {
            children.put("markings", markings);
        }
    }

    @Override
    public void update(Level level, Editable2.EditAction action) {
    }

    public void setNote(String newValue) {
        note = newValue;
    }

    @Override
    public void applyStyle(Canvas2 canvas2) {
        updateCorners();
        final double scale = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        final double dx = deltaX / scale;
        final double dy = deltaY / scale;
        // visibleMarkings is null when there are no markings, so this loop must only run for walls
        // in selectedItems.
        for (Marking.Span span : visibleMarkings) {
            canvas2.setColor(0xff000000 | span.color);
            // Spans with subId 0 are drawn from corner 3, the far start. All other spans are drawn
            // from corner 0. Low and high are distances along the unit direction.
            final double x1 = (span.subId == 0 ? corners[3] : corners[0]).getX();
            final double y1 = (span.subId == 0 ? corners[3] : corners[0]).getY();
            canvas2.drawLine(x1 + span.low * dx, y1 + span.low * dy,
                    x1 + span.high * dx, y1 + span.high * dy);
        }
    }

    /**
     * <p>shiftDoors.</p>
     *
     * @param delta a double
     */
    public void shiftDoors(double delta) {
        for (Opening opening : doorSet.all()) {
            // Doors keep their offset relative to the far end, so a shift at the start is
            // subtracted from each door's offset.
            opening.slideTo(opening.getOffset() - delta, 0.0);
        }
    }

    /**
     * <p>setHeight.</p>
     *
     * @param height a double
     */
    public void setHeight(double height) {
        this.wallHeight = height;
    }

    /**
     * <p>setThickness.</p>
     *
     * @param thickness a double
     */
    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    /**
     * <p>setSize.</p>
     *
     * @param posX  a double
     * @param posY  a double
     * @param deltaX a double
     * @param deltaY a double
     */
    public void setSize(double posX, double posY, double deltaX, double deltaY) {
        // The deltas are assigned before setPosition, because setPosition calls invalidate() and
        // that call must see the new size.
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        setPosition(posX, posY);
    }

    /**
     * <p>setSlope.</p>
     *
     * @param slopeX a double
     */
    public void setSlope(double slopeX) {
        slope = slopeX;
    }

    /**
     * <p>getScale.</p>
     *
     * @return a double
     */
    @Override
    public double getScale() {
        return Geometry.length(deltaX, deltaY);
    }

    /**
     * <p>isClosed.</p>
     *
     * @return a boolean
     */
    @Override
    public boolean isClosed() {
        return false;
    }
}
