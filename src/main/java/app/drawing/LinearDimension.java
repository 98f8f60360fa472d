/*
 * Paints a length label between two screen points of a furniture handle: its own coordinates and
 * its corner point. Both ends are converted to screen space and swapped when the item is mirrored
 * on exactly one axis. The formatted side size is then drawn along the whole length.
 */
package app.drawing;

import app.floorplan.edge.Vector3;
import app.chart.shape.Furniture;
import app.render.Canvas2;

public final class LinearDimension
        extends ItemPainter {

    private final TextLabel outline = new TextLabel(false);
    private final Furniture.Handle source;

    public LinearDimension(Furniture.Handle handle) {
        source = handle;
    }

    @Override
    public void paintItem(Canvas2 canvas2, RenderStyle renderStyle, Viewport viewport, MapRenderer mapRenderer) {
        // With XOR, mirroring on both axes cancels out and keeps the normal end order.
        boolean reversed = source.getFurniture().isReversedX() ^ source.getFurniture().isReversedY();
        Vector3 vector3 = viewport.toScreenCopy(source.getX2(), source.getY2());
        float f = (float) vector3.originX;
        float f2 = (float) vector3.originY;
        vector3 = viewport.toScreenPointCopy(source.fromCorner.getPoint());
        if (reversed) {
            // 30.0 is passed as the first setup argument in both branches.
            setup(30.0, (float) vector3.originX, (float) vector3.originY, f, f2);
        } else {
            setup(30.0, f, f2, (float) vector3.originX, (float) vector3.originY);
        }
        outline.setText(RenderDefaults.drawMode.formatLength(source.getSideSize()));
        paint(canvas2, renderStyle, outline, 0.0, getLength());
    }
}
