/*
 * Lets the user move or rotate all rooms of a level together, using the press, rotate and move
 * hooks of AngleHandleTool. execute saves the current render settings, puts an end-edit hit into
 * the hit buffer and clears all gesture state. onRotateStart takes a GroupDrawer snapshot of each
 * room, and computeAngle snaps the angle and lays those snapshots out. onMoveStart builds a
 * GroupMover and a PathFinder that drives it, and drawGuide sends each drag through that
 * PathFinder. RenderDefaults.showAxes is global state: both gesture starts switch it off, and
 * onPress writes back the value saved in execute.
 */
package app.command;

import app.scene.GroupDrawer;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.LayerFactory;
import pl.logic.houseplancreator.R;

public class BackgroundPositionCommand2 extends AngleHandleTool {

    /**
     * Holds one snapshot per room. The array is allocated at the first rotation after execute,
     * sized by the room count at that moment, and every entry is rebuilt at each rotation start.
     */
    private GroupDrawer[] pieceStates;
    private MapRenderer controller;
    /**
     * Draw mode captured in execute; resolvePoint passes it when it computes the level area.
     */
    private Plan.LengthUnit startMode;
    /**
     * Value of RenderDefaults.showAxes saved in execute, so each press can restore it after a
     * gesture hid the axes.
     */
    private boolean snapFlag;
    private Level level;
    private GroupMover groupMover;
    /**
     * Set from the plan's grid visibility in execute; when true, computeAngle snaps the angle.
     */
    private boolean hasPoints;
    /**
     * True only when the grid is shown, the plan has several levels and the renderer has a mode;
     * it decides whether the drag helper gets a background layer.
     */
    private boolean snapEnabled;
    private PathFinder<Void> dragHelper;
    private GroupDrawer ownState;

    @Override
    public boolean onPress(PlanController controller, Plan plan, Level level, MapRenderer renderer, double x, double y) {
        // Restores the axes visibility that onRotateStart or onMoveStart switched off, before the
        // base class handles the press.
        RenderDefaults.showAxes = snapFlag;
        return super.onPress(controller, plan, level, renderer, x, y);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.command_background_position;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_position;
    }

