/*
 * A room-pattern entry: pressing starts FurniturePlacementCommand at the pressed point with the
 * pattern as its fourth argument. The menu row shows the pattern's label resource and its section
 * image.
 */
package app.symbol.category;

import app.chart.shape.LineItem;
import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import app.drawing.SymbolCache;
import pl.logic.houseplancreator.R;

public class RoomItem extends PlanItem
{
    private final LineItem.Pattern room;
    
    RoomItem(final LineItem.Pattern room) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.room = room;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        // This six-argument form differs from ReferenceItem's seven-argument call; WallItem passes
        // its style one slot earlier.
        final FurniturePlacementCommand furniturePlacementCommand = new FurniturePlacementCommand(null, null, null, this.room, n, n2);
        planController.setMode(furniturePlacementCommand);
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        menuBuilder.addLabel(this.room.labelResId);
        menuBuilder.addStyle(SymbolCache.sectionImage(this.room));
    }
}
