// Stand-in for de.lighti.clipper.Point (Clipper library, not served): only the integer point.
package de.lighti.clipper;

public abstract class Point {
    /**
     * LongPoint keeps Object's identity equals here, whereas Clipper's Point compares coordinates.
     */
    public static class LongPoint extends Point {
        private final long x;
        private final long y;
        private long z;

        public LongPoint(long x, long y) {
            this(x, y, 0);
        }

        public LongPoint(long x, long y, long z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public long getX() {
            return x;
        }

        public long getY() {
            return y;
        }

        public long getZ() {
            return z;
        }

        public void setZ(long z) {
            this.z = z;
        }
    }
}
