/*
 * Base handler whose execute does nothing and returns false and whose isRepeatable reports false;
 * subclasses supply the gesture behavior.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;

abstract public class NoOpBaseCommand extends AbstractHandler {
   @Override
   public boolean isRepeatable() {
      return false;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      return false;
   }
}
