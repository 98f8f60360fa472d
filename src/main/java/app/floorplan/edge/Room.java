/*
 * Models one closed room on a level as an ordered ring of edges. Corner joints, an offset outline
 * polygon, bounding boxes and lazily cached surface metrics are all derived from that ring. Rooms
 * come from XML attributes, from a unit polygon through fromPolygon, or as a copy of another room.
 * Once edges are added, rebuildCorners must run to create the joints and link edges and joints to
 * their neighbours; only then can getAreaPath, buildOutline and the metrics walk the ring. Derived
 * results live in areaCache, pathBounds, bounds, wallLayer and the Measurements caches, and
 * invalidate() drops them together. readAttributes and readChildren write the state back under the
 * same keys the XML constructor reads.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.core.NotifyingList;
import app.core.PolygonUtils;
import app.command.ResizeCommand;
import app.command.Settings2;
import app.command.Tool;
import app.drawing.BoundingBox;
import app.drawing.CachedLayer;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import app.export.dxf.PathCommand;
import app.overlay.path.DimensionLine;
import app.chart.shape.Furniture;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.render.AppServices.Labels;
import pl.logic.houseplancreator.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class Room extends XmlElement implements
        LevelDimSettings, Canvas2, RoomGeometry, EdgeSource,
        Mapper, Editable2.Movable<Void>, Renderable {
    /**
     * Lazily computed surface metrics handed out by getMetrics(); resetMeasurements() and
     * invalidate() clear its caches.
     */
    private final Measurements measurements;
    /**
     * One Joint per edge, rebuilt from scratch by rebuildCorners(). Corner i is made from edge i
     * and the edge after it, and this list order is what getArea's shoelace sum and containsPoint
     * use.
     */
    public final List<Joint> corners;
    /**
     * Ordered ring of edges whose order fixes the winding; buildOutline and getAreaPath walk it
     * through getNextEdge from neighbour links set in rebuildCorners().
     */
    public final List<Edge> edges;
    public final List<Wall> walls;
    public final List<StyledLabel> labels;
    private double ceilingCost;
    private double floorCost;
    private double wallCost;
    /**
     * Box around the corners, refilled by resolve() only while needsUpdate is set; every caller
     * receives this same instance.
     */
    private final BoundingBox bounds;
    /**
     * Extent of areaCache, refilled each time getAreaPath rebuilds; read it through
     * getPathBounds() so the rebuild happens first.
     */
    private final BoundingBox pathBounds;
    /**
     * Extent of the wall layer's points, refilled as a side effect of wallLayer's buildPath;
     * getWallBounds() forces that build.
     */
    private final BoundingBox wallBounds;
    /**
     * Cached wall polygon built by the anonymous buildPath in the main constructor; invalidate()
     * and refreshWallLayer() reset it.
     */
    public final CachedLayer wallLayer;

    /**
     * Floor colour, selected by id 0 in setColor and getColor; readAttributes leaves it out when
     * its low 24 bits equal the default 0xD9D4AD.
     */
    public int floorColor;
    /**
     * Ceiling colour, used for every id other than 0; written only when its low 24 bits differ
     * from 0xffffff.
     */
    public int ceilingColor;
    /**
     * Origin written as x and y; moveTo changes it, and the copy constructor may replace it with
     * the source's minimum edge start.
     */
    private double originX;
    private double originY;
    /**
     * Owning level: its height and elevation bound the room's metrics, and it is notified of area,
     * total and layout changes.
     */
    private final Level plan;
    /**
     * Furniture of this room, created over the level's furniture list when a level is given,
     * otherwise over null.
     */
    public final NotifyingList<Furniture> furniture;
    private boolean balcony;
    private boolean lockMove;
    private boolean lockRotate;
    /**
     * Result of getAreaPath; null means it must be rebuilt, and invalidate() sets it back to null.
     */
    private de.lighti.clipper.Paths areaCache;
    private boolean ignoreArea;
    private PathCommand wallOutlineCache;
    private String note;
    /**
     * Amount taken off the level height at the top; changing it resets the height-based metrics.
     */
    private double loweredCeiling;
    /**
     * Amount added at the bottom; getRaisedFloorHeight reports 0 for balconies whatever this
     * holds.
     */
    private double raisedFloor;
    private boolean hideCeiling;
    /**
     * Wall outline for drawing, created on the first getWallOutline call and cleared by
     * invalidate().
     */
    private PathCommand cachedOutline;
    /**
     * Stays null until collectEdges(true) or setEdges supplies a list; readChildren writes
     * markings only when it is non-null.
     */
    private List<Marking> markings;

    // create from xml
    public Room(Map<String, String> params, IdGenerator idGen, Level plan) {
        // Attribute keys mirror readAttributes. Boolean flags count as set only for the exact
        // string "1", so a missing key and the empty string written for false both read back as
        // false.
        this(parseId(params, idGen),
                Geometry.parseDouble(params.get("x")),
                Geometry.parseDouble(params.get("y")), parseColor(params.get("floor")), plan);
        balcony = "1".equals(params.get("balcony"));
        // Passes 0xffffff, the same value readAttributes treats as the default and leaves out.
        ceilingColor = Geometry.parseColor(params.get("ceil"), 0xffffff);
        ceilingCost = Geometry.parseDouble(params.get("ceilingCost"));
        floorCost = Geometry.parseDouble(params.get("floorCost"));
        wallCost = Geometry.parseDouble(params.get("wallCost"));
        lockMove = "1".equals(params.get("lockMove"));
        lockRotate = "1".equals(params.get("lockRotate"));
        ignoreArea = "1".equals(params.get("ignoreArea"));
        note = params.get("note");
        hideCeiling = "1".equals(params.get("hideCeiling"));
        loweredCeiling = Geometry.parseDouble(params.get("loweredCeiling"));
        raisedFloor = Geometry.parseDouble(params.get("raisedFloor"));
        if (balcony && Plan.version < 129) {
            // balconies from files older than version 129 are excluded from the area
            ignoreArea = true;
            // The level is told through invalidateAreas(), as setIgnoreArea does when the flag
            // changes.
            plan.invalidateAreas();
        }
        // A non-blank description becomes a primary label with a transparent frame, placed at lx,
        // ly; without one, no label is created here.
        String text = params.get("description");
        if (!Geometry.isBlank(text)) {
            StyledLabel label = new StyledLabel(this, true, true, true);
            label.setText2(text);
            label.setOrigin(Geometry.parseDouble(params.get("lx")),
                            Geometry.parseDouble(params.get("ly")));
            label.setFrameType(StyledLabel.FrameType.TRANSPARENT);
            label.setPrimary(true);
            labels.add(label);
        }
    }

    /**
     * Null or blank text yields the default floor colour 0xD9D4AD, the same value readAttributes
     * compares against. Otherwise the text is read as hexadecimal, so "ff0000" gives 0xFF0000, and
     * non-hex text throws NumberFormatException.
     */
    private static int parseColor(String color) {
        return color == null || "".equals(color.trim()) ? 0xD9D4AD : Integer.valueOf(color.toUpperCase(), 16);
    }

    /**
     * Text dump of the geometry, used only in getAreaPath's failure message. It holds
     * comma-separated corner x,y pairs, then a bar, then per edge dx,dy,startX,startY@thickness
     * followed by a bar, and finally the origin. Two corners and one edge give the shape
     * "x0,y0,x1,y1|dx,dy,sx,sy@t|ox,oy".
     */
    private String serialize() {
        StringBuilder res = new StringBuilder();
        for (Joint corner : corners) {
            if (res.length() > 0) {
                res.append(",");
            }
            res.append(Geometry.formatNumber(corner.posX, false));
            res.append(",");
            res.append(Geometry.formatNumber(corner.posY, false));
        }
        res.append("|");
        for (Edge edge : edges) {
            res.append(Geometry.formatDouble(edge.dx));
            res.append(",");
            res.append(Geometry.formatDouble(edge.dy));
            res.append(",");
            res.append(Geometry.formatDouble(edge.getStartX()));
            res.append(",");
            res.append(Geometry.formatDouble(edge.getStartY()));
            res.append("@");
            res.append(Geometry.formatDouble(edge.getThickness()));
            res.append("|");
        }
        res.append(Geometry.formatDouble(originX));
        res.append(",");
        res.append(Geometry.formatDouble(originY));
        return res.toString();
    }

    // create from polygon
    public static Room fromPolygon(double[][] polygon, double originX, double originY,
                                   Level level, double wallHeight) {
        // Vertices are in unit coordinates and scaled by 400, so a vertex (1, 0.5) lands at (400,
        // 200). Edge i runs from vertex i to vertex i+1, and the last edge closes back to vertex
        // 0. The id is drawn once and reused if the room is rebuilt reversed.
        int id = IdGenerator.DEFAULT.next();
        Room room = new Room(id, originX, originY, 0xD9D4AD, level);
        for (int i = 0; i < polygon.length; i++) {
            double[] start = polygon[i];
            double[] end = polygon[i + 1 == polygon.length ? 0 : i + 1];
            room.addEdge(new Edge(room, start[0] * 400.0, start[1] * 400.0,
                    end[0] * 400.0, end[1] * 400.0, wallHeight, IdGenerator.DEFAULT));
        }
        room.rebuildCorners();
        // getFloorArea is the signed shoelace area, so its sign gives the winding. For the square
        // from createSquare the vertex sum is 400*400 + 400*400 = 320000, halved to 160000, so the
        // first room is kept. A zero area from a degenerate polygon also falls through to the
        // reversed build.
        if (room.getFloorArea() > 0) {
            return room;
        } else {
            // room is created in reverse orientation
            room = new Room(id, originX, originY, 0xD9D4AD, level);
            // Walking i downward uses i - 1 as the end, so each edge runs from a point to
            // its predecessor in the original order.
            for (int i = polygon.length - 1; i >= 0; i--) {
                double[] start = polygon[i];
                double[] end = polygon[i == 0 ? polygon.length - 1 : i - 1];
                room.addEdge(new Edge(room, start[0] * 400.0, start[1] * 400.0,
                        end[0] * 400.0, end[1] * 400.0, wallHeight, IdGenerator.DEFAULT));
            }
            // The reversed room is returned without checking its area again.
            room.rebuildCorners();
            return room;
        }
    }

    // create square room
    public static Room createSquare(double originX, double originY, Level level, double wallHeight) {
        // Corners (0,0), (1,0), (1,1), (0,1) become a 400 by 400 room at the given origin.
        return fromPolygon(new double[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}}, originX, originY, level, wallHeight);
    }

    public double getFloorCost() {
        return floorCost;
    }

    /**
     * Collects one clipper point per non-short edge, at that edge's start joint, and packs into it
     * the id of the edge before it in the ring together with its own id. A ring of only short
     * edges gives an empty path. With closed false, a point is dropped when the edge before it is
     * isSameLocation with it.
     */
    public de.lighti.clipper.Path buildOutline(boolean closed) {
        de.lighti.clipper.Path path = new de.lighti.clipper.Path(corners.size());

        Edge start = null;
        for (Edge edge : edges) {
            if (!edge.isShort()) {
                start = edge;
                break;
            }
        }
        // Walking edges.size() steps from the anchor's successor ends on the anchor itself. With
        // four normal edges A, B, C, D the points are B, C, D, A, with id pairs (A,B), (B,C),
        // (C,D), (D,A).
        if (start != null) {
            Edge current = start.getNextEdge();
            for (int i = edges.size(); i > 0; i--, current = current.getNextEdge()) {
                if (!current.isShort()) {
                    if (closed || !start.isSameLocation(current)) {
                        Joint c2 = current.start;
                        de.lighti.clipper.Point.LongPoint pt = PolygonUtils.toPoint(c2.posX, c2.posY);
                        WallIntersector.packPair(pt, start.getId(), current.getId());
                        path.add(pt);
                    }
                }
                // This advances even past short edges, so the packed pair names the edge
                // immediately before in the ring, short or not.
                start = current;
            }
        }
        return path;
    }

    public double getLoweredCeiling() {
        return loweredCeiling;
    }

    /**
     * @return the largest {@code getLength()} of the edges, or -Double.MAX_VALUE if there are none
     */
    public double maxWallHeight() {
        // Compares getThickness() values; with no edges the starting value -Double.MAX_VALUE is
        // returned.
        double res = -Double.MAX_VALUE;
        for (Edge edge : edges) {
            double l = edge.getThickness();
            if (l > res) {
                res = l;
            }
        }
        return res;
    }

    @Override
    public void apply(Plan plan, Level level, Viewport viewport, lib.collections.CoordinateList coords) {
        // Appends the corners as flat x, y pairs in ring order, so four corners add eight values.
        for (Joint corner : corners) {
            coords.add(corner.posX);
            coords.add(corner.posY);
        }
    }

    public String getNote() {
        return note;
    }

    @Override
    public void setSizeLocked(boolean flg) {
        // not used by room
    }

    /**
     * @return the offset outline polygons, cached until {@link #invalidate()}
     */
    public de.lighti.clipper.Paths getAreaPath() {
        // Builds the room's outline pushed out from each edge by its thickness. Each junction
        // between consecutive non-short edges adds one or two points, tagged with the later edge's
        // id, or its negation for a point on the earlier edge's side. WallIntersector then turns
        // the point list into faces and unions them. The result and its bounds are cached until
        // invalidate().
        de.lighti.clipper.Paths res = areaCache;
        if (res != null) {
            return res;
        }
        de.lighti.clipper.Path path = new de.lighti.clipper.Path(corners.size());

        double[] buffer = new double[2];
        Edge first = null;
        Edge current = null;
        // The walk starts at edge 0, so a room without edges throws IndexOutOfBoundsException.
        // Twice the edge count of steps lets the walk reach the first non-short edge and still
        // come round to it again.
        Edge start = edges.get(0);
        for (int i = edges.size() * 2; i > 0; i--) {
            Edge next = start.getNextEdge();
            if (!start.isShort()) {
                // The first non-short edge only records where the ring starts; its junction with
                // the last non-short edge is emitted when the walk returns to it.
                if (first == null) {
                    first = start;
                } else {
                    int index = start.getId();
                    boolean shared = current.isSameLocation(start);

                    // extracts edge directions and lengths
                    double dd1 = Math.max(0.01, balcony ? 0.01 : current.getThickness());
                    // Offset distances are the thicknesses, floored at 0.01; balconies use 0.01
                    // for both sides, so their outline stays on the edge lines.
                    double dd2 = Math.max(0.01, balcony ? 0.01 : start.getThickness());
                    double dxa = current.end.posX - current.start.posX;
                    double dxb = start.end.posX - start.start.posX;
                    double dya = current.end.posY - current.start.posY;
                    double dyb = start.end.posY - start.start.posY;
                    // A negative dot product of the two directions means the second edge turns
                    // back by more than a right angle.
                    boolean turning = dxa * dxb + dya * dyb < 0;

                    // perpendicular offsets of both edges
                    double len1 = Geometry.length(dxa, dya) / dd1;
                    // Dividing the length by the thickness makes (xq, yq) and (xw, yw)
                    // perpendicular offsets of exactly that thickness. For an edge from (0,0) to
                    // (400,0) with thickness 20, len1 is 20, xq is 0 and yq is 20, so the offset
                    // line runs through (x + xq, y - yq) = (x, y - 20).
                    double len2 = Geometry.length(dxb, dyb) / dd2;
                    if (len1 >= 1e-11 && len2 >= 1e-11) {
                        double xq = dya / len1;
                        double yq = dxa / len1;
                        double xw = dyb / len2;
                        double yw = dxb / len2;
                        // When the two edges share their location, the join is either a cap for a
                        // reversal or built from the offsets at the shared joint.
                        if (shared) {
                            if (turning) {
                                // space is closing
                                double prevLength = Math.max(0.01, current.getThickness());
                                // (ox2, oy2) is the unit direction of the later edge, and (x1, y1)
                                // sits prevLength back from its start along that direction. A line
                                // through (x1, y1) perpendicular to the edge cuts both offset
                                // lines, giving a square cap of two points.
                                double ox2 = yw / dd2;
                                double oy2 = xw / dd2;
                                double x1 = start.start.posX - ox2 * prevLength;
                                double y1 = start.start.posY - prevLength * oy2;
                                double x2 = current.start.posX + xq;
                                double y2 = current.start.posY - yq;
                                double x3 = current.end.posX + xq;
                                double y3 = current.end.posY - yq;
                                Geometry.intersectSegments(buffer, x2, y2, x3, y3, x1, y1,
                                        x1 - oy2, y1 + ox2, false, 0);
                                path.add(PolygonUtils.makePoint(buffer[0], buffer[1], -index));
                                x2 = start.start.posX + xw;
                                y2 = start.start.posY - yw;
                                x3 = start.end.posX + xw;
                                y3 = start.end.posY - yw;
                                Geometry.intersectSegments(buffer, x1, y1, x1 - oy2,
                                        y1 + ox2, x2, y2, x3, y3, false, 0);
                                path.add(PolygonUtils.makePoint(buffer[0], buffer[1], index));
                            } else {
                                // With unequal thicknesses each edge contributes its own offset
                                // point at the shared joint, the earlier one tagged with the
                                // negated id; equal thicknesses give a single point.
                                if (dd1 != dd2) {
                                    // two outer edges need to be created
                                    path.add(PolygonUtils.makePoint(current.end.posX + xq,
                                            start.start.posY - yq, -index));
                                    path.add(PolygonUtils.makePoint(current.end.posX + xw,
                                            start.start.posY - yw, index));
                                } else {
                                    path.add(PolygonUtils.makePoint(current.end.posX + xq,
                                            start.start.posY - yq, index));
                                }
                            }
                        } else {
                            // normal join
                            double x1 = current.start.posX + xq;
                            // The two offset lines are intersected into buffer, giving the miter
                            // point of the corner.
                            double y1 = current.start.posY - yq;
                            double x2 = current.end.posX + xq;
                            double y2 = current.end.posY - yq;
                            double x3 = start.start.posX + xw;
                            double y3 = start.start.posY - yw;
                            double x4 = start.end.posX + xw;
                            double y4 = start.end.posY - yw;
                            Geometry.intersectSegments(buffer, x1, y1, x2, y2,
                                    x3, y3, x4, y4, false, 0);
                            boolean samePlane = dd1 == dd2;
                            // A corner is handled by the bevel branch below when it is convex and
                            // the start joint's farBendAngle exceeds 0.51; all other corners keep
                            // the miter.
                            boolean convex = Geometry.isLeftOf(current.end.posX, current.end.posY,
                                    start.start.posX, start.start.posY,
                                    start.end.posX, start.end.posY);
                            double farAngle = start.start.farBendAngle();
                            if (!(convex && farAngle > 0.51)) {
                                if (samePlane) {
                                    // we have intersection
                                    path.add(PolygonUtils.makePoint(buffer[0], buffer[1], index));
                                } else {
                                    // two outer edges need to be created
                                    double finX = buffer[0];
                                    // With unequal thicknesses, two alternatives compete with the
                                    // miter point by squared distance to the thicker edge's offset
                                    // endpoint at the joint. Edge 1 is where the earlier offset
                                    // line meets the segment from the joint to the later edge's
                                    // offset start. Edge -1 is where the later offset line meets
                                    // the segment from the joint along the earlier edge's offset.
                                    // The nearest of the three wins.
                                    double finY = buffer[1];
                                    double odd1 = dd1 > dd2 ? current.end.posX + xq : start.start.posX + xw;
                                    double odd2 = dd1 > dd2 ? current.end.posY - yq : start.start.posY - yw;
                                    double dstx = Geometry.distanceSquared(odd1, odd2, finX, finY);
                                    int edge = 0;
                                    x3 = start.start.posX;
                                    y3 = start.start.posY;
                                    if (Geometry.intersectSegments(buffer,
                                            current.start.posX + xq, current.start.posY - yq, current.end.posX + xq,
                                            current.end.posY - yq, x3, y3, start.start.posX + xw,
                                            start.start.posY - yw, false, true, -0.001)) {
                                        double dst = Geometry.distanceSquared(odd1, odd2, buffer[0], buffer[1]);
                                        if (dst < dstx) {
                                            dstx = dst;
                                            finX = buffer[0];
                                            finY = buffer[1];
                                            edge = 1;
                                        }
                                    }
                                    if (Geometry.intersectSegments(buffer,
                                            start.start.posX + xw, start.start.posY - yw,
                                            start.end.posX + xw, start.end.posY - yw,
                                            x3, y3, x3 + xq, y3 - yq, false, true, -0.001)) {
                                        double dst = Geometry.distanceSquared(odd1, odd2, buffer[0], buffer[1]);
                                        if (dst < dstx) {
                                            finX = buffer[0];
                                            finY = buffer[1];
                                            edge = -1;
                                        }
                                    }
                                    // Cases 1 and -1 emit a step of two points, the one on the
                                    // earlier edge's side tagged with the negated id; the default
                                    // keeps the single miter point.
                                    switch (edge) {
                                        case 1:
                                            path.add(PolygonUtils.makePoint(finX, finY, -index));
                                            path.add(PolygonUtils.makePoint(start.start.posX + xw,
                                                    start.start.posY - yw, index));
                                            break;
                                        case -1:
                                            path.add(PolygonUtils.makePoint(start.start.posX + xq,
                                                    start.start.posY - yq, -index));
                                            path.add(PolygonUtils.makePoint(finX, finY, index));
                                            break;
                                        default: {
                                            path.add(PolygonUtils.makePoint(finX, finY, index));
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // special case to create outer corner by center
                                double radius = Math.max(dd1, dd2);
                                // (x, y) lies on the line from the joint toward the miter point,
                                // at a distance of the larger thickness. The line through it
                                // perpendicular to that direction cuts both offset lines,
                                // replacing the long miter spike with two bevel points.
                                dxa = buffer[0] - start.start.posX;
                                dya = buffer[1] - start.start.posY;
                                double scale = Geometry.length(dxa, dya) / radius;
                                double x = start.start.posX + dxa / scale;
                                double y = start.start.posY + dya / scale;
                                x1 = current.start.posX + xq;
                                y1 = current.start.posY - yq;
                                x2 = current.end.posX + xq;
                                y2 = current.end.posY - yq;
                                Geometry.intersectSegments(buffer, x1, y1, x2, y2,
                                        x, y, x + dya, y - dxa, false, 0);
                                path.add(PolygonUtils.makePoint(buffer[0], buffer[1], -index));
                                x1 = start.start.posX + xw;
                                y1 = start.start.posY - yw;
                                x2 = start.end.posX + xw;
                                y2 = start.end.posY - yw;
                                Geometry.intersectSegments(buffer, x1, y1, x2, y2,
                                        x, y, x + dya, y - dxa, false, 0);
                                path.add(PolygonUtils.makePoint(buffer[0], buffer[1], index));
                            }
                        }
                        // Reaching first again means every junction has been emitted once, so the
                        // walk stops.
                        if (start == first) {
                            break;
                        }
                    } else {
                        // the same edge is tried again on the next pass
                        continue;
                    }
                }
                // Only non-short edges become the earlier side of the next junction.
                current = start;
            }
            start = next;
        }
        // The point list is cleaned and linked before face building. Orientation is fixed with
        // path.reverse() when path.orientation() reports otherwise.
        PolygonUtils.removeTooLarge(path);
        WallIntersector.linkNeighbors(path);
        if (!path.orientation()) {
            path.reverse();
        }
        WallIntersector wi = new WallIntersector();
        // areaCache is assigned before the build, so if the build throws, later calls return this
        // object as it stands until invalidate() clears it. The rethrown exception appends
        // serialize() after " ### ".
        areaCache = new de.lighti.clipper.Paths();
        try {
            wi.buildFaces(path, de.lighti.clipper.Clipper.PolyType.SUBJECT);
            wi.unionRegions(areaCache);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage() + " ### " + serialize());
        }
        // The bounds cover every point of every non-null result path; getPathBounds relies on this
        // refresh.
        pathBounds.reset();
        for (de.lighti.clipper.Path pt : areaCache) {
            if (pt != null) {
                for (de.lighti.clipper.Point.LongPoint pair : pt) {
                    PolygonUtils.toDoubles(pair, buffer);
                    pathBounds.extend(buffer[0], buffer[1]);
                }
            }
        }
        return areaCache;
    }

    /**
     * Caches each metric in a field where -1 marks it as not yet computed. reset() clears all
     * seven, while resetMeasurements() keeps area and perimeter.
     */
    private class Measurements implements RoomMetrics {
        private double cachedArea = -1.0;
        private double cachedPerimeter = -1.0;
        private double cachedWallArea = -1.0;
        private double cachedWallTotal = -1.0;
        private double cachedDoorArea = -1.0;
        private double cachedWindowArea = -1.0;
        private double cachedFloorArea = -1.0;

        private void reset() {
            cachedFloorArea = -1.0;
            cachedWindowArea = -1.0;
            cachedDoorArea = -1.0;
            cachedWallTotal = -1.0;
            cachedWallArea = -1.0;
            cachedPerimeter = -1.0;
            cachedArea = -1.0;
        }

        /**
         * Sums visible opening area along every edge, for the opening kinds chosen by the three
         * flags. It counts openings on the edge itself, clipped to the wall length and measured
         * with this room's height. It also counts other rooms' openings whose geometry collides
         * with this edge, projected onto it.
         */
        private double sumCost(boolean holes, boolean regular, boolean special) {
            double res = 0;
            for (Edge edge : edges) {
                double wallLength = edge.getScale();
                java.util.List<Opening> openings = edge.getOwner().all();
                for (Opening opening : openings) {
                    if (acceptsOpening(opening, holes, regular, special)) {
                        // Clipping to [0, wallLength]: on a 400 long wall an opening from -10 to
                        // 90 counts as 90 wide, and one starting at 450 or ending at 0 is skipped.
                        double start = opening.getOffset();
                        if (start >= wallLength) {
                            continue;
                        }
                        if (start < 0) {
                            start = 0;
                        }
                        double end = opening.getOffsetEnd();
                        if (end <= 0.0) {
                            continue;
                        }
                        if (end > wallLength) {
                            end = wallLength;
                        }
                        res += opening.visibleArea(end - start, getHeight(), 0);
                    }
                }
                // A box around the edge, grown by thickness plus 1, prefilters other rooms by
                // their path bounds; reading those bounds may rebuild the other room's area path.
                double margin = edge.getThickness() + 1;
                // check collisions with other rooms
                double x1 = Math.min(edge.start.posX, edge.end.posX) - margin;
                double y1 = Math.min(edge.start.posY, edge.end.posY) - margin;
                double x2 = Math.max(edge.start.posX, edge.end.posX) + margin;
                double y2 = Math.max(edge.start.posY, edge.end.posY) + margin;
                for (Room other : plan.rooms) {
                    if (other == Room.this) {
                        continue;
                    }
                    if (!other.getPathBounds().intersectsRect(x1, y1, x2, y2)) {
                        continue;
                    }
                    for (Edge oEdge : other.edges) {
                        java.util.List<Opening> oOpenings = oEdge.getOwner().all();
                        for (Opening opening : oOpenings) {
                            if (!acceptsOpening(opening, holes, regular, special)) {
                                continue;
                            }
                            Opening.Geometry holeGeo = opening.getGeometry(Room.this.plan.plan, Room.this.plan);
                            if (holeGeo.getCollidingWall() != edge) {
                                // continue with other hole, this one won't affect the surface
                                continue;
                            }
                            // project both ends of the opening onto this edge
                            double[] side = holeGeo.innerCoords;
                            Vector3 r1 = Geometry.projectOntoSegment(side[0], side[1],
                                    edge.start.posX, edge.start.posY, edge.end.posX, edge.end.posY, false);
                            Vector3 r2 = Geometry.projectOntoSegment(side[2], side[3],
                                    edge.start.posX, edge.start.posY, edge.end.posX, edge.end.posY, false);
                            if (r1 == null || r2 == null) {
                                continue;
                            }
                            // resolve holes that reach beyond walls
                            double o1 = r1.weight;
                            // Projection weights are clamped to 0..1, so an opening reaching past
                            // the edge counts only its part on the edge. Weights 0.25 and 0.75 on
                            // a 400 long wall give a width of 200, passed to visibleArea with the
                            // other room's height and the difference in raised floors.
                            double o2 = r2.weight;
                            if (o1 < 0) o1 = 0;
                            if (o1 > 1) o1 = 1;
                            if (o2 < 0) o2 = 0;
                            if (o2 > 1) o2 = 1;
                            res += opening.visibleArea(Math.abs(o2 - o1) * wallLength, other.getHeight(),
                                    other.getRaisedFloorHeight() - getRaisedFloorHeight());
                        }
                    }
                }
            }
            return res;
        }

        /**
         * Windows pass only with special, the HOLE type only with holes, and every other type only
         * with regular. So getWindowArea counts windows, getDoorArea counts holes and other doors,
         * and getWallArea subtracts all of them.
         */
        private boolean acceptsOpening(Opening opening, boolean holes, boolean regular, boolean special) {
            Opening.DoorType type = opening.getType();
            if (type.isWindow) {
                if (!special) {
                    return false;
                }
            } else if (type == Opening.DoorType.HOLE) {
                if (!holes) {
                    return false;
                }
            } else if (!regular) {
                return false;
            }
            return true;
        }

        /**
         * Caches the sum of all other metrics, which also fills their caches as a side effect; the
         * outer Room.getFloorArea returns getArea instead.
         */
        @Override
        public double getFloorArea() {
            if (cachedFloorArea < 0) {
                cachedFloorArea = getArea() + getPerimeter() + getWallArea()
                        + getWallTotalArea() + getDoorArea() + getWindowArea() + getWidth() + getHeight2();
            }
            return cachedFloorArea;
        }

        @Override
        public double getWindowArea() {
            if (cachedWindowArea < 0) {
                cachedWindowArea = sumCost(false, false, true);
            }
            return cachedWindowArea;
        }

        /**
         * Bottom is the level elevation plus the raised floor, and top is the elevation plus the
         * level height minus the lowered ceiling. With elevation 0, height 250, raised 10 and
         * lowered 20 they are 10 and 230.
         */
        @Override
        public double getBottom() {
            return plan.getElevation() + getRaisedFloorHeight();
        }

        @Override
        public double getTop() {
            return plan.getElevation() + plan.getHeight() - loweredCeiling;
        }

        @Override
        public double getHeight2() {
            // A rectangular room (getCount() returns 2) uses the length of edge 1; any other shape
            // uses the height of the corner bounding box, or 0 when it is empty.
            if (getCount() == 2) {
                return edges.get(1).getScale();
            } else {
                BoundingBox boundingBox = resolve(null, null);
                return boundingBox.isEmpty() ? 0 : boundingBox.getHeight();
            }
        }

        @Override
        public double getDoorArea() {
            if (cachedDoorArea < 0) {
                cachedDoorArea = sumCost(true, true, false);
            }
            return cachedDoorArea;
        }

        @Override
        public double getPerimeter() {
            // Sum of getScale() over the edges, the same value sumCost uses as each wall's length.
            if (cachedPerimeter >= 0) {
                return cachedPerimeter;
            }
            cachedPerimeter = 0;
            for (Edge edge : edges) {
                cachedPerimeter += edge.getScale();
            }
            return cachedPerimeter;
        }

        @Override
        public double getWidth() {
            // Same choice as getHeight2 but with edge 0 and the box width, so the two give the
            // width and depth of a rectangle.
            if (getCount() == 2) {
                return edges.get(0).getScale();
            } else {
                BoundingBox boundingBox = resolve(null, null);
                return boundingBox.isEmpty() ? 0 : boundingBox.getWidth();
            }
        }

        @Override
        public double getWallTotalArea() {
            if (cachedWallTotal >= 0) {
                return cachedWallTotal;
            }
            // Balconies have no wall surface; other rooms get height times perimeter, so 250 by
            // 1600 gives 400000.
            if (isBalcony()) {
                cachedWallTotal = 0;
            } else {
                cachedWallTotal = getHeight() * getPerimeter();
            }
            return cachedWallTotal;
        }

        @Override
        public double getArea() {
            // Only a non-negative result stays cached; a room whose corners run the other way gets
            // a negative signed area, which is recomputed on each call.
            if (cachedArea >= 0) {
                return cachedArea;
            }
            cachedArea = 0;
            for (Joint corner : corners) {
                // Shoelace formula: each corner's x times the difference between its next and
                // previous corners' y, halved at the end and stored halved.
                cachedArea += corner.posX * (corner.getNext().posY - corner.getPrev().posY);
            }
            return cachedArea /= 2;
        }

        @Override
        public double getWallArea() {
            if (cachedWallArea >= 0) {
                return cachedWallArea;
            }
            if (isBalcony()) {
                cachedWallArea = 0;
            } else {
                // Gross wall area minus the visible area of windows, holes and other openings;
                // zero for balconies.
                cachedWallArea = getHeight() * getPerimeter() - sumCost(true, true, true);
            }
            return cachedWallArea;
        }
    }

    /**
     * Creates an empty room; edges, walls and labels are added afterwards, and rebuildCorners()
     * must then run.
     */
    public Room(int id, double originX, double originY, int floorColor, Level plan) {
        super(id);
        this.measurements = new Measurements();
        this.corners = new ArrayList<>();
        this.edges = new ArrayList<>();
        this.walls = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.ceilingColor = 0xffffff;
        this.ceilingCost = 0;
        this.floorCost = 0;
        this.wallCost = 0;
        this.bounds = new BoundingBox();
        this.pathBounds = new BoundingBox();
        this.wallBounds = new BoundingBox();
        this.ignoreArea = false;
        this.hideCeiling = false;
        this.wallLayer = new CachedLayer(app.render.Canvas2.DrawMode.WALLS) {
            @Override
            protected void buildPath(de.lighti.clipper.Path command) {
                // lx and ly start at Double.MAX_VALUE so the first point is always added; after
                // that, a point equal to the previous one is skipped.
                double x, lx = Double.MAX_VALUE, y, ly = Double.MAX_VALUE;
                // Edges and their openings are visited in reverse order. Each edge adds its end
                // joint, then each non-empty opening other than the WINDOW type adds its outer
                // start, inner start, inner end and outer end, so the wall polygon steps in and
                // out around doors and holes.
                for (int i = edges.size() - 1; i >= 0; i--) {
                    Edge edge = edges.get(i);
                    Joint corner = edge.end;
                    x = corner.posX;
                    y = corner.posY;
                    if (lx != x || ly != y) {
                        lx = x;
                        ly = y;
                        command.add(PolygonUtils.toPoint(lx, ly));
                    }
                    java.util.List<Opening> openings = edge.getOwner().all();
                    if (openings.isEmpty()) {
                        continue;
                    }
                    for (int j = openings.size() - 1; j >= 0; j--) {
                        Opening opening = openings.get(j);
                        if (opening.getType() == Opening.DoorType.WINDOW) {
                            continue;
                        }
                        Opening.Geometry geo = opening.getGeometry(Room.this.plan.plan, Room.this.plan);
                        if (geo.isEmpty()) {
                            continue;
                        }
                        double[] side = geo.outerCoords;
                        if (lx != side[0] || ly != side[1]) {
                            lx = side[0];
                            ly = side[1];
                            command.add(PolygonUtils.toPoint(lx, ly));
                        }
                        side = geo.innerCoords;
                        if (lx != side[0] || ly != side[1]) {
                            lx = side[0];
                            ly = side[1];
                            command.add(PolygonUtils.toPoint(lx, ly));
                        }
                        if (lx != side[2] || ly != side[3]) {
                            lx = side[2];
                            ly = side[3];
                            command.add(PolygonUtils.toPoint(lx, ly));
                        }
                        side = geo.outerCoords;
                        if (lx != side[2] || ly != side[3]) {
                            lx = side[2];
                            ly = side[3];
                            command.add(PolygonUtils.toPoint(lx, ly));
                        }
                    }
                }
                // wallBounds is refreshed from the points just built, which is why getWallBounds
                // asks for the path first.
                wallBounds.reset();
                double[] buffer = new double[2];
                for (de.lighti.clipper.Point.LongPoint pair : command) {
                    PolygonUtils.toDoubles(pair, buffer);
                    wallBounds.extend(buffer[0], buffer[1]);
                }
            }
        };
        this.floorColor = floorColor;
        this.originX = originX;
        this.originY = originY;
        this.plan = plan;
        // With no level, the furniture list has no parent list.
        this.furniture = new NotifyingList<>(plan != null ? plan.furniture : null);
    }

    // copy constructor
    public Room(Room source, boolean keepPosition, double x, double y,
                Level level, IdGenerator idGen, Editable2.EditAction editAction) {
        // The copy gets a fresh id and the source's settings. Geometry is copied relative to the
        // source's smallest edge start coordinates, minX and minY. When keepPosition is false,
        // those minima also replace the origin passed in.
        this(idGen.next(), x, y, source.floorColor, level);
        ceilingColor = source.ceilingColor;
        balcony = source.balcony;
        ceilingCost = source.ceilingCost;
        floorCost = source.floorCost;
        wallCost = source.wallCost;
        lockMove = source.lockMove;
        lockRotate = source.lockRotate;
        ignoreArea = source.ignoreArea;
        note = source.note;
        hideCeiling = source.hideCeiling;
        loweredCeiling = source.loweredCeiling;
        raisedFloor = source.raisedFloor;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // minX and minY are taken separately, so for starts (100, 300) and (200, 50) they are 100
        // and 50; a source without edges leaves both at Double.MAX_VALUE.
        for (Edge edge : source.edges) {
            if (edge.start.posX < minX) {
                minX = edge.start.posX;
            }
            if (edge.start.posY < minY) {
                minY = edge.start.posY;
            }
        }
        if (!keepPosition) {
            originX = minX;
            originY = minY;
        }
        for (Edge edge : source.edges) {
            edges.add(new Edge(edge, minX, minY, this, idGen));
        }
        // Furniture is copied at its absolute position minus the minima.
        for (Furniture fur : source.furniture) {
            fur.copyTo(level, this, fur.getAbsoluteX() - minX,
                    fur.getAbsoluteY() - minY, idGen);
        }
        for (Wall wall : source.walls) {
            walls.add(new Wall(wall, this, minX, minY, idGen));
        }
        for (StyledLabel label : source.labels) {
            labels.add(new StyledLabel(this, label, level.plan, idGen));
        }
        if (source.markings != null) {
            markings = new ArrayList<>(source.markings.size());
            for (Marking marking : source.markings) {
                // Markings are shifted by the source origin minus the minima, unlike edges and
                // walls, which receive the minima themselves.
                markings.add(new Marking(marking, this, source.originX - minX,
                        source.originY - minY, idGen));
            }
        }
        // Corners are built only after all edges are in place, and the furniture update runs only
        // once corners exist.
        rebuildCorners();
        for (Furniture fur : furniture) {
            fur.update(level, editAction);
        }
    }

    @Override
    public void redraw() {
    }

    public double getWallCost() {
        return wallCost;
    }

    /**
     * True when any label reports isLocked(); clearCache() unlocks them all.
     */
    public boolean hasActiveLabel() {
        for (StyledLabel label : labels) {
            if (label.isLocked()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BoundingBox resolve(Plan watcher, Level level) {
        // Recomputes only while needsUpdate is set, and clears the flag first, so the box is
        // rebuilt once per invalidation; both arguments are unused.
        if (!needsUpdate) {
            return bounds;
        }
        needsUpdate = false;
        bounds.reset();
        for (Joint corner : corners) {
            bounds.extend(corner.posX, corner.posY);
        }
        return bounds;
    }

    @Override
    public NotifyingList<Furniture> getLayers() {
        return furniture;
    }

    public void rebuildCorners() {
        // Corner i joins edge i with edge i+1, wrapping the last to edge 0, and each edge receives
        // its previous and next edge through setNeighbors.
        corners.clear();
        for (int i = 0; i < edges.size(); i++) {
            Edge prev = edges.get(i - 1 < 0 ? edges.size() - 1 : i - 1);
            Edge next = edges.get(i + 1 == edges.size() ? 0 : i + 1);
            Edge current = edges.get(i);
            corners.add(new Joint(this, current, next));
            current.setNeighbors(prev, next);
            current.updateMarkings();
        }
        int prevId = corners.size() - 1;
        // Links corner i to corners i-1 and i+1 with wrap-around: with four corners, corner 0 gets
        // 3 and 1, and corner 3 gets 2 and 0.
        for (int j = 1, i = 0; i < corners.size(); i++) {
            if (j == corners.size()) {
                j = 0;
            }
            corners.get(i).setNeighbors(corners.get(prevId), corners.get(j));
            prevId = i;
            j++;
        }
        // This does not call invalidate(); removeZeroLengthEdges follows it with one.
        for (Edge edge : edges) {
            edge.resetOffset();
            edge.handler.invalidate();
        }
        for (Wall wall : walls) {
            wall.updateMarkings();
        }
    }

    /**
     * Clears the five caches that depend on height, keeping area and perimeter, which depend only
     * on corners and edges, then tells the level its totals changed.
     */
    public void resetMeasurements() {
        measurements.cachedDoorArea = measurements.cachedWallTotal =
                measurements.cachedWindowArea = measurements.cachedWallArea =
                measurements.cachedFloorArea = -1.0;
        plan.invalidateTotals();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        plan.invalidate();
        areaCache = null;
        measurements.reset();
        PathCommand oc = wallOutlineCache;
        if (oc != null) {
            oc.clear();
        }
        oc = cachedOutline;
        if (oc != null) {
            oc.clear();
        }
        if (markings != null) {
            XmlElement.invalidateAll(markings);
        }
        wallLayer.reset();
    }

    @Override
    public java.util.List<Marking> collectEdges(boolean create) {
        // With create false, the result stays null until a list exists.
        if (create && markings == null) {
            markings = new ArrayList<>();
        }
        return markings;
    }

    public boolean isBalcony() {
        return balcony;
    }

    public boolean isHideCeiling() {
        return hideCeiling;
    }

    @Override
    public void setColor(int id, int size) {
        if (id == 0) {
            floorColor = size;
        } else {
            ceilingColor = size;
        }
    }

    @Override
    public void clearCache() {
        for (StyledLabel label : labels) {
            label.setLocked(false);
        }
    }

    public boolean isIgnoreArea() {
        return ignoreArea;
    }

    @Override
    public int getSize() {
        return -1;
    }

    public boolean containsPoint(double x, double y) {
        // Point-in-polygon test over the corners in list order.
        return Geometry.containsPolygonPoint(corners,
                PointSource.PointExtractor.CORNER, x, y);
    }

    @Override
    public void addItem(Furniture fur) {
        furniture.add(fur);
    }

    /**
     * Sets the origin and invalidates the room, then lets each corner refresh its position. It
     * also invalidates edges, walls and furniture, and activates every edge chain.
     */
    public void moveTo(double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
        invalidate();
        for (Joint corner : corners) {
            corner.updatePosition();
        }
        XmlElement.invalidateAll(edges);
        XmlElement.invalidateAll(walls);
        XmlElement.invalidateAll(furniture);
        for (Edge edge : edges) {
            edge.chain.setActive(true);
        }
    }

    @Override
    public boolean isMoveLocked() {
        return lockMove;
    }

    @Override
    public void moveTo(Void anchor, double newX, double newY) {
        moveTo(newX, newY);
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean isRotateLocked() {
        return lockRotate;
    }

    @Override
    public PlanHit getStyle() {
        return PlanHit.forRoom(this);
    }

    public void setBalcony(boolean balcony) {
        // Balcony status changes offsets, wall surfaces and the raised floor height, so everything
        // cached is dropped.
        this.balcony = balcony;
        invalidate();
    }

    public void setFloorCost(double floorCost) {
        this.floorCost = floorCost;
    }

    public void setHideCeiling(boolean hideCeiling) {
        this.hideCeiling = hideCeiling;
    }

    @Override
    public String getName(int id) {
        return Labels.getString(id == 0 ? R.string.props_room_color : R.string.props_room_color_ceiling);
    }

    @Override
    public void setEdges(java.util.List<Marking> edges, boolean delFurniture) {
        // Stores the given list as is; delFurniture is not used.
        markings = edges;
    }

    public void setIgnoreArea(boolean ignoreArea) {
        // Only a real change notifies the level.
        boolean invalidate = this.ignoreArea != ignoreArea;
        this.ignoreArea = ignoreArea;
        if (invalidate) {
            plan.invalidateAreas();
        }
    }

    @Override
    public void clearSelection() {
        furniture.sync();
    }

    @Override
    public void setRotateLocked(boolean flg) {
        lockRotate = flg;
    }

    public void setLoweredCeiling(double loweredCeiling) {
        // Exact comparison: only a changed value resets the height-based metrics.
        boolean invalidate = this.loweredCeiling != loweredCeiling;
        this.loweredCeiling = loweredCeiling;
        if (invalidate) {
            resetMeasurements();
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRaisedFloor(double raisedFloor) {
        // Same rule as setLoweredCeiling: only a changed value resets the metrics.
        boolean invalidate = this.raisedFloor != raisedFloor;
        this.raisedFloor = raisedFloor;
        if (invalidate) {
            resetMeasurements();
        }
    }

    @Override
    public boolean isLocked(int id) {
        return false;
    }

    public void setWallCost(double wallCost) {
        this.wallCost = wallCost;
    }

    @Override
    public double getStartX() {
        return originX;
    }

    @Override
    public int getColor(int id) {
        return id == 0 ? floorColor : ceilingColor;
    }

    @Override
    public double getStartY() {
        return originY;
    }

    @Override
    public void getCorners(double[] buffer) {
        // Writes the centre of the corner bounding box, not a corner, into buffer[0] and
        // buffer[1].
        BoundingBox bb = resolve(null, null);
        buffer[0] = bb.getCenterX();
        buffer[1] = bb.getCenterY();
    }

    @Override
    public Plan.LengthUnit getStatus(int property) {
        return null;
    }

    @Override
    public void update(Level level, Editable2.EditAction editAction) {
    }

    @Override
    public int getCount() {
        // Returns 2 for exactly four corners whose first three report a bendAngle() that
        // Geometry.isZero accepts; the fourth corner is not checked. Any other room returns 0, and
        // the metrics then fall back to the bounding box.
        if (corners.size() != 4) {
            return 0;
        }
        int count = 0;
        for (Joint corner : corners) {
            if (!Geometry.isZero(corner.bendAngle())) {
                return 0;
            }
            count++;
            if (count == 3) {
                break;
            }
        }
        return 2;
    }

    @Override
    public double getHeight() {
        // Level height minus lowered ceiling minus raised floor (0 on balconies), so 250, 20 and
        // 10 give 220, the span from getBottom to getTop.
        return plan.getHeight() - loweredCeiling - getRaisedFloorHeight();
    }

    @Override
    public void readAttributes(Map<String, String> params) {
        params.put("name", "room");
        params.put("x", Geometry.formatDouble(originX));
        params.put("y", Geometry.formatDouble(originY));
        // Masking with 0xffffff ignores the top byte, so a default colour with any alpha is left
        // out. Flags are written as "1" or the empty string, which the XML constructor reads back
        // as false.
        if ((floorColor & 0xffffff) != 0xD9D4AD) {
            params.put("floor", Geometry.formatColor(floorColor));
        }
        if ((ceilingColor & 0xffffff) != 0xffffff) {
            params.put("ceil", Geometry.formatColor(ceilingColor));
        }
        params.put("ceilingCost", Geometry.formatDouble(ceilingCost));
        params.put("floorCost", Geometry.formatDouble(floorCost));
        params.put("wallCost", Geometry.formatDouble(wallCost));
        params.put("balcony", balcony ? "1" : "");
        params.put("lockMove", lockMove ? "1" : "");
        params.put("lockRotate", lockRotate ? "1" : "");
        params.put("ignoreArea", ignoreArea ? "1" : "");
        params.put("note", note);
        params.put("hideCeiling", hideCeiling ? "1" : "");
        params.put("loweredCeiling", Geometry.formatDouble(loweredCeiling));
        params.put("raisedFloor", Geometry.formatDouble(raisedFloor));
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> collections) {
        collections.put("edges", edges);
        collections.put("furniture", furniture);
        collections.put("walls", walls);
        collections.put("labels", labels);
        // Markings are included only when a list exists.
        if (markings != null) {
            collections.put("markings", markings);
        }
    }

    @Override
    public java.util.List<StyledLabel> getFeatures() {
        return labels;
    }

    @Override
    public RoomMetrics getMetrics() {
        return measurements;
    }

    @Override
    public boolean isCompatibleWith(Editable2 item) {
        return false;
    }

    @Override
    public Target createTarget(Plan plan, Settings2 settings, int id) {
        return new Target() {
            Target[] targets;

            {
                // Targets for edges 0 and 1 are built up front, so a room with fewer than two
                // edges throws here; id picks one of them and must be 0 or 1.
                targets = new Target[]{
                        edges.get(0).createTarget(plan, settings, 0),
                        edges.get(1).createTarget(plan, settings, 0),
                };
            }

            @Override
            public void apply(Level level) {

            }

            @Override
            public void adjust(double offset, Plan freshPlan, Level level) {
                targets[id].adjust(offset, freshPlan, level);
            }

            @Override
            public ItemPainter getPainter() {
                return targets[id].getPainter();
            }
        };
    }

    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    public ItemPainter[] getCatalog() {
        return null;
    }

    @Override
    public boolean isEnabled(int id) {
        return true;
    }

    @Override
    public boolean isEnabled2() {
        return false;
    }

    @Override
    public Level getDocument() {
        return plan;
    }

    @Override
    public PlanHit getPaint() {
        return PlanHit.forRoom(this);
    }

    @Override
    public double getProgress(int id) {
        // Length of edge id: id 0 matches getWidth and id 1 matches getHeight2 for rectangles.
        return edges.get(id).getScale();
    }

    @Override
    public boolean isSizeLocked() {
        return false;
    }

    public void addEdge(Edge edge) {
        // Adds without rebuilding corners; rebuildCorners() must follow before the ring is walked.
        edges.add(edge);
    }

    @Override
    public DimensionLine[] getWalls(Plan plan, Level level) {
        return null;
    }

    public void addWall(Wall wall) {
        walls.add(wall);
        plan.invalidate();
    }

    @Override
    public void removeItem(Furniture furniture) {
        this.furniture.remove(furniture);
    }

    public void removeZeroLengthEdges() {
        // Short edges are collected first and removed together, avoiding modification while
        // iterating; corners are then rebuilt and caches dropped.
        java.util.List<Edge> list = new ArrayList<>();
        for (Edge edge : edges) {
            if (edge.isShort()) {
                list.add(edge);
            }
        }
        edges.removeAll(list);
        rebuildCorners();
        invalidate();
    }

    public PathCommand getWallOutline(app.render.Canvas2 canvas) {
        // The command is created once; if it already matches the canvas it is returned as it
        // stands, otherwise the area polygons are drawn into it.
        if (cachedOutline == null) {
            cachedOutline = new PathCommand(canvas, 0, false, app.render.Canvas2.DrawMode.WALLS);
        }
        if (cachedOutline.matches(canvas)) {
            return cachedOutline;
        }
        de.lighti.clipper.Paths areaPath = getAreaPath();
        PolygonUtils.drawPolygons(cachedOutline, areaPath);
        return cachedOutline;
    }

    public boolean containsPointInside(double x, double y) {
        // The cheap bounding box test runs first, and the polygon test runs only when it passes.
        return resolve(null, null).contains(x, y) && containsPoint(x, y);
    }

    @Override
    public Status getState(int id) {
        return edges.get(id).getState(0);
    }

    @Override
    public Tool findMatch(Renderable selection, int id) {
        // Resize tool for edge id, with highlighting turned off.
        ResizeCommand command = new ResizeCommand(edges.get(id), 0, id);
        command.setHighlight(false);
        return command;
    }

    @Override
    public java.util.List<Painter> getDimensions(Plan plan, Level level, double guiScale) {
        List<Painter> list = new ArrayList<>();
        for (Edge edge : edges) {
            // Locked or move-locked edges get no handles; other edges get a marker and, when it
            // has anchors, their dimension chain.
            if (edge.isLocked() || edge.isMoveLocked()) {
                continue;
            }
            if (edge.chain.hasAnchors()) {
                list.add(edge.chain);
            }
            list.add(new MarkerPainter(edge));
        }
        for (Joint corner : corners) {
            if (corner.isFixed()) {
                continue;
            }
            list.add(new MarkerPainter(corner));
        }
        // The rotation handle sits at greater y than the box centre by half the box height plus 4
        // times guiScale, connected to the centre. A box centred at (200, 200), 400 high, with
        // guiScale 2 puts it at (200, 408).
        if (!isRotateLocked()) {
            BoundingBox boundingBox = resolve(plan, level);
            list.add(new MarkerPainter(boundingBox.getCenterX(),
                    boundingBox.getCenterY() + boundingBox.getHeight() / 2
                            + guiScale * 4,
                    boundingBox.getCenterX(), boundingBox.getCenterY()));
        }
        return list;
    }

    @Override
    public void setMoveLocked(boolean flg) {
        lockMove = flg;
    }

    public double getRaisedFloorHeight() {
        // Balconies always report no raised floor, which keeps getBottom at the level elevation.
        return balcony ? 0 : raisedFloor;
    }

    public void refreshWallLayer() {
        wallLayer.reset();
    }

    /**
     * Signed shoelace area from getArea, not the metrics sum of the same name; fromPolygon tests
     * its sign.
     */
    public double getFloorArea() {
        return measurements.getArea();
    }

    @Override
    public ColorPalette getItem(int id) {
        return ColorPalette.FULL_PALETTE;
    }

    public BoundingBox getWallBounds() {
        // Requesting the path runs buildPath when needed, which refills wallBounds.
        wallLayer.getPath();
        return wallBounds;
    }

    public BoundingBox getPathBounds() {
        // Building or reusing the area path keeps pathBounds current.
        getAreaPath();
        return pathBounds;
    }
}
