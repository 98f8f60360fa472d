/*
 * An entry with no visibility name that starts ImportCommand with its text and key at the pressed
 * point. Its menu row is a disabled toggle keyed by key and titled with hint.
 */
package app.symbol.category;

import app.command.ImportCommand;
import app.command.PlanController;

public class NamedItem extends PlanItem
{
    private final long ownerId;
    private final String text;
    private final String key;
    private final String hint;

    public NamedItem(final long ownerId, final String text, final String key, final String hint) {
        // Passes a null name and a label id of 0, as ObjectItem and ShapeItem also do.
        super(null, 0);
        this.ownerId = ownerId;
        this.text = text;
        this.key = key;
        this.hint = hint;
    }

    @Override
    public boolean onPress(final PlanController planController, final double n, final double n2) {
        planController.setMode(new ImportCommand(this.text, n, n2, this.key));
        return true;
    }

    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        menuBuilder.addToggle(this.key, false);
        menuBuilder.addTitle(this.hint);
    }
}
