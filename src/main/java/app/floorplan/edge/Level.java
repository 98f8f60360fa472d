/*
 * Level models one floor of a plan. It owns the floor's rooms, furniture, openings sorted by top,
 * free labels, dimension lines and optional markings. Measures such as floor area, wall length,
 * wall areas, gross area and perimeter are computed lazily and cached in fields, where -1 (or NaN
 * for elevation) means "not computed yet". The nested Outline merges room areas, walls and pattern
 * furniture with clipper polygon operations, cuts openings out of the result, and caches the
 * derived polygons, segments and totals. Edits call invalidate, invalidateAreas or
 * invalidateTotals to restore the sentinels so the next getter recomputes. The map constructor
 * reads the saved attributes, and readAttributes and readChildren write them back.
 */
package app.floorplan.edge;

import app.chart.shape.Furniture;
import app.chart.shape.VisibilityPolygon;
import app.command.ResizeCommand;
import app.command.Settings2;
import app.command.Tool;
import app.core.FlatteningIterable;
import app.core.Geometry;
import app.core.ObjectList;
import app.core.PolygonUtils;
import app.core.SortedList;
import app.core.NotifyingList;
import app.core.Visitable;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.RenderDefaults;
import app.export.dxf.PathCommand;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.TimedAction;
import app.floorplan.tools.VisibilityCalculator;
import app.measure.label.FeatureLabels;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.overlay.path.DefaultScale;
import app.overlay.path.DimensionLine;
import app.render.AppServices;
import app.render.Canvas2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.logic.houseplancreator.R;

public final class Level extends XmlElement implements StringProperty, EdgeSource, Surface {

    // region Inner Classes
    public static final class Outline {
        /**
         * Null only for the fallback outline that getOutline creates when building fails; in that
         * case the constructor returns at once and every path stays null.
         */
        private final Level level;
        /**
         * Room areas, walls and pattern-host geometry with the opening shapes cut out; the parsing
         * constructor fills it straight from the saved string instead.
         */
        private de.lighti.clipper.Paths outlinePath;
        /**
         * Union of room area paths only, filled lazily by getPolygons; it stays null while level
         * is null.
         */
        public de.lighti.clipper.Paths stored;
        /**
         * Cache for getSegments; reset() sets it back to null so the next call rebuilds it.
         */
        private double[][][] segments;
        /**
         * A value of -1 marks the cached gross area and perimeter as unknown; computeMeasures
         * recomputes both when either one is negative.
         */
        private double grossValue = -1.0;
        private double perimeterValue = -1.0;
        /**
         * Created on the first getPaint call and reused afterwards; the polygons are drawn into it
         * again only when it no longer matches the canvas.
         */
        private PathCommand paintStyle;
        /**
         * wallLines and wallJoints are built together by buildJoints; a non-null wallLines means
         * both lists are already built.
         */
        private List<VisibilityCalculator.Segment> wallLines;
        private List<VisibilityCalculator.Vertex> wallJoints;
        /**
         * Bounding box of every outline vertex, built once by getAreaShape.
         */
        private BoundingBox areaShape;

        private Outline(Level level) {
            this.level = level;
            if (level == null)
                return;
            // Whatever the filter helpers place here is appended unchanged to the final outline at
            // the end of the constructor.
            ArrayList<de.lighti.clipper.Path> unionedPaths = new ArrayList<>();
            de.lighti.clipper.Clipper outlineClipper = new de.lighti.clipper.DefaultClipper();
            de.lighti.clipper.Paths wallPath = new de.lighti.clipper.Paths();
            for (Room room : level.rooms) {
                // Each room adds its area path as SUBJECT and its own outline as CLIP. Wall
                // outlines are held back in wallPath so they can be merged in a second pass.
                PolygonUtils.filterAllInto(outlineClipper, room.getAreaPath(), de.lighti.clipper.Clipper.PolyType.SUBJECT, unionedPaths);
                PolygonUtils.filterInto(outlineClipper, room.buildOutline(false), de.lighti.clipper.Clipper.PolyType.CLIP, unionedPaths);
                for (Wall w : room.walls)
                    wallPath.addAll(w.outline());
            }
            // Only furniture that implements PatternHost adds its geometry, and it joins the walls
            // in the second pass.
            for (Furniture item : level.furniture.items()) {
                if (item instanceof PatternHost)
                    wallPath.add(((PatternHost) item).getGeometry());
            }
            // Every opening on the level adds its geometry as a CLIP path, so it is treated like
            // the room outlines in the difference below.
            for (Opening opening : level.walls.list()) {
                Opening.Geometry door = opening.getGeometry(level.plan, level);
                outlineClipper.addPath(door.getPath(),
                        de.lighti.clipper.Clipper.PolyType.CLIP, true);
            }
            // First pass: the SUBJECT room areas combined against every CLIP path added above.
            de.lighti.clipper.Paths outPaths = PolygonUtils.differenceOf(outlineClipper);
            if (wallPath.isEmpty())
                outlinePath = outPaths;
            else {
                // The clipper is reused for the second pass, so its first-pass input must be
                // cleared before the walls are added.
                outlineClipper.clear();
                // If filterAllInto returns false for the wall paths, the walls are dropped and the
                // first-pass result is used unchanged. Otherwise the walls are unioned with it.
                if (PolygonUtils.filterAllInto(outlineClipper, wallPath, de.lighti.clipper.Clipper.PolyType.CLIP, unionedPaths)) {
                    PolygonUtils.filterAllInto(outlineClipper, outPaths, de.lighti.clipper.Clipper.PolyType.SUBJECT, unionedPaths);
                    outlinePath = PolygonUtils.unionAll(outlineClipper);
                } else
                    outlinePath = outPaths;
            }
            outlinePath.addAll(unionedPaths);
        }

