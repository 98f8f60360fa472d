/*
 * A furniture-type entry: pressing places that type with this item's style at the pressed point.
 * The menu row is an enabled toggle keyed by the type's key, plus a part drawn in that style.
 */
package app.symbol.category;

import app.chart.shape.Furniture;
import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import pl.logic.houseplancreator.R;

class ReferenceItem extends PlanItem
{
    protected final Furniture.FurnitureType reference;
    
    ReferenceItem(final Furniture.FurnitureType reference) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.reference = reference;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        // The style is whatever withStyle set, or null if withStyle was never called.
        planController.setMode(new FurniturePlacementCommand(this.reference, this.style, null, null, null, n, n2));
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder b) {
        b.addToggle(this.reference.key, true);
        b.addPart(this.reference, this.style);
    }
}
