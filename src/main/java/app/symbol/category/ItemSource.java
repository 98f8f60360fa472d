/*
 * Indexed access to a count of plan items, plus an invalidate hook that implementations may leave
 * empty, as ItemArray does.
 */
package app.symbol.category;

public interface ItemSource {
    int getCount();

    PlanItem getItem(int i);

    void invalidate();
}
