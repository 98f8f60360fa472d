/*
 * A round symbol at a point. render draws it as an ellipse whose fill depends on visibility and on
 * the optional hatch style. prepare exports it as a solid hatch or as a circle outline.
 */
package app.export.dxf;

import app.drawing.RenderStyle;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.Canvas2;

import java.io.IOException;

public class SymbolDrawable implements Exportable {
    private HatchPattern style;
    private final int layer;
    /**
     * Stored as float, so the coordinates passed to the writer carry only float precision.
     */
    private float x, y, size;
    private boolean visible;

    public SymbolDrawable(int pLayer, double px, double py, double size, boolean visible) {
        this.layer = pLayer;
        this.x = (float) px;
        this.y = (float) py;
        this.size = (float) size;
        this.visible = visible;
    }

    public void setStyle(HatchPattern pStyle) {
        this.style = pStyle;
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        canvas.setColor(layer);
        // An invisible symbol is drawn as an outline only; a visible one without a style is
        // filled.
        if (visible) {
            if (this.style != null) {
                if (this.style.hatched) {
                    // The hatch texture is loaded on every render and the pattern is cleared
                    // afterwards, so later drawing is not patterned.
                    canvas.setPattern(canvas.loadTexture(this.style.imageFile, layer), 1.0);
                    canvas.drawEllipse(x, y, size, size, this.style.filled);
                    canvas.setPattern(null, 1.0);
                } else if (this.style.filled) {
                    canvas.drawEllipse(x, y, size, size, this.style.filled);
                }
            } else {
                canvas.drawEllipse(x, y, size, size, true);
            }
        } else {
            canvas.drawEllipse(x, y, size, size, false);
        }
    }

    @Override
    public boolean prepare(DxfWriter writer, Plan.LengthUnit units, Level level) throws IOException {
        // Only visible symbols on layer 0 become a hatch; all others, including invisible ones,
        // become a circle, with size used as the radius.
        if (visible && layer == 0) {
            writer.writeHatch(Canvas2.DrawMode.SYMBOLS, x, y, size);
        } else {
            writer.writeCircle(Canvas2.DrawMode.SYMBOLS, x, y, size);
        }
        return true;
    }
}
