/*
 * Triangulates a polygon with holes. The outline is put in counter-clockwise order and each hole
 * in clockwise order. The holes are then spliced into the outline one at a time along a bridge
 * that crosses no edge, and the single ring that is left is cut into ears until three vertices
 * remain. data and stride are kept in fields so the coordinate helpers can read any vertex by
 * index; each call to triangulate replaces them.
 */
package app.core;

import lib.collections.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a polygon with holes into triangles by ear clipping. Vertices are given flat, stride
 * values each (x and y first); the outline comes first and holeIndices gives the vertex at which
 * each hole starts. Each hole is joined to the outline by a bridge to a vertex it can see, so
 * that one ring remains. The result holds three vertex indices per triangle.
 */
public class Triangulator {
    private double[] data;
    private int stride;

    public IntList triangulate(double[] data, int[] holeIndices, int stride) {
        this.data = data;
        this.stride = stride;
        int count = data.length / stride;
        // Without holes the outline runs to the last vertex. Otherwise it ends where the first
        // hole begins, and each hole ends where the next one starts.
        List<Integer> ring = ring(0, holeIndices.length > 0 ? holeIndices[0] : count, true);
        List<List<Integer>> holes = new ArrayList<>();
        for (int h = 0; h < holeIndices.length; h++) {
            holes.add(ring(holeIndices[h], h + 1 < holeIndices.length ? holeIndices[h + 1] : count, false));
        }
        // Holes reaching furthest right are bridged first, so later bridges can run past them.
        holes.sort((a, b) -> Double.compare(x(rightmost(b)), x(rightmost(a))));
        for (int h = 0; h < holes.size(); h++) {
            List<Integer> hole = holes.get(h);
            int m = rightmost(hole);
            // Only the holes not yet spliced are checked for crossings, since the spliced ones are
            // already part of ring.
            int bridge = bridgeTarget(ring, holes.subList(h, holes.size()), m);
            // A vertex used by an earlier bridge appears twice in ring; the last copy is the one
            // taken.
            int at = ring.lastIndexOf(bridge);
            int start = hole.indexOf(m);
            List<Integer> spliced = new ArrayList<>();
            // The loop runs size+1 times, so the hole's start vertex m is added again to close the
            // hole, and then the bridge vertex is repeated to return to the outline. A hole m, p,
            // q bridged to b becomes ..., b, m, p, q, m, b, ... in the ring.
            for (int i = 0; i <= hole.size(); i++) {
                spliced.add(hole.get((start + i) % hole.size()));
            }
            spliced.add(bridge);
            ring.addAll(at + 1, spliced);
        }
        return clipEars(ring);
    }

    private List<Integer> ring(int from, int to, boolean counterClockwise) {
        List<Integer> ring = new ArrayList<>();
        double area = 0;
        // j trails i by one around the ring, starting at the last vertex, so each edge is visited
        // once. The sum is twice the signed area: for (0,0), (1,0), (1,1), (0,1) it gives 2, which
        // is positive, so that order counts as counter-clockwise.
        for (int i = from, j = to - 1; i < to; j = i++) {
            ring.add(i);
            area += (x(j) - x(i)) * (y(j) + y(i));
        }
        // A ring whose sign disagrees with the wanted direction is reversed. A ring of zero area
        // counts as clockwise.
        if ((area > 0) != counterClockwise) {
            Collections.reverse(ring);
        }
        return ring;
    }

    private int rightmost(List<Integer> ring) {
        int best = ring.get(0);
        for (int v : ring) {
            // The strict comparison keeps the first vertex when two share the largest x.
            if (x(v) > x(best)) {
                best = v;
            }
        }
        return best;
    }

    /** The nearest vertex of the ring whose line to m crosses no edge of the ring or of the holes left. */
    private int bridgeTarget(List<Integer> ring, List<List<Integer>> otherHoles, int m) {
        int best = ring.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (int p : ring) {
            // Distance is tested first, so the costlier crossing tests run only for candidates
            // nearer than the best so far.
            double d = Math.hypot(x(p) - x(m), y(p) - y(m));
            if (d < bestDistance && !crossesAny(ring, m, p) && otherHoles.stream().noneMatch(h -> crossesAny(h, m, p))) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    private boolean crossesAny(List<Integer> ring, int a, int b) {
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            int c = ring.get(j);
            int d = ring.get(i);
            // Edges that share a or b as an endpoint are skipped, since sharing an endpoint is not
            // a crossing. Vertices are matched by position, so duplicated bridge vertices are
            // skipped too.
            if (!same(c, a) && !same(c, b) && !same(d, a) && !same(d, b) && crosses(a, b, c, d)) {
                return true;
            }
        }
        return false;
    }

    private boolean same(int a, int b) {
        return x(a) == x(b) && y(a) == y(b);
    }

    private boolean crosses(int a, int b, int c, int d) {
        // Only a proper crossing counts: each segment's ends must lie strictly on opposite sides
        // of the other segment, so touching or collinear segments don't count.
        return Math.signum(cross(a, b, c)) * Math.signum(cross(a, b, d)) < 0
                && Math.signum(cross(c, d, a)) * Math.signum(cross(c, d, b)) < 0;
    }

    private IntList clipEars(List<Integer> ring) {
        // The capacity is at least 1, even for an empty ring.
        IntList triangles = new IntList(Math.max(1, 3 * ring.size()));
        int misses = 0;
        // i is not advanced after a cut, because the next vertex slides into position i; i % n
        // keeps i in range as the ring shrinks.
        for (int i = 0; ring.size() > 3; ) {
            int n = ring.size();
            int a = ring.get((i + n - 1) % n);
            int b = ring.get(i % n);
            int c = ring.get((i + 1) % n);
            // After a full round without an ear (a degenerate ring), the next corner is cut anyway.
            if (misses >= n || isEar(ring, a, b, c)) {
                // Zero-area corners, such as those along a straight run or a bridge, are removed
                // without adding a triangle.
                if (cross(a, b, c) != 0) {
                    triangles.add(a);
                    triangles.add(b);
                    triangles.add(c);
                }
                ring.remove(i % n);
                misses = 0;
            } else {
                i = (i + 1) % n;
                misses++;
            }
        }
        // The last three vertices form the final triangle unless they are collinear.
        if (ring.size() == 3 && cross(ring.get(0), ring.get(1), ring.get(2)) != 0) {
            triangles.add(ring.get(0));
            triangles.add(ring.get(1));
            triangles.add(ring.get(2));
        }
        return triangles;
    }

    private boolean isEar(List<Integer> ring, int a, int b, int c) {
        // Only convex corners qualify: on the counter-clockwise ring, a left turn gives a positive
        // cross product.
        if (cross(a, b, c) <= 0) {
            return false;
        }
        for (int p : ring) {
            // Any other vertex inside or on the triangle means it is not an ear. Copies at the
            // positions of a, b or c are ignored, so bridge duplicates don't block it.
            if (!same(p, a) && !same(p, b) && !same(p, c)
                    && cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0) {
                return false;
            }
        }
        return true;
    }

    private double cross(int a, int b, int c) {
        // Positive when c lies to the left of a→b: a(0,0), b(1,0), c(0,1) gives 1.
        return (x(b) - x(a)) * (y(c) - y(a)) - (y(b) - y(a)) * (x(c) - x(a));
    }

    private double x(int vertex) {
        // Vertex v's x is at index v*stride and its y right after, so with stride 3 vertex 2 reads
        // indices 6 and 7.
        return data[vertex * stride];
    }

    private double y(int vertex) {
        return data[vertex * stride + 1];
    }
}
