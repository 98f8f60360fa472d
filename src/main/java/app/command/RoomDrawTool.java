/*
 * Turns a freehand stroke into either walls or a new room. Each drag sample appends a raw point to
 * a shared list, and a press decides what to build from the stroke's first point. If that point
 * lies inside a room or near a room corner, the points are cleaned up as an open line and turned
 * into wall segments. Otherwise they are reduced, smoothed and simplified as a closed shape, then
 * clipped against outlines of the existing rooms. Only when exactly one polygon remains does it
 * become a new room, which is added, coloured, labelled and zoomed to. The cleanup helpers all
 * edit the points list in place, so the order in which they run decides the result.
 */
package app.command;

import app.core.Geometry;
import app.core.PointReducer;
import app.core.PolygonUtils;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.VisibilityCalculator;
import app.overlay.path.DimensionLine;
import de.lighti.clipper.Clipper;
import de.lighti.clipper.ClipperOffset;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point.LongPoint;
import java.util.ArrayList;
import java.util.List;
import pl.logic.houseplancreator.R;

public class RoomDrawTool extends NoOpBaseCommand {
    public interface Listener {
        void onFinished();
    }

    private final Listener listener;
    /**
     * Holds world coordinates while drawing; after buildRoomPolygon runs, it holds offsets from
     * the first vertex divided by 400 instead.
     */
    protected List<double[]> points = new ArrayList<>();

    /**
     * Converts a clipper path back to doubles and clears the given list to reuse it as output. The
     * first vertex is stored as (0,0) and becomes the room's position. Every later vertex is
     * stored as its offset from the first, divided by 400; for example, first (400,0) and a later
     * vertex (1200,800) store (2,2). nodes must not be empty, or first stays null and reading
     * first[0] throws. A floor area of 10 or less returns null.
     */
    public static Room buildRoomPolygon(List<LongPoint> nodes, Level level, double wallThickness, List<double[]> points) {
        points.clear();
        Room room = null;
        double[] first = null;
        for (LongPoint node : nodes) {
            // Each node needs its own array, because the array is kept in points or as first.
            double[] scratch = new double[2];
            PolygonUtils.toDoubles(node, scratch);
            if (first == null) {
                points.add(new double[]{0, 0});
                first = scratch;
            } else {
                // Store the remaining points relative to the first one, scaled down.
                scratch[0] = (scratch[0] - first[0]) / 400.0;
                scratch[1] = (scratch[1] - first[1]) / 400.0;
                points.add(scratch);
            }
        }
        room = Room.fromPolygon(points.toArray(new double[0][]), first[0], first[1], level, wallThickness);
        return (room.getFloorArea() > 10) ? room : null;
    }

