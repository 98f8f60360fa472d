/*
 * Holds an outline as an integer start point plus a fixed sequence of Direction steps, and
 * computes the end point and length once in the constructor. The list constructor copies the list
 * into an array and passes it to the array constructor. Equality compares start, end and the steps
 * in order, and hashCode mixes only the start and the steps, so paths that are equal hash alike.
 */
package app.geom.outline;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A shape's outline traced in terms of a start point, a sequence
 * of offsets describing a path tracing the divide between two regions of
 * pixels, and the coordinates of the end of the sequence.
 */
class OutlinePath {
    /**
     * About -0.2929. For example, 4 straight and 2 diagonal steps give a length of 6 + 2 ×
     * (-0.2929) ≈ 5.414.
     */
    private static final double CORNER_ADJUST=Math.sqrt(2.0) / 2.0 - 1.0;

    private final int startX;
    private final int startY;
    private final int endX;
    private final int endY;
    private final Direction[] segments;

    private final List<Direction> segmentList;

    // path length, counting each diagonal step as sqrt(2) / 2
    private final double length;

    public OutlinePath(int initialX, int initialY, List<Direction> segments) {
        this(initialX, initialY, segments.toArray(new Direction[segments.size()]));
    }

    public OutlinePath(int initialX, int initialY, Direction[] segments) {
        startX=initialX;
        startY=initialY;
        int diagCount=0;
        int ox=startX;
        int oy=startY;

        // The stored array is a clone, so later writes to the caller's array do not change equals,
        // hashCode or toString.
        this.segments=segments.clone();
        this.segmentList=Collections.unmodifiableList(Arrays.asList(segments));
        // Walks the steps from the start to reach the end point; a step counts as diagonal only
        // when both dx and dy are non-zero.
        for (Direction d: segments) {
            ox+=d.dx;
            oy+=d.dy;

            if (d.dx != 0 && d.dy != 0) {
                ++diagCount;
            }
        }

        endX=ox;
        endY=oy;
        length=segments.length + diagCount * CORNER_ADJUST;
    }

    /**
     * @return unmodifiable list
     */
    public List<Direction> getSegmentList() {
        return segmentList;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof OutlinePath)) {
            return false;
        }

        OutlinePath p=(OutlinePath)o;

        if (startX != p.startX) {
            return false;
        }

        if (startY != p.startY) {
            return false;
        }

        if (endX != p.endX) {
            return false;
        }

        if (endY != p.endY) {
            return false;
        }

        if (!Arrays.equals(segments, p.segments)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Multiplication binds tighter than ^, so this is startX XOR (startY * 7) XOR the array
        // hash. The end point is left out because it follows from the start and the steps.
        return startX ^ startY * 7 ^ Arrays.hashCode(segments);
    }

    @Override
    public String toString() {
        return "X: " + startX + ", Y: " + startY + " " + Arrays.toString(segments);
    }
}
