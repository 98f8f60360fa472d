/*
 * Draws one Edge as a frame the size of the edge, with each opening on the edge's owner traced
 * through a shared TrailSegments and a fixed ruler dimension line on top. It reports no hits,
 * hotspots or layout, and buildPath returns a box that matches the drawn frame.
 */
package ui.renderer;

import app.command.PlanController;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DefaultScale;
import app.overlay.path.DimensionLine;
import app.render.Canvas2;
import app.render.layout.paint.Painter;

import java.util.ArrayList;
import java.util.List;

public final class MapView extends AnimatedView {

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    /** The plan renderer. */
    private final MapRenderer board;

    /** Visual preferences that drive rendering decisions for this view. */
    private final RenderStyle camera;

    /** The edge drawn by this view. */
    private final Edge game;

    /** Reused bounding box returned by {@link #buildPath}. */
    private final BoundingBox path = new BoundingBox();

    /** The model being drawn. */
    private final Plan model;

    /** The viewport of this view. */
    private final Viewport viewport;

    /** Dimension lines drawn after the openings. */
    private final List<DimensionLine> items = new ArrayList<>();


    /**
     * Static, so every MapView shares one instance; draw re-initialises it for each opening before
     * that opening builds its shape.
     */
    private static final TrailSegments trail = new TrailSegments();

    public MapView(Edge game, MapRenderer board, RenderStyle camera, Plan model) {
        super(camera);
        this.game = game;
        this.board = board;
        this.camera = camera;
        this.model = model;
        viewport = new Viewport();
        buildItems();
    }

    /**
     * Called once from the constructor; it builds one ruler scaled from the edge and moves its
     * start handle to (0, 30).
     */
    private void buildItems() {
        DimensionLine ruler = new DimensionLine(0, 0, 20, game.getScale(),
                20, null, null, DefaultScale.DEFAULT, DimensionLine.Mode.DIMENSION, 15);
        ruler.handleStart.moveTo(null, 0, 30);
        items.add(ruler);
    }

    // ------------------------------------------------------------------
    // AnimatedView contract
    // ------------------------------------------------------------------

    @Override public BoundingBox buildPath(boolean enlarged) {
        // The same box object is reset and returned on every call, spanning (0,0) to (edge scale,
        // edge height) whatever the value of enlarged.
        path.reset();
        path.extend(0, 0);
        path.extend(game.getScale(), game.getHeight());
        return path;
    }
    /**
     * Hits are never reported, so this view takes no pointer edits.
     */
    @Override public PlanHit hitTest(int x, int y, PlanHit.PointerAction pointerAction, PlanController ctrl, Editable2 filter) { return null; }
    @Override public List<Painter> listHotspots() { return null; }
    @Override public Editable2 getLayout() { return null; }
    @Override public boolean updateLayout(Editable2 layout) { return false; }
    @Override public Viewport getState() { return viewport; }
    @Override public int getLayer(){ return 0; }
    @Override public boolean acceptsInput(boolean enableHandleGrip) { return enableHandleGrip; }

    @Override public void draw(Canvas2 canvas) {
        canvas.setColor(0);
        canvas.setStroke(1, true);
        canvas.drawRect(0, 0, game.getScale(), game.getHeight(), false);
        for (Opening opening : game.getOwner().all()) {
            // Each opening is mapped from its offset, bottom and width, with top minus bottom as
            // the vertical factor: a top of 210 and a bottom of 10 give 200. mirrorX flips the
            // opening within its width.
            trail.init(canvas, game.getHeight(), opening.getOffset(), opening.getBottom(),
                    opening.getWidth(), opening.getTop() - opening.getBottom(), opening.mirrorX);
            opening.getGeometry(model, model.getSelectedLevel()).furniture.buildShape(trail);
        }
        for (DimensionLine dimensionLine : items) {
            dimensionLine.draw(canvas, camera, viewport, board.scratchTrail);
        }
        canvas.restore();
    }
}
