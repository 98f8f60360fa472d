/*
 * Drags a whole room across the plan. The constructor fixes the offset between the previous brush
 * stroke and the room's start point. begin must run before buildShape, setState or setSuppressed,
 * because it creates the fixture list, the drag session and the collision frame those methods use.
 * It also registers their deferred updates in the shared ChangeSet. Each buildShape call clears
 * that per-move state and asks the collision frame to search from the room's start toward the
 * pointer, minus the offset. Positions where the room would cross or enclose another room count as
 * blocked.
 */
package app.floorplan.tools;

import app.command.Settings2;
import app.drawing.BoundingBox;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Mapper;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.overlay.path.BrushStroke;
import app.overlay.path.link.Connectable;

import java.util.ArrayList;
import java.util.Collection;

public final class MoveTool extends PlanTool {
    private final Room origin;
    private final double offsetX;
    private final double offsetY;
    private FixtureList hint;
    private DragSession tracker;
    private PathFinder<Void> frame;

    MoveTool(Room origin, BrushStroke prev) {
        this.origin = origin;
        // Example: prev.minimum 12 and a room start X of 10 give offsetX 2, so getPosition reports
        // 12 and buildShape aims the room start at screenX minus 2, keeping the grab point under
        // the pointer; a null prev gives 0.
        this.offsetX = prev != null ? prev.minimum - origin.getStartX() : 0.0;
        this.offsetY = prev != null ? prev.anchorY - origin.getStartY() : 0.0;
    }

    /**
     * Builds a search frame whose nodes are the room's corners relative to its start point. moveTo
     * forwards to the room, and shouldStop reports a blocked position while the frame is not
     * active. A room counts as blocked when its floor area is under 1.0, when any of its edges
     * intersects an edge of a room with overlapping bounds, or when either room's first corner
     * lies inside the other. The grid may be null.
     */
    public static PathFinder<Void> createCollisionFrame(Room target, Plan plan, Level level, VisibilityCalculator grid) {
        return new PathFinder<Void>(null, grid) {
            @Override
            public int nodeCount() {
                return target.corners.size();
            }

            @Override
            public double offsetX(int index) {
                return target.corners.get(index).posX - target.getStartX();
            }

            @Override
            public double offsetY(int index) {
                return target.corners.get(index).posY - target.getStartY();
            }

            @Override
            public boolean shouldStop() {
                if (active) return false;
                if (target.getFloorArea() < 1.0) return true;
                BoundingBox bounds = target.resolve(plan, level);
                Joint anchor = target.corners.get(0);
                for (Room other : level.rooms) {
                    // The bounds test is a cheap prefilter; only rooms whose bounds overlap get
                    // the edge-by-edge and containment checks.
                    if (bounds.intersects(other.resolve(plan, level))) {
                        for (Edge wall : other.edges) {
                            for (Edge edge : target.edges) {
                                // The same edge object is skipped, so comparing the target with
                                // itself in level.rooms does not test an edge against itself.
                                if (edge != wall && wall.intersects(edge)) return true;
                            }
                        }
                        // Both rooms need at least one corner here. The anchor test catches one
                        // room lying wholly inside another, where no edges cross.
                        Joint otherAnchor = other.corners.get(0);
                        // other != target is required because a room always contains its own
                        // anchor corner.
                        if (other != target && (other.containsPoint(anchor.posX, anchor.posY)
                                || target.containsPoint(otherAnchor.posX, otherAnchor.posY))) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            protected void moveTo(Void waypoint, double x, double y) {
                target.moveTo(waypoint, x, y);
            }
        };
    }

    @Override
    public void update(Level level) {
    }

    @Override
    public boolean isBlocking(Connectable connectable, Plan plan, Level level) {
        // A connectable counts as blocking if it is one of the room's edges, a side of one of its
        // walls, or a leaf of any opening owned by those edges or walls.
        for (Edge edge : origin.edges) {
            if (edge == connectable || isTouching(edge.getOwner().all(), connectable, plan, level)) {
                return true;
            }
        }

        for (Wall wall : origin.walls) {
            if (isTouching(wall.getOwner().all(), connectable, plan, level)) {
                return true;
            }
            for (Wall.WallSide side : wall.sides) {
                if (side == connectable) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public double[] getPosition() {
        // Returns the shared scratch array from toPoint; read it before any other toPoint call.
        return toPoint(origin.getStartX() + offsetX, origin.getStartY() + offsetY);
    }

    @Override
    public Vector3 buildShape(double screenX, double screenY, BoundingBox fitBounds) {
        // The drag session is reset to the room's bounds before the move. When the ChangeSet later
        // applies its DOORS entry, updatePath adds the post-move bounds, so openings are tested
        // against the area covering both positions.
        hint.release();
        tracker.reset();
        return frame.search(origin.getStartX(), origin.getStartY(), screenX - offsetX, screenY - offsetY, fitBounds);
    }

    @Override
    public void setState(int param, boolean flag) {
        // Only valid after begin; frame is null until then.
        frame.maxIterations = param;
        frame.snapEnabled = flag;
    }

    @Override
    public void setSuppressed(boolean suppressed) {
        frame.active = suppressed;
    }

    @Override
    public MoveTool begin(Plan plan, ChangeSet session, Settings2 settings) {
        this.hint = new FixtureList(plan, origin);
        this.tracker = new DragSession(origin);
        session.addDoors(this.tracker);
        // Raw collection holding the room's edges followed by every opening owned by each edge,
        // all registered under one OriginProvider.
        Collection dims = new ArrayList<>();
        dims.addAll(origin.edges);
        for (Edge edge : origin.edges) {
            dims.addAll(edge.getOwner().all());
        }
        session.addDimsMulti(new OriginProvider(origin), dims);
        session.addWallArea(this.hint);
        Level level = plan.getSelectedLevel();
        // The block layer is built only when the plan shows its grid; otherwise the frame gets a
        // null grid.
        VisibilityCalculator grid = plan.isShowGrid() ? LayerFactory.createBlockLayer(origin, plan, level) : null;
        this.frame = createCollisionFrame(origin, plan, level, grid);
        return this;
    }

    /**
     * Resolves to the room's current path bounds at each call, so registered dimensions follow the
     * room as it moves.
     */
    private static class OriginProvider implements Mapper {
        private final Room origin;

        private OriginProvider(Room origin) {
            this.origin = origin;
        }

        @Override
        public BoundingBox resolve(Plan plan, Level level) {
            return origin.getPathBounds();
        }
    }
}
