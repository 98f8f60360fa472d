package ui.renderer;

import app.command.PlanController;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Editable2;
import app.floorplan.hit.PlanHit;
import app.render.AppServices;
import app.render.Canvas2;
import app.render.layout.paint.Painter;

import java.util.List;

/**
 * Base class for plan canvas views.
 *
 * <p>Subclasses implement {@link #buildPath}, {@link #hitTest}, {@link #listHotspots},
 * and {@link #draw}. Zoom, pan offset and the switch animation live here.</p>
 */
public abstract class AnimatedView implements AppServices.Callback {

    /** When {@code true}, animations are skipped and the completion callback runs at once. */
    public static boolean animationsDisabled = false;
    private double duration;
    private long startTime;
    private Canvas2.Host listener;
    private Runnable onComplete;

    /** Current zoom target. */
    private double zoom = 1.0;

    /** Camera pan offset. */
    private double offsetX = 0.0, offsetY = 0.0;

    /** Peak wobble amplitude used for the bounce effect in {@link #getWobble()}. */
    private double amplitude = 0.0;

    /** Animation progress in [0,1]; accumulated across direction reversals. */
    private double progress = 0.0;

    /** Elapsed fraction of the running animation. */
    private double velocity = 0.0;

    /** +1 = advancing, -1 = retreating, 0 = idle. */
    private double direction = 0.0;

    private final AppServices.IntCallback animator;

    public AnimatedView(RenderStyle camera) {
        // Animation is only available in touch mode.
        animator = camera.isFilled() ? AppServices.touchFactory.createView(this) : null;
    }
    @Override public void run() {
        // Nanoseconds are turned into milliseconds and divided by duration times 250, so a
        // full-length run lasts 250 ms; a duration of 0.4 lasts 100 ms.
        double d = (System.nanoTime() - startTime);
        d = d / 1000000 / (duration * 250);
        velocity = d;
        // On finish, progress snaps to the end being moved toward and the listener learns if it
        // was a reversal.
        if (d >= 1) {
            progress = direction > 0 ? 1 : 0;
            velocity = 0;
            listener.setCacheMode(direction < 0);
            direction = 0;
            if (onComplete != null) onComplete.run();
        } else {
            listener.setCacheMode(false);
            // Asks for another tick 16 ms later, about 60 frames a second.
            animator.onValue(16);
        }
    }

    // -------------------------------------------------------------------------
    // Abstract view contract
    // -------------------------------------------------------------------------

    /**
     * Returns the canvas-space hit test result at pixel {@code (x, y)}.
     */
    public abstract PlanHit hitTest(int x, int y, PlanHit.PointerAction action,
                                    PlanController ctrl, Editable2 filter);

    /**
     * Builds and returns the world-space bounding box for camera framing.
     */
    public abstract BoundingBox buildPath(boolean expand);



    public final double getOffsetX() { return offsetX; }

    public final double getOffsetY() { return offsetY; }

    /**
     * Returns interactive handles for the current selection.
     */
    public abstract List<Painter> listHotspots();

    /**
     * Returns the layout object that last drove the canvas build.
     */
    public abstract Editable2 getLayout();

    /** Bounce offset for the running animation. */
    public final double getWobble() {
        // Cosine easing from 0 at progress 0 to -4 times amplitude at progress 1, with the running
        // part folded in.
        return -amplitude * (1 - Math.cos((progress + velocity * direction * duration) * Math.PI)) * 2;
    }

    /**
     * Returns the current viewport transform.
     */
    public abstract Viewport getState();

    /** Current zoom target. */
    public final double getZoom() { return zoom; }

    /**
     * Returns the current render layer constant.
     */
    public abstract int getLayer();

    /** Returns {@code true} while a direction-change animation is in progress. */
    public final boolean isAnimating() { return direction != 0; }

    /** Returns {@code true} while the animation progress is above zero. */
    public final boolean isAdvancing() { return progress > 0; }

    /**
     * Returns {@code true} when this view accepts layout-handle drag input.
     */
    public abstract boolean acceptsInput(boolean enableHandleGrip);

    /**
     * Renders this view into {@code canvas}.
     */
    public abstract void draw(Canvas2 canvas);

    /**
     * Starts a direction-change animation.
     *
     * <p>If animations are disabled or unavailable the {@code onComplete} callback is fired
     * immediately.</p>
     *
     * @param advancing {@code true} to animate forward; {@code false} to reverse
     * @param board   drawing surface whose zoom is captured for the bounce
     * @param onComplete callback run when animation finishes (may be {@code null})
     */
    public void startAnimation(boolean advancing, MapRenderer board, Runnable onComplete) {
        if (!animationsDisabled && animator != null) {
            amplitude = board.getZoom();
            // Folds the elapsed part of any running animation into progress, so a reversal starts
            // from the current point.
            progress += velocity * direction * duration;
            velocity = 0;
            direction = advancing ? 1 : -1;
            // The time left scales with the distance still to go; from progress 0.3 forward it is
            // 0.7.
            duration = advancing ? 1 - progress : progress;
            startTime = System.nanoTime();
            // The board canvas receives progress updates until completion.
            listener = board.canvas;
            this.onComplete = onComplete;
            animator.onValue(16);
        } else if (onComplete != null) onComplete.run();
    }

    /**
     * Updates the cached layout reference and returns {@code true} if the layout
     * actually changed.
     */
    public abstract boolean updateLayout(Editable2 layout);

    /**
     * Sets the zoom target.
     */
    public final void setZoom(double z) { zoom = z; }

    /**
     * Sets the camera pan offset.
     */
    public final void setOffset(double x, double y) { this.offsetX = x; this.offsetY = y; }
}
