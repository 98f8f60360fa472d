package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import lib.collections.IntList;
import org.junit.Test;

public class TriangulatorTest {
    @Test
    public void floorWithAHoleIsCoveredByTrianglesAroundIt() {
        double[] xy = {0, 0, 10, 0, 10, 10, 0, 10, 4, 4, 6, 4, 6, 6, 4, 6};
        int[] t = new Triangulator().triangulate(xy, new int[] {4}, 2).toArray();
        double area = 0;
        for (int i = 0; i < t.length; i += 3) {
            double ax = xy[t[i] * 2], ay = xy[t[i] * 2 + 1];
            double bx = xy[t[i + 1] * 2], by = xy[t[i + 1] * 2 + 1];
            double cx = xy[t[i + 2] * 2], cy = xy[t[i + 2] * 2 + 1];
            area += Math.abs((bx - ax) * (cy - ay) - (cx - ax) * (by - ay)) / 2;
            double mx = (ax + bx + cx) / 3, my = (ay + by + cy) / 3;
            assertFalse(mx > 4 && mx < 6 && my > 4 && my < 6);
        }
        assertEquals(96, area, 1e-9);
    }
}
