/*
 * Collects line segments as flat coordinate quadruples and outputs them in two ways. render draws
 * them on a Canvas2 in the layer colour. prepare writes each one as a LINE on the SYMBOLS layer,
 * and writeStyled does the same while adding a line weight and a linetype.
 */
package app.export.dxf;

import app.chart.shape.ShapePlot;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;

import java.io.IOException;

public final class LineBatch implements Exportable {
    // Flat list holding x1, y1, x2, y2 for each line
    private final lib.collections.CoordinateList points = new lib.collections.CoordinateList();
    /**
     * Used as the canvas colour; the MapPaint constructor takes its color.
     */
    private final int layer;

    public LineBatch(int pLayer) {
        layer = pLayer;
    }

    public LineBatch(MapRenderer.MapPaint pPaint) {
        this(pPaint.color);
    }

    public void addLine(double x1, double y1, double x2, double y2) {
        points.add(x1);
        points.add(y1);
        points.add(x2);
        points.add(y2);
    }

    /**
     * Copies the anchors' current coordinates, so later changes to the anchors do not affect the
     * stored segment.
     */
    public void addSegment(ShapePlot.Anchor from, ShapePlot.Anchor to) {
        Vector3 point;
        point = from.getPoint();
        points.add(point.originX);
        points.add(point.originY);
        point = to.getPoint();
        points.add(point.originX);
        points.add(point.originY);
    }

    public void clearPoints() {
        points.clear();
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        canvas.setColor(layer);
        // Stepping by 4 relies on every add method appending exactly four values.
        for (int i = 0; i < points.size(); i += 4) {
            canvas.drawLine(points.get(i), points.get(i + 1), points.get(i + 2), points.get(i + 3));
        }
    }

    @Override
    public boolean prepare(DxfWriter writer, Plan.LengthUnit units, Level level) throws IOException {
        for (int i = 0; i < points.size(); i += 4) {
            writer.writeLine(Canvas2.DrawMode.SYMBOLS, points.get(i), points.get(i + 1), points.get(i + 2), points.get(i + 3));
        }
        // Always reports success; write errors propagate as IOException.
        return true;
    }

    public boolean writeStyled(DxfWriter writer, Plan.LengthUnit units, Level level, double lineWt, DxfWriter.LineType lineType) throws IOException {
        for (int i = 0; i < points.size(); i += 4) {
            writer.writeStyledLine(Canvas2.DrawMode.SYMBOLS, points.get(i), points.get(i + 1), points.get(i + 2), points.get(i + 3), lineWt, lineType);
        }
        return true;
    }
}
