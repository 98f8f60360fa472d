/*
 * Converts between double model coordinates and the fixed-point long points used by the Clipper
 * polygon library, and wraps its union, difference and intersection operations, all with non-zero
 * fill, plus polygon offsetting. Callers build or pass a Clipper, add subject and clip paths, and
 * receive Paths or a PolyTree; helpers then draw results into a PathCommand, extend a BoundingBox
 * or produce flat coordinate lists. makePoint and makeVertex pack an integer id into a point's Z
 * value.
 */
package app.core;

import app.drawing.BoundingBox;
import app.export.dxf.PathCommand;
import app.floorplan.edge.Vector3;
import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyTree;
import de.lighti.clipper.Point.LongPoint;
import lib.collections.CoordinateList;

import java.util.List;

import static de.lighti.clipper.Clipper.ClipType.DIFFERENCE;
import static de.lighti.clipper.Clipper.ClipType.INTERSECTION;
import static de.lighti.clipper.Clipper.ClipType.UNION;
import static de.lighti.clipper.Clipper.PolyFillType.NON_ZERO;
import static de.lighti.clipper.Clipper.PolyType.CLIP;
import static de.lighti.clipper.Clipper.PolyType.SUBJECT;

// Coordinates are stored as fixed-point integers scaled by 10000.
public final class PolygonUtils {
    /**
     * Extends the box by every vertex after converting it back to model units.
     */
    public static void forEachPoint(Path p, BoundingBox b) {
        for (LongPoint n : p) {
            b.extend(unscale(n.getX()), unscale(n.getY()));
        }
    }

    public static boolean filterInto(Clipper clipper, Path path, Clipper.PolyType clipType, List<Path> out) {
        // Paths of two or fewer points are never offered to the clipper because of
        // short-circuiting; those and any the clipper rejects go to out. Returns true only when
        // the path was added, so a two-point path lands in out and yields false.
        boolean removeNull = path.size() <= 2 || !clipper.addPath(path, clipType, true);
        if (removeNull) {
            out.add(path);
        }
        return !removeNull;
    }

    public static boolean filterAllInto(Clipper clipper, Paths paths, Clipper.PolyType clipType, List<Path> out) {
        boolean filtered = false;
        for (Path p : paths) {
            // The non-short-circuit |= processes every path; the result is true if at least one
            // was added.
            filtered |= filterInto(clipper, p, clipType, out);
        }
        return filtered;
    }


    static void drawPoint(PathCommand out, LongPoint p) {
        // Every vertex is issued as a move, and drawPolygon closes the sequence afterwards.
        out.move(unscale(p.getX()), unscale(p.getY()));
    }

    public static double unscaleArea(double area) {
        // Areas carry the scale squared, so it is divided twice: 1e8 becomes 1.0.
        return unscale(unscale(area));
    }

    public static Paths inflatePolygon(de.lighti.clipper.ClipperOffset clipper, double distance) {
        Paths result = new Paths();
        // Distance is given in model units and scaled to match; the paths must already be added to
        // the offsetter.
        clipper.execute(result, distance * 10000.0);
        return result;
    }

    public static Paths bufferPolygon(Paths paths, double distance) {
        Paths result = new Paths();
        // Miter limit 2 and arc tolerance 0.25, in the order the library's ClipperOffset
        // constructor takes them; the paths are offset as closed polygons with miter joins.
        de.lighti.clipper.ClipperOffset clipper = new de.lighti.clipper.ClipperOffset(2, 0.25);
(clipper).addPaths(paths, Clipper.JoinType.MITER, Clipper.EndType.CLOSED_POLYGON);
        clipper.execute(result, distance * 10000.0);
        return result;
    }

