/*
 * Triangulates floor outlines with Triangulator and checks that the triangles' total area is the
 * outer square's 100 less the hole's area.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TriangulatorTest {
    /** The area the triangles cover; with a square hole given, no triangle's centre lies in it. */
    private static double coveredArea(double[] xy, double... square) {
        // The result is read as three vertex indices per triangle, each pointing at an x,y pair in
        // xy.
        int[] t = new Triangulator().triangulate(xy, new int[] {4}, 2).toArray();
        double area = 0;
        for (int i = 0; i < t.length; i += 3) {
            double ax = xy[t[i] * 2], ay = xy[t[i] * 2 + 1];
            double bx = xy[t[i + 1] * 2], by = xy[t[i + 1] * 2 + 1];
            double cx = xy[t[i + 2] * 2], cy = xy[t[i + 2] * 2 + 1];
            // Half the absolute cross product gives each triangle's area whatever its winding.
            area += Math.abs((bx - ax) * (cy - ay) - (cx - ax) * (by - ay)) / 2;
            double mx = (ax + bx + cx) / 3, my = (ay + by + cy) / 3;
            assertFalse(square.length > 0 && mx > square[0] && mx < square[1] && my > square[0] && my < square[1]);
        }
        return area;
    }

    @Test
    public void floorWithAHoleIsCoveredByTrianglesAroundIt() {
        // The 2 by 2 hole leaves 100 - 4 = 96.
        assertEquals(96, coveredArea(new double[] {0, 0, 10, 0, 10, 10, 0, 10, 4, 4, 6, 4, 6, 6, 4, 6}, 4, 6), 1e-9);
        // a hole near the left side whose rightmost corner is its upper one: the bridge must not cross it
        assertEquals(99, coveredArea(new double[] {0, 0, 10, 0, 10, 10, 0, 10, 1, 1, 1, 3, 2, 3}), 1e-9);
    }
}
