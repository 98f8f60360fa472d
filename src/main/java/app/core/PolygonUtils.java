package app.core;

import app.drawing.BoundingBox;
import app.export.dxf.PathCommand;
import app.floorplan.edge.Vector3;
import d.a.a.a_2;
import d.a.a.d_2;
import d.a.a.g;
import d.a.a.h;
import d.a.a.k;
import d.a.a.i.c_2;
import lib.collections.CoordinateList;

import java.util.List;

import static d.a.a.a_2.a_3.DIFFERENCE;
import static d.a.a.a_2.a_3.INTERSECTION;
import static d.a.a.a_2.a_3.UNION;
import static d.a.a.a_2.e_2.NON_ZERO;
import static d.a.a.a_2.f_2.CLIP;
import static d.a.a.a_2.f_2.SUBJECT;

// Coordinates are stored as fixed-point integers scaled by 10000.
public final class PolygonUtils {
    /**
     * Grows the box by every point of the path, converted from fixed point back to doubles.
     */
    public static void forEachPoint(g p, BoundingBox b) {
        for (c_2 n : p) {
            b.extend(unscale(n.j()), unscale(n.k()));
        }
    }

    /**
     * Paths of two or fewer points, or ones the clipper rejects, go to the output list; returns
     * true only when the path was added to the clipper.
     */
    public static boolean filterInto(a_2 clipper, g path, a_2.f_2 clipType, List<g> out) {
        boolean removeNull = path.size() <= 2 || !clipper.a(path, clipType, true);
        if (removeNull) {
            out.add(path);
        }
        return !removeNull;
    }

    public static boolean filterAllInto(a_2 clipper, h paths, a_2.f_2 clipType, List<g> out) {
        boolean filtered = false;
        for (g p : paths) {
            filtered |= filterInto(clipper, p, clipType, out);
        }
        return filtered;
    }


    static void drawPoint(PathCommand out, c_2 p) {
        out.move(unscale(p.j()), unscale(p.k()));
    }

    /**
     * Areas carry the scale twice, so divide by 10000 squared.
     */
    public static double unscaleArea(double area) {
        return unscale(unscale(area));
    }

    /**
     * Distance is given in drawing units and scaled by 10000 to match the fixed-point coordinates.
     */
    public static h inflatePolygon(d.a.a.c_2 clipper, double distance) {
        h result = new h();
        clipper.g(result, distance * 10000.0);
        return result;
    }

    public static h bufferPolygon(h paths, double distance) {
        h result = new h();
        // Offsets with mitered joins on closed polygons; the distance is scaled like the
        // coordinates.
        d.a.a.c_2 clipper = new d.a.a.c_2(2, 0.25);
(clipper).b(paths, a_2.d_2.MITER, a_2.c_2.CLOSED_POLYGON);
        clipper.g(result, distance * 10000.0);
        return result;
    }

    public static h differenceOf(a_2 clipper) {
        h paths = new h();
        clipper.b(a_2.a_3.DIFFERENCE, paths, a_2.e_2.NON_ZERO, a_2.e_2.NON_ZERO);
        return paths;
    }

    /**
     * Subtracts the clip paths from a single subject path using the non-zero fill rule on both
     * sides.
     */
    public static k subtractPath(g path, h clip) {
        a_2 clipper = new d_2(0);
(clipper).a(path, a_2.f_2.SUBJECT, true);
(clipper).c(clip, CLIP, true);
        k result = new k();
        clipper.d(DIFFERENCE, result,
                a_2.e_2.NON_ZERO, a_2.e_2.NON_ZERO);
        return result;
    }

    public static k subtract(h a, h b) {
        a_2 clipper = new d_2(0);
(clipper).c(a, a_2.f_2.SUBJECT, true);
(clipper).c(b == null ? new h() : b, a_2.f_2.CLIP, true);
        k result = new k();
        clipper.d(DIFFERENCE, result,
                a_2.e_2.NON_ZERO, a_2.e_2.NON_ZERO);
        return result;
    }

    /**
     * Skips the clipper when either side is empty and returns the original instance rather than a
     * copy.
     */
    public static h subtractIfNonEmpty(h a, h b) {
        if (b != null && !b.isEmpty() && !a.isEmpty()) {
            a_2 clipper = new d_2(0);
(clipper).c(a, SUBJECT, true);
(clipper).c(b, CLIP, true);
            h result = new h();
(clipper).b(DIFFERENCE, result,
                    a_2.e_2.NON_ZERO, a_2.e_2.NON_ZERO);
            return result;
        } else {
            return a;
        }
    }

