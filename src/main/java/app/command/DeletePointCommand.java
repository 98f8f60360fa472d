/*
 * Removes the coordinate at a stored index from a coordinate structure and then reselects the
 * structure; when its title is not blank, it reports the perimeter change to the level's room
 * manager under that title.
 */
package app.command;

import app.chart.shape.CoordStructure;
import app.core.Geometry;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public class DeletePointCommand extends EmptyCommand {
   private final int index;
   private final CoordStructure curve;

   public DeletePointCommand(int index, CoordStructure curve) {
      this.index = index;
      this.curve = curve;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      CoordStructure current = this.curve;
      boolean tagged;
      if (!Geometry.isBlank(current.getTitle())) {
         tagged = true;
      } else {
         tagged = false;
      }

      // The perimeter is read before removal so the delta is the change, e.g. 20.0 before and 16.0
      // after reports -4.0.
      double oldPerimeter = 0.0D;
      if (tagged) {
         oldPerimeter = this.curve.getPerimeter();
      }

      this.curve.removeCoordinate(this.index);
      if (tagged) {
         level.roomManager.adjust(this.curve.getTitle(), this.curve.getPerimeter() - oldPerimeter);
      }

      controller.applyStyle(PlanHit.forFurniture(this.curve, 0.0D), true);
      return true;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_delete;
   }

   @Override
   public int getLabel() {
      return R.string.command_stuff_curveshape_deletepoint;
   }
}
