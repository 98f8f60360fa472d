/*
 * Abstract source of a 2D point, with a two-slot buffer for subclasses.
 */
package app.drawing;

public abstract class PointSource {

    protected final double[] point = new double[2];

    public abstract double[] getPoint();
}