    /**
     * Stores the id doubled in the third coordinate, masked to its unsigned 32-bit value.
     */
    public static c_2 makePoint(double x, double y, int id) {
        return new c_2(toFixed(x), toFixed(y), (id * 2) & 0xffffffffL);
    }

    /**
     * Returns null when there is nothing to intersect, including when the subtraction leaves
     * nothing.
     */
    public static k intersectClipped(h a, h b, h intersectTo) {
        if (a.isEmpty() || intersectTo.isEmpty()) {
            return null;
        }
        a_2 clipper = new d_2(0);
        if (b != null && !b.isEmpty()) {
            h subtracted = new h();
(clipper).c(a, SUBJECT, true);
(clipper).c(b, CLIP, true);
(clipper).b(DIFFERENCE, subtracted,
                    a_2.e_2.NON_ZERO, a_2.e_2.NON_ZERO);
(clipper).clear();
            a = subtracted;
        }
        if (a.isEmpty()) {
            return null;
        }
(clipper).c(a, SUBJECT, true);
(clipper).c(intersectTo, CLIP, true);
        k result = new k();
        clipper.d(INTERSECTION, result,
                a_2.e_2.NON_ZERO, a_2.e_2.NON_ZERO);
        return result;
    }

    public static void toDoubles(c_2 p, double[] out) {
        out[0] = unscale(p.j());
        out[1] = unscale(p.k());
        if (out.length >= 3) {
            out[2] = unscale(p.l());
        }
    }

    /**
     * True only when a coordinate exceeds 2^62 - 1 in magnitude; the 2^30 test is implied by the
     * second.
     */
    public static boolean isTooLarge(c_2 p) {
        return (p.j() > (1L << 30) - 1 || p.k() > (1L << 30) - 1
                || -p.j() > (1L << 30) - 1 || -p.k() > (1L << 30) - 1)
                && (p.j() > (1L << 62) - 1 || p.k() > (1L << 62) - 1
                || -p.j() > (1L << 62) - 1 || -p.k() > (1L << 62) - 1);
    }

    public static double unscale(double value) {
        return value / 10000.0;
    }

    public static c_2 toPoint(double x, double y) {
        return new c_2(Math.round(x * 10000.0), Math.round(y * 10000.0));
    }

    public static c_2 fromPoint(Vector3 p) {
        return new c_2(Math.round(p.originX * 10000.0), Math.round(p.originY * 10000.0));
    }

    public static CoordinateList toCoordinates(List<c_2> points) {
        CoordinateList result = new CoordinateList(points.size() * 2);
        for (c_2 point : points) {
            result.add(unscale(point.j()));
            result.add(unscale(point.k()));
        }
        return result;
    }

    /**
     * Index advances only when no point was removed, so a removal never skips the next point.
     */
    public static void removeTooLarge(g path) {
        for (int i = 0; i < path.size();) {
            if (isTooLarge(path.get(i))) {
                path.remove(i);
            } else {
                ++i;
            }
        }
    }

    public static void drawPolygon(PathCommand out, g pp) {
        for (c_2 p : pp) {
            drawPoint(out, p);
        }
        out.close();
    }

    /**
     * Clears the command first, then draws each path as its own closed subpath.
     */
    public static void drawPolygons(PathCommand out, h pp) {
        out.clear();
        for (g p : pp) {
            drawPolygon(out, p);
        }
    }

    /**
     * Packs the coordinate index into the id: for id 3, coordinate 0 gives 6, 1 gives 7, 2 gives
     * -6, 3 gives -7.
     */
    public static c_2 makeVertex(double x, double y, int id, int coordinate) {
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
        return new c_2(toFixed(x), toFixed(y), id & 0xffffffffL);
    }

    public static double fromFixed(long l) {
        return l / 10000.0;
    }

    /**
     * Rounds to the nearest ten-thousandth, e.g. 1.23456 becomes 12346.
     */
    public static long toFixed(double d) {
        return Math.round(d * 10000.0);
    }

    public static h unionAll(a_2 clipper) {
        h result = new h();
        clipper.b(UNION, result, NON_ZERO, NON_ZERO);
        return result;
    }
}
