/*
 * A wall-style entry: pressing starts FurniturePlacementCommand at the pressed point with the
 * style as its third argument. The menu row is an enabled toggle keyed by the style's key, with
 * its linear image.
 */
package app.symbol.category;

import app.chart.shape.LineItem;
import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import app.drawing.SymbolCache;
import pl.logic.houseplancreator.R;

public class WallItem extends PlanItem
{
    private final LineItem.Style wall;
    
    WallItem(final LineItem.Style wall) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.wall = wall;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        // RoomItem passes its pattern one slot later in the same six-argument form.
        final FurniturePlacementCommand furniturePlacementCommand = new FurniturePlacementCommand(null, null, this.wall, null, n, n2);
        planController.setMode(furniturePlacementCommand);
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        menuBuilder.addToggle(this.wall.key, true);
        menuBuilder.addStyle(SymbolCache.linearImage(this.wall));
    }
}
