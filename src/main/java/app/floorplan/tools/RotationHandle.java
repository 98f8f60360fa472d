package app.floorplan.tools;

import app.command.Settings2;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;

/**
 * Tool that changes a {@link Wall} along one axis, chosen by {@code mode} (0 to 3).
 * <p>
 * Modes 0 and 2 set the wall's thickness, clamped to [5, 200], and move it; modes 1 and 3
 * set its position and size, and mode 3 also shifts the doors by the change of the door offset.
 */
public final class RotationHandle extends PlanTool {
    private static final Vector3 scratch = new Vector3(0.0, 0.0);
    private static final double[] scratchArray = new double[2];
    private final Wall body;
    private final int mode;
    /** Pivot anchor (X). */
    private final double anchorX;
    /** Pivot anchor (Y). */
    private final double anchorY;
    /** Drag axis (X). */
    private final double dirX;
    /** Drag axis (Y). */
    private final double dirY;
    private final double factor;
    private final double spanX;
    private final double spanY;
    private final boolean clockwise;
    private final BrushStroke bodyShape;

    /**
     * @param dx        horizontal component of the drag axis
     * @param dy        vertical component of the drag axis
     * @param mode      drag mode, {@code 0..3}
     * @param self      dimension line whose first span sets {@code spanX}/{@code spanY}
     * @param bodyShape shape whose origin is used for the prompt position
     */
    RotationHandle(Wall body, double dx, double dy, int mode, DimensionLine self, BrushStroke bodyShape) {
        this.body = body;
        this.bodyShape = bodyShape;
        // Modes 0 and 2 change thickness; 1 and 3 change position and size.
        clockwise = mode == 0 || mode == 2;
        this.mode = mode;

        switch(mode) {
            case 0:
                // Modes 0 and 2 drag along the axis turned a quarter turn, in opposite directions,
                // from the given one.
                this.dirX = dy;
                this.dirY = -dx;
               this.factor = 0.5;
              this.anchorX = body.corners[3].getX();
              this.anchorY = body.corners[3].getY();
                break;
            case 1:
                this.dirX = dx;
                this.dirY = dy;
                this.factor = 0.0;
               this.anchorX = body.posX + body.getPlan().getX();
               this.anchorY = body.posY + body.getPlan().getY();
                break;
            case 2:
                this.dirX = -dy;
                this.dirY = dx;
               this.factor = 0.5;
              this.anchorX = body.corners[0].getX();
              this.anchorY = body.corners[0].getY();
                break;
            case 3:
                this.dirX = dx;
                this.dirY = dy;
                this.factor = -1.0;
              // Mode 3 anchors at the far end of the axis, and its factor of -1 steps back from it
              // by the dragged length.
              this.anchorX = body.posX + dx + body.getPlan().getX();
              this.anchorY = body.posY + dy + body.getPlan().getY();
                break;
            default:
                throw new IllegalArgumentException();
        }

        // Uses the first span only; the prompt later places the arc relative to the stroke origin
        // with this span.
        spanX = self.getOffsetX(0) - self.getLocalX(0);
      spanY = self.getOffsetY(0) - self.getLocalY(0);
    }

    @Override
    public void update(Level level) {
    }

    @Override
    public boolean isBlocking(Connectable neighbour, Plan plan, Level level) {
        return false;
    }

    @Override
    public double[] getPosition() {
        body.resolve(null, null);
        Wall.WallEnd check = body.corners[mode];
        // Mode 3 wraps to corner 0, so corners must hold at least four entries.
        Wall.WallEnd warp = body.corners[(mode < 3 ? mode + 1 : 0)];
        double[] wbounds = scratchArray;
        double abX = bodyShape.originX;
        double abY = bodyShape.originY;
        Geometry.intersectSegments(wbounds, abX, abY, abX + spanX, abY + spanY, check.getX(), check.getY(),
                warp.getX(), warp.getY(), false, 0.0);
        // Returns the shared static array, so the next call on any handle overwrites it.
        return wbounds;
    }

    @Override
    public PlanTool begin(Plan world, ChangeSet txn, Settings2 settings) {
        txn.addDims(body, body);
        return this;
    }

    @Override
    public Vector3 buildShape(double x, double y, BoundingBox polygon) {
        // project the cursor onto the drag axis through the anchor
        double ax = anchorX + dirX, ay = anchorY + dirY;
        // Projects onto the unbounded line through the anchor, so the length is a distance and
        // never negative; dragging past the anchor also grows it.
        Geometry.projectOntoSegment(x, y, anchorX, anchorY, ax, ay, false, scratch);
        double vx = Geometry.distance(anchorX, anchorY, scratch.getX(), scratch.getY());

        if (clockwise) {
            // Thickness range is [5, 200]; e.g. a projected distance of 250 gives a thickness of
            // 200.
            if (vx < 5.0) {
                vx = 5.0;
            }
        }
        if (clockwise) {
            if (vx > 200.0) {
                vx = 200.0;
            }
        }
        double b = Geometry.length(dirX, dirY);
        // Divides by the axis length, so a zero drag axis gives infinity or NaN. E.g. factor 0.5,
        // vx 20, length 1 gives step 10: the wall centre moves half the thickness along the axis.
        double step = factor * vx / b;

        if (clockwise) {
            Wall orphan = body;
            orphan.setThickness(vx);
            orphan.setPosition(anchorX + dirX * step - orphan.getPlan().getX(),
                    anchorY + dirY * step - orphan.getPlan().getY());
        } else {
            boolean mirror = mode == 3;
            // Taken before resizing so mode 3 can shift the doors back by the change.
            double prev = body.doorOffset();
            Wall orphan = body;
            orphan.setSize(anchorX + dirX * step - orphan.getPlan().getX(),
                    anchorY + dirY * step - orphan.getPlan().getY(),
                    dirX * vx / b, dirY * vx / b);
            if (mirror) {
                double drift = prev - orphan.doorOffset();
                orphan.shiftDoors(drift);
            }
        }
        // Always null: this tool edits the wall in place and gives no snapped point.
        return null;
    }

    @Override
    public void setState(int level, boolean snapEnabled) {
    }
}