    public static Paths differenceOf(Clipper clipper) {
        Paths paths = new Paths();
        // Runs on whatever subject and clip paths the caller has already added.
        clipper.execute(Clipper.ClipType.DIFFERENCE, paths, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return paths;
    }

    public static PolyTree subtractPath(Path path, Paths clip) {
        // The single path is the subject and every clip path is subtracted from it; the PolyTree
        // result keeps the nesting of holes.
        Clipper clipper = new DefaultClipper(0);
(clipper).addPath(path, Clipper.PolyType.SUBJECT, true);
(clipper).addPaths(clip, CLIP, true);
        PolyTree result = new PolyTree();
        clipper.execute(DIFFERENCE, result,
                Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    public static PolyTree subtract(Paths a, Paths b) {
        Clipper clipper = new DefaultClipper(0);
(clipper).addPaths(a, Clipper.PolyType.SUBJECT, true);
(clipper).addPaths(b == null ? new Paths() : b, Clipper.PolyType.CLIP, true);
        PolyTree result = new PolyTree();
        clipper.execute(DIFFERENCE, result,
                Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    public static Paths subtractIfNonEmpty(Paths a, Paths b) {
        // Returns a itself, not a new Paths, when b is null or empty or a is empty, so a caller
        // that changes the result also changes a.
        if (b != null && !b.isEmpty() && !a.isEmpty()) {
            Clipper clipper = new DefaultClipper(0);
(clipper).addPaths(a, SUBJECT, true);
(clipper).addPaths(b, CLIP, true);
            Paths result = new Paths();
(clipper).execute(DIFFERENCE, result,
                    Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
            return result;
        } else {
            return a;
        }
    }

    public static LongPoint makePoint(double x, double y, int id) {
        // Z stores id * 2 in the low 32 bits, the same as makeVertex with coordinate 0.
        return new LongPoint(toFixed(x), toFixed(y), (id * 2) & 0xffffffffL);
    }

    public static PolyTree intersectClipped(Paths a, Paths b, Paths intersectTo) {
        // Returns null when a or intersectTo is empty, and also below when subtracting b leaves
        // nothing of a.
        if (a.isEmpty() || intersectTo.isEmpty()) {
            return null;
        }
        Clipper clipper = new DefaultClipper(0);
        if (b != null && !b.isEmpty()) {
            Paths subtracted = new Paths();
(clipper).addPaths(a, SUBJECT, true);
(clipper).addPaths(b, CLIP, true);
(clipper).execute(DIFFERENCE, subtracted,
                    Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
(clipper).clear();
            // Only the local is rebound; the caller's Paths is not changed.
            a = subtracted;
        }
        if (a.isEmpty()) {
            return null;
        }
(clipper).addPaths(a, SUBJECT, true);
(clipper).addPaths(intersectTo, CLIP, true);
        PolyTree result = new PolyTree();
        clipper.execute(INTERSECTION, result,
                Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        return result;
    }

    /**
     * out needs at least two elements; Z is written only when there is room for a third.
     */
    public static void toDoubles(LongPoint p, double[] out) {
        out[0] = unscale(p.getX());
        out[1] = unscale(p.getY());
        if (out.length >= 3) {
            out[2] = unscale(p.getZ());
        }
    }

    public static boolean isTooLarge(LongPoint p) {
        // Since the 2^62 test implies the 2^30 test for the same coordinate, this is in effect
        // true only when x or y, or its negation, exceeds 2^62 - 1.
        return (p.getX() > (1L << 30) - 1 || p.getY() > (1L << 30) - 1
                || -p.getX() > (1L << 30) - 1 || -p.getY() > (1L << 30) - 1)
                && (p.getX() > (1L << 62) - 1 || p.getY() > (1L << 62) - 1
                || -p.getX() > (1L << 62) - 1 || -p.getY() > (1L << 62) - 1);
    }

    public static double unscale(double value) {
        return value / 10000.0;
    }

    public static LongPoint toPoint(double x, double y) {
        // Math.round sends halves up, so 0.00005 becomes 1 fixed unit.
        return new LongPoint(Math.round(x * 10000.0), Math.round(y * 10000.0));
    }

    public static LongPoint fromPoint(Vector3 p) {
        // Uses only originX and originY of the vector.
        return new LongPoint(Math.round(p.originX * 10000.0), Math.round(p.originY * 10000.0));
    }

    public static CoordinateList toCoordinates(List<LongPoint> points) {
        // Produces a flat list of x, y pairs in point order, sized for two values per point.
        CoordinateList result = new CoordinateList(points.size() * 2);
        for (LongPoint point : points) {
            result.add(unscale(point.getX()));
            result.add(unscale(point.getY()));
        }
        return result;
    }

    public static void removeTooLarge(Path path) {
        for (int i = 0; i < path.size();) {
            // The index advances only when a point is kept, because a removal shifts the next
            // point into position i.
            if (isTooLarge(path.get(i))) {
                path.remove(i);
            } else {
                ++i;
            }
        }
    }

    /** Turns the path to positive (counter-clockwise) orientation. */
    public static void orient(Path path) {
        if (!path.orientation()) {
            path.reverse();
        }
    }

    public static void drawPolygon(PathCommand out, Path pp) {
        for (LongPoint p : pp) {
            drawPoint(out, p);
        }
        out.close();
    }

    public static void drawPolygons(PathCommand out, Paths pp) {
        // Clears out first, so the drawing replaces any earlier content; each path is then drawn
        // and closed in turn.
        out.clear();
        for (Path p : pp) {
            drawPolygon(out, p);
        }
    }

    public static LongPoint makeVertex(double x, double y, int id, int coordinate) {
        // Z encodes id and coordinate 0 to 3 as 2id, 2id+1, -2id and -2id-1, and any other
        // coordinate acts like 0. Masking to 32 bits turns negatives into large positive values:
        // id 3 with coordinate 2 gives -6, stored as 4294967290.
        id *= 2;
        switch (coordinate) {
            case 1:
                id += 1;
                break;
            case 2:
                id = -id;
                break;
            case 3:
                id = -id - 1;
                break;
        }
        return new LongPoint(toFixed(x), toFixed(y), id & 0xffffffffL);
    }

    public static double fromFixed(long l) {
        // The same scale as unscale, applied to a raw long.
        return l / 10000.0;
    }

    public static long toFixed(double d) {
        return Math.round(d * 10000.0);
    }

    public static Paths unionAll(Clipper clipper) {
        Paths result = new Paths();
        // Unions all paths the caller added; with non-zero fill, overlapping polygons of the same
        // winding merge into one.
        clipper.execute(UNION, result, NON_ZERO, NON_ZERO);
        return result;
    }
}
