/*
 * The four compass steps as unit x and y offsets; N has dy -1 because y grows downward.
 */
package app.geom.outline;

/**
 * One step along a pixel outline, in bitmap space where +y points down.
 */
enum Direction {
    N(0, -1), E(1, 0), S(0, 1), W(-1, 0);

    final int dx;
    final int dy;

    Direction(int dx, int dy) {
        this.dx=dx;
        this.dy=dy;
    }
}