        // parses "x,y,x,y,...;" where ';' closes a polygon
        public Outline(String str, double area, double perimeter, Level level) {
            this.level = level;
            double[] coords = new double[2];
            outlinePath = new de.lighti.clipper.Paths();
            StringBuilder arg = new StringBuilder();
            int n = 0;
            de.lighti.clipper.Path points = null;
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // Each ',' or ';' ends one number; an empty token counts as 0. Every second number
                // completes a point. A ';' ends the current path, so the next point opens a new
                // one. Example: "0,0,10,0;5,5,6,6;" gives two paths of two points each. Text after
                // the last separator is never parsed.
                if (c == ',' || c == ';') {
                    ++n;
                    coords[n - 1] = arg.length() == 0 ? 0 : Double
                            .valueOf(arg.toString());
                    arg.setLength(0);
                    if (n >= 2) {
                        if (points == null) {
                            points = new de.lighti.clipper.Path();
                            outlinePath.add(points);
                        }
                        points.add(PolygonUtils.toPoint(coords[0], coords[1]));
                        n = 0;
                    }
                    if (c == ';')
                        points = null;
                } else
                    arg.append(c);
            }
            grossValue = area;
            // A negative saved perimeter becomes -1 when the area is positive. Any negative value
            // in either field makes computeMeasures recompute both on the first query.
            perimeterValue = perimeter < 0 && area > 0 ? -1 : perimeter;
        }

        /**
         * Converts each fixed-point vertex to doubles and grows a box around it. With no outline
         * path the cached box stays empty.
         */
        private BoundingBox getAreaShape() {
            BoundingBox result = areaShape;
            if (result != null)
                return result;
            areaShape = result = new BoundingBox();
            if (!(outlinePath == null)) {
                double[] xy = new double[2];
                Iterator<de.lighti.clipper.Path> it = outlinePath.iterator();
                while (it.hasNext()) {
                    de.lighti.clipper.Path p = it.next();
                    for (de.lighti.clipper.Point.LongPoint pt : p) {
                        PolygonUtils.toDoubles(pt, xy);
                        result.includeCoords(xy);
                    }
                }
            }
            return result;
        }

        /**
         * Writes the format the parsing constructor reads: each path becomes comma-joined x,y
         * pairs followed by ';', for example two points give "x1,y1,x2,y2;". Returns null when
         * there is no outline path.
         */
        private String toOutlineString() {
            if (outlinePath == null)
                return null;
            double[] coords = new double[2];
            boolean first;
            StringBuilder code = new StringBuilder();
            Iterator<de.lighti.clipper.Path> it = outlinePath.iterator();
            while (it.hasNext()) {
                first = true;
                de.lighti.clipper.Path p = it.next();
                for (de.lighti.clipper.Point.LongPoint pt : p) {
                    PolygonUtils.toDoubles(pt, coords);
                    if (first)
                        first = false;
                    else
                        code.append(",");
                    code.append(Geometry.formatDouble(coords[0]));
                    code.append(",");
                    code.append(Geometry.formatDouble(coords[1]));
                }
                code.append(";");
            }
            return code.toString();
        }

        /**
         * Builds one segment per polygon edge and one vertex per corner. Each vertex joins the
         * segment that ends there with the one that starts there. It reads getPolygons (the
         * room-area union), not outlinePath, which is only checked for null.
         */
        private void buildJoints() {
            if (wallLines != null)
                return;
            wallLines = new ArrayList<>();
            wallJoints = new ArrayList<>();
            if (outlinePath == null)
                return;
            Iterator<de.lighti.clipper.Path> iter = getPolygons().iterator();
            while (iter.hasNext()) {
                de.lighti.clipper.Path points = iter.next();
                // The walk starts from the last vertex so the closing edge comes first. For a
                // triangle A,B,C the segments are C→A, A→B, B→C.
                de.lighti.clipper.Point.LongPoint start = points.get(points.size() -1);
                double prevX = PolygonUtils.fromFixed(start.getX());
                double prevY = PolygonUtils.fromFixed(start.getY());
                int count = wallLines.size();
                for (de.lighti.clipper.Point.LongPoint pt : points) {
                    double currX = PolygonUtils.fromFixed(pt.getX());
                    double currY = PolygonUtils.fromFixed(pt.getY());
                    wallLines.add(VisibilityCalculator.segmentFromCorners(prevX, prevY, currX, currY, false, 0));
                    prevX = currX;
                    prevY = currY;
                }
                // count marks where this polygon's segments begin, so joints never pair segments
                // from different polygons. prevS starts as the polygon's last segment: in the
                // triangle example the first joint sits at C and joins B→C with C→A.
                VisibilityCalculator.Segment prevS = wallLines.get(wallLines.size() - 1);
                while (count < wallLines.size()) {
                    VisibilityCalculator.Segment currS = wallLines.get(count);
                    wallJoints.add(VisibilityCalculator.vertexAt(currS.getX1(), currS.getY1(), 0, new VisibilityCalculator.Segment[] {
                            prevS, currS
                    }));
                    ++count;
                    prevS = currS;
                }
            }
        }

        /**
         * Runs only while either cached value is negative. Both start from 0, and a level with no
         * rooms keeps 0. Ignore-area rooms still add their walls.
         */
        private void computeMeasures(Level level) {
            if (grossValue < 0 || perimeterValue < 0) {
                grossValue = perimeterValue = 0;
                if (level.getRoomCount() > 0) {
                    de.lighti.clipper.DefaultClipper clip = new de.lighti.clipper.DefaultClipper(0);
                    ArrayList<de.lighti.clipper.Path> target = new ArrayList<>();
                    for (Room r : level.rooms) {
                        if (!r.isIgnoreArea())
                            PolygonUtils.filterAllInto(clip, r.getAreaPath(), de.lighti.clipper.Clipper.PolyType.SUBJECT, target);
                        for (Wall w : r.walls) {
                            PolygonUtils.filterInto(clip, w.buildPolygon(0.0), de.lighti.clipper.Clipper.PolyType.SUBJECT, target);
                        }
                    }
                    // The union merges overlapping room and wall shapes, so a shared strip is
                    // counted once in area and perimeter.
                    de.lighti.clipper.Paths path = PolygonUtils.unionAll(clip);
                    double distance = 0;
                    for (de.lighti.clipper.Path p : path) {
                        grossValue += PolygonUtils.unscaleArea(p.area());
                        // The perimeter walk starts at the last point, so each path's closing edge
                        // is included. Lengths are summed in fixed-point units and unscaled once
                        // at the end.
                        de.lighti.clipper.Point.LongPoint prev = p.get(p.size() - 1);
                        for (de.lighti.clipper.Point.LongPoint node : p) {
                            distance += Geometry.length(node.getX() - prev.getX(), node.getY() - prev.getY());
                            prev = node;
                        }
                    }
                    perimeterValue = PolygonUtils.unscale(distance);
                }
            }
        }

