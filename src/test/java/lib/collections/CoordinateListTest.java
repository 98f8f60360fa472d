package lib.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateListTest {
    @Test
    public void growsPastItsCapacityAndShiftsOnRemoval() {
        CoordinateList list = new CoordinateList(2);
        for (int i = 0; i < 1000; i++) {
            list.add(i);
        }
        assertEquals(1000, list.size());
        assertEquals(999, list.get(999), 0);
        list.removeAt(0);
        assertEquals(1, list.get(0), 0);
        assertArrayEquals(new double[] {2, 3}, list.subList(1, 3).toArray(), 0);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void readingPastTheEndFails() {
        CoordinateList list = new CoordinateList(10);
        list.add(1);
        list.get(1);
    }
}
