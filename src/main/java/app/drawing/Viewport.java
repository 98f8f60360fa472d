package app.drawing;

import app.floorplan.edge.Vector3;
import app.render.Canvas2;

/**
 * Manages the view transform and culling bounds.
 *
 * Screen position = (world - origin) * scale + pan.
 * The culling bounds {@link #minX}, {@link #minY}, {@link #maxX}, {@link #maxY} are the
 * world coordinates of the visible area.
 */
public final class Viewport {

    // ================================================================ CONFIGURATION

    public double scale  = 1;

    /**
     * Screen offset in pixels added after scaling.
     */
    public double panX;
    public double panY;

    /**
     * World point that maps to the pan position on screen; configure sets it to the bounds'
     * minimum corner.
     */
    double originX;  // World origin
    double originY;

    // Culling bounds in world coordinates
    private double minX, minY;  // World position of the top-left screen corner
    /**
     * Only configure sets these; they are not recomputed when scale or pan change later.
     */
    private double maxX, maxY;  // World position of the bottom-right screen corner

    // ================================================================ INTERNAL

    /** Shared scratch vector returned by the copy/scratch helpers. */
    private static final Vector3 scratch = new Vector3(0, 0);

    private static double clampScale(double scale) {
        if (scale > RenderDefaults.maxScale) return RenderDefaults.maxScale;
         // Clamps to [0.005, maxScale], which also keeps the divisions in toWorld away from a zero
         // scale.
         return Math.max(scale, 0.005);
    }

    // ================================================================ CONSTRUCTORS

    public Viewport() {}

    /**
     * Creates and configures a viewport for the given map extents and canvas pixels.
     */
    public Viewport(final RenderStyle style, final int px, final int py,
                    final BoundingBox bounds) {
        // The style sets this viewport up for the given pixel size and bounds.
        style.place(this, px, py,
                0, 0, bounds, 0);
    }

    // ================================================================ CANVAS INTEGRATION

    /**
     * Applies the current viewport transform to a canvas.
     */
    public void applyTransform(final Canvas2 canvas) {
        // Order matters: pan, then scale, then the origin shift, matching screen = (world -
        // origin) * scale + pan.
        canvas.translate(panX, panY);
        canvas.scale(scale);
        canvas.translate(-originX, -originY);
    }

    // ================================================================ CULLING

    /**
     * Checks if a bounding box intersects the visible area.
     * Bounds are in world coordinates.
     */
    public boolean intersects(final BoundingBox bounds) {
        return intersectsWithMargin(bounds, 0);
    }

    /**
     * Checks intersection with a margin for pre-culling.
     *
     * @param margin extra margin in world units (e.g., for line width)
     */
    public boolean intersectsWithMargin(final BoundingBox bounds, final double margin) {
        // Inclusive test: a box that only touches an edge still counts as visible.
        return !(bounds.minX - margin > maxX) &&
                !(bounds.maxX + margin < minX) &&
                !(bounds.minY - margin > maxY) &&
                !(bounds.maxY + margin < minY);
    }

    /** Scales a world-space length (e.g., line width) to screen pixels. */
    public double scaleLength(final double length) {
        return length * scale;
    }

    // ================================================================ COORDINATE CONVERSION

    /**
     * Converts a world-space point to screen pixels.
     */
    public Vector3 toScreen(final double x, final double y) {
        return new Vector3(
                (x - originX) * scale + panX,
                (y - originY) * scale + panY
        );
    }

    /**
     * Converts a world-space point to screen pixels.
     */
    public Vector3 toScreenPoint(final Vector3 point) {
        return toScreen(point.originX, point.originY);
    }

    /**
     * Converts a world-space point to screen pixels and writes the result
     * into {@code result}. Useful to avoid per-vertex allocations.
     */
    public void toScreenInto(final double x, final double y, final Vector3 result) {
        result.originX = (x - originX) * scale + panX;
        result.originY = (y - originY) * scale + panY;
    }

    /**
     * Convenience: performs {@link #toScreenInto(double, double, Vector3)} with a shared scratch
     * result and returns it. The result is overwritten by the next call.
     */
    public Vector3 toScreenCopy(final double x, final double y) {
        // Returns the shared static vector; keep nothing across calls and do not use it from more
        // than one thread.
        final Vector3 result = scratch;
        toScreenInto(x, y, result);
        return result;
    }

    /**
     * Convenience: performs {@link #toScreenInto(double, double, Vector3)} using {@code point} and
     * a shared scratch result.
     */
    public Vector3 toScreenPointCopy(final Vector3 point) {
        final double x = point.originX, y = point.originY;
        final Vector3 result = scratch;
        toScreenInto(x, y, result);
        return result;
    }

    /**
     * Converts a screen-space length back to world-space.
     */
    public double toWorldLength(final double length) {
        return length / scale;
    }

    /**
     * Converts a screen-space point to world coordinates.
     */
    public Vector3 toWorld(final double screenX, final double screenY) {
        return toWorldInto(screenX, screenY, new Vector3(0, 0));
    }

    public Vector3 toWorldInto(final double screenX, final double screenY,
                                    final Vector3 result) {
        // Inverse of toScreen; a scale of 0 would give infinities.
        result.originX = (screenX - panX) / scale + originX;
        result.originY = (screenY - panY) / scale + originY;
        return result;
    }

    public Vector3 toWorldScratch(final double screenX, final double screenY) {
        return toWorldInto(screenX, screenY, scratch);
    }

    /** Sets pan and origin, then stores the visible area in world coordinates as culling bounds. */
    public void configure(final double panX, final double panY,
                                    final int pixelWidth, final int pixelHeight,
                                    final BoundingBox bounds) {
        this.panX = panX;
        this.panY = panY;
        originX = bounds.getMinX();
        originY = bounds.getMinY();

        // Visible area in world coordinates.
        Vector3 scratch = toWorldInto(0, 0, Viewport.scratch);
        minX = scratch.originX;
        minY = scratch.originY;
        // With scale 2, pan (0, 0) and origin (10, 10), a 100x50 screen maps to a world area from
        // (10, 10) to (60, 35).
        scratch = toWorldInto(pixelWidth, pixelHeight,
                Viewport.scratch);
        maxX = scratch.originX;
        maxY = scratch.originY;
    }

    /** Sets the scale, clamped to [0.005, maxScale] when {@code restrict} is set, and returns it. */
    public double setScale(final double scale, final boolean restrict) {
        this.scale = restrict ? clampScale(scale) : scale;
        return this.scale;
    }
}
