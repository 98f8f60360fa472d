/*
 * Keeps doubles in an array whose first size slots are live, so indexes past size are refused even
 * when the array is larger. add and addAll grow the array through ensureCapacity, and addAll and
 * subList move values with System.arraycopy. subList returns an independent list sized exactly to
 * the range.
 */
package lib.collections;

import java.util.Arrays;

/**
 * Growable list of doubles, mostly x,y coordinate pairs stored one after the other.
 */
public class CoordinateList {
    private double[] data;
    private int size;

    public CoordinateList() {
        this(10);
    }

    public CoordinateList(int capacity) {
        data = new double[capacity];
    }

    public void add(double value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    public void addAll(CoordinateList other) {
        // Reserving room for both lists at once grows the array at most once: with length 10 and
        // 50 values needed it becomes max(50, 22) = 50.
        ensureCapacity(size + other.size);
        System.arraycopy(other.data, 0, data, size, other.size);
        size += other.size;
    }

    public double get(int index) {
        checkIndex(index);
        return data[index];
    }

    public void set(int index, double value) {
        checkIndex(index);
        data[index] = value;
    }

    public void removeAt(int index) {
        checkIndex(index);
        // Shifts every value after index one place left; the old last slot keeps its value but now
        // lies outside size.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    /** A copy of the values from (inclusive) to (exclusive). */
    public CoordinateList subList(int from, int to) {
        // from equal to to passes the check and yields an empty list.
        if (from < 0 || to > size || from > to) {
            throw new IndexOutOfBoundsException("from " + from + ", to " + to + ", size " + size);
        }
        CoordinateList result = new CoordinateList(to - from);
        System.arraycopy(data, from, result.data, 0, to - from);
        result.size = to - from;
        return result;
    }

    public double[] toArray() {
        return Arrays.copyOf(data, size);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Only resets the count; the array keeps its capacity and old values, which get can no
        // longer reach.
        size = 0;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2 + 2));
        }
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }
}
