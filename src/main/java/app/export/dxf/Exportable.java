/*
 * Contract for items that can both be painted on a Canvas2 and written through a DxfWriter.
 */
package app.export.dxf;

import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.Canvas2;

import java.io.IOException;

public interface Exportable {
    void render(Canvas2 canvas, RenderStyle style);

    boolean prepare(DxfWriter writer, Plan.LengthUnit units, Level level) throws IOException;
}
