/*
 * Redo action that is offered only when the controller's canRedo reports true; its execute only
 * requests a full redraw and reports success.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class RedoCommand extends EmptyCommand {
   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      renderer.invalidate(true);
      return true;
   }

   @Override
   public boolean isAvailable(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
      return controller.canRedo();
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_redo;
   }

   @Override
   public int getLabel() {
      return R.string.command_redo;
   }
}