        /**
         * Drops only the cached segments; lines, joints, measures and the paint style are kept.
         * The level's visibility polygons are then told to invalidate.
         */
        public void reset() {
            segments = null;
            level.invalidatePolygons();
        }

        /**
         * The level argument is passed on to computeMeasures, which reads its rooms when the
         * cached values are unknown.
         */
        public double getGrossArea(Level level) {
            computeMeasures(level);
            return grossValue;
        }

        public double getPerimeter(Level level) {
            computeMeasures(level);
            return perimeterValue;
        }

        public List<VisibilityCalculator.Segment> getLines() {
            buildJoints();
            return wallLines;
        }

        public List<VisibilityCalculator.Vertex> getJoints() {
            buildJoints();
            return wallJoints;
        }

        /**
         * When outlinePath is null the style is returned without any polygons drawn into it.
         */
        public PathCommand getPaint(Canvas2 canvas) {
            if (paintStyle == null)
                paintStyle = new PathCommand(canvas, 0, false, Canvas2.DrawMode.WALLS);
            if (paintStyle.matches(canvas))
                return paintStyle;
            de.lighti.clipper.Paths paths = outlinePath;
            if (paths == null)
                return paintStyle;
            PolygonUtils.drawPolygons(paintStyle, paths);
            return paintStyle;
        }

        /**
         * Unlike outlinePath, this union leaves out walls, furniture and openings. Its result is
         * cached until stored is set to null from outside.
         */
        public de.lighti.clipper.Paths getPolygons() {
            if (level != null && stored == null) {
                de.lighti.clipper.DefaultClipper clip = new de.lighti.clipper.DefaultClipper(0);
                ArrayList<de.lighti.clipper.Path> target = new ArrayList<de.lighti.clipper.Path>();
                for (Room room : level.rooms) {
                    PolygonUtils.filterAllInto(clip, room.getAreaPath(), de.lighti.clipper.Clipper.PolyType.SUBJECT, target);
                }
                stored = PolygonUtils.unionAll(clip);
            }
            return stored;
        }

