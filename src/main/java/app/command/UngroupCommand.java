/*
 * Dissolves a symbol group: its members are placed back on the level, the group is removed from
 * its room, and the selection is cleared.
 */
package app.command;

import app.chart.shape.SymbolGroup;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class UngroupCommand extends EmptyCommand {
   private final SymbolGroup group;

   public UngroupCommand(SymbolGroup group) {
      this.group = group;
   }

   /**
    * Shared with GroupCommand.finish, which uses it for one-member groups; members are placed
    * before the group itself is removed from its room.
    */
   public static void ungroup(Level level, SymbolGroup group) {
      group.placeAll(level);
      group.getRoom().removeItem(group);
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      ungroup(level, this.group);
      controller.applyStyle(null, false);
      return true;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_ungroup;
   }

   @Override
   public int getLabel() {
      return R.string.command_symbol_ungroup;
   }
}
