/*
 * Deletes every furniture item on the level through DeleteFurnitureCommand.deleteFurniture, then
 * invalidates room data, clears the selection and layer, and requests a full redraw.
 */
package app.command;

import app.chart.shape.Furniture;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import java.util.ArrayList;
import java.util.Iterator;

public class DeleteAllCommand extends EmptyCommand {
   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      // The loop walks a copy of the items, so deletions made during the loop do not disturb the
      // iteration.
      Iterator iterator = (new ArrayList(level.furniture.items())).iterator();

      while(iterator.hasNext()) {
         Furniture item = (Furniture)iterator.next();
         DeleteFurnitureCommand.deleteFurniture(item, level);
      }

      level.roomManager.invalidate();
      controller.applyStyle(null, false);
      renderer.switchLayer(null, false);
      renderer.invalidate(true);
      return true;
   }
}
