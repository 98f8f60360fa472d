/*
 * A label entry tied to one StyledLabel frame type. Pressing starts LabelTool with that frame type
 * at the pressed point, and the menu row is a toggle keyed by the frame type's default text.
 */
package app.symbol.category;

import app.command.LabelTool;
import app.command.PlanController;
import app.measure.label.StyledLabel;
import app.drawing.SymbolCache;
import pl.logic.houseplancreator.R;

public class LabelItem extends PlanItem
{
    private final StyledLabel.FrameType labels;
    
    LabelItem(final StyledLabel.FrameType labels) {
        super("descriptions", R.string.plan_labelsHidden);
        this.labels = labels;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        planController.setMode(new LabelTool(this.labels, n, n2));
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        // The toggle's enabled flag comes from the frame type's isSelectable.
        menuBuilder.addToggle(this.labels.getDefaultText(), this.labels.isSelectable());
        menuBuilder.addStyle(SymbolCache.drawnImage(this.labels));
    }
}
