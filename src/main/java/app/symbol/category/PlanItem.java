/*
 * Base for plan menu entries: each holds a name and a label resource id, and describes its row
 * through addTo. onTap and onPress return false unless a subclass overrides them to switch the
 * controller's mode.
 */
package app.symbol.category;

import app.command.PlanController;
import app.editor.snap.Modifier;

public abstract class PlanItem
{
    Modifier style;
    public final String name;
    public final int labelResId;
    
    protected PlanItem(final String name, final int labelResId) {
        this.name = name;
        this.labelResId = labelResId;
    }
    
    public boolean onTap(final PlanController planController) {
        return false;
    }
    
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        return false;
    }
    
    public abstract void addTo(final MenuBuilder menuBuilder);
    
    /**
     * Sets the style that ReferenceItem and TextItem pass on, and returns this for chaining; style
     * stays null until this is called.
     */
    PlanItem withStyle(final Modifier style) {
        this.style = style;
        return this;
    }
}
