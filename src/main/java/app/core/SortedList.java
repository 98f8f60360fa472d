/*
 * Holds items under a comparator and sorts lazily. add and clear only flag the order as possibly
 * broken, and list() checks neighbouring pairs, sorting once if any pair is out of order. remove
 * and removeAll cannot break the order, so they leave the flag alone. clearAll empties the list.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A list kept in comparator order. Additions go to the end and clear() marks the order stale
 * (for items whose sort key changed); list() sorts again when needed.
 */
public class SortedList<T> {
    private final Comparator<? super T> comparator;
    private final List<T> items = new ArrayList<>();
    private boolean sorted = true;

    public SortedList(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    public void add(T item) {
        items.add(item);
        sorted = false;
    }

    public boolean remove(T item) {
        return items.remove(item);
    }

    public void removeAll(Collection<? extends T> removed) {
        items.removeAll(removed);
    }

    public void clear() {
        sorted = false;
    }

    public void clearAll() {
        items.clear();
    }

    /**
     * Sorts only when an item is out of order, so a walk over the list survives an update that
     * keeps the order.
     */
    public List<T> list() {
        if (!sorted) {
            // The flag is reset before the check, so the next list() skips the check until another
            // add or clear.
            sorted = true;
            for (int i = 1; i < items.size(); i++) {
                // One neighbouring pair out of order is enough to sort the whole list. If no pair
                // is out of order, the list is left as it is.
                if (comparator.compare(items.get(i - 1), items.get(i)) > 0) {
                    items.sort(comparator);
                    break;
                }
            }
        }
        return items;
    }

    public Comparator<? super T> comparator() {
        return comparator;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
