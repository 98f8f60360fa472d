/*
 * Hands out positive integer ids from a counter. reserve keeps a caller's positive id and moves
 * the counter past it, or issues a fresh id when the id is not positive. The remapping subclass
 * instead draws a fresh id from DEFAULT every time and records the old id each one replaced, so
 * that remap can rekey a map from the new ids back to the old ones.
 */
package app.floorplan.edge;

import java.util.HashMap;
import java.util.Map;

public class IdGenerator {
    public static final IdGenerator DEFAULT = new IdGenerator();
    private int nextId = 1;

    public int reserve(final int previous) {
        int reservedId;
        if (previous > 0) {
            // Example: with nextId at 5, reserve(9) returns 9 and sets nextId to 10, while
            // reserve(3) returns 3 and leaves the counter where it is.
            if (previous >= nextId) {
                nextId = previous + 1;
            }
            reservedId = previous;
        }
        else {
            reservedId = next();
        }
        return reservedId;
    }

    public int next() {
        return nextId++;
    }

    public Map<Integer, Object> remap(final Map<Integer, Object> source) {
        return source;
    }

    public void reset() {
        nextId = 1;
    }

    public static final class RemappingIdGenerator extends IdGenerator {
        private final Map<Integer, Integer> idMap;

        public RemappingIdGenerator() {
            super();
            idMap = new HashMap<>();
        }

        @Override
        public int reserve(final int previous) {
            // The counter used is DEFAULT's, not this instance's own.
            final int newId = IdGenerator.DEFAULT.next();
            if (previous > 0) {
                idMap.put(newId, previous);
            }
            return newId;
        }

        @Override
        public Map<Integer, Object> remap(final Map<Integer, Object> source) {
            final Map<Integer, Object> result = new HashMap<>();
            for (final Map.Entry<Integer, Object> entry : source.entrySet()) {
                // Keys with no recorded old id, such as ids issued for a non-positive previous id,
                // all map to the null key, and later ones overwrite earlier ones.
                result.put(idMap.get(entry.getKey()), entry.getValue());
            }
            return result;
        }
    }
}
