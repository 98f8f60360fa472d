/*
 * Gathers stateless helpers used across the plan code: numbers and colours as file text,
 * null-tolerant text tests, epsilon comparisons, vector and angle maths, and projections and
 * crossings of lines, segments and circles. Parsers never throw; they fall back to 0 or the
 * caller's default. Segment routines write into a caller's Vector3 or array and report success as
 * a boolean. Their overloads allocate the result or fix the bounding flags.
 */
package app.core;

import app.drawing.ItemPainter;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.PointSource;
import app.floorplan.edge.Vector3;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers: number and colour text of the plan file, text tests, tolerance tests, vector
 * and segment maths. Segment parameters run from 0 at the start to 1 at the end; a flag that
 * bounds a segment (at one end, or both) rejects parameters past that end by more than the
 * tolerance, which is given in the same parameter units.
 */
public final class Geometry {

    /**
     * An absolute bound for isZero. Scaled by the vector lengths, it bounds the sine of the angle
     * for isParallel.
     */
    private static final double EPSILON = 1e-6;
    /**
     * Six decimal places when formatting.
     */
    private static final double DEFAULT_SCALE = 1e6;

    // region numbers and colours as text

    /** Blank or unreadable text reads as 0. */
    public static double parseDouble(String text) {
        try {
            // Surrounding spaces are ignored: " 2.5 " reads as 2.5, and "abc" as 0.
            return isBlank(text) ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(String text) {
        return parseInt(text, 0);
    }

    public static int parseInt(String text, int defaultValue) {
        // Unlike parseDouble, the fallback is the caller's value, for blank text too.
        try {
            return isBlank(text) ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Hexadecimal colour as written by {@link #formatColor}; blank or unreadable text gives the default. */
    public static int parseColor(String text, int defaultValue) {
        try {
            // Parsed as a long and narrowed, so eight digits with alpha, such as "ff336699", keep
            // their bits and give a negative int.
            return isBlank(text) ? defaultValue : (int) Long.parseLong(text.trim(), 16);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Comma-separated numbers; null for blank text. */
    public static double[] parseDoubles(String text) {
        if (isBlank(text)) {
            return null;
        }
        // Each part goes through parseDouble, so "1,x,3" gives {1, 0, 3}; String.split drops
        // trailing empty parts, so "1,2," gives two values.
        String[] parts = text.split(",");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = parseDouble(parts[i]);
        }
        return values;
    }

    public static String joinDoubles(double[] values, boolean trim) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            // trim is passed on to formatNumber; without it every value is written with all six
            // decimals, as in "1.500000".
            builder.append(formatNumber(values[i], trim));
        }
        return builder.toString();
    }

    public static String formatDouble(double value) {
        return formatNumber(value, true);
    }

    public static String formatNumber(double value, boolean trim) {
        return formatBounded(value, trim, DEFAULT_SCALE);
    }

    /**
     * Rounds to a multiple of 1/scale (scale a power of ten) and writes the digits without an
     * exponent; trim drops trailing zeros, otherwise every decimal place is written.
     */
    public static String formatBounded(double value, boolean trim, double scale) {
        if (!isValid(value)) {
            // NaN and infinities are written as Java prints them.
            return String.valueOf(value);
        }
        // BigDecimal(double) takes the exact binary value before rounding half up to log10(scale)
        // places. With the default scale, 0.1 becomes 0.100000, trimmed to "0.1"; toPlainString
        // keeps 100 as "100" after stripping zeros.
        BigDecimal number = new BigDecimal(value).setScale((int) Math.round(Math.log10(scale)), RoundingMode.HALF_UP);
        if (trim) {
            number = number.stripTrailingZeros();
        }
        return number.toPlainString();
    }

    public static String formatInt(int value) {
        return Integer.toString(value);
    }

    /** Six hexadecimal digits of the RGB part. */
    public static String formatColor(int color) {
        // Setting bit 24 forces seven hex digits, and dropping the first keeps the leading zeros:
        // 0xff becomes "10000ff", then "0000ff". Any alpha bits are masked off first.
        return Integer.toHexString(color & 0xffffff | 0x1000000).substring(1);
    }

    // endregion

    // region text

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean sameText(String a, String b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    public static String truncate(String text, int maxLength, boolean ellipsis) {
        if (text.length() <= maxLength) {
            return text;
        }
        // With the ellipsis the result is one character longer than maxLength; text must not be
        // null.
        return text.substring(0, maxLength) + (ellipsis ? "\u2026" : "");
    }

    /** Index of the table value nearest to the value (option pickers show it); the first on a tie. */
    public static int indexOf(int[] values, int value) {
        // An empty table also returns 0. With {10, 20, 30}, 24 gives 1, and so does 25, since only
        // a strictly nearer value wins.
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    /** Index of the table value nearest to the value; the first one on a tie. */
    public static int nearestIndex(double[] values, double value) {
        // Same rule as indexOf; a NaN value never compares nearer, so it returns 0.
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    // endregion

    // region tolerance

    public static boolean isZero(double value) {
        // Absolute, not relative to the size of the numbers compared.
        return Math.abs(value) < EPSILON;
    }

    /** Neither NaN nor infinite. */
    public static boolean isValid(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /** Whether the value lies between a and b, ends included, in either order. */
    public static boolean isBetween(double value, double a, double b) {
        // isBetween(5, 10, 0) is true; NaN is never between.
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    /** Whether (x, y) lies in the rectangle with the corners (x1, y1) and (x2, y2). */
    public static boolean isInRange(double x1, double y1, double x2, double y2, double x, double y) {
        return isBetween(x, x1, x2) && isBetween(y, y1, y2);
    }

    /**
     * Squared distance within which two nearly parallel edges of the given combined length count
     * as touching: a twentieth of that length, squared.
     */
    public static double toleranceFor(double scale) {
        // A combined length of 100 gives 25, a distance of 5.
        return scale * scale / 400;
    }

    // endregion

    // region vectors

    public static double length(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double lengthSquared(double dx, double dy) {
        return dx * dx + dy * dy;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return length(x2 - x1, y2 - y1);
    }

    public static double distance(PointSource a, PointSource b) {
        return distance(a.getX(), a.getY(), b.getX(), b.getY());
    }

    public static double distanceSquared(double x1, double y1, double x2, double y2) {
        return lengthSquared(x2 - x1, y2 - y1);
    }

    public static double distanceSquared(PointSource a, PointSource b) {
        return distanceSquared(a.getX(), a.getY(), b.getX(), b.getY());
    }

    public static double angleOf(double dx, double dy) {
        return Math.atan2(dy, dx);
    }

    /** a - b, wrapped into (-pi, pi]. */
    public static double angleDelta(double a, double b) {
        // Java's % keeps the sign of a - b, so the remainder lies within one turn either way and
        // one correction brings it into range: 350 degrees minus 10 degrees gives -20 degrees.
        double delta = (a - b) % (2 * Math.PI);
        if (delta > Math.PI) {
            delta -= 2 * Math.PI;
        } else if (delta <= -Math.PI) {
            delta += 2 * Math.PI;
        }
        return delta;
    }

    public static double angularDistance(double a, double b) {
        return Math.abs(angleDelta(a, b));
    }

    /** The angle halfway from a to b along the shorter way round. */
    public static double midAngle(double a, double b) {
        // Not normalised: from 350 degrees to 10 degrees it returns 360 degrees.
        return a + angleDelta(b, a) / 2;
    }

    /** Cosine of the angle at (x2, y2) between the directions to (x1, y1) and to (x3, y3). */
    public static double cosineBetween(double x1, double y1, double x2, double y2, double x3, double y3) {
        double ax = x1 - x2;
        double ay = y1 - y2;
        double bx = x3 - x2;
        double by = y3 - y2;
        // A zero-length leg gives 0/0, so NaN.
        return (ax * bx + ay * by) / (length(ax, ay) * length(bx, by));
    }

    /** Whether the two vectors point into the same half-plane (positive dot product). */
    public static boolean isAhead(double ax, double ay, double bx, double by) {
        // Perpendicular vectors, with a zero dot product, are not ahead.
        return ax * bx + ay * by > 0;
    }

    /** Parallel or opposite directions; a zero vector counts as parallel to any. */
    public static boolean isParallel(double ax, double ay, double bx, double by) {
        // Compares the cross product with the product of the lengths, so the test is on the sine
        // of the angle between them, whatever their lengths.
        return Math.abs(ax * by - ay * bx) <= EPSILON * length(ax, ay) * length(bx, by);
    }

    /** Cross product of (x2, y2) - (x1, y1) and (x3, y3) - (x1, y1). */
    public static double cross(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Twice the signed area of the triangle; positive when the turn from the first to the
        // second direction is counter-clockwise with y up.
        return (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    }

    /** Whether (x, y) lies left of the direction from (x1, y1) to (x2, y2) (positive cross product). */
    public static boolean isLeftOf(double x1, double y1, double x2, double y2, double x, double y) {
        // In a y-down frame the same sign puts the point to the right as drawn.
        return cross(x1, y1, x2, y2, x, y) > 0;
    }

    /** Rotates point[0], point[1] in place about (cx, cy). */
    public static void rotate(double[] point, double cx, double cy, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double dx = point[0] - cx;
        double dy = point[1] - cy;
        // Positive angles turn from +x towards +y.
        point[0] = cx + dx * cos - dy * sin;
        point[1] = cy + dx * sin + dy * cos;
    }

    // endregion

    // region lines and segments

    /** Distance from (x, y) to the unbounded line through (x1, y1) and (x2, y2). */
    public static double distanceToLine(double x, double y, double x1, double y1, double x2, double y2) {
        // When both line points coincide the result is 0/0, NaN.
        return Math.abs(cross(x1, y1, x2, y2, x, y)) / distance(x1, y1, x2, y2);
    }

    public static double distanceToSegment(double x, double y, double x1, double y1, double x2, double y2) {
        // The distance to the nearest point of the segment, ends included, not to the line.
        return projectOntoSegment(x, y, x1, y1, x2, y2, new Vector3(0, 0));
    }

    public static double distanceToSegmentSquared(double x, double y, double x1, double y1, double x2, double y2) {
        Vector3 foot = new Vector3(0, 0);
        projectOntoSegment(x, y, x1, y1, x2, y2, foot);
        // The clamped projection leaves the squared distance to the nearest segment point in
        // originZ.
        return foot.originZ;
    }

    /**
     * Foot of the perpendicular from (x, y) on the line through (x1, y1) and (x2, y2): out gets
     * the foot, its squared distance from (x, y) as originZ and its parameter as weight. Returns
     * false when segment is set and the foot lies outside the segment shrunk at both ends by the
     * tolerance (a negative tolerance stretches it).
     */
    public static boolean projectOntoSegment(double x, double y, double x1, double y1, double x2, double y2,
                                             double tolerance, boolean segment, Vector3 out) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSquared = lengthSquared(dx, dy);
        // A zero-length segment puts every foot at its start, with t 0.
        double t = lengthSquared == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / lengthSquared;
        setFoot(out, x, y, x1 + t * dx, y1 + t * dy, t);
        // With tolerance 0.1 only t from 0.1 to 0.9 passes; t is not clamped, so the foot may lie
        // off the segment.
        return !segment || t >= tolerance && t <= 1 - tolerance;
    }

    public static boolean projectOntoSegment(double x, double y, double x1, double y1, double x2, double y2,
                                             boolean segment, Vector3 out) {
        return projectOntoSegment(x, y, x1, y1, x2, y2, 0, segment, out);
    }

    /** Like the bounded projection, with each end of the segment bounded on its own. */
    public static boolean projectOntoSegment(double x, double y, double x1, double y1, double x2, double y2,
                                             boolean boundStart, boolean boundEnd, Vector3 out) {
        projectOntoSegment(x, y, x1, y1, x2, y2, false, out);
        // These bounds are exact, with no tolerance: t below 0 is before the start, and above 1
        // past the end.
        return !(boundStart && out.weight < 0) && !(boundEnd && out.weight > 1);
    }

    /** The projection in a new vector, or null where the bounded projection fails. */
    public static Vector3 projectOntoSegment(double x, double y, double x1, double y1, double x2, double y2,
                                             boolean segment) {
        Vector3 out = new Vector3(0, 0);
        // The foot is returned only when it lies within the segment, or always when segment is
        // false.
        return projectOntoSegment(x, y, x1, y1, x2, y2, segment, out) ? out : null;
    }

    /** Nearest point of the segment, clamped to its ends; returns its distance from (x, y). */
    public static double projectOntoSegment(double x, double y, double x1, double y1, double x2, double y2,
                                            Vector3 out) {
        projectOntoSegment(x, y, x1, y1, x2, y2, false, out);
        // The unbounded parameter is clamped to [0, 1], and the foot and distance are recomputed
        // at the clamped point.
        double t = Math.max(0, Math.min(1, out.weight));
        setFoot(out, x, y, x1 + t * (x2 - x1), y1 + t * (y2 - y1), t);
        return Math.sqrt(out.originZ);
    }

    private static void setFoot(Vector3 out, double x, double y, double footX, double footY, double t) {
        out.setXYZ(footX, footY, distanceSquared(x, y, footX, footY));
        out.weight = t;
    }

    /**
     * Crossing of the line through (x1, y1), (x2, y2) with the line through (x3, y3), (x4, y4),
     * written to out[0], out[1]. Returns false for parallel lines, or when the crossing lies past
     * a bounded end of either segment by more than the tolerance.
     */
    public static boolean intersectSegments(double[] out, double x1, double y1, double x2, double y2,
                                            double x3, double y3, double x4, double y4,
                                            boolean boundStart1, boolean boundEnd1,
                                            boolean boundStart2, boolean boundEnd2, double tolerance) {
        double dx1 = x2 - x1;
        double dy1 = y2 - y1;
        double dx2 = x4 - x3;
        double dy2 = y4 - y3;
        if (isParallel(dx1, dy1, dx2, dy2)) {
            return false;
        }
        // The denominator is the cross product of the directions, non-zero once the parallel test
        // passes; t runs along the first segment and u along the second. For (0,0)-(2,0) against
        // (1,-1)-(1,1) it is 4, t and u are 0.5, and the crossing is (1,0).
        double denominator = dx1 * dy2 - dy1 * dx2;
        double t = ((x3 - x1) * dy2 - (y3 - y1) * dx2) / denominator;
        double u = ((x3 - x1) * dy1 - (y3 - y1) * dx1) / denominator;
        out[0] = x1 + t * dx1;
        out[1] = y1 + t * dy1;
        // The point is written even when the bounds reject it.
        return !(boundStart1 && t < -tolerance || boundEnd1 && t > 1 + tolerance
                || boundStart2 && u < -tolerance || boundEnd2 && u > 1 + tolerance);
    }

    public static boolean intersectSegments(double[] out, double x1, double y1, double x2, double y2,
                                            double x3, double y3, double x4, double y4,
                                            boolean segment1, boolean segment2, double tolerance) {
        // A single flag per segment bounds both of its ends.
        return intersectSegments(out, x1, y1, x2, y2, x3, y3, x4, y4, segment1, segment1, segment2, segment2, tolerance);
    }

    public static boolean intersectSegments(double[] out, double x1, double y1, double x2, double y2,
                                            double x3, double y3, double x4, double y4,
                                            boolean segments, double tolerance) {
        return intersectSegments(out, x1, y1, x2, y2, x3, y3, x4, y4, segments, segments, tolerance);
    }

    /** The crossing in a new array, or null. */
    public static double[] intersectSegments(double x1, double y1, double x2, double y2,
                                             double x3, double y3, double x4, double y4,
                                             boolean segments, double tolerance) {
        double[] out = new double[2];
        return intersectSegments(out, x1, y1, x2, y2, x3, y3, x4, y4, segments, tolerance) ? out : null;
    }

    /**
     * Crossing points of the circle of radius r1 about (x1, y1) with the circle of radius r2
     * about (x2, y2), as {xa, ya, xb, yb}. hit[0] is -1 when the circles do not meet (null is
     * returned), 1 when they coincide (null), otherwise 0.
     */
    public static double[] segmentIntersection(double x1, double y1, double r1, double x2, double y2, double r2,
                                               int[] hit) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double d = length(dx, dy);
        if (isZero(d)) {
            // Same centre: equal radii coincide everywhere (1), otherwise they never meet (-1).
            hit[0] = isZero(r1 - r2) ? 1 : -1;
            return null;
        }
        // a is the distance from the first centre, along the line of centres, to the chord joining
        // the crossings, and h is half that chord. Centres (0,0) and (6,0) with radii 5 and 5 give
        // a = 3 and h = 4, so the crossings are (3,4) and (3,-4).
        double a = (r1 * r1 - r2 * r2 + d * d) / (2 * d);
        double h2 = r1 * r1 - a * a;
        // Too far apart, or one circle inside the other; touching circles give h 0 and the same
        // point twice.
        if (d > r1 + r2 || d < Math.abs(r1 - r2) || h2 < 0) {
            hit[0] = -1;
            return null;
        }
        hit[0] = 0;
        double h = Math.sqrt(h2);
        double mx = x1 + dx * a / d;
        double my = y1 + dy * a / d;
        // The two crossings lie either side of the line of centres, offset by h along its normal
        // (-dy, dx)/d.
        return new double[]{mx - dy * h / d, my + dx * h / d, mx + dy * h / d, my - dx * h / d};
    }

    /** Even-odd test of the point against the polygon x0, y0, x1, y1, ... */
    public static boolean isInPolygon(double[] coords, double x, double y) {
        boolean inside = false;
        // j starts at the last vertex so that the closing edge is tested. The straddle test
        // excludes horizontal edges, so the division never sees yj equal to yi. An empty array
        // gives false.
        for (int i = 0, j = coords.length - 2; i < coords.length; j = i, i += 2) {
            double xi = coords[i];
            double yi = coords[i + 1];
            double xj = coords[j];
            double yj = coords[j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Like {@link #isInPolygon}, for corner objects read through the extractor. */
    public static boolean containsPolygonPoint(Iterable<?> corners, PointSource.PointExtractor extractor,
                                               double x, double y) {
        double[] point = new double[2];
        double[] coords = new double[16];
        int size = 0;
        for (Object corner : corners) {
            if (size == coords.length) {
                // The buffer doubles when full, and the final copy trims it to the corners read.
                coords = Arrays.copyOf(coords, size * 2);
            }
            extractor.readInto(corner, point);
            coords[size++] = point[0];
            coords[size++] = point[1];
        }
        // Corners are copied into a flat array so that the even-odd test runs unchanged.
        return isInPolygon(Arrays.copyOf(coords, size), x, y);
    }

    /**
     * Area of the top cap, of height h, of the half-ellipse with the horizontal semi-axis a and
     * the vertical semi-axis b.
     */
    public static double segmentArea(double a, double b, double h) {
        // d is the scaled distance from the centre to the cap's chord, and the bracket is the unit
        // circle's segment area stretched by a*b. h = b gives pi*a*b/2, h = 2b gives the whole
        // ellipse, pi*a*b, and h beyond 2b gives NaN.
        double d = 1 - h / b;
        return a * b * (Math.acos(d) - d * Math.sqrt(1 - d * d));
    }

    /** The painters of all the items, in order. */
    public static ItemPainter[] toSelection(Editable2... items) {
        List<ItemPainter> painters = new ArrayList<>();
        for (Editable2 item : items) {
            ItemPainter[] catalog = item.getCatalog();
            // Items with no catalog add nothing.
            if (catalog != null) {
                Collections.addAll(painters, catalog);
            }
        }
        return painters.toArray(new ItemPainter[0]);
    }

    // endregion
}
