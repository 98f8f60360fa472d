/*
 * Keeps the openings attached to one wall in a list ordered by offset, and, when built with a
 * level, mirrors additions and removals into that level's list. Openings are added with their wall
 * set, walked in offset order with first, next and previous, and handed to another wall's manager,
 * reached through Node.getOwner, by moveTo and moveAllTo. During moves the other manager's private
 * list is accessed directly, and the level list is not updated.
 */
package app.core;

import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.XmlElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EditManager {
    private final SortedList<Opening> sorted;
    private final SortedList<Opening> shared;

    public EditManager(Level level) {
        // Orders by getOffset only, so two openings at the same offset compare equal and the
        // binary searches below find some opening at that offset, not necessarily the same object.
        this.sorted = new SortedList<>(new Comparator<Opening>() {
            @Override
            public int compare(Opening openingLeft, Opening openingRight) {
                return Double.compare(openingLeft.getOffset(),
                        openingRight.getOffset());
            }
        });

        // Null without a level; every method except clearShared checks for that.
        this.shared = level == null ? null : level.walls;
    }

    public void add(Opening opening, Node wall) {
        if (shared != null) shared.add(opening);
        sorted.add(opening);
        opening.setWall(wall);
    }

    public void clear() {
        if (shared != null) {
            // Removes this wall's openings from the level list before dropping them locally, so
            // the level list keeps only other walls' openings.
            shared.removeAll(sorted.list());
        }
        sorted.clearAll();
    }

    public void disposeAll() {
        XmlElement.invalidateAll(sorted.list());
    }

    public Opening first() {
        // Precondition: not empty; on an empty list get(0) throws IndexOutOfBoundsException.
        return sorted.list().get(0);
    }

    public List<Opening> all() {
        return sorted.list();
    }

    public Opening next(Opening opening) {
        List<Opening> list = sorted.list();
        // Returns null when the opening's offset is not found or it is the last one.
        int i = Collections.binarySearch(list, opening, sorted.comparator());
        Opening result = null;
        if (i >= 0 && i < list.size() - 1)
            result = list.get(i + 1);
        return result;
    }

    public boolean isEmpty() {
        return sorted.isEmpty();
    }

    public Opening previous(Opening opening) {
        List<Opening> list = sorted.list();
        int i = Collections.binarySearch(list, opening, sorted.comparator());
        // A negative index (not found) and 0 (first) both give null.
        return i <= 0 ? null : list.get(i - 1);
    }

    public void clearOwn() {
        sorted.clear();
    }

    public void clearShared() {
        // Requires a manager built with a level; otherwise shared is null and this throws.
        shared.clear();
    }

    /**
     * With updateStartWall false the opening is not removed from this list, so it is then listed
     * under both walls.
     */
    public void moveTo(Opening doorway, Node newParent, boolean updateStartWall) {
        if (updateStartWall) {
            sorted.remove(doorway);
        }
        newParent.getOwner().sorted.add(doorway);
        newParent.getOwner().clearOwn();
        doorway.setWall(newParent);
    }

    public void moveAllTo(Node newParent) {
        EditManager newOwner = newParent.getOwner();
        // Removes each opening through the list's iterator while adding it to the new owner's list
        // and re-pointing its wall.
        for (Iterator<Opening> i = sorted.list().iterator(); i.hasNext();) {
            Opening opening = i.next();
            i.remove();
            newOwner.sorted.add(opening);
            opening.setWall(newParent);
        }
        newOwner.clearOwn();
    }

    public void removeShape(Opening opening) {
        if (shared != null) shared.remove(opening);
        sorted.remove(opening);
    }

    public int size() {
        return sorted.size();
    }
}
