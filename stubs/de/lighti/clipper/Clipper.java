// Stand-in for the Clipper polygon clipping library (de.lighti.clipper, not served): the members
// the app calls, with the work handed on to JTS (see DefaultClipper and ClipperOffset).
package de.lighti.clipper;

public interface Clipper {
    enum ClipType { INTERSECTION, UNION, DIFFERENCE, XOR }

    enum EndType { CLOSED_POLYGON, CLOSED_LINE, OPEN_BUTT, OPEN_SQUARE, OPEN_ROUND }

    enum JoinType { SQUARE, ROUND, MITER }

    enum PolyFillType { EVEN_ODD, NON_ZERO, POSITIVE, NEGATIVE }

    enum PolyType { SUBJECT, CLIP }

    /** Sets the Z of a point made where edge bot1-top1 crosses edge bot2-top2. */
    interface ZFillCallback {
        void zFill(Point.LongPoint bot1, Point.LongPoint top1, Point.LongPoint bot2, Point.LongPoint top2, Point.LongPoint pt);
    }

    boolean addPath(Path path, PolyType polyType, boolean closed);

    boolean addPaths(Paths paths, PolyType polyType, boolean closed);

    void clear();

    boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType);

    boolean execute(ClipType clipType, PolyTree polytree, PolyFillType subjFillType, PolyFillType clipFillType);
}