    @Override
    public boolean isUndoable(Tool.Trigger fromKeyboard) {
        return true;
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hitBuffer) {
        super.execute(controller, plan, level, renderer, hitBuffer);
        this.level = level;
        // Both render settings are read after the base execute, and nothing here changes them
        // before this point.
        startMode = RenderDefaults.drawMode;
        snapFlag = RenderDefaults.showAxes;

        hasPoints = plan.isShowGrid();
        snapEnabled = plan.isShowGrid() && plan.isMultiLevel() && renderer.mode != null;

        // Slot 0 receives a hit of type NOTHING whose command only calls finishEdit, so choosing
        // it ends the positioning edit.
        hitBuffer[0] = new PlanHit(0, PlanHit.HitType.NOTHING, new BaseHandler(), new NoCommand() {
            @Override
            public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hitBuffer) {
                controller.finishEdit();
                return true;
            }
        });
        this.controller = renderer;
        // Clearing these makes the next gesture rebuild its snapshots from the level as it is now;
        // onMoveStart creates groupMover and dragHelper lazily.
        groupMover = null;
        pieceStates = null;
        ownState = null;
        dragHelper = null;
        renderer.invalidate(false);
        return false;
    }

    /* *********************** */
    /* extends AngleHandleTool */
    /* *********************** */

    @Override
    protected void resolvePoint(double[] fillMe, boolean origin) {
        // The rotation pivot is either the plan origin (0,0) or the centre of the level area
        // computed in the draw mode captured at execute.
        if (origin) {
            fillMe[1] = 0;
            fillMe[0] = 0;
        } else {
            BoundingBox bbox = level.getLevelArea(true, true, true, startMode);
            fillMe[0] = bbox.getCenterX();
            fillMe[1] = bbox.getCenterY();
        }
    }

    @Override
    protected double getStartAngle() {
        return 0;
    }

    @Override
    protected void onRotateStart() {
        RenderDefaults.showAxes = false;
        if (pieceStates == null) {
            pieceStates = new GroupDrawer[level.rooms.size()];
        }
        // Each rotation start refills every entry, so layouts are always computed from room
        // positions at the start of that gesture. computeAngle depends on this method having run,
        // because it reads pieceStates and ownState.
        for (int i = 0; i < level.rooms.size(); i++) {
            pieceStates[i] = new GroupDrawer(level.rooms.get(i), false);
        }
        ownState = new GroupDrawer(level);
    }

    @Override
    protected double computeAngle(double angle, double dragX, double dragY, double offsetX, double offsetY) {
        double dy = angle;
        if (hasPoints) {
            // snap to the nearest angle offered by the rooms, or to a fixed step when there are none
            double snapdistance = Double.MAX_VALUE;
            // A level with no rooms offers no candidate angles, so the angle snaps to RotateTool's
            // fixed step instead.
            if (pieceStates.length == 0) {
                dy = RotateTool.snapToStep(angle);
            } else {
                for (GroupDrawer d : pieceStates) {
                    double rubber = d.snapAngle(angle);
                    double dist = Geometry.angularDistance(angle, rubber);
                    // The candidate with the smallest angularDistance to the raw angle wins.
                    // Because the comparison is strict, a tie keeps the earlier room's candidate.
                    if (dist < snapdistance) {
                        snapdistance = dist;
                        dy = rubber;
                    }
                }
            }
        }

        // Every room snapshot and the level snapshot are laid out at the same snapped angle and
        // offset. The rotation therefore applies to the group as a whole and not to each room
        // alone.
        for (GroupDrawer d : pieceStates) {
            d.setOffset(offsetX, offsetY);
            d.layout(dy);
        }
        ownState.setOffset(offsetX, offsetY);
        ownState.paintWith(dy, level);

        return dy;
    }

    @Override
    protected void drawGuide(double dragX, double dragY, double targetScreenX, double bearing) {
        BoundingBox trail = controller.scratchTrail;
        // The move delta is the target minus the drag start on each axis, with bearing used as the
        // vertical target. The hit test writes into the renderer's scratch box, and its result
        // becomes the overlay.
        controller.setOverlay(dragHelper.hitTest(targetScreenX - dragX, bearing - dragY, trail));
    }

    @Override
    protected void onMoveStart(double dragX, double dragY) {
        RenderDefaults.showAxes = false;
        // One GroupMover is kept per execute. setOffset runs on every move start, so its snapshots
        // always match the rooms at the start of that drag.
        if (groupMover == null) {
            groupMover = new GroupMover(level);
        }
        groupMover.setOffset(dragX, dragY);
        if (dragHelper == null) {
            // Built once per execute. Its accessors read the groupMover field at call time, so
            // they see the positions refreshed by setOffset.
            dragHelper = new PathFinder<Void>(null, snapEnabled ? LayerFactory.createBackgroundLayer(level) : null) {
                @Override
                public int nodeCount() {
                    // pointPositions stores an x,y pair for each corner. For example, three rooms
                    // with four corners each give 24 doubles, which is 12 nodes.
                    return groupMover.pointPositions.length / 2;
                }

                @Override
                public double offsetX(int index) {
                    return groupMover.pointPositions[index * 2];
                }

                @Override
                public double offsetY(int index) {
                    return groupMover.pointPositions[index * 2 + 1];
                }

                @Override
                protected void moveTo(Void part, double x, double y) {
                    groupMover.moveTo(part, x, y);
                }
            };
        }
    }

    @Override
    protected boolean isPointerInside(Viewport viewport) {
        return true;
    }

    @Override
    protected boolean isSnapEnabled(Plan plan) {
        return false;
    }

    /* ********************************************* */
    /* Moves all rooms of the level by an offset     */
    /* ********************************************* */
    private static class GroupMover extends BaseHandler implements Editable2.Movable<Void> {
        private final Level level;
        /**
         * Start x,y of each room in level order, two slots per room, filled by setOffset.
         */
        private final double[] roomPositions;
        /**
         * Every corner of every room, shifted by the drag offset. The array is sized from the
         * corner counts at construction, and setOffset fills it in the same room-then-corner
         * order.
         */
        private final double[] pointPositions;
        private double offsetX, offsetY;
        private GroupDrawer pieceState;

        /**
         * The constructor only sizes the arrays. setOffset must run before moveTo, because moveTo
         * reads both roomPositions and pieceState.
         */
        private GroupMover(Level level) {
            this.level = level;
            this.roomPositions = new double[level.rooms.size() * 2];
            int count = 0;
            for (Room room : level.rooms) {
                count += room.corners.size();
            }
            pointPositions = new double[count * 2];
        }

        private void setOffset(double dx, double dy) {
            int index = 0;
            int p = 0;
            for (Room r : level.rooms) {
                roomPositions[index++] = r.getStartX();
                roomPositions[index++] = r.getStartY();
                for (Joint s : r.corners) {
                    pointPositions[p++] = s.posX + dx;
                    pointPositions[p++] = s.posY + dy;
                }
            }
            // A fresh level snapshot is taken after the positions are recorded, so translate in
            // moveTo starts from this drag's starting state.
            pieceState = new GroupDrawer(level);
            offsetX = dx;
            offsetY = dy;
        }

        @Override
        public void moveTo(Void part, double x, double y) {
            // Adds the stored drag offset back to the target, turning the requested point into the
            // total shift for this drag.
            x = x + offsetX;
            y = y + offsetY;

            int index = 0;
            for (Room r : level.rooms) {
                // Rooms move to their recorded start plus the shift, so repeated calls are
                // absolute, not cumulative. For example, a start of (100,50) with offset (10,0)
                // and moveTo(5,5) gives a shift of (15,5) and places the room at (115,55).
                r.moveTo(roomPositions[index++] + x, roomPositions[index++] + y);
            }
            // Every opening on the level is invalidated after the rooms have moved.
            for (Opening o : level.walls.list()) {
                o.invalidate();
            }
            // The level snapshot is translated by the same total shift as the rooms.
            pieceState.translate(x, y, level);
        }
    }
}
