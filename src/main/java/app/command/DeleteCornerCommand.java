/*
 * Removes a joint from its sheet and reports the changed region to the level. The sheet's path
 * bounds are copied before tryRemove(false), and a Mapper that always returns that copy is passed
 * to applyChange, so the update covers the area the corner occupied.
 */
package app.command;

import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Mapper;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

public final class DeleteCornerCommand extends EmptyCommand {
   private final Joint drawing;

   public DeleteCornerCommand(Joint drawing) {
      this.drawing = drawing;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      // Captured before tryRemove so the region describes the shape as it was before the removal.
      BoundingBox bounds = new BoundingBox(this.drawing.getSheet().getPathBounds());
      Mapper mapper = new Mapper() {
         @Override
         public BoundingBox resolve(Plan plan, Level level) {
            return bounds;
         }
      };
      Joint joint = this.drawing;
      joint.tryRemove(false);
      level.applyChange(mapper, DimensionLine.Anchor.NONE);
      controller.applyStyle(null, false);
      return true;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_delete;
   }

   @Override
   public int getLabel() {
      return R.string.command_deleteCorner;
   }
}
