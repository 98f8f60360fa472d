/*
 * Builds a visibility polygon. From a viewpoint it shoots rays toward every wall endpoint and
 * slightly to either side of it, keeps the nearest wall each ray meets, and returns those hit
 * points sorted by angle around the viewpoint. clipBounded adds the four edges of an axis-aligned
 * box to the walls and then runs the same sweep. castRay does the ray–segment intersection for
 * both.
 */
package app.chart.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The part of the plane seen from a point among wall segments, as a polygon ordered by angle
 * around the point. The segments must surround the point, or rays find no hit.
 */
public final class PolygonClipper {

    /**
     * Offset in radians for the two side rays cast beside each endpoint, so a ray that grazes a
     * corner also yields the wall behind it.
     */
    private static final double EPSILON = 1e-4;

    private PolygonClipper() {
    }

    /**
     * Casts a ray at every segment end and just beside it, and keeps the nearest hit of each ray.
     */
    public static List<double[]> clipUnbounded(double[] origin, List<double[][]> segments) {
        // Each segment has two ends and each end casts three rays, so a segment adds at most six
        // points. Rays that hit nothing add none, and duplicate points are kept.
        List<double[]> result = new ArrayList<>(segments.size() * 6);
        for (double[][] segment : segments) {
            for (double[] end : segment) {
                double angle = Math.atan2(end[1] - origin[1], end[0] - origin[0]);
                // For an end at (1, 1) seen from (0, 0) the angle is about 0.7854, so rays go out
                // at about 0.7853, 0.7854 and 0.7855.
                for (double a : new double[] {angle - EPSILON, angle, angle + EPSILON}) {
                    double[] hit = castRay(origin, a, segments);
                    if (hit != null) {
                        result.add(hit);
                    }
                }
            }
        }
        Collections.sort(result, new Comparator<double[]>() {
            @Override
            public int compare(double[] p, double[] q) {
                // atan2 yields angles in -π..π, so the list starts just past the negative x
                // direction and runs in increasing angle.
                return Double.compare(Math.atan2(p[1] - origin[1], p[0] - origin[0]), Math.atan2(q[1] - origin[1], q[0] - origin[0]));
            }
        });
        return result;
    }

    /**
     * As clipUnbounded, limited to the box from min to max.
     */
    public static List<double[]> clipBounded(double[] origin, List<double[][]> segments, double[] min, double[] max) {
        // Works on a copy so the caller's list is not extended by the four box edges.
        List<double[][]> bounded = new ArrayList<>(segments);
        double[] a = {min[0], min[1]}, b = {max[0], min[1]}, c = {max[0], max[1]}, d = {min[0], max[1]};
        bounded.add(new double[][] {a, b});
        bounded.add(new double[][] {b, c});
        bounded.add(new double[][] {c, d});
        bounded.add(new double[][] {d, a});
        return clipUnbounded(origin, bounded);
    }

    /**
     * Nearest point where the ray from origin at the angle meets a segment, or null.
     */
    private static double[] castRay(double[] origin, double angle, List<double[][]> segments) {
        // Unit direction, so the ray parameter t below equals the distance from origin.
        double dx = Math.cos(angle);
        double dy = Math.sin(angle);
        double best = Double.MAX_VALUE;
        for (double[][] segment : segments) {
            double ex = segment[1][0] - segment[0][0];
            double ey = segment[1][1] - segment[0][1];
            // Cross product of the ray and segment directions; zero means they are parallel, and
            // such segments, collinear ones included, never count as hit.
            double denominator = dx * ey - dy * ex;
            if (denominator == 0) {
                continue;
            }
            double ox = segment[0][0] - origin[0];
            double oy = segment[0][1] - origin[1];
            // Solving origin + t·d = start + u·e with cross products gives t along the ray and u
            // along the segment; u within 0..1 means the hit lies between the segment ends.
            double t = (ox * ey - oy * ex) / denominator;
            double u = (ox * dy - oy * dx) / denominator;
            if (t >= 0 && u >= 0 && u <= 1 && t < best) {
                best = t;
            }
        }
        // Double.MAX_VALUE means no segment was hit, and clipUnbounded drops the null.
        return best == Double.MAX_VALUE ? null : new double[] {origin[0] + dx * best, origin[1] + dy * best};
    }
}