    public RoomDrawTool(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces each point with the average of itself and its two neighbours, wrapping around the
     * ends. Averages are read from the old list, so earlier results do not feed later ones. When
     * the shape is open, the first and last points are dropped rather than kept. Example:
     * neighbours (0,0) and (6,0) around (0,3) give (2,1).
     */
    private void smoothPoints(boolean closed) {
        List<double[]> result = new ArrayList<>(points.size());
        for (int i = !closed ? 1 : 0; i < points.size() - (!closed ? 1 : 0); i++) {
            double[] prev = points.get((i == 0) ? (points.size() - 1) : (i - 1));
            double[] next = points.get((i == points.size() - 1) ? 0 : (i + 1));
            double[] cur = points.get(i);
            result.add(new double[]{(prev[0] + next[0] + cur[0]) / 3, (prev[1] + next[1] + cur[1]) / 3});
        }
        points = result;
    }

    private void addPoint(double x, double y) {
        points.add(new double[]{x, y});
    }

    /**
     * Needs at least 3 points both before and after cleanup. Flat points are removed a second time
     * after grid snapping, because snapping moves coordinates and can line vertices up.
     */
    private Room buildRoom(double minSide, Level level, Paths clip, double wallThickness, double grid){
        if (points.size() < 3) return null;
        // Thins the raw samples with tolerance 40 before any smoothing.
        points = PointReducer.reduce(points, 40);
        smoothPoints(true);
        removeFlatPoints(true, -0.8);
        removeClosePoints(minSide, true);
        alignAxes(true);
        if (grid > 0) {
            snapToGrid(grid);
        }
        removeFlatPoints(true, -0.8);
        if (points.size() < 3) return null;

        Path path = new Path();
        for (double[] pt : points) {
            LongPoint si = PolygonUtils.toPoint(pt[0], pt[1]);
            // Points whose converted value is too large are left out of the path instead of
            // failing.
            if (!PolygonUtils.isTooLarge(si)) path.add(si);
        }
        // A stroke that collapses to a line or a point has no area and makes no room.
        if (Math.abs(path.area()) < 0.001) return null;

        // The stroke is the subject and the room outlines are the clip, so the difference cuts
        // away any part that overlaps an existing room.
        Clipper clipper = new DefaultClipper(0);
        clipper.addPath(path, Clipper.PolyType.SUBJECT, true);
        clipper.addPaths(clip, Clipper.PolyType.CLIP, true);
        Paths polygons = PolygonUtils.differenceOf(clipper);
        // If the difference splits the stroke into several pieces or leaves nothing, no room is
        // made.
        return (polygons.size() == 1) ? buildRoomPolygon(polygons.get(0), level, wallThickness, points) : null;
    }

    /**
     * Runs the open-line cleanup and needs 2 points afterwards. If the stroke ends outside every
     * room and corners were found near its start, a single wall is built that continues a
     * neighbouring wall, and the rest of the stroke is ignored. Otherwise one wall is added for
     * each consecutive pair of points, and the last wall is returned only when there were exactly
     * two points.
     */
    private Wall buildWalls(double minSide,
                            Level level,
                            PlanController gc,
                            Room hit,
                            List<Joint> nearWalls,
                            double grid){
        removeFlatPoints(false, -0.5);
        alignAxes(false);
        removeClosePoints(minSide, false);
        double endSideB = 0;
        if (grid > 0) {
            snapToGrid(grid);
            removeFlatPoints(false, -0.8);
        }
        if (points.size() < 2) return null;
        double[] endPoint = points.get(points.size() - 1);

        boolean endHit = false;
        for (Room r : level.rooms) {
            endHit = r.containsPoint(endPoint[0], endPoint[1]);
            if (endHit) break;
        }

        Wall lastSegment = null;
        if (!nearWalls.isEmpty() && !endHit) {
            // candidateCos starts at MAX_VALUE, so the first comparison always sets a candidate.
            double candidateCos = Double.MAX_VALUE, candidateThickness = 0.0;
            Joint nearJoint = null, farJoint = null;
            for (Joint w : nearWalls) {
                // Distance of the cosine from -1: a cosine of -1 gives 0, the best match, and a
                // cosine of 0 gives 1. Each corner is tested against its a.start side (side -1)
                // and its b.end side (side 1).
                double endToJointOffset = Math.abs(-1 - Geometry.cosineBetween(endPoint[0], endPoint[1], w.posX, w.posY, w.a.start.posX, w.a.start.posY));
                if (endToJointOffset < candidateCos) {
                    candidateCos = endToJointOffset;
                    endSideB = -1;
                    nearJoint = w;
                    farJoint = w.a.start;
                    candidateThickness = w.a.getThickness();
                }
                endToJointOffset = Math.abs(-1 - Geometry.cosineBetween(endPoint[0], endPoint[1], w.posX, w.posY, w.b.end.posX, w.b.end.posY));
                if (endToJointOffset < candidateCos) {
                    candidateCos = endToJointOffset;
                    endSideB = 1;
                    nearJoint = w;
                    farJoint = w.b.end;
                    candidateThickness = w.b.getThickness();
                }
            }
            if (nearJoint != null && farJoint != null) {
                // The direction runs from the far joint to the near joint, so the new wall extends
                // the existing one past the near joint.
                double dPosX = nearJoint.posX - farJoint.posX;
                double dPosY = nearJoint.posY - farJoint.posY;
                double dLen = Geometry.length(dPosX, dPosY);
                // Unit direction from the joint to the wall position. The offset (-nY,
                // nX)·thickness·side/2 shifts the wall's origin sideways by half the neighbour's
                // thickness.
                double nX = dPosX / dLen, nY = dPosY / dLen;
                // The wall's length is the distance from the near joint to the stroke's end. Its
                // origin is given relative to the sheet's start.
                lastSegment = new Wall(nearJoint.getSheet(),
                        nearJoint.posX - nY * candidateThickness * endSideB / 2 - nearJoint.getSheet().getStartX(),
                        nearJoint.posY + nX * candidateThickness * endSideB / 2 - nearJoint.getSheet().getStartY(),
                        nX * Geometry.distance(nearJoint.posX, nearJoint.posY, endPoint[0], endPoint[1]),
                        nY * Geometry.distance(nearJoint.posX, nearJoint.posY, endPoint[0], endPoint[1]),
                        candidateThickness);
                lastSegment.updateCorners();
                lastSegment.getPlan().addWall(lastSegment);
                return lastSegment;
            }
        }

        // onPress only calls this when hit is non-null or nearWalls is non-empty, so get(0) has an
        // element.
        Room sheet = hit != null ? hit : nearWalls.get(0).getSheet();
        // Wall thickness comes from the document's wallThickness setting, with 12 as the default.
        double thickness = gc.document.getFloat("wallThickness", 12);
        for (int i = 1; i < points.size(); i++) {
            double[] p1 = points.get(i - 1);
            double[] p2 = points.get(i);
            // Each segment end is pushed past a vertex by offsetPoint, so walls meet at right or
            // obtuse corners. The stroke's first and last points are never moved.
            double[] s1 = offsetPoint(i - 1, p2, p1, thickness);
            double[] s2 = offsetPoint(i, p1, p2, thickness);
            lastSegment = new Wall(sheet, s1[0] - sheet.getStartX(), s1[1] - sheet.getStartY(), s2[0] - s1[0], s2[1] - s1[1], thickness);
            lastSegment.updateCorners();
            sheet.addWall(lastSegment);
        }
        return (points.size() == 2) ? lastSegment : null;
    }

    /**
     * Cosine of the angle at a vertex between its edges to the previous and next points, wrapping
     * at both ends. It is about -1 on a straight run, 0 at a right angle and near 1 at a hairpin.
     * Example: prev (0,0), cur (1,0) and next (2,0) give edge vectors (1,0) and (-1,0), so the
     * cosine is -1. A zero-length edge gives NaN, which fails every < and > test in the callers.
     */
    private double cornerCosine(int pointIndex) {
        double[] prev = points.get((pointIndex == 0) ? (points.size() - 1) : (pointIndex - 1));
        double[] next = points.get((pointIndex == points.size() - 1) ? 0 : (pointIndex + 1));
        double[] cur = points.get(pointIndex);
        double dx1 = next[0] - cur[0];
        double dy1 = next[1] - cur[1];
        double dx0 = prev[0] - cur[0];
        double dy0 = prev[1] - cur[1];
        return (dx1 * dx0 + dy1 * dy0) / Geometry.length(dx1, dy1) / Geometry.length(dx0, dy0);
    }

    /**
     * Returns p2 unchanged at the first or last index, or where the corner is sharper than 90°
     * (cosine above 0). Otherwise it moves p2 further along the p1→p2 direction by |thickness/2 ·
     * tan(turn/2)|, where turn is the difference between the incoming and outgoing edge angles.
     * Example: thickness 12 at a right-angle turn gives 6 · tan 45° = 6.
     */
    private double[] offsetPoint(int i, double[] p1, double[] p2, double wallThickness) {
        if (i < 1 || i >= points.size() - 1 || cornerCosine(i) > 0)
            return p2;
        double[] prev = points.get(i - 1);
        double[] cur = points.get(i);
        double[] next = points.get(i + 1);
        double angle = Geometry.angleOf(cur[0] - prev[0], cur[1] - prev[1]) - Geometry.angleOf(next[0] - cur[0], next[1] - cur[1]);
        double delta = Math.abs(wallThickness / 2d * Math.tan(angle / 2d));
        double length = Geometry.distance(p1[0], p1[1], p2[0], p2[1]);
        double dx = p2[0] - p1[0];
        double dy = p2[1] - p1[1];
        // Scaling the unit direction by length + delta puts the result delta beyond p2.
        return new double[]{p1[0] + dx / length * (length + delta), p1[1] + dy / length * (length + delta)};
    }


    /**
     * Collects every corner of every room on the level whose squared distance to (x, y) is below
     * defaultZoom × 1.69, that is, within 1.3·√defaultZoom.
     */
    private static List<Joint> findNearbyWalls(double x, double y, Level level) {
        List<Joint> result = new ArrayList<>();
        for (Room room : level.rooms) {
            for (Joint j : room.corners) {
                if (Geometry.distanceSquared(x, y, j.getX(), j.getY()) < Plan.defaultZoom * 1.69) {
                    result.add(j);
                }
            }
        }
        return result;
    }

    @Override
    public boolean onPress(PlanController gc, Plan plan, Level level, MapRenderer renderer, double x, double y) {
        // The box covers the raw stroke. It sets the cleanup thresholds and selects which
        // dimension lines to refresh.
        BoundingBox bb = new BoundingBox();
        for (double[] point : points) {
            bb.includeCoords(point);
        }
        double grid = 0;
        // In compact mode, coordinates within 1.5·√defaultZoom of a grid line snap to it;
        // otherwise grid stays 0 and snapping is skipped.
        if (RenderDefaults.compactMode) {
            grid = 1.5 * Math.sqrt(Plan.defaultZoom);
        }

        PlanHit hit = null;
        BoundingBox trail = null;
        if (!points.isEmpty()) {
            // Only the stroke's first point decides between drawing walls and drawing a room.
            double[] endPoint = points.get(0);
            List<Joint> nearWalls = findNearbyWalls(endPoint[0], endPoint[1], level);
            Room toAppend = null;
            for (Room r : level.rooms) {
                if (r.containsPoint(endPoint[0], endPoint[1])) {
                    toAppend = r;
                    break;
                }
            }
            if (toAppend != null || !nearWalls.isEmpty()) {
                double enX = bb.getWidth(), enY = bb.getHeight();
                // The close-point threshold is (longer side / 10)² as a squared distance; for
                // example, a 200×50 box gives 400, so points closer than 20 merge.
                Wall w = buildWalls(Math.pow(Math.max(enX, enY) / 10, 2), level, gc, toAppend, nearWalls, grid);
                if (w != null) {
                    hit = PlanHit.forWall(w);
                }
            } else {
                // Outlines of all existing rooms are added as closed mitred paths, then inflated
                // with the plan's interior snap value to form the clip region.
                final ClipperOffset include = new ClipperOffset(2, 0.25);
                for (Room r : level.rooms) {
                    include.addPath(r.buildOutline(false), Clipper.JoinType.MITER, Clipper.EndType.CLOSED_POLYGON);
                }
                // Exterior wall thickness defaults to 16.51 in imperial mode and to 37 otherwise.
                double wallThickness = gc.document.getFloat("exteriorWallThickness",
                        RenderDefaults.drawMode.imperial ? 16.51f : 37f);
                // Example: a 300×100 box gives (100/5)² = 400, so points closer than 20 merge.
                double smallestSide = Math.min(bb.getWidth(), bb.getHeight());
                // The threshold is (shorter side / 5)², compared against the squared distance in
                // removeClosePoints.
                double minSize = Math.pow(smallestSide / 5, 2);
                Room newRoom = buildRoom(minSize, level, PolygonUtils.inflatePolygon(include, plan.getInteriorSnap()), wallThickness, grid);
                if (newRoom != null) {
                    newRoom.setColor(0, gc.document.getInt("defRoomColor", 0xD9D4AD));
                    level.addRoom(newRoom);
                    hit = PlanHit.forRoom(newRoom);
                    trail = newRoom.resolve(plan, level);
                    RoomCutTool.addRoomLabel(gc, newRoom, 0);
                }
            }
        }
        // Only a newly created room moves the view; walls do not.
        if (trail != null) {
            renderer.zoomToTrail(trail, 0.5);
        }
        // hit stays null when nothing was built, so style is then applied to null.
        gc.applyStyle(hit, false);

        // Dimension lines touched by the stroke's box are refreshed whichever branch ran.
        for (DimensionLine dl : level.dimensions) {
            dl.refreshIfTouched(bb, DimensionLine.Anchor.NONE);
        }
        renderer.invalidate(true);
        return true;
    }

    /**
     * Starts a fresh stroke and publishes in h[0] a hit of getMode()'s type. The hit's command
     * reports itself checked, shows a cancel label, and applies style to null when run.
     */
    @Override
    public boolean execute(final PlanController gc, Plan plan, Level level, MapRenderer renderer, PlanHit[] h) {
        points.clear();
        renderer.repaintIfNeeded();
        h[0] = PlanHit.create(getMode(), new BaseHandler(),
                new NoCommand() {
                    @Override
                    public boolean execute(final PlanController gc, Plan plan, Level level, MapRenderer renderer, PlanHit[] h) {
                        gc.applyStyle(null, false);
                        return true;
                    }

                    @Override
                    public boolean isChecked() {
                        return true;
                    }

                    @Override
                    public int getIcon() {
                        return R.drawable.ic_action_remove;
                    }

                    @Override
                    public int getLabel() {
                        return android.R.string.cancel;
                    }
                });
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_pencil;
    }

    /**
     * Overriding this changes the hit type that execute publishes.
     */
    protected PlanHit.HitType getMode(){
        return PlanHit.HitType.DRAWING;
    }

    @Override
    public int getLabel() {
        return R.string.command_draw;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public final boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int s, int count) {
        // Every drag sample is kept as it comes; thinning happens later in the press pipelines.
        addPoint(x, y);
        renderer.repaintIfNeeded();
        return false;
    }

    /**
     * Walks consecutive pairs, plus the last-to-first pair when join is set, and deletes the later
     * point of any pair closer than the threshold. It then rechecks from the earlier point, so a
     * run of close points collapses to one. For the closing pair, index 0 is removed and the loop
     * ends. Example: (0,0), (1,0), (10,0) with threshold 4 removes (1,0). The loop stops once a
     * single point remains.
     */
    protected void removeClosePoints(double threshold, boolean join) {
        for (int i = 1; i < points.size() + (join ? 1 : 0); i++) {
            if (points.size() <= 1) break;
            double[] p0 = points.get(i - 1);
            double[] p1 = points.get((i == points.size()) ? 0 : i);
            if (Geometry.distanceSquared(p0[0], p0[1], p1[0], p1[1]) < threshold) {
                int resume = (i == points.size()) ? i : (i - 1);
                points.remove((i == points.size()) ? 0 : i);
                i = resume;
            }
        }
    }

    /**
     * Deletes vertices whose cosine is below minAngleCos, which means nearly straight: -0.8
     * removes angles wider than about 143°, and -0.5 those wider than 120°. Open shapes keep their
     * end points. After a removal the same index is tested again, because the next point has moved
     * into it.
     */
    protected void removeFlatPoints(boolean closedShape, double minAngleCos) {
        for (int i = !closedShape ? 1 : 0; i < points.size() - (!closedShape ? 1 : 0); i++) {
            if (cornerCosine(i) < minAngleCos) {
                points.remove(i);
                i--;
            }
        }
    }

    /**
     * Snaps x and y independently, and each one only when it lies within minDist of the grid
     * value; the arrays are edited in place.
     */
    protected void snapToGrid(double minDist) {
        for (double[] d : points) {
            double nx = VisibilityCalculator.snapToGridX(d[0]);
            double ny = VisibilityCalculator.snapToGridY(d[1]);
            if (Math.abs(d[0] - nx) < minDist) {
                d[0] = nx;
            }
            if (Math.abs(d[1] - ny) < minDist) {
                d[1] = ny;
            }
        }
    }

    /**
     * For each consecutive pair, plus the closing pair when closed: an edge more than 8 times
     * wider than tall gives the earlier point the later point's y, and one more than 8 times
     * taller than wide gives it the later point's x. Example: (0,0)→(100,10) has ratio 10, so the
     * first point becomes (0,10). Later pairs see the earlier edits.
     */
    protected void alignAxes(boolean closed) {
        for (int i = 1; i < points.size() + (closed ? 1 : 0); i++) {
            double[] p0 = points.get(i - 1);
            double[] p1 = points.get((i == points.size()) ? 0 : i);
            double dx = Math.abs(p1[0] - p0[0]);
            double dy = Math.abs(p1[1] - p0[1]);
            if (dy == 0 || dx / dy > 8) {
                p0[1] = p1[1];
            } else if (dx == 0 || dy / dx > 8) {
                p0[0] = p1[0];
            }
        }
    }

    @Override
    public void finish(Level level, PlanController plan) {
        if (listener != null) {
            listener.onFinished();
        }
    }
}
