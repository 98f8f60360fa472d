/*
 * Holds ints in an array that grows to twice its length plus two when full; size counts the live
 * prefix, and get and set reject indexes at or past it.
 */
package lib.collections;

import java.util.Arrays;

/**
 * Growable list of ints.
 */
public class IntList {
    private int[] data;
    private int size;

    public IntList() {
        this(10);
    }

    public IntList(int capacity) {
        data = new int[capacity];
    }

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, data.length * 2 + 2);
        }
        data[size++] = value;
    }

    public int get(int index) {
        checkIndex(index);
        return data[index];
    }

    public void set(int index, int value) {
        checkIndex(index);
        data[index] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Leaves the array and its capacity as they are, so later adds overwrite the old values in
        // place.
        size = 0;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }
}
