/*
 * Clones a room onto the current level or onto a level the user picks. When the plan has more than
 * one level and no target is set, execute only opens a level dialog. The dialog's callback
 * installs a new instance with the chosen level, and that instance does the actual cloning. On the
 * same level, the clone is created at a position computed by AddRoomCommand. On another level, it
 * is built with zero offsets and then passed to placeClone. The clone is then added, resolved and
 * selected, and the view centres on it.
 */
package app.command;

import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.MoveTool;
import app.overlay.path.DimensionLine;
import app.render.Actions;
import app.render.AppServices;
import pl.logic.houseplancreator.R;

public final class CloneFurnitureCommand extends EmptyCommand {

    private final Room furniture;
    /**
     * Level chosen for the clone; null means no choice has been made yet.
     */
    private final Level target;

    public CloneFurnitureCommand(Room furniture) {
        this(furniture, null);
    }

    public CloneFurnitureCommand(Room furniture, Level target) {
        this.furniture = furniture;
        this.target = target;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_clone;
    }

    @Override
    public int getLabel() {
        return R.string.command_stuff_clone;
    }

    @Override
    public boolean execute(final PlanController controller, final Plan plan, Level level, MapRenderer renderer, PlanHit[] hitBuffer) {
        // Returning here means no clone is made in this run; the clone is created only by the
        // command installed from the dialog callback.
        if (plan.getLevelCount() > 1 && target == null) {
            // ask which level to place the clone on
            AppServices.codec.showCloneDialog(plan, new Actions.LevelCallback() {
                @Override
                public void onLevelSelected(Level selectedLevel) {
                    controller.setMode(new CloneFurnitureCommand(furniture, selectedLevel));
                }
            });
            return true;
        }
        Room clone;
        Level targetLevel = target == null ? level : target;
        // Compared by reference, so choosing the current level in the dialog takes the same-level
        // path.
        boolean clonedToOtherLevel = targetLevel != level;
        if (clonedToOtherLevel) {
            // placeClone is called with a zero distance, so it skips the trial move and relocates
            // the clone only if it collides where it was created.
            clone = new Room(furniture, false, 0, 0, targetLevel, IdGenerator.DEFAULT, Editable2.EditAction.CLONE_FURNITURE);
            placeClone(clone, plan, targetLevel, renderer, 0, 0);
        } else {
            double[] pos = AddRoomCommand.computePosition(plan, level, renderer, false);
            clone = new Room(furniture, true, pos[0], pos[1], level, IdGenerator.DEFAULT, Editable2.EditAction.CLONE_FURNITURE);
        }

        clone.setSizeLocked(false);
        targetLevel.addRoom(clone);
        controller.setChanged(true);

        // The level's room manager is invalidated only when the clone carries furniture.
        if (!clone.furniture.isEmpty()) {
            targetLevel.roomManager.invalidate();
        }

        BoundingBox bounds = clone.resolve(plan, targetLevel);
        targetLevel.applyChange(clone, DimensionLine.Anchor.NONE);
        controller.applyStyle(PlanHit.forRoom(clone), false);

        if (clonedToOtherLevel) {
            // The view switches to the target level before centring, so the view centres on the
            // level that now holds the clone.
            renderer.setSession(plan.selectLevel(targetLevel.getId()), false);
        }
        renderer.centerOn(bounds.getCenterX(), bounds.getCenterY());
        renderer.invalidate(true);

        return true;
    }

    /**
     * Returns true only when the clone collided and was moved to a freshly computed free position.
     */
    public static boolean placeClone(Room clone, Plan plan, Level target, MapRenderer viewport, double distX, double distY) {
        PathFinder<Void> checker = MoveTool.createCollisionFrame(clone, plan, target, null);
        checker.snapEnabled = false;

        BoundingBox trail = viewport.scratchTrail;
        // With a zero distance there is no trial move, and the collision check applies to the
        // clone where it stands.
        if (distX != 0 || distY != 0) {
            checker.hitTest(distX + clone.getStartX(), distY + clone.getStartY(), trail);
        }
        if (checker.shouldStop()) {
            double[] pos = AddRoomCommand.computePosition(plan, target, viewport, false);
            BoundingBox bounds = clone.resolve(plan, target);
            // Moves the clone so that the minimum corner of its bounds lands on the computed
            // position. For example, pos (200,300), start (10,20) and bounds min (5,15) give the
            // start (205,305).
            double ofsX = pos[0] + clone.getStartX() - bounds.getMinX();
            double ofsY = pos[1] + clone.getStartY() - bounds.getMinY();
            checker.hitTest(ofsX, ofsY, trail);
            return true;
        }
        return false;
    }
}
