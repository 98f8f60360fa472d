/*
 * Moves a measurement point one step up or down in level-index order by swapping indices with a
 * compatible measurement point among the active level's furniture. isAvailable defers to the
 * item's canMove. execute searches for the partner, swaps the two indices and invalidates the
 * renderer whether or not a partner was found.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;
import app.chart.shape.MeasurementPoint;
import pl.logic.houseplancreator.R;

public class LevelMoveCommand extends EmptyCommand {
   private final MeasurementPoint levelItem;
   private final boolean up;

   public LevelMoveCommand(MeasurementPoint levelItem, boolean up) {
      this.levelItem = levelItem;
      this.up = up;
   }

   @Override
   public int getLabel() {
      return this.up?R.string.command_level_up:R.string.command_level_down;
   }

   @Override
   public int getIcon() {
      return this.up?R.drawable.ic_action_up:R.drawable.ic_action_down;
   }

   @Override
   public boolean isAvailable(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
      return this.levelItem.canMove(this.up, level);
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      int levelIndex = this.levelItem.getLevelIndex();
      // Up means the next higher index. For example, index 2 moving down targets 1.
      int targetIndex = levelIndex + (this.up?1:-1);

      // Swap indices with the compatible item that holds the target index
      for (Furniture other : level.furniture.items()) {
         if(other instanceof MeasurementPoint) {
            MeasurementPoint meter = (MeasurementPoint)other;
            if(meter.getLevelIndex() == targetIndex && this.levelItem.isCompatibleWith(meter)) {
               this.levelItem.setLevelIndex(targetIndex);
               meter.setLevelIndex(levelIndex);
               // Stops at the first compatible match, so only one pair of indices changes.
               break;
            }
         }
      }

      // If no compatible item holds the target index, nothing changes, yet true is still returned.
      renderer.invalidate(true);
      return true;
   }
}
