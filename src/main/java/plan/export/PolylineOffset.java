/*
 * Offsets a closed polygon, stored as a flat list of x, y pairs, by a signed distance. Every edge
 * is shifted sideways, and each output vertex is where two consecutive shifted edges intersect.
 * The three static arrays are scratch buffers shared by all calls.
 */
package plan.export;

import app.core.Geometry;
import lib.collections.CoordinateList;

public class PolylineOffset {
    private static final double[] resultPoint = new double[2];
    private static final double[] currentSegment = new double[4];
    private static final double[] previousSegment = new double[4];

    public static CoordinateList offsetPolyline(CoordinateList points, double offset) {
        int pointCount = points.size();
        int dim = 2;
        int vertexCount = pointCount / dim; // assumed closed
        CoordinateList res = new CoordinateList(pointCount);

        // The walk starts from the edge between the last two vertices, so at least two vertices
        // are needed. The first output point is the shifted last vertex, followed by vertex 0,
        // vertex 1 and so on.
        int prevIndex = vertexCount - 1;
        int prevPrevIndex = vertexCount - 2;
        offsetSegment(points, prevIndex, prevPrevIndex, offset, previousSegment);
        for (int i = 0; i < vertexCount; i++) {
            prevPrevIndex = prevIndex;
            prevIndex = i;
            offsetSegment(points, prevIndex, prevPrevIndex, offset, currentSegment);
            Geometry.intersectSegments(resultPoint,
                    currentSegment[0], currentSegment[1], currentSegment[2], currentSegment[3],
                    previousSegment[0], previousSegment[1], previousSegment[2], previousSegment[3],
                    false, 0);
            res.add(resultPoint[0]);
            res.add(resultPoint[1]);
            System.arraycopy(currentSegment, 0, previousSegment, 0, currentSegment.length);
        }
        return res;
    }

    // output: current point, then previous point, both shifted perpendicular to the segment by offset
    private static void offsetSegment(CoordinateList points, int currentPtIndex, int previousPtIndex, double offset, double[] output) {
        int dim = 2;
        int prevIndex = previousPtIndex * dim;
        int prevXIndex = prevIndex;
        int prevYIndex = prevIndex + 1;
        int curIndex = currentPtIndex * dim;
        int curXIndex = curIndex;
        int curYIndex = curIndex + 1;
        double x1 = points.get(curXIndex);
        double y1 = points.get(curYIndex);
        double x2 = points.get(prevXIndex);
        double y2 = points.get(prevYIndex);
        double dx = (x2 - x1);
        double dy = (y2 - y1);
        double len = Geometry.length(dx, dy);
        // The direction from the current to the previous point is scaled to length offset. Adding
        // (dy, -dx) turns it a quarter turn: for (0,0) towards (10,0) with offset 1, both points
        // move to y = -1. Consecutive points must differ, since len is a divisor.
        double ratio = offset / len;
        dx *= ratio;
        dy *= ratio;
        output[0] = x1 + dy;
        output[1] = y1 - dx;
        output[2] = x2 + dy;
        output[3] = y2 - dx;
    }
}
