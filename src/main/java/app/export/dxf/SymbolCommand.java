/*
 * Draws one line item from a position and two further values with a chosen stroke, and writes the
 * same values to DXF as a styled line in symbol mode. The sign of the line width picks the stroke
 * kind.
 */
package app.export.dxf;

import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan.LengthUnit;
import app.render.Canvas2;
import app.render.Canvas2.DrawMode;

import java.io.IOException;

public final class SymbolCommand implements Exportable {

    private final double x, y, s, od;
    private final float lw;
    private final float[] gap;
    private final DxfWriter.LineType style;
    private final int color;

    public SymbolCommand(double x, double y, double scale, double offset, double lineWidth, float[] gap, int lineColor, DxfWriter.LineType lineStyle) {
        this.x = x;
        this.y = y;
        this.s = scale;
        this.od = offset;
        this.lw = (float) lineWidth;
        this.gap = gap;
        this.style = lineStyle;
        this.color = lineColor;
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        // A negative width uses its magnitude with the plain stroke, zero uses a scaled stroke of
        // width 1, and a positive width uses a scaled stroke of that width.
        if (lw < 0.0f) {
            canvas.setStroke(-lw, true, gap);
        } else if (lw == 0.0f) {
            canvas.setScaledStroke(1.0f, true, false, gap);
        } else {
            canvas.setScaledStroke(lw, false, false, gap);
        }
        canvas.setColor(color);
        canvas.drawLine(x, y, s, od);
    }

    @Override
    public boolean prepare(DxfWriter dxf, LengthUnit unit, Level sx) throws IOException {
        // The width is written unchanged, so its sign reaches the writer too.
        dxf.writeStyledLine(DrawMode.SYMBOLS, x, y, s, od, lw, style);
        return false;
    }
}
