/*
 * A text entry placed as a PARSED furniture type carrying its text and style at the pressed point.
 * Its menu row pairs a toggle chosen from SymbolRegistry lookups with the text drawn in that
 * style.
 */
package app.symbol.category;

import app.command.FurniturePlacementCommand;
import app.command.PlanController;
import app.chart.shape.Furniture;
import app.chart.shape.SymbolRegistry;
import app.core.Geometry;
import pl.logic.houseplancreator.R;

class TextItem extends PlanItem
{
    private final String text;
    
    TextItem(final String text) {
        super("symbolsVisible", R.string.plan_symbolsHidden);
        this.text = text;
    }
    
    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        planController.setMode(new FurniturePlacementCommand(Furniture.FurnitureType.PARSED, this.style, this.text, null, null, n, n2));
        return true;
    }
    
    @Override
    public void addTo(final MenuBuilder b) {
        final String label = SymbolRegistry.notes.get(this.text);
        final boolean hasLabel = label != null;
        final String name = hasLabel ? label : SymbolRegistry.labels.get(this.text);
        // There are three cases: a notes hit gives toggle(label, false); otherwise a non-blank
        // labels name gives toggle(text, true); otherwise the blank name is passed with false.
        final boolean useText = !hasLabel && !Geometry.isBlank(name);
        b.addToggle(useText ? this.text : name, useText);
        b.addText(this.text, this.style);
    }
}
