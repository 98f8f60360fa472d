/*
 * Base for interactive plan-editing tools, plus the helpers they share. A subclass is set up by
 * begin with the plan, a ChangeSet and settings, then driven through getPosition, buildShape,
 * setState and isBlocking. ChangeSet queues deferred updates by kind, and apply replays them
 * against a level. DragSession accumulates the bounds a dragged room passes through, so DOORS
 * updates can test openings against that area. toPoint, projectPoint and identityMapper all return
 * one static scratch array, so every result must be consumed before the next call.
 */
package app.floorplan.tools;

import app.command.Settings2;
import app.drawing.BoundingBox;
import app.floorplan.edge.Mapper;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PlanTool {
    /**
     * One array shared by all tools and by identityMapper, so a second toPoint call overwrites the
     * first result; copy it if it must be kept.
     */
    private static final double[] scratchPoint = new double[2];
    /**
     * Returns the coordinates unchanged in both directions, written into the shared scratch array.
     */
    protected static final PointMapper identityMapper = new PointMapper() {
        @Override
        public double[] toScreen(double x, double y) {
            return PlanTool.toPoint(x, y);
        }

        @Override
        public double[] toModel(double x, double y) {
            return PlanTool.toPoint(x, y);
        }
    };

    // Whether the geometry of any of the openings refers to the target on either side.
    protected static boolean isTouching(Collection<Opening> collection, Connectable target, Plan plan, Level level) {
        for (Opening opening : collection) {
            // Geometry is requested afresh for each opening; the leaf comparison uses object
            // identity, and an empty collection gives false.
            Opening.Geometry geometry = opening.getGeometry(plan, level);
            if (geometry.getPrimaryLeafOf() == target
                    || geometry.getSecondaryLeafOf() == target) {
                return true;
            }
        }
        return false;
    }

    // Writes the coords into a shared reusable array; caller consumes immediately.
    protected static double[] toPoint(double x, double y) {
        double[] point = scratchPoint;
        point[0] = x;
        point[1] = y;
        return point;
    }

    public interface PointMapper {
        double[] toScreen(double x, double y);

        double[] toModel(double x, double y);
    }

    /**
     * path starts as the target's bounds at reset; each updatePath call then passes the target's
     * current bounds to includeBox. Called in that order around a move, path reflects both the old
     * and the new position.
     */
    public static class DragSession {
        final BoundingBox path = new BoundingBox();

        private final Room target;

        public DragSession(Room target) {
            this.target = target;
        }

        private void updatePath() {
            path.includeBox(target.getPathBounds());
        }

        void reset() {
            this.path.reset();
            this.path.includeBox(this.target.getPathBounds());
        }
    }

    public static final class DragRect {
        public boolean hasStart;
        public boolean hasEnd;
        public double startX;
        public double startY;
        public double endX;
        public double endY;

        /**
         * Start is taken from brush and end from anchor, while hasStart and hasEnd stay false
         * until the matching setter runs.
         */
        public DragRect(BrushStroke brush, BrushStroke anchor) {
            this.startX = brush.minimum;
            this.startY = brush.anchorY;
            this.endX = anchor.minimum;
            this.endY = anchor.anchorY;
        }

        /**
         * Returns this so callers can chain; setEnd returns nothing.
         */
        DragRect setStart(double x, double y) {
            hasStart = true;
            startX = x;
            startY = y;
            return this;
        }

        void setEnd(double x, double y) {
            hasEnd = true;
            endX = x;
            endY = y;
        }
    }

    /**
     * Queues deferred updates keyed by kind. DIMS, DIMS_MULTI and DOORS keep lists, so duplicates
     * and insertion order are kept. EDGE, WALL and WALL_AREA keep sets, so each object is updated
     * once. apply iterates a HashSet, so no order across kinds is promised, and it clears nothing,
     * so a second apply replays every entry.
     */
    public static class ChangeSet {
        private final Set<ChangeKind> kinds = new HashSet<>();
        private final Map<ChangeKind, Object> entries = new HashMap<>();

        @SuppressWarnings("unchecked")
        public void apply(Plan plan, Level level) {
            for (ChangeKind kind : kinds) {
                switch (kind) {
                    case DIMS: {
                        // The unchecked casts hold only because each add method stores a List or
                        // Set of the matching element type under its kind.
                        for (DimEntry entry : (List<DimEntry>) entries.get(kind)) {
                            level.applyChange(entry.tool, entry.dim);
                        }
                        break;
                    }
                    case DIMS_MULTI: {
                        for (MultiDimEntry entry : (List<MultiDimEntry>) entries.get(kind)) {
                            level.applyChanges(entry.tool, entry.dims);
                        }
                        break;
                    }
                    case DOORS: {
                        List<DragSession> sessions = (List<DragSession>) entries.get(kind);
                        for (DragSession session : sessions) {
                            // Bounds are widened to the room's current position before the
                            // openings are tested.
                            session.updatePath();
                            // Every opening on the level is tested against each session's
                            // accumulated path.
                            Collection<Opening> dim = level.walls.list();
                            for (Opening opening : dim) {
                                opening.invalidateIfHit(session.path, plan, level);
                            }
                        }
                        break;
                    }
                    case EDGE: {
                        Set<Node> corners = (Set<Node>) entries.get(kind);
                        for (Node edge : corners) {
                            edge.invalidate();
                        }
                        break;
                    }
                    case WALL: {
                        Set<Wall> walls = (Set<Wall>) entries.get(kind);
                        for (Wall wall : walls) {
                            wall.updateCorners();
                        }
                        break;
                    }
                    case WALL_AREA: {
                        Set<FixtureList> wallFaces = (Set<FixtureList>) entries.get(kind);
                        for (FixtureList wallFace : wallFaces) {
                            wallFace.refresh();
                        }
                        break;
                    }
                    default:
                        // Reached only if a ChangeKind is added without a matching case here.
                        throw new IllegalStateException();
                }
            }
        }

        /**
         * Marks the kind and creates its entry list lazily on first use; the other add methods
         * follow the same pattern.
         */
        public void addDims(Mapper tool, DimensionLine.Anchor dim) {
            kinds.add(ChangeKind.DIMS);
            List<DimEntry> entries1 = (List<DimEntry>) entries.get(ChangeKind.DIMS);
            if (entries1 == null) {
                entries1 = new ArrayList<>();
                entries.put(ChangeKind.DIMS, entries1);
            }
            entries1.add(new DimEntry(tool, dim));
        }

        public void addDimsMulti(Mapper tool, Collection<? extends DimensionLine.Anchor> dims) {
            kinds.add(ChangeKind.DIMS_MULTI);
            List<MultiDimEntry> entries1 = (List<MultiDimEntry>) entries.get(ChangeKind.DIMS_MULTI);
            if (entries1 == null) {
                entries1 = new ArrayList<>();
                entries.put(ChangeKind.DIMS_MULTI, entries1);
            }
            entries1.add(new MultiDimEntry(tool, dims));
        }

        void addDoors(DragSession session) {
            kinds.add(ChangeKind.DOORS);
            List<DragSession> sessions = (List<DragSession>) entries.get(ChangeKind.DOORS);
            if (sessions == null) {
                sessions = new ArrayList<>();
                entries.put(ChangeKind.DOORS, sessions);
            }
            sessions.add(session);
        }

        void addEdge(Node edge) {
            kinds.add(ChangeKind.EDGE);
            Set<Node> edges = (Set<Node>) entries.get(ChangeKind.EDGE);
            if (edges == null) {
                edges = new HashSet<>();
                entries.put(ChangeKind.EDGE, edges);
            }
            edges.add(edge);
        }

        void addWall(Wall wall) {
            kinds.add(ChangeKind.WALL);
            Set<Wall> walls = (Set<Wall>) entries.get(ChangeKind.WALL);
            if (walls == null) {
                walls = new HashSet<>();
                entries.put(ChangeKind.WALL, walls);
            }
            walls.add(wall);
        }

        void addWallArea(FixtureList wallFace) {
            kinds.add(ChangeKind.WALL_AREA);
            Set<FixtureList> wallFaces = (Set<FixtureList>) entries.get(ChangeKind.WALL_AREA);
            if (wallFaces == null) {
                wallFaces = new HashSet<>();
                entries.put(ChangeKind.WALL_AREA, wallFaces);
            }
            wallFaces.add(wallFace);
        }

        private static class MultiDimEntry {
            private final Mapper tool;
            private final Collection<? extends DimensionLine.Anchor> dims;

            public MultiDimEntry(Mapper tool, Collection<? extends DimensionLine.Anchor> dims) {
                this.tool = tool;
                this.dims = dims;
            }
        }

        private static class DimEntry {
            private final Mapper tool;
            private final DimensionLine.Anchor dim;

            public DimEntry(Mapper tool, DimensionLine.Anchor dim) {
                this.tool = tool;
                this.dim = dim;
            }
        }

        private enum ChangeKind {
            DOORS,
            DIMS,
            DIMS_MULTI,
            EDGE,
            WALL,
            WALL_AREA
        }
    }

    /**
     * Moves the screen point along the direction by extension, e.g. (10, 20) with direction (1, 0)
     * and extension 5 gives (15, 20), in the shared scratch array.
     */
    public double[] projectPoint(double screenX, double screenY,
                                 double endX, double endY, double extension) {
        return toPoint(screenX + endX * extension, screenY + extension * endY);
    }

    /**
     * Optional hook; the base implementation ignores all arguments.
     */
    public void onStart(DimensionLine dimension, BrushStroke brush, BrushStroke anchor, DragRect rect) {
    }

    public abstract boolean isBlocking(Connectable connectable, Plan plan, Level level);

    public abstract void update(Level level);

    public abstract PlanTool begin(Plan plan, ChangeSet session, Settings2 settings);

    public abstract double[] getPosition();

    public abstract Vector3 buildShape(double velocityX, double velocityY, BoundingBox bounds);

    /**
     * Defaults to 0 for tools that expose no slots.
     */
    public int getSlotCount() {
        return 0;
    }

    public abstract void setState(int param, boolean flag);

    /**
     * Ignored by default; MoveTool uses it to turn collision stopping off.
     */
    public void setSuppressed(boolean suppressed) {
    }
}
