/*
 * A shared unit system that leaves lengths in inches unchanged, formats them through the global
 * draw mode in RenderDefaults, and reports minValue and maxValue as its sine and cosine.
 */
package app.overlay.path;

import app.drawing.RenderDefaults;

public final class DefaultScale implements DimensionLine.UnitSystem {
    public static DefaultScale DEFAULT = new DefaultScale();
    private double minValue;
    private double maxValue;

    @Override
    public double getSin() {
        return minValue;
    }

    @Override
    public double getCos() {
        return maxValue;
    }

    @Override
    public String formatLength(double length) {
        return RenderDefaults.drawMode.formatLength(length);
    }

    @Override
    public double convertLength(double inches) {
        return inches;
    }
}
