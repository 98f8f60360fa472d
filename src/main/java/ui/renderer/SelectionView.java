package ui.renderer;

import app.chart.shape.Furniture;
import app.command.PlanController;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.LayerFilter;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import app.render.Canvas2;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import lib.collections.CoordinateList;

import java.util.List;

public class SelectionView extends AnimatedView {

    // ------------------------------------------------------------------
    // Side
    // ------------------------------------------------------------------

    /**
     * Identifies which endpoint of the dimension line is highlighted instead of
     * being offered as a hotspot.
     */
    public enum Side { NONE, LEFT, RIGHT }

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    /** Visual preferences that drive rendering decisions for this view. */
    private final RenderStyle camera;

    /**
     * Holds one x,y pair for the highlighted endpoint.
     */
    private CoordinateList pointBuffer = new CoordinateList(2);
    /** The model being edited. */
    private final Plan model;

    /** The plan renderer. */
    private final MapRenderer board;

    /** The viewport of this view. */
    private final Viewport viewport;

    /** Reusable layer filter for hit tests. */
    private final LayerFilter hitCache = new LayerFilter();

    /** Which endpoint is currently highlighted, if any. */
    private Side selected = Side.NONE;

    /** The item shown by this view. */
    private final Furniture sprite;

    /** The dimension line drawn over the item. */
    private final DimensionLine segment;

    /**
     * A null segment is allowed only for drawing; hotspots and highlighting read it directly.
     */
    public SelectionView(Plan model, MapRenderer board, Furniture sprite,
                         DimensionLine segment, RenderStyle camera) {
        super(camera);

        this.model = model;
        this.board = board;
        this.sprite = sprite;
        this.segment = segment;
        this.camera = camera;
        viewport = new Viewport();
    }

        // ------------------------------------------------------------------
    // AnimatedView contract
    // ------------------------------------------------------------------

    @Override
    public BoundingBox buildPath(boolean enlarged) {
        // Frames the item's outline box itself, with no padding.
        return sprite.outline;
    }
    /**
     * Leaves out the highlighted endpoint so it is not offered as a drag handle.
     */
    @Override public List<Painter> listHotspots() {
        List<Painter> hotspots = new java.util.ArrayList<>(2);
        if (selected != Side.LEFT)
            hotspots.add(new MarkerPainter(segment.leftGuide.getX(), segment.leftGuide.getY()));
        if (selected != Side.RIGHT)
            hotspots.add(new MarkerPainter(segment.rightGuide.getX(), segment.rightGuide.getY()));
        return hotspots;
    }


    @Override public PlanHit hitTest(int x, int y, PlanHit.PointerAction pointerAction, PlanController ctrl, Editable2 dim) {
        if (viewport == null) return null;
        Vector3 p = viewport.toWorld(x, y);
        return PlanHit.hitTest(model, p,
                board.getScale(), viewport, pointerAction, false, true, dim,
                hitCache.setTypes(ctrl.getFilters()), ctrl.getEditFilter());
    }

    @Override public Editable2 getLayout() { return sprite; }

    @Override public Viewport getState() { return viewport; }

    @Override public int getLayer() { return -1; }

    /**
     * Accepts handle input whatever the flag says.
     */
    @Override public boolean acceptsInput(boolean enableHandleGrip) {
        return true;
    }

    @Override public void draw(Canvas2 canvas) {

        if (sprite.isDirty() || sprite.isInView(viewport))
            sprite.getElements(canvas, camera, viewport);
        if (segment != null)
            segment.draw(canvas, camera, viewport, board.scratchTrail);
        // Draws the highlighted endpoint at half opacity, then restores full opacity.
        if (selected != Side.NONE) {
            pointBuffer.clear();
            final EndpointSegment part = selected == Side.LEFT ? segment.leftGuide : segment.rightGuide;
            pointBuffer.add(part.getX());
            pointBuffer.add(part.getY());
            canvas.setColor(RenderDefaults.fillColor);
            canvas.setAlpha(0.5f);
            board.drawPath(canvas, viewport, pointBuffer);
            canvas.setAlpha(1);
        }
        canvas.restore();
    }
    @Override public boolean updateLayout(Editable2 layout) { return false; }

    /**
     * Highlights the given endpoint and leaves it out of the hotspots.
     *
     * @param side the side to highlight; use {@link Side#NONE} for neither
     */
    public void setSelected(Side side) { selected = side; }

    /** Clears the highlighted endpoint. */
    public void clearSelection() { selected = Side.NONE; }
}
