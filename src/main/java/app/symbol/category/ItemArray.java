/*
 * A fixed ItemSource over the given items; nothing ever changes, so invalidate does nothing.
 */
package app.symbol.category;

class ItemArray implements ItemSource
{
    private final PlanItem[] items;
    
    ItemArray(final PlanItem... array) {
        // An array passed in directly is kept, not copied.
        this.items = array;
    }
    
    @Override
    public int getCount() {
        return this.items.length;
    }
    
    @Override
    public PlanItem getItem(final int n) {
        return this.items[n];
    }
    
    @Override
    public void invalidate() {
    }
}
