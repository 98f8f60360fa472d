/*
 * Holds longs in an array whose live part is the first size slots; add and addAll grow it through
 * ensureCapacity, and the copy constructor starts from another list's live values only.
 */
package lib.collections;

import java.util.Arrays;

/**
 * Growable list of longs.
 */
public class LongList {
    private long[] data;
    private int size;

    public LongList() {
        data = new long[10];
    }

    public LongList(LongList other) {
        // The copy's capacity is exactly the source's size, but at least 1; the first add beyond
        // it grows the array to twice plus two.
        data = Arrays.copyOf(other.data, Math.max(other.size, 1));
        size = other.size;
    }

    public void add(long value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public void addAll(LongList other) {
        ensureCapacity(size + other.size);
        System.arraycopy(other.data, 0, data, size, other.size);
        size += other.size;
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    private void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2 + 2));
        }
    }
}
