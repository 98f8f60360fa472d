/*
 * A menu entry for curve shapes: pressing at a point switches the controller to the mode from
 * FurniturePlacementCommand.at, and its menu row is an enabled "curveshape" toggle with the curve
 * image.
 */
package app.symbol.category;

import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import app.drawing.SymbolCache;
import pl.logic.houseplancreator.R;

public class CurveItem extends PlanItem
{
    CurveItem() {
        super("symbolsVisible", R.string.plan_symbolsHidden);
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        planController.setMode(FurniturePlacementCommand.at(n, n2));
        return true;
    }

    @Override
    public void addTo(MenuBuilder b) {
        b.addToggle("curveshape", true);
        b.addStyle(SymbolCache.curveImage());
    }
}
