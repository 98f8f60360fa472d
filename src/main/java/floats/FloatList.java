/*
 * Stores floats in an array that grows when full, with size marking how many leading slots are in
 * use; get and set check the index against size rather than the array length, so spare capacity is
 * never readable.
 */
package floats;

import java.util.Arrays;

/**
 * Growable list of floats.
 */
public class FloatList {
    private float[] data;
    private int size;

    public FloatList() {
        this(10);
    }

    public FloatList(int capacity) {
        data = new float[capacity];
    }

    public void add(float value) {
        if (size == data.length) {
            // Growing to twice plus two means a list made with capacity 0 can still grow: 0
            // becomes 2, then 6, then 14.
            data = Arrays.copyOf(data, data.length * 2 + 2);
        }
        data[size++] = value;
    }

    public float get(int index) {
        checkIndex(index);
        return data[index];
    }

    public void set(int index, float value) {
        checkIndex(index);
        data[index] = value;
    }

    public float[] toArray() {
        return Arrays.copyOf(data, size);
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

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }
}
