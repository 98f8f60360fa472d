/*
 * Repeatedly removes the inner point that makes the flattest triangle with its neighbours until
 * the stroke fits the limit. The first and last points are never removed.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Thins a stroke to a number of points by dropping, again and again, the inner point whose
 * triangle with its neighbours has the smallest area (the point that bends the line least).
 */
public final class PointReducer {
    private PointReducer() {
    }

    public static List<double[]> reduce(List<double[]> points, int maxPoints) {
        List<double[]> result = new ArrayList<>(points);
        // At least two points are kept, so a maxPoints below 2 still leaves both ends. A list that
        // is already short enough comes back unchanged in a new list.
        while (result.size() > Math.max(maxPoints, 2)) {
            int weakest = 1;
            double smallest = Double.MAX_VALUE;
            for (int i = 1; i < result.size() - 1; i++) {
                double[] a = result.get(i - 1);
                double[] b = result.get(i);
                double[] c = result.get(i + 1);
                // This is twice the triangle's area, from the cross product; the factor of two
                // doesn't change which point is smallest. For (0,0), (1,0), (2,1) it is 1.
                double area = Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]));
                if (area < smallest) {
                    smallest = area;
                    weakest = i;
                }
            }
            result.remove(weakest);
        }
        return result;
    }
}
