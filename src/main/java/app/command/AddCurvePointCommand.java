/*
 * Adds a point to a curve shape by calling dragPoint with the stored point source, then reselects
 * the shape; when the shape's title is not blank, it also reports the resulting perimeter change
 * to the level's room manager under that title.
 */
package app.command;

import app.chart.shape.CurveShape;
import app.core.Geometry;
import app.drawing.MapRenderer;
import app.drawing.PointSource;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public class AddCurvePointCommand extends EmptyCommand {
   private final CurveShape shape;
   private final PointSource planView;

   public AddCurvePointCommand(CurveShape curve, PointSource planView) {
      shape = curve;
      this.planView = planView;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      CurveShape current = this.shape;
      boolean tagged;
      if (!Geometry.isBlank(current.getTitle())) {
         tagged = true;
      } else {
         tagged = false;
      }

      // The perimeter is read before dragPoint so that the difference afterwards is exactly the
      // change, e.g. 10.0 before and 12.5 after reports +2.5 for the title.
      double oldPerimeter = 0.0D;
      if (tagged) {
         oldPerimeter = this.shape.getPerimeter();
      }

      this.shape.dragPoint(this.planView);
      if (tagged) {
         level.roomManager.adjust(this.shape.getTitle(), this.shape.getPerimeter() - oldPerimeter);
      }

      controller.applyStyle(PlanHit.forFurniture(this.shape, 0.0D), true);
      return true;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_corner;
   }

   @Override
   public int getLabel() {
      return R.string.command_stuff_curveshape_addpoint;
   }
}
