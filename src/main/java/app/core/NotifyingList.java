/*
 * Keeps a room's or group's furniture and mirrors each single add and remove into the level list
 * passed in. With a null level list it behaves as a plain list. clear goes through detachAll so
 * that cleared pieces also leave the level list. sync puts back into the level list any piece of
 * this list that it has lost.
 */
package app.core;

import app.chart.shape.Furniture;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The furniture of one room or group. Every add and remove is copied into the level's
 * {@link ObjectList}, when there is one.
 */
public class NotifyingList<T extends Furniture> extends ArrayList<T> {
    private final ObjectList all;

    public NotifyingList(ObjectList all) {
        this.all = all;
    }

    @Override
    public boolean add(T item) {
        if (all != null) {
            all.add(item);
        }
        return super.add(item);
    }

    @Override
    public boolean remove(Object item) {
        if (all != null) {
            all.remove(item);
        }
        return super.remove(item);
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        if (all != null) {
            all.removeAll(items);
        }
        return super.removeAll(items);
    }

    @Override
    public void clear() {
        // Cleared items must also leave the level list, which a plain clear would skip.
        detachAll();
    }

    /** Removes every item from this list and from the level's list. */
    public void detachAll() {
        if (all != null) {
            // The level list is emptied of these items before the local clear, because afterwards
            // this list is empty and would remove nothing.
            all.removeAll(this);
        }
        super.clear();
    }

    /** Puts back into the level's list any item of this list that it lacks. */
    public void sync() {
        if (all != null) {
            for (T item : this) {
                if (!all.contains(item)) {
                    all.add(item);
                }
            }
        }
    }
}
