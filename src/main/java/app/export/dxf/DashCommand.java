/*
 * Holds a stroke setting, a width, a flag and a dash array, and applies it to the canvas when
 * rendered; it contributes nothing to the DXF output.
 */
package app.export.dxf;

import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan.LengthUnit;
import app.render.Canvas2;

public class DashCommand implements Exportable {

    private final boolean closed;
    private final float width;
    private final float[] dashes;

    public DashCommand(boolean clip, float width, float... dashes) {
        closed = clip;
        this.width = width;
        this.dashes = dashes;
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        // The dash array is passed on as given, so later changes by the caller show up in this
        // stroke.
        canvas.setScaledStroke(width, closed, false, dashes);
    }

    @Override
    public boolean prepare(DxfWriter dxf, LengthUnit unit, Level sx) {
        // Nothing is written for this command, and prepare reports false.
        return false;
    }

}
