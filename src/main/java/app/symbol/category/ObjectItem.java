/*
 * A door-type entry: pressing starts WallMoveTool for that door type and ignores the pressed
 * coordinates. The menu row shows the type's label resource with its door image.
 */
package app.symbol.category;

import app.command.PlanController;
import app.command.WallMoveTool;
import app.drawing.SymbolCache;
import app.floorplan.edge.Opening;

public class ObjectItem extends PlanItem
{
    private final Opening.DoorType source;
    
    ObjectItem(final Opening.DoorType source) {
        super(null, 0);
        this.source = source;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        planController.setMode(new WallMoveTool(this.source));
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        menuBuilder.addLabel(this.source.labelRes);
        menuBuilder.addStyle(SymbolCache.doorImage(this.source));
    }
}
