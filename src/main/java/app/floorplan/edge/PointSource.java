/*
 * Reads a 2D point from several representations into a double array supplied by the caller. Each
 * PointExtractor constant casts the untyped source to one fixed type and writes x to out[0] and y
 * to out[1]. The caller must therefore choose the constant that matches the object and pass an
 * array of at least two elements.
 */
package app.floorplan.edge;

import app.chart.shape.ShapePlot;
import app.core.PolygonUtils;

public interface PointSource {

    double getX();

    double getY();

    enum PointExtractor {
        CORNER() {
            @Override
            public void readInto(final Object source, final double[] out) {
                // A source of any other type fails with a ClassCastException at this cast.
                final Joint j = (Joint) source;
                out[0] = j.posX;
                out[1] = j.posY;
            }
        },
        FLOAT() {
            @Override
            public void readInto(final Object source, final double[] out) {
                // Only the first two elements are read, and they widen from float to double.
                final float[] pair = (float[]) source;
                out[0] = pair[0];
                out[1] = pair[1];
            }
        },
        DOUBLE() {
            @Override
            public void readInto(final Object source, final double[] out) {
                final double[] pair = (double[]) source;
                out[0] = pair[0];
                out[1] = pair[1];
            }
        },
        VERTEX() {
            @Override
            public void readInto(final Object source, final double[] out) {
                // Takes only originX and originY of the anchor's point.
                final Vector3 vertex = ((ShapePlot.Anchor) source).getPoint();
                out[0] = vertex.originX;
                out[1] = vertex.originY;
            }
        },
        LONG_POINT() {
            @Override
            public void readInto(final Object source, final double[] out) {
                PolygonUtils.toDoubles((de.lighti.clipper.Point.LongPoint) source, out);
            }
        };

        public abstract void readInto(final Object p0, final double[] p1);
    }
}
