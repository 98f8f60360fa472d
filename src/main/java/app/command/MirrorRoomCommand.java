/*
 * Mirrors one room about an x value taken from its corners. Fixtures are released first and
 * refreshed last. In between, the room is stepped through a ConstraintSolver, the level is told
 * the room changed, and placeClone runs with zero offset; when it returns true, a message is shown
 * and the view centers on the room.
 */
package app.command;

import app.scene.ConstraintSolver;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.FixtureList;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

public class MirrorRoomCommand extends EmptyCommand {
   private final Room room;

   public MirrorRoomCommand(Room room) {
      this.room = room;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      FixtureList fixtures = new FixtureList(this.room.getDocument().plan, this.room);
      fixtures.release();
      // getCorners fills this two-element array; only the first entry is read, as the mirror x.
      double[] center = new double[2];
      this.room.getCorners(center);
      (new ConstraintSolver(this.room, plan, level)).step(center[0]);
      level.applyChange(this.room, DimensionLine.Anchor.NONE);
      if (CloneFurnitureCommand.placeClone(this.room, plan, level, renderer, 0.0D, 0.0D)) {
         controller.showMessage(R.string.command_mirror_info_room, true);
         BoundingBox bounds = this.room.resolve(plan, level);
         renderer.centerOn(bounds.getCenterX(), bounds.getCenterY());
      }

      fixtures.refresh();
      XmlElement.registerListener(level.wallFilter);
      renderer.invalidate(true);
      return true;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_flipx;
   }

   @Override
   public int getLabel() {
      return R.string.command_mirror;
   }
}
