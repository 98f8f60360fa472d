package app.overlay.path;

import app.floorplan.tools.VisibilityCalculator.Segment;

/**
 * Exposes a dimension line's baseline as a visibility segment. It runs from (startX, startY)
 * to (endX, endY), the same endpoint pairs that EndpointSegment uses for its first and
 * second end.
 */
public class EndpointView implements Segment {
    private final DimensionLine curve;

    EndpointView(DimensionLine curve) {
        this.curve = curve;
    }

    @Override
    public double getX1() {
        return this.curve.startX;
    }

    @Override
    public double getY1() {
        return this.curve.startY;
    }

    @Override
    public boolean allowsLayer(int i) {
        return true;
    }

    @Override
    public boolean blocksLayer(int i) {
        return true;
    }

    @Override
    public int getLayer() {
        // Reports a fixed layer of 4. This is the same value ControlPoint reports for index 3.
        return 4;
    }

    @Override
    public double getX2() {
        return this.curve.endX;
    }

    @Override
    public double getY2() {
        return this.curve.endY;
    }

    @Override
    public boolean isOpen() {
        return false;
    }
}
