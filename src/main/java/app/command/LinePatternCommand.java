/*
 * Cycles a line item through the LineItem.Style values, passing over styles flagged skip, and
 * saves the chosen style's code as the document default. Instances come only from create, which
 * returns null for items that do not support patterns.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.LineItem;
import pl.logic.houseplancreator.R;

public final class LinePatternCommand extends EmptyCommand {
   private final LineItem lineShape;

   private LinePatternCommand(LineItem lineShape) {
      this.lineShape = lineShape;
   }

   public static LinePatternCommand create(LineItem lineShape) {
      return lineShape.supportsPatterns()?new LinePatternCommand(lineShape):null;
   }

   @Override
   public int getLabel() {
      return R.string.command_setPattern;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_dash;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      LineItem.Style[] patterns = LineItem.Style.values();

      int idx;
      // Finds the index of the current style. If none matches, idx ends at the array length and
      // the next step wraps it to 0.
      for(idx = 0; idx < patterns.length && this.lineShape.getLineStyle() != patterns[idx]; ++idx) {
      }

      // Advance to the next pattern that is not skipped, wrapping around
      do {
         ++idx;
         if(idx >= patterns.length) {
            idx = 0;
         }
      } while(patterns[idx].skip);

      LineItem.Style next = patterns[idx];
      this.lineShape.setLineStyle(next);
      // Stores the new style's code under defLinePattern so it becomes the document default.
      controller.document.putInt("defLinePattern", next.code);
      renderer.invalidate(true);
      return true;
   }
}
