package app.render;

/**
 * An off-screen canvas that a {@link DrawingSession} paints into and then asks to put out the
 * drawing.
 */
public interface PlanCanvas extends Canvas2 {

    void redraw();
}
