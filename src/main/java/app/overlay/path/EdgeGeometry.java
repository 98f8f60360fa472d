/*
 * Caches the derived geometry of one dimension line so it can be drawn on a canvas or written as
 * DXF lines. compute must run before the other methods. It orders the line's endpoints by x,
 * projects the line's four reference points onto the perpendicular through the start, and derives
 * the unit direction, half font-size vector, bounds and label rotation that the draw, point and
 * distance methods read. The static two-element scratch array is shared by every instance, and
 * cornerPoints returns it directly, so its result is overwritten by the next compute or
 * cornerPoints call.
 */
package app.overlay.path;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.render.Canvas2;

import java.io.IOException;

final class EdgeGeometry {
    private static final double[] scratch = new double[2];
    double startX;
    double startY;
    double deltaX;
    double deltaY;
    double unitX;
    double unitY;
    /**
     * Set by compute as the x and y parts of half the font size laid along the edge direction, not
     * a box size; a horizontal edge with font size 10 gives halfWidth 5 and halfHeight 0.
     */
    double halfWidth;
    double halfHeight;
    /**
     * The half font vector turned 45 degrees and shortened by the square root of two; with
     * halfWidth 5 and halfHeight 0 this is (2.5, 2.5), half the slanted tick that drawDimension
     * draws.
     */
    double offsetX;
    double offsetY;
    double angle;
    /**
     * Either 2.5 or, for a near-vertical edge, -2.5, counted in half font vectors; pointX and
     * pointY use it to shift sideways off the edge.
     */
    double labelOffsetX;
    double labelAngleX;
    double labelAngleY;
    /**
     * Reference points projected by compute; index 0 is the base that drawHead, distanceTo,
     * pointX, pointY and cornerPoints measure from.
     */
    double[] xs = new double[4];
    double[] ys = new double[4];
    final DimensionLine.Mode mode;

    EdgeGeometry(DimensionLine.Mode mode) {
        this.mode = mode;
    }

    /**
     * Extends the edge segment from the first projected point past both ends by mode.factor half
     * font vectors; a horizontal edge with font size 10 and factor 1 reaches 5 units beyond each
     * end.
     */
    void drawHead(Canvas2 canvas, RenderStyle style) {
        double stub = mode.factor;
        style.drawLine(canvas,
                xs[0] - halfWidth * stub,
                ys[0] - halfHeight * stub,
                xs[0] + deltaX + halfWidth * stub,
                ys[0] + deltaY + halfHeight * stub,
                false);
    }

    void drawLabelBox(DxfWriter writer, BrushStroke first, BrushStroke second)
            throws IOException {
        Canvas2.DrawMode mode = Canvas2.DrawMode.DIMS;
        double x1 = first.labelX - halfWidth;
        double y1 = first.labelY - halfHeight;
        double x2 = second.labelX + halfWidth;
        double y2 = second.labelY + halfHeight;
        writer.writeLine(mode, x1, y1, x2, y2);
    }

