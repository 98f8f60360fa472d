package app.export.dxf;

import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan.LengthUnit;
import app.measure.label.FeatureLabels;
import app.measure.label.StyledLabel;
import app.measure.label.StyledLabel.FrameType;
import app.render.Canvas2;

import java.io.IOException;

/** Draws a text label on the canvas and writes it as DXF text. */
public final class LabelCommand implements Exportable {

    private final StyledLabel text;
    private double x, y, scale, angle;


    public LabelCommand() {
        text = new StyledLabel(FeatureLabels.EMPTY, false, false, false);
        text.setFrameType(FrameType.TRANSPARENT);
    }

    public void clear() {
        text.resetLayout();
    }

    public void setText(String name, double x, double y, double scale, double angle, int color) {
        text.setText2(name);
        text.setColor(0, color);
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.angle = angle;
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        canvas.translate(x, y);
        canvas.rotate(angle);
        // scale splits into an integer text size and a leftover canvas factor, e.g. 12.6 gives
        // size 12 and factor 1.05. A scale below 1 uses size 1 and the scale itself as the
        // factor.
        double inv = Math.max(1, (int) scale), t = scale / inv;
        canvas.scale(t);

        text.setValue((int) inv);
        text.drawLabel(canvas, style, true, null, null);

        // The transforms are undone in reverse order so the canvas returns to its prior state.
        canvas.scale(1d / t);
        canvas.rotate(-angle);
        canvas.translate(-x, -y);
        canvas.setStroke(1.0f, false);
    }

    @Override
    public boolean prepare(DxfWriter dxf, LengthUnit unit, Level sx) throws IOException {
        // The superscript two is replaced by a plain 2 in the DXF text.
        dxf.writeText(text.getDisplayText(unit, sx).replace('\u00b2', '2'), x, y, angle, text.getValue(), true);
        return false;
    }
}
