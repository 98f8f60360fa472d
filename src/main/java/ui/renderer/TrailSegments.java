/*
 * Maps opening-local coordinates onto a canvas, flipping y against a height, and keeps the last
 * two mapped points so callers can draw lines and boxes between them. init must set the canvas and
 * the mapping before any add call.
 */
package ui.renderer;

import app.render.Canvas2;

public final class TrailSegments {
    private double height;
    private Canvas2 canvas;
    private double offsetX;
    private double baseOffset;
    private double step;
    private double factor;
    private boolean inverted;
    private int index;
    private double[] xs = new double[2];
    private double[] ys = new double[2];

    private double mapX(double scale, double xOffset) {
        double x = scale + xOffset * this.step;
        // Mirrored within the step: with a step of 80, an x of 20 becomes 60.
        if (this.inverted) x = this.step - x;
        return this.offsetX + x;
    }
    private double mapY(double offsetB, double yOffset) {
        double y = this.baseOffset + offsetB + this.factor * yOffset;
        // y is measured up from the bottom, so it is subtracted from the height: a height of 300
        // and a y of 100 give 200.
        return this.height - y;
    }
    // Stores the point in a two-slot ring buffer and returns its slot.
    private int push(double x, double y) {
        // Starting from index 0, slots alternate 1, 0, 1, 0, so a returned slot is overwritten by
        // the second push after it.
        int i = ++this.index;
        if (i == this.xs.length) this.index = 0;
        i = this.index;
        this.xs[i] = x;
        this.ys[i] = y;
        return i;
    }

    public void drawSegment(int i, double size) {
        canvas.drawRect(xs[i], ys[i], size, size, false);
    }
    public int addPoint(double xScale, double xOffset, double yOffset, double yScale) {
        return push(mapX(xScale, xOffset), mapY(yOffset, yScale));
    }
    public void drawSpan(int i, int j) {
        canvas.drawLine(xs[i], ys[i], xs[j], ys[j]);
    }
    /**
     * Reuses the y of the most recent point, making a horizontal step.
     */
    public int addX(double scale, double xOffset) {
        return push(mapX(scale, xOffset), ys[this.index]);
    }

    public int addY(double yOffset, double yScale) {
        return push(xs[this.index], mapY(yOffset, yScale));
    }

    void init(Canvas2 canvas2, double height, double offsetX, double baseOffset,
              double step, double factor, boolean inverted) {
        this.canvas = canvas2;
        this.height = height;
        this.offsetX = offsetX;
        this.baseOffset = baseOffset;
        this.step = step;
        this.factor = factor;
        this.inverted = inverted;
    }
}
