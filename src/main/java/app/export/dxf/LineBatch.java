package app.export.dxf;

import app.chart.shape.ShapePlot;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;

import java.io.IOException;

/**
 * Holds many line segments on one layer so they can be drawn or exported as a group.
 */
public final class LineBatch implements Exportable {
    // Flat list holding x1, y1, x2, y2 for each line
    private final f.a.a.a.a.e_2 points = new f.a.a.a.a.e_2();
    private final int layer;

    public LineBatch(int pLayer) {
        layer = pLayer;
    }

    public LineBatch(MapRenderer.MapPaint pPaint) {
        // The paint colour is used as the layer number.
        this(pPaint.color);
    }

    public void addLine(double x1, double y1, double x2, double y2) {
        points.a(x1);
        points.a(y1);
        points.a(x2);
        points.a(y2);
    }

    public void addSegment(ShapePlot.Anchor from, ShapePlot.Anchor to) {
        Vector3 point;
        point = from.getPoint();
        points.a(point.originX);
        points.a(point.originY);
        point = to.getPoint();
        points.a(point.originX);
        points.a(point.originY);
    }

    public void clearPoints() {
        points.m();
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        canvas.setLayer(layer);
        // Steps by 4, one segment each time; the list must always hold whole groups of 4 values.
        for (int i = 0; i < points.size(); i += 4) {
            canvas.drawLine(points.e(i), points.e(i + 1), points.e(i + 2), points.e(i + 3));
        }
    }

    @Override
    public boolean prepare(DxfWriter writer, Plan.LengthUnit units, Level level) throws IOException {
        // Every line goes to the SYMBOLS DXF layer, whatever the layer field says.
        for (int i = 0; i < points.size(); i += 4) {
            writer.writeLine(Canvas2.DrawMode.SYMBOLS, points.e(i), points.e(i + 1), points.e(i + 2), points.e(i + 3));
        }
        return true;
    }

    public boolean writeStyled(DxfWriter writer, Plan.LengthUnit units, Level level, double lineWt, DxfWriter.LineType lineType) throws IOException {
        for (int i = 0; i < points.size(); i += 4) {
            writer.writeStyledLine(Canvas2.DrawMode.SYMBOLS, points.e(i), points.e(i + 1), points.e(i + 2), points.e(i + 3), lineWt, lineType);
        }
        return true;
    }
}