    /**
     * Only DIMENSION mode draws anything. It draws an extension line from the stroke's foot to the
     * label point, pushed sideways by the half font vector turned a right angle and signed by
     * labelSide, then a 45 degree tick centred on the label.
     */
    void drawDimension(BrushStroke from, Canvas2 canvas, RenderStyle style) {
        switch (this.mode) {
            case DIMENSION:
                style.drawLine(canvas,
                        from.footX, from.footY,
                        from.labelX - from.labelSide * halfHeight,
                        from.labelY + from.labelSide * halfWidth,
                        false);
                style.drawLine(canvas,
                        from.labelX - offsetX, from.labelY - offsetY,
                        from.labelX + offsetX, from.labelY + offsetY,
                        true);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the same two lines as drawDimension in DIMS mode, without checking mode.
     */
    void drawDimensionBox(DxfWriter writer, BrushStroke stroke)
            throws IOException {
        Canvas2.DrawMode mode = Canvas2.DrawMode.DIMS;
        double ex = stroke.footX;
        double ey = stroke.footY;
        double tx = stroke.labelX - stroke.labelSide * halfHeight;
        double ty = stroke.labelY + stroke.labelSide * halfWidth;
        writer.writeLine(mode, ex, ey, tx, ty);
        double cx = stroke.labelX;
        double cy = stroke.labelY;
        writer.writeLine(mode,
                cx - offsetX, cy - offsetY,
                cx + offsetX, cy + offsetY);
    }

    protected double distanceTo(double x, double y) {
        return Geometry.length(x - xs[0], y - ys[0]);
    }

    /**
     * Gives the point t units along the edge from the first projected point, shifted sideways by
     * labelOffsetX half font vectors; for a horizontal edge with font size 10, pointY is ys[0]
     * minus 12.5.
     */
    double pointX(double t) {
        return xs[0] + unitX * t + halfHeight * labelOffsetX;
    }

    double pointY(double t) {
        return ys[0] + unitY * t - halfWidth * labelOffsetX;
    }

    /**
     * Treats (scale, inset) as a point: the line through it along the edge's perpendicular is
     * intersected with the edge segment based at the first projected point.
     */
    protected double[] cornerPoints(double scale, double inset) {
        double[] result = scratch;
        Geometry.intersectSegments(result, scale, inset,
                scale - deltaY, inset + deltaX,
                xs[0], ys[0],
                xs[0] + deltaX, ys[0] + deltaY,
                false, 0.0);
        return result;
    }

    void compute(DimensionLine line, BoundingBox edgeBounds,
                 BoundingBox boundsOut) {
        double x0, y0, x1, y1;
        // Ordering the endpoints by x keeps deltaX zero or positive for every later step.
        boolean swapped = line.startX > line.endX;
        if (swapped) {
            x0 = line.endX;
            y0 = line.endY;
            x1 = line.startX;
            y1 = line.startY;
        } else {
            x0 = line.startX;
            y0 = line.startY;
            x1 = line.endX;
            y1 = line.endY;
        }
        startX = x0;
        startY = y0;
        deltaX = x1 - x0;
        deltaY = y1 - y0;
        // Project each reference point onto the perpendicular through the start
        for (int i = 0; i < this.xs.length; i++) {
            double[] result = scratch;
            // The reference point's line parallel to the edge meets the perpendicular through the
            // start; start (0,0), delta (10,0) and point (3,4) project to (0,4).
            Geometry.intersectSegments(result,
                    startX, startY,
                    startX - deltaY, startY + deltaX,
                    line.xs[i], line.ys[i],
                    line.xs[i] + deltaX, line.ys[i] + deltaY,
                    false, 1.0);
            this.xs[i] = result[0];
            this.ys[i] = result[1];
        }
        // Coinciding endpoints give len 0, so unitX, unitY and every value derived from them
        // become NaN.
        double len = Geometry.length(deltaX, deltaY);
        unitX = deltaX / len;
        unitY = deltaY / len;
        halfWidth = unitX * (line.fontSize * 0.5);
        halfHeight = unitY * (line.fontSize * 0.5);
        offsetX = (halfWidth - halfHeight) * 0.5;
        offsetY = (halfHeight + halfWidth) * 0.5;
        edgeBounds.reset();
        // Edge bounds hold the segment at point 1 when cut or area is set and add point 2 only for
        // area; otherwise they stay reset.
        if (line.cut || line.area) {
            edgeBounds.extend(this.xs[1], this.ys[1]);
            edgeBounds.extend(this.xs[1] + deltaX, this.ys[1] + deltaY);
        }
        if (line.area) {
            edgeBounds.extend(this.xs[2], this.ys[2]);
            edgeBounds.extend(this.xs[2] + deltaX, this.ys[2] + deltaY);
        }
        boundsOut.reset();
        boundsOut.extend(startX - halfWidth, startY - halfHeight);
        boundsOut.extend(startX + deltaX + halfWidth, startY + deltaY - halfHeight);
        boundsOut.extend(line.xs[0] - halfWidth, line.ys[0] + halfHeight);
        boundsOut.extend(line.xs[0] + deltaX + halfWidth,
                line.ys[0] + deltaY + halfHeight);
        line.computeArrowhead(boundsOut);
        angle = Geometry.angleOf(deltaX, deltaY);
        // A straight-up edge is flipped so its label faces the other way
        boolean nearVertical = Math.abs(angle - Math.PI / 2) < 1.0E-6;
        if (nearVertical) angle = 3 * Math.PI / 2;
        double sign = nearVertical ? -1 : 1;
        labelOffsetX = sign * 2.5;
        scratch[0] = 0.0;
        scratch[1] = 1.0;
        Geometry.rotate(scratch, 0.0, 0.0, angle);
        labelAngleX = scratch[0];
        labelAngleY = scratch[1];
    }
}
