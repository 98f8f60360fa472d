package app.render.layout.paint;

import app.drawing.MapRenderer;
import app.render.Canvas2;

/**
 * Something that paints itself onto the canvas of a map renderer.
 */
public interface Painter {
    /**
     * Called with the renderer that owns the projection.
     */
    public abstract void paint(final Canvas2 canvas, final MapRenderer app);
}
