/*
 * A plan tool that drags one end of a wall. begin records the wall in the change set and picks a
 * constraint shape for the dragged point from the wall's locks. It then creates the finder that
 * buildShape and setState use, so begin must run before either of them. This drag never blocks
 * neighbours, and update invalidates the level's room data for the wall.
 */
package app.floorplan.tools;

import app.command.Settings2;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.overlay.path.link.Connectable;
import geom.shape.Box;
import geom.shape.Circle;
import geom.shape.Shape;
import geom.shape.Unbounded;

public class DragHandle extends PlanTool {
    private final Wall.WallEnd target;
    private final Wall body;
    private PathFinder<Wall.Point> finder;

    DragHandle(Wall body, Wall.WallEnd target) {
        this.body = body;
        this.target = target;
    }

    @Override
    public void update(Level level) {
        level.roomManager.invalidateFor(body);
    }

    @Override
    public boolean isBlocking(Connectable neighbour, Plan plan, Level savedLayer2) {
        return false;
    }

    @Override
    public double[] getPosition() {
        return toPoint(target.getX(), target.getY());
    }

    @Override
    public PlanTool begin(Plan world, ChangeSet txn, Settings2 settings) {
        txn.addDims(body, body);
        txn.addWall(body);

        // The endpoint returned by the dragged end serves as the finder's handle and as the centre
        // of the constraint shape.
        Wall.Point fixed = target.getEndpoint();
        Level upperLayer = world.getSelectedLevel();

        VisibilityCalculator visibility = world.isShowGrid() ? LayerFactory.createDirectionLayer(upperLayer, body, fixed) : null;
        // constraint for the dragged point, chosen by the wall's shape
        Shape solver;
        // A size-locked wall keeps the dragged end on a circle of radius getScale around the fixed
        // point. A rotate-locked wall uses a Box built from the fixed point and the current end.
        // Any other wall is unconstrained.
        if (body.isSizeLocked()) {
            solver = new Circle(fixed.x, fixed.y, body.getScale());
        } else {
            solver = body.isRotateLocked() ? new Box(fixed.x, fixed.y, target.getX(), target.getY()) : new Unbounded();
        }
        Shape capturedShape = solver;
        finder = new PathFinder<Wall.Point>(fixed, visibility) {
            @Override
            public Shape createSolver() {
                // The same shape instance is returned on every call.
                return capturedShape;
            }

            @Override
            protected void moveTo(Wall.Point handle, double x, double y) {
                target.moveTo(handle, x, y);
            }
        };

        return this;
    }

    @Override
    public Vector3 buildShape(double x, double y, BoundingBox brushPolygon) {
        // Unlike the anchor handle, no gap is added, so the cursor maps straight to the dragged
        // end.
        return finder.hitTest(x, y, brushPolygon);
    }


    @Override
    public void setState(int level, boolean snapEnabled) {
        finder.maxIterations = level;
        finder.snapEnabled = snapEnabled;
    }
}
