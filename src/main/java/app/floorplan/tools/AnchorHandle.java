/*
 * A plan tool that drags a whole wall and keeps a fixed gap between the cursor and the wall
 * position. The constructor stores the gap between the anchored stroke's foot and the wall's
 * position. getPosition subtracts this gap, and buildShape adds it back before hit testing. begin
 * must run before buildShape or setState, because it creates the path finder they use. update then
 * moves the wall into whichever other room contains its midpoint.
 */
package app.floorplan.tools;

import app.command.Settings2;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.overlay.path.BrushStroke;
import app.overlay.path.link.Connectable;

import java.util.Collections;
import java.util.Set;

public final class AnchorHandle extends PlanTool {
    private final double offsetX;
    private final double offsetY;
    private final Wall body;
    private PathFinder<Void> finder;

    AnchorHandle(Wall body, BrushStroke anchored) {
        this.body = body;
        // Without an anchored stroke the gap is zero. Example: posX 120 and footX 100 give offsetX
        // 20.
        this.offsetX = anchored != null ? body.posX - anchored.footX : 0.0;
        this.offsetY = anchored != null ? body.posY - anchored.footY : 0.0;
    }

    /**
     * Each node of the finder is a wall corner, given relative to the wall position. Moves go to
     * the wall with the handle argument, which is always null because the handle type is Void.
     */
    private static PathFinder<Void> createHandle(final Wall anchored, VisibilityCalculator filter) {

        return new PathFinder<Void>(null, filter) {
            @Override
            public int nodeCount() {
                return anchored.corners.length;
            }
            @Override
            public double offsetX(int i) {
                return anchored.corners[i].getX() - anchored.posX;
            }
            @Override
            public double offsetY(int i) {
                return anchored.corners[i].getY() - anchored.posY;
            }

            @Override
            protected void moveTo(Void handle, double x, double y) {
                anchored.moveTo(handle, x, y);
            }
        };
    }

    /**
     * Moves the wall into the first other room, not in {@code rejections}, that contains
     * the wall's centre point.
     */
    public static void snapToNearestBody(Wall edge, Level level, Set<Room> rejections) {
        // The wall position plus the room's start plus half the wall's delta gives the midpoint in
        // plan coordinates. Example: posX 10, startX 100 and deltaX 40 give mx 130.
        double mx = edge.posX + edge.getPlan().getStartX() + edge.getDeltaX() / 2.0;
        double my = edge.posY + edge.getPlan().getStartY() + edge.getDeltaY() / 2.0;
        for (Room candidate : level.rooms) {
            if (rejections.contains(candidate)) {
                continue;
            }
            if (candidate == edge.getPlan()) {
                continue;
            }
            // The resolved room bounds and the room's own containsPoint test must both accept the
            // midpoint before the wall changes rooms.
            if (candidate.resolve(level.plan, level).contains(mx, my)) {
                if (candidate.containsPoint(mx, my)) {
                    candidate.walls.add(edge);
                    // The wall is removed from its old room before setPlan, so getPlan here still
                    // returns the old room. Swapping these two steps would remove it from the new
                    // room instead.
                    edge.getPlan().walls.remove(edge);
                    edge.setPlan(candidate);
                    // Only the first matching room takes the wall.
                    break;
                }
            }
        }
    }
    @Override
    public void update(Level level) {
        // Passing an empty set means only the wall's current room is skipped.
        snapToNearestBody(body, level, Collections.emptySet());
    }


    /** Blocks if any fixture of the wall touches the neighbour. */
    @Override
    public boolean isBlocking(Connectable neighbour, Plan plan, Level level) {
        return isTouching(body.getOwner().all(), neighbour, plan, level);
    }

    @Override
    public double[] getPosition() {
        return toPoint(body.posX - offsetX, body.posY - offsetY);
    }

    @Override
    public PlanTool begin(Plan world, ChangeSet txn, Settings2 settings) {
        txn.addDims(body, body);
        txn.addWall(body);

        // The visibility layer is built only while the grid is shown; otherwise the finder
        // receives null.
        VisibilityCalculator visibility = world.isShowGrid() ? LayerFactory.createWayLayer(world.getSelectedLevel(), body) : null;
        finder = createHandle(body, visibility);
        return this;
    }

    @Override
    public Vector3 buildShape(double x, double y, BoundingBox brushPolygon) {
        // The gap is added back so the hit test runs at the wall position rather than at the
        // cursor.
        return finder.hitTest(x + offsetX, y + offsetY, brushPolygon);
    }

    @Override
    public void setState(int iteration, boolean snapEnabled) {
        finder.maxIterations = iteration;
        finder.snapEnabled = snapEnabled;
    }
}
