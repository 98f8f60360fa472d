/*
 * A menu entry drawn only from resource ids that subclasses supply; addTo calls getLabelResId
 * rather than reading the inherited labelResId field.
 */
package app.symbol.category;

public abstract class ResourceItem extends PlanItem
{
    public ResourceItem(final String name, final int labelResId) {
        super(name, labelResId);
    }

    @Override
    public void addTo(final MenuBuilder menuBuilder) {
        menuBuilder.addLabel(this.getLabelResId());
        menuBuilder.addIcon(this.getIconResId());
    }

    public abstract int getIconResId();

    public abstract int getLabelResId();
}