        public double[][][] getSegments() {
            if (segments != null)
                return segments;
            // Work starts from the full outline. Openings that block visibility are added as
            // near-zero-width triangles, so the union below gains edges along each opening's
            // centre line.
            de.lighti.clipper.Paths polygons = outlinePath;
            de.lighti.clipper.Paths doors = new de.lighti.clipper.Paths();
            Iterator<Opening> iter = level.walls.list().iterator();
            while (iter.hasNext()) {
                Opening d = iter.next();
                if (d.isBlocksVisibility()) {
                    Opening.Geometry line = d.getGeometry(level.plan, level);
                    // thin triangle along the opening's centre line
                    de.lighti.clipper.Path door = new de.lighti.clipper.Path();
                    // The centre line runs between the midpoints of the outer and inner start
                    // coordinates and of the outer and inner end coordinates.
                    double x1 = (line.outerCoords[0] + line.innerCoords[0]) / 2;
                    double y1 = (line.outerCoords[1] + line.innerCoords[1]) / 2;
                    double x2 = (line.outerCoords[2] + line.innerCoords[2]) / 2;
                    double y2 = (line.outerCoords[3] + line.innerCoords[3]) / 2;
                    door.add(PolygonUtils.toPoint(x1, y1));
                    door.add(PolygonUtils.toPoint(x2, y2));
                    double dx = x2 - x1;
                    double dy = y2 - y1;
                    double l = Geometry.length(dx, dy);
                    // The third point is 0.001 units off the line's end, at right angles, using
                    // (-dy, dx). Example: a line from (0,0) to (100,0) has l = 100 and scale =
                    // 0.00001, so the third point is (100, 0.001).
                    double scale = 0.001 / l;
                    door.add(PolygonUtils.toPoint(x2 - dy * scale, y2 + dx * scale));
                    doors.add(door);
                }
            }
            if (!doors.isEmpty()) {
                de.lighti.clipper.ClipperBase bool = new de.lighti.clipper.DefaultClipper();
                bool.addPaths(polygons, de.lighti.clipper.Clipper.PolyType.SUBJECT, true);
                bool.addPaths(doors, de.lighti.clipper.Clipper.PolyType.CLIP, true);
                polygons = PolygonUtils.unionAll(bool);
            }
            // The first pass counts vertices to size the array; a closed polygon has one edge per
            // vertex. The second pass stores each edge as {{x1,y1},{x2,y2}}, starting with the
            // edge from the last vertex to the first.
            int count = 0;
            Iterator<de.lighti.clipper.Path> polyIter = polygons.iterator();
            while (polyIter.hasNext()) {
                de.lighti.clipper.Path polygon = polyIter.next();
                count += polygon.size();
            }
            segments = new double[count][][];
            count = 0;
            double[] vertex = new double[2];
            double[] nextVertex = new double[2];
            Iterator<de.lighti.clipper.Path> polyIter1 = polygons.iterator();
            while (polyIter1.hasNext()) {
                ArrayList<de.lighti.clipper.Point.LongPoint> polygon = polyIter1.next();
                PolygonUtils.toDoubles(polygon.get(polygon.size() - 1), vertex);
                for (de.lighti.clipper.Point.LongPoint p : polygon) {
                    PolygonUtils.toDoubles(p, nextVertex);
                    segments[count] = new double[][] {
                            new double[] {
                                    vertex[0], vertex[1]
                            },
                            new double[] {
                                    nextVertex[0], nextVertex[1]
                            }
                    };
                    vertex[0] = nextVertex[0];
                    vertex[1] = nextVertex[1];
                    count++;
                }
            }
            return segments;
        }
    }

    /**
     * Holds the level's own labels, which are not attached to a room. It reports no style, a zero
     * corner and empty metrics.
     */
    public static final class LabelSet implements RoomGeometry {
        private final List<StyledLabel> labelList;

        public LabelSet() {
            labelList = new ArrayList<>();
        }

        @Override
        public void clearCache() {
            // Clearing the cache only unlocks each label; the labels stay in the list.
            for (StyledLabel l : labelList) {
                l.setLocked(false);
            }
        }

        @Override
        public PlanHit getStyle() {
            return null;
        }

        @Override
        public void getCorners(double[] xy) {
            xy[1] = xy[0] = 0.0;
        }

        @Override
        public List<StyledLabel> getFeatures() {
            return labelList;
        }

        @Override
        public RoomMetrics getMetrics() {
            return RoomGeometry.EMPTY;
        }
    }

    /**
     * Exposes the level's furniture through a NotifyingList. Items added or removed go through
     * that list, and clearSelection only calls sync on it.
     */
    public static final class FurnitureList implements app.floorplan.edge.Canvas2 {
        public final NotifyingList<Furniture> furniture;
        private final Level level;

        public FurnitureList(Level level) {
            furniture = new NotifyingList<>(level.furniture);
            this.level = level;
        }

        @Override
        public void redraw() {
        }

        @Override
        public NotifyingList<Furniture> getLayers() {
            return furniture;
        }

        @Override
        public void addItem(Furniture item) {
            furniture.add(item);
        }

        @Override
        public void clearSelection() {
            furniture.sync();
        }

        @Override
        public double getStartX() {
            return 0.0;
        }

        @Override
        public double getStartY() {
            return 0.0;
        }

        /**
         * Reads the level's height on each call, so later setHeight changes are seen here.
         */
        @Override
        public double getHeight() {
            return level.getHeight();
        }

        @Override
        public RoomGeometry.RoomMetrics getMetrics() {
            return RoomGeometry.EMPTY;
        }

        @Override
        public Level getDocument() {
            return level;
        }

        @Override
        public void removeItem(Furniture item) {
            furniture.remove(item);
        }
    }

    /**
     * Presents one Level as a Renderable with a single item. Colour reads and writes and slot
     * names go to the level. Its targets animate the height, and its matches are ResizeCommands.
     */
    public static class LevelAdapter extends BaseHandler implements Renderable {
        // region Attributes
        public final Level level;
        // endregion

        // region Public Methods
        public LevelAdapter(Level level) {
            this.level = level;
        }

        @Override
        public void setColor(int index, int value) {
            level.setColor(index, value);
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public String getName(int index) {
            return level.getName(index);
        }

        @Override
        public boolean isLocked(int index) {
            return false;
        }

        @Override
        public int getColor(int index) {
            return level.getColor(index);
        }

        @Override
        public Plan.LengthUnit getStatus(int index) {
            return null;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Renderable.Target createTarget(Plan plan, Settings2 settings, int action) {
            // Each tick sets the value as the height of the Level handed to onTick, not
            // necessarily the adapter's own level. setHeight then resets room measurements if the
            // height changed.
            return new TimedAction(action) {
                @Override
                public void onTick(double value, Level source) {
                    source.setHeight(value);
                }

                @Override
                public ItemPainter getPainter() {
                    return null;
                }
            };
        }

        @Override
        public int getCount2() {
            return level.getCount2();
        }

        @Override
        public boolean isEnabled(int index) {
            return level.isEnabled(index);
        }

        @Override
        public boolean isEnabled2() {
            return true;
        }

        @Override
        public PlanHit getPaint() {
            return null;
        }

        /**
         * The progress value for any index is the level's current height.
         */
        @Override
        public double getProgress(int index) {
            return level.getHeight();
        }

        @Override
        public Status getState(int index) {
            return Renderable.Status.OK;
        }

        @Override
        public Tool findMatch(Renderable source, int action) {
            return new ResizeCommand(source, action);
        }

        @Override
        public ColorPalette getItem(int index) {
            return ColorPalette.FULL_PALETTE;
        }
        // endregion
    }
    // endregion

    // region Fields
    static final Comparator<Level> INDEX_ORDER;
    /**
     * Stays null until collectEdges(true) or setEdges supplies a list.
     */
    public List<Marking> markings;
    private int index;
    private String title;
    private double height;
    private double ceilingThickness;
    private double yOffset;
    /**
     * NaN means getElevation must recompute it. setOffset resets it, and other code in the package
     * may write it because it is package-private.
     */
    double elevation;
    public final List<Room> rooms;
    public final List<DimensionLine> dimensions;
    /**
     * One box reused by getLevelArea and reset on each call, so a returned box changes on the next
     * call.
     */
    private final BoundingBox clipArea;
    private LevelState state;
    private int bottomColor;
    private int topColor;
    // endregion

    // region attributes
    public final Plan plan;
    public final ObjectList furniture;
    /**
     * Openings are kept ordered by getTop, in ascending order.
     */
    public final SortedList<Opening> walls;
    public final FurnitureList furnitureList;
    // endregion

    // region Fields
    public final LabelSet labels;
    public final CounterMap attributes;
    private Outline outline;
    public final DimensionLayer wallManager;
    public final ExpressionCache roomManager;
    /**
     * Cached totals use -1 for "not computed". floorArea, wallLength and wallArea are filled by
     * their getters.
     */
    private double floorArea;
    private double wallLength;
    private double wallArea;
    private double grossArea;
    private double perimeter;
    private double upperWallArea;
    private double lowerWallArea;
    private double totalArea;
    /**
     * removeRoom takes the removed room's edges and walls out of this set.
     */
    public final Set<StyleListener> selectedItems;
    /**
     * Stops at the first edge or wall, across all rooms, that the visited node matches.
     */
    private final Visitable.Visitor<Node> roomFilter;
    /**
     * Flattens the edge collections of each room in list order, reading rooms live on every pass.
     */
    private final FlatteningIterable<Edge> wallIterable;
    /**
     * Visits every opening owned by each room's edges and walls and stops at the first one the
     * source matches. addRoom and removeRoom register it again.
     */
    public final Visitable.Visitor<Opening> wallFilter;
    // endregion

    // region Static Constructor
    static {
        INDEX_ORDER = new Comparator<Level>() {
            @Override
            public int compare(Level o1, Level o2) {
                // Sorts ascending by index, the same result as Integer.compare.
                return o1.index < o2.index ? -1 : o1.index == o2.index ? 0 : 1;
            }
        };
    }
    // endregion

    // region Constructors
    public Level(int index, String title, Plan plan) {
        // Gets a fresh id and an empty attribute map; the index and title are set after the shared
        // setup runs.
        this(plan, IdGenerator.DEFAULT.next(), new CounterMap());
        this.index = index;
        this.title = title;
    }

    /**
     * Shared setup with default height, a 10-unit ceiling and 0xff851c for both colours. Every
     * cached measure starts at -1 and elevation at NaN, so the first reads compute them.
     */
    private Level(Plan plan, int id, CounterMap attributes) {
        super(id);
        height = 274.32;
        ceilingThickness = 10.0f;
        yOffset = 0.0;
        elevation = Double.NaN;
        this.rooms = new ArrayList<Room>();
        this.dimensions = new ArrayList<DimensionLine>();
        clipArea = new BoundingBox();
        state = LevelState.CURRENT;
        bottomColor = topColor = 0xff851c;
        wallManager = new DimensionLayer(this);
        roomManager = new ExpressionCache(this);
        floorArea = -1.0;
        wallLength = -1.0;
        wallArea = -1.0;
        grossArea = -1.0;
        perimeter = -1.0;
        upperWallArea = -1.0;
        lowerWallArea = -1.0;
        totalArea = -1.0;
        selectedItems = new HashSet<StyleListener>();
        roomFilter = new Visitable.Visitor<Node>() {
            public void visit(Visitable<Node> node) {
                for (Room r : rooms) {
                    for (Edge e : r.edges) {
                        if (node.matches(e))
                            return;
                    }
                    for (Wall w : r.walls) {
                        if (node.matches(w))
                            return;
                    }
                }
            }
        };
        wallIterable = new FlatteningIterable<Edge>() {
            @Override
            public AbstractIterator<Collection<Edge>> collections() {
                return new AbstractIterator<Collection<Edge>>() {
                    int index;

                    {
                        index = 0;
                    }

                    public boolean hasNext() {
                        // Compares against rooms.size() on every call, so rooms added during
                        // iteration are still reached.
                        return index <= rooms.size() - 1;
                    }

                    public Collection<Edge> next() {
                        return rooms.get(index++).edges;
                    }
                };
            }
        };
        wallFilter = new Visitable.Visitor<Opening>() {
            public void visit(Visitable<Opening> source) {
                for (Room r : rooms) {
                    for (Edge e : r.edges) {
                        for (Opening d : e.getOwner().all()) {
                            if (source.matches(d))
                                return;
                        }
                    }
                    for (Wall w : r.walls) {
                        for (Opening d : w.getOwner().all()) {
                            if (source.matches(d)) {
                                return;
                            }
                        }
                    }
                }
            }
        };

        this.plan = plan;
        furniture = new ObjectList();
        walls = new SortedList<Opening>(new Comparator<Opening>() {
            public int compare(Opening door1, Opening door2) {
                return Double.compare(door1.getTop(), door2.getTop());
            }
        });
        furnitureList = new FurnitureList(this);
        labels = new LabelSet();
        this.attributes = attributes;
    }

    /**
     * Copies another level with new ids from idGenerator. The index is Integer.MAX_VALUE, so
     * INDEX_ORDER sorts the copy after every level with a smaller index. The outline and cached
     * measures start unset and are rebuilt from the cloned rooms.
     */
    public Level(Level sourceLevel, String title, IdGenerator idGenerator) {
        this(sourceLevel.plan, idGenerator.next(), new CounterMap(sourceLevel.attributes));
        index = Integer.MAX_VALUE;
        this.title = title;
        height = sourceLevel.height;
        ceilingThickness = sourceLevel.ceilingThickness;
        yOffset = sourceLevel.yOffset;
        topColor = sourceLevel.topColor;
        bottomColor = sourceLevel.bottomColor;
        for (Room sourceRoom : sourceLevel.rooms) {
            // Each clone goes through addRoom, which registers wallFilter and invalidates the
            // level once per room.
            addRoom(new Room(sourceRoom, false, 0.0, 0.0, this, idGenerator, Editable2.EditAction.CLONE_LEVEL));
        }
        for (Furniture furniture : sourceLevel.furnitureList.furniture)
            furniture.copyTo(this, furnitureList, furniture.getOffsetX(), furniture.getOffsetY(), idGenerator);
        for (StyledLabel label : sourceLevel.labels.labelList) {
            labels.labelList.add(new StyledLabel(labels, label, plan, idGenerator));
        }
        for (DimensionLine dim : sourceLevel.dimensions) {
            dimensions.add(new DimensionLine(dim, this, DefaultScale.DEFAULT, idGenerator, dim.isAligned()));
        }
        // The update pass runs only after all rooms, labels and dimensions have been copied, so
        // each item is updated on the completed clone.
        for (Furniture furniture : furnitureList.furniture)
            furniture.update(this, Editable2.EditAction.CLONE_LEVEL);
    }

    /**
     * The whole attribute map is kept in a CounterMap. A "selected" value other than "1" leaves
     * state null, which is neither current nor previous.
     */
    public Level(Map<String, String> attributes, Plan plan, IdGenerator idGenerator) {
        this(plan, XmlElement.parseId(attributes, idGenerator), new CounterMap(attributes));
        title = attributes.get("title");
        index = Geometry.parseInt(attributes.get("index"));
        state = "1".equals(attributes.get("selected")) ? LevelState.CURRENT : null;
        final double height = Geometry.parseDouble(attributes.get("height"));
        // A stored height of zero is replaced with 250.
        this.height = (height == 0 ? 250.0 : height);
        ceilingThickness = Geometry.parseDouble(attributes.get("ceilingThickness"));
        yOffset = Geometry.parseDouble(attributes.get("yoffset"));
        String outline = attributes.get("ol");
        // A saved "ol" outline is parsed along with the saved gross and perimeter, so those values
        // are reused until invalidateAreas or a new outline resets them.
        if (outline != null) {
            this.outline = new Outline(outline, Geometry.parseDouble(attributes.get("gross")),
                    Geometry.parseDouble(attributes.get("perim")), this);
        }
        topColor = Geometry.parseColor(attributes.get("tfc"), 0xff851c);
        bottomColor = Geometry.parseColor(attributes.get("bfc"), 0xff851c);
    }
    // endregion

    // region Methods
    private double sumVisibleArea(boolean upper) {
        double sum = 0;
        for (Room r : rooms) {
            if (r.isBalcony())
                continue;
            for (Edge s : r.edges) {
                double max = -1.0;
                for (Opening opening : s.getOwner().all()) {
                    if (opening.getType().isWindow ^ upper)
                        continue;
                    double start = opening.getOffset();
                    if (start < 0.0)
                        start = 0.0;
                    double end = opening.getOffsetEnd();
                    // max is read from the edge's scale only once an opening passes the type
                    // filter, and is then reused for that edge.
                    if (max < 0.0)
                        max = s.getScale();
                    if (end > max)
                        end = max;
                    // Spans that clamping leaves empty or reversed add nothing.
                    if (start >= end)
                        continue;
                    sum += opening.visibleArea(end - start, r.getHeight(), 0.0);
                }
            }
            for (Wall w : r.walls) {
                double max = -1.0;
                for (Opening opening : w.getOwner().all()) {
                    if (opening.getType().isWindow ^ upper)
                        continue;
                    double start = opening.getOffset();
                    if (start < 0.0)
                        start = 0.0;
                    double end = opening.getOffsetEnd();
                    if (max < 0.0)
                        max = w.getScale();
                    if (end > max)
                        end = max;
                    if (start >= end)
                        continue;
                    // Walls use their plan's height, while edges above use the room's height.
                    sum += opening.visibleArea(end - start, w.getPlan().getHeight(), 0.0);
                }
            }
        }
        return sum;
    }

    /**
     * Only the selected level's furniture is scanned; each VisibilityPolygon in it is told to
     * invalidate.
     */
    private void invalidatePolygons() {
        for (Furniture furniture : plan.getSelectedLevel().furniture.items()) {
            if (furniture instanceof VisibilityPolygon)
                ((VisibilityPolygon) furniture).invalidate();
        }
    }

    public Visitable.Visitor<Node> getRoomFilter() {
        return roomFilter;
    }

    /**
     * getOutline never returns null, so this always refreshes grossArea. readAttributes saves that
     * field as "gross".
     */
    public double getGrossArea() {
        Outline outline = getOutline();
        if (outline != null)
            grossArea = outline.getGrossArea(this);
        return grossArea;
    }

    /**
     * Keeps the result in perimeter, which readAttributes saves as "perim".
     */
    public double getPerimeter() {
        Outline outline = getOutline();
        if (outline != null)
            perimeter = outline.getPerimeter(this);
        return perimeter;
    }

    /**
     * Returns -1 until an outline has been built or loaded, because this checks the field rather
     * than calling getOutline. Otherwise it caches the sum of the seven measures until an
     * invalidate call resets totalArea.
     */
    public double getTotalArea() {
        if (outline == null)
            return -1.0;
        if (totalArea < 0.0)
            totalArea = getFloorArea() + getWallLength() + getGrossArea() + getPerimeter() + getWallArea()
                    + getUpperWallArea() + getLowerWallArea();
        return totalArea;
    }

    public int getIndex() {
        return index;
    }

    /**
     * If building throws, an empty Outline(null) is cached, so later calls return it without
     * retrying until clearOutline drops it.
     */
    public Outline getOutline() {
        Outline outline = this.outline;
        if (outline != null)
            return outline;
        try {
            return this.outline = new Outline(this);
        } catch (Exception e) {
            e.printStackTrace();
            return this.outline = new Outline(null);
        }
    }

    /**
     * Rooms flagged to ignore area are left out of the sum.
     */
    public double getFloorArea() {
        if (floorArea < 0.0f) {
            floorArea = 0.0f;
            for (Room room : rooms) {
                if (!room.isIgnoreArea())
                    floorArea += room.getFloorArea();
            }
        }
        return floorArea;
    }

    public int getRoomCount() {
        return rooms.size();
    }

    /**
     * Adds up the perimeters of rooms whose area is not ignored.
     */
    public double getWallLength() {
        if (wallLength < 0.0f) {
            wallLength = 0.0f;
            for (Room room : rooms) {
                if (!room.isIgnoreArea())
                    wallLength += room.getMetrics().getPerimeter();
            }
        }
        return wallLength;
    }

    /**
     * Leaves balconies out, unlike the two sums above, which filter on the ignore-area flag.
     */
    public double getWallArea() {
        if (wallArea < 0.0f) {
            wallArea = 0.0f;
            for (Room room : rooms) {
                if (!room.isBalcony())
                    wallArea += room.getMetrics().getWallArea();
            }
        }
        return wallArea;
    }

    public double getUpperWallArea() {
        if (upperWallArea < 0.0f)
            upperWallArea = sumVisibleArea(true);
        return upperWallArea;
    }

    /**
     * grossArea and perimeter are not reset here. Dropping the outline makes their getters rebuild
     * it and overwrite them.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        clearOutline();
        wallManager.clear();
        totalArea = -1.0f;
        lowerWallArea = -1.0;
        upperWallArea = -1.0f;
        wallArea = -1.0f;
        wallLength = -1.0f;
        floorArea = -1.0f;
    }

    @Override
    public List<Marking> collectEdges(boolean create) {
        // With create false and no list yet, this returns null.
        if (create && markings == null) {
            markings = new ArrayList<>();
        }
        return markings;
    }

    /**
     * yOffset plus the height and ceiling thickness of every level before this one in
     * plan.getLevels(). Example: yOffset 0 under a level of height 250 with a 10 ceiling gives
     * 260. The result is cached until setOffset.
     */
    public double getElevation() {
        if (Double.isNaN(elevation)) {
            elevation = yOffset;
            for (Level level : plan.getLevels()) {
                if (level == this)
                    break;
                elevation = elevation + level.getHeight() + level.getCeilingThickness();
            }
        }
        return elevation;
    }

    /**
     * Resets label layout for every room and for the level's own labels, resets dimension
     * segments, disposes furniture resources and clears the wall manager.
     */
    public void refreshItems() {
        for (Room room : rooms) {
            for (StyledLabel label : room.getFeatures())
                label.resetLayout();
        }
        for (Furniture furniture : furniture.items())
            furniture.disposeAll();
        for (StyledLabel label : labels.labelList)
            label.resetLayout();
        for (DimensionLine dimension : dimensions)
            dimension.resetSegments();
        wallManager.clear();
    }

    @Override
    public void setColor(int index, int value) {
        // Index 0 is the top colour; any other index writes the bottom colour.
        if (index == 0)
            topColor = value;
        else
            bottomColor = value;
    }

    /**
     * Also resets the outline's own cached gross and perimeter, so computeMeasures runs again.
     * Wall areas and wall length are left as they are.
     */
    public void invalidateAreas() {
        totalArea = -1.0f;
        perimeter = -1.0f;
        grossArea = -1.0f;
        floorArea = -1.0f;
        Outline outline = this.outline;
        if (outline != null)
            outline.grossValue = outline.perimeterValue = -1.0;
    }

    /**
     * Resets only the total and the three wall-area caches.
     */
    public void invalidateTotals() {
        totalArea = (lowerWallArea = -1.0f);
        upperWallArea = (wallArea = -1.0f);
    }

    public boolean isCurrent() {
        return state == LevelState.CURRENT;
    }

    public boolean isPrev() {
        return state == LevelState.PREV;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    /**
     * Each furniture item is painted over with DELETE_FURNITURE while it is still in the room. Any
     * tagged item also triggers a roomManager invalidation. The items are copied into a set first
     * so they can still be updated after the room's list is emptied.
     */
    public void removeRoom(Room room) {
        boolean invalidate = false;
        Iterator<Furniture> it = room.furniture.iterator();
        while (it.hasNext()) {
            Furniture furniture = it.next();
            invalidate |= furniture.hasTag();
            furniture.paintOver(this, Editable2.EditAction.DELETE_FURNITURE);
        }
        Set<Furniture> furnitureSet = new HashSet<>(room.furniture);
        room.furniture.removeAll(furnitureSet);
        // Clears the openings on every edge and wall and drops them from the selection before the
        // room leaves the list.
        for (Edge edge : room.edges) {
            edge.getOwner().clear();
            selectedItems.remove(edge);
        }
        for (Wall w : room.walls) {
            w.getOwner().clear();
            selectedItems.remove(w);
        }
        for (Furniture furniture : furnitureSet)
            furniture.update(this, Editable2.EditAction.DELETE_FURNITURE);
        rooms.remove(room);
        XmlElement.registerListener(wallFilter);
        if (invalidate)
            roomManager.invalidate();
        invalidate();
        // Refreshes the dimension lines that touch the removed room's resolved bounds, without an
        // anchor.
        applyChange(room, DimensionLine.Anchor.NONE);
    }

    /**
     * Only this level's cached elevation is cleared.
     */
    public void setOffset(double y) {
        yOffset = y;
        elevation = Double.NaN;
    }

    /**
     * The plan's level heights are reset only when the value actually changes.
     */
    public void setCeilingThickness(double value) {
        boolean changed = ceilingThickness != value;
        ceilingThickness = value;
        if (changed)
            plan.resetLevelHeights();
    }

    /**
     * false stores null, not PREV; the argument is returned unchanged.
     */
    boolean setSelected(boolean state) {
        this.state = (state ? LevelState.CURRENT : null);
        return state;
    }

    /**
     * A real change resets every room's measurements and then the plan's level heights; writing
     * the same value does nothing more.
     */
    public void setHeight(double value) {
        boolean changed = (height != value);
        height = value;
        if (changed) {
            for (Room room : rooms) {
                room.resetMeasurements();
            }
            plan.resetLevelHeights();
        }
    }

    @Override
    public String getName(int index) {
        return AppServices.Labels.getString(index == 0 ? R.string.props_level_color_top : R.string.props_level_color_bottom);
    }

    @Override
    public void setEdges(List<Marking> value, boolean invalidate) {
        markings = value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    void markPrev() {
        state = LevelState.PREV;
    }

    /**
     * Resolves the changed item's bounds once, then lets the level's own dimension lines and the
     * plan's shared tool lines refresh if they touch it.
     */
    public void applyChange(Mapper source, DimensionLine.Anchor anchor) {
        BoundingBox bounds = source.resolve(plan, this);
        for (DimensionLine dimension : dimensions)
            dimension.refreshIfTouched(bounds, anchor);
        if (plan.getTools() != null) {
            DimensionLine[] shared = plan.getTools();
            for (DimensionLine dimension : shared)
                dimension.refreshIfTouched(bounds, anchor);
        }
    }

    /**
     * Same as applyChange, but takes a set of anchors instead of one.
     */
    public void applyChanges(Mapper source, Collection<? extends DimensionLine.Anchor> anchors) {
        BoundingBox bounds = source.resolve(plan, this);
        for (DimensionLine dimension : dimensions)
            dimension.refreshTouched(bounds, anchors);
        if (plan.getTools() != null) {
            DimensionLine[] shared = plan.getTools();
            for (DimensionLine dimension : shared)
                dimension.refreshTouched(bounds, anchors);
        }
    }

    @Override
    public double getStartX() {
        return 0.0;
    }

    @Override
    public int getColor(int index) {
        return index == 0 ? topColor : bottomColor;
    }

    @Override
    public double getStartY() {
        return 0.0;
    }

    public double getHeight() {
        return height;
    }

    /**
     * Colours equal to the default are omitted, because the map constructor restores that default.
     * "ol" is written only when the outline has a path. Calling getOutline here may build the
     * outline.
     */
    @Override
    public void readAttributes(Map<String, String> attributes) {
        attributes.put("name", "level");
        attributes.put("title", title);
        attributes.put("index", Geometry.formatInt(index));
        attributes.put("selected", state == LevelState.CURRENT ? "1" : "");
        attributes.put("height", Geometry.formatDouble(height));
        attributes.put("ceilingThickness", Geometry.formatDouble(ceilingThickness));
        attributes.put("yoffset", Geometry.formatDouble(yOffset));
        String olText = getOutline().toOutlineString();
        if (olText != null) {
            attributes.put("ol", olText);
        }
        attributes.put("gross", Geometry.formatDouble(grossArea));
        attributes.put("perim", Geometry.formatDouble(perimeter));
        int tfc = topColor;
        if (tfc != 0xff851c)
            attributes.put("tfc", Geometry.formatColor(tfc));
        int bfc = bottomColor;
        if (bfc != 0xff851c)
            attributes.put("bfc", Geometry.formatColor(bfc));
        attributes.put("ncg", this.attributes.serialize());
    }

    /**
     * Markings are written only once a list exists.
     */
    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> children) {
        children.put("rooms", rooms);
        children.put("furniture", furnitureList.furniture);
        children.put("labels", labels.labelList);
        children.put("dims", dimensions);
        List<Marking> markings = this.markings;
        if (markings != null)
            children.put("markings", markings);
    }

    @Override
    public String getText() {
        return title;
    }

    /**
     * Two colour slots, top and bottom, as used by getColor, setColor and getName.
     */
    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    public boolean isEnabled(int index) {
        return true;
    }

    /**
     * A null room is ignored. Otherwise the filter is registered again and every cache, including
     * the outline, is invalidated.
     */
    public void addRoom(Room room) {
        if (room == null)
            return;
        rooms.add(room);
        XmlElement.registerListener(wallFilter);
        invalidate();
    }

    public void refreshFurniture() {
        wallManager.clear();
    }

    /**
     * Visibility polygons are invalidated only if an outline existed to drop.
     */
    public void clearOutline() {
        if (outline != null)
            invalidatePolygons();
        outline = null;
    }

    public double getYOffset() {
        return yOffset;
    }

    /**
     * Returns null for a level with no rooms. Balconies contribute their resolved bounds; other
     * rooms contribute their path bounds.
     */
    public BoundingBox getRoomBounds() {
        if (rooms.isEmpty())
            return null;
        BoundingBox bounds = new BoundingBox();
        for (Room r : rooms)
            bounds.includeBox(r.isBalcony() ? r.resolve(plan, this) : r.getPathBounds());
        return bounds;
    }

    /**
     * Grows the shared clipArea from the outline box, optional surfaces, dimension arrowheads,
     * labels, leaf openings and furniture. The same box object is returned on every call.
     */
    public BoundingBox getLevelArea(boolean includeSurfaces, boolean includeShading, boolean includeSpaces, Plan.LengthUnit unit) {
        clipArea.reset();
        clipArea.includeBox(getOutline().getAreaShape());
        if (includeSurfaces) {
            // The dimension lines are requested before applyTo reads them into the box.
            wallManager.getDimensionLines();
            wallManager.applyTo(clipArea);
        }
        if (RenderDefaults.visibleOnly)
            for (DimensionLine dim : dimensions) {
                dim.computeArrowhead(clipArea);
            }
        if (includeSpaces) {
            FeatureLabels.renderAll(clipArea, labels, unit, this);
        }
        for (Room room : rooms) {
            if (includeSpaces) {
                FeatureLabels.renderAll(clipArea, room, unit, this);
            }
            for (Edge e : room.edges) {
                for (Opening opening : e.getOwner().all()) {
                    // Only opening types with leaves whose geometry is non-empty and whose
                    // furniture is visible add their current frame.
                    if (!opening.getType().hasLeaves)
                        continue;
                    Opening.Geometry line = opening.getGeometry(plan, this);
                    if (line.isEmpty())
                        continue;
                    if (!line.furniture.isVisible())
                        continue;
                    clipArea.includePoint(line.furniture.currentFrame());
                }
            }
        }
        for (Furniture furniture : furniture.items()) {
            if (includeSpaces) {
                // Furniture labels are rendered before the shading check, so a skipped background
                // item still adds its labels.
                FeatureLabels.renderAll(clipArea, furniture, unit, this);
            }
            if (!includeShading && furniture.isBackground())
                continue;
            clipArea.includeBox(furniture.outline);
        }
        return clipArea;
    }

    public double getCeilingThickness() {
        return ceilingThickness;
    }

    @Override
    public void setText(String title) {
        this.title = title;
    }

    /**
     * Covers non-window openings, the complement of getUpperWallArea.
     */
    public double getLowerWallArea() {
        if (lowerWallArea < 0.0)
            lowerWallArea = sumVisibleArea(false);
        return lowerWallArea;
    }

    /**
     * Returns the same live iterable over all room edges, which follows later changes to rooms.
     */
    public Iterable<Edge> getRoomWalls() {
        return wallIterable;
    }
    // endregion

    // region Enumerations
    public enum LevelState {
        /**
         * A null state means the level is neither current nor previous.
         */
        CURRENT, PREV
    }
    // endregion
}
