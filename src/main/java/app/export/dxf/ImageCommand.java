/*
 * Draws a cached bitmap centred on a point, rotated, scaled to a bounding size and drawn with a
 * set alpha. If the loaded bitmap has no size, an outlined box with both diagonals is drawn as a
 * placeholder. Nothing is written to DXF.
 */
package app.export.dxf;

import app.drawing.RenderStyle;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan.LengthUnit;
import app.render.Canvas2;

public final class ImageCommand implements Exportable {

    private Canvas2.Bitmap2 image;
    private final String name;
    private final double x, y, od, bw, bh;
    private final float angle;
    private final boolean flipped, bordered;

    public ImageCommand(String fileArchive, double x, double y, double offset, double boundsWidth, double boundsHeight, float angle, boolean flipped, boolean bordered) {
        this.name = fileArchive;
        this.x = x;
        this.y = y;
        this.od = offset;
        this.bw = boundsWidth;
        this.bh = boundsHeight;
        this.flipped = flipped;
        this.angle = angle;
        this.bordered = bordered;
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        // The bitmap is looked up once, on the first render, and kept for every later render.
        if (image == null) {
            image = ImageCache.getOrLoadImage(name, canvas);
        }

        double hw = bw / 2.0, hh = bh / 2.0;
        canvas.setColor(0);
        // The float stored as angle is used as the alpha value here.
        canvas.setAlpha(angle);
        canvas.translate(x, y);
        canvas.rotate(od);
        canvas.drawScaledBitmap(image, -hw, -hh, bw, bh, flipped, bordered);
        // The placeholder is drawn in the same translated and rotated frame, so it fills the same
        // box as the bitmap would.
        if (image.getWidth() == 0 || image.getHeight() == 0) {
            // we couldn't load the image, draw a rectangle instead
            canvas.setAlpha(1.0f);
            canvas.setScaledStroke(1.0f, true, true);
            canvas.drawRect(-hw, -hh, bw, bh, false);

            canvas.drawLine(-hw, -hh, hw, hh);
            canvas.drawLine(-hw, hh, hw, -hh);
        }
        // The rotation and translation are undone in reverse order, and alpha is reset, so later
        // commands draw in the caller's frame.
        canvas.rotate(-od);
        canvas.translate(-x, -y);
        canvas.setAlpha(1.0f);
    }

    @Override
    public boolean prepare(DxfWriter dxf, LengthUnit unit, Level sx) {
        return false;
    }
}
