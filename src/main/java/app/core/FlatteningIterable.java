/*
 * Presents a sequence of collections, supplied by subclasses through collections(), as one flat
 * iteration that does not support removal.
 */
package app.core;

import java.util.Collection;
import java.util.Iterator;

public abstract class FlatteningIterable<T>  implements Iterable<T> {
    protected abstract AbstractIterator<Collection<T>> collections();

    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // collections() is called once per iterator() call, so each iterator walks its own
            // fresh source.
            private Iterator<Collection<T>> source = collections();
            private Iterator<T> current = null;
            public boolean hasNext() {
                if (current != null && current.hasNext()) return true;
                // Skips empty collections, so hasNext returns true only when an element is
                // actually available.
                while (source.hasNext()) {
                    current = source.next().iterator();
                    if (current.hasNext()) return true;
                }
                return false;
            }

            public T next() {
                // Relies on hasNext having positioned current; calling next first dereferences a
                // null current.
                return current.next();
            }

            public void remove() {
                throw new IllegalStateException();
            }
        };
    }

    /**
     * Base for the source iterators: it forbids removal, so subclasses supply only hasNext and
     * next.
     */
    public static abstract class AbstractIterator<T> implements Iterator<T> {
        public void remove() {
            throw new IllegalStateException();
        }
    }
}
