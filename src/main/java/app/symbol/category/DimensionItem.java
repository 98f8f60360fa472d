/*
 * A dimension entry whose generated flag picks its behaviour: generated entries respond only to
 * taps, with DimensionCommand2. Other entries open MoveSelectionTool on tap and DimensionTool2 at
 * the pressed point.
 */
package app.symbol.category;

import app.command.DimensionCommand2;
import app.command.DimensionTool2;
import app.command.MoveSelectionTool;
import app.command.PlanController;
import app.drawing.SymbolCache;
import pl.logic.houseplancreator.R;

public class DimensionItem extends PlanItem
{
    private final boolean generated;
    
    DimensionItem(final boolean generated) {
        super("userDims", R.string.plan_userDimsHidden);
        this.generated = generated;
    }
    
    @Override
    public boolean onTap(final PlanController planController) {
        planController.setMode(this.generated ? new DimensionCommand2() : new MoveSelectionTool());
        return true;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        // Returning false leaves a press on a generated entry unclaimed, the same as the PlanItem
        // default.
        if (this.generated) {
            return false;
        }
        planController.setMode(new DimensionTool2(n, n2));
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        // The toggle key is "dim_generate" or "dim", chosen by the same flag.
        menuBuilder.addToggle(this.generated ? "dim_generate" : "dim", true);
        menuBuilder.addStyle(SymbolCache.dimImage());
    }
}
