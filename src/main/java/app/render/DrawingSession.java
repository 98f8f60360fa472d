package app.render;

import app.core.Visitable;
import app.command.PlanController;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.overlay.path.DimensionLine;
import app.chart.shape.Furniture;

public class DrawingSession implements Canvas2.Host {
    private final PlanCanvas host;
    private final int width, height;
    private final MapRenderer canvas;

    /**
     * The plan's default level is made the session level before host and the size fields are set,
     * so the renderer must not call back into getWidth or getHeight during construction.
     */
    public DrawingSession(PlanCanvas host, int width, int height, Plan plan, RenderStyle style) {
        canvas = new MapRenderer(this, plan, style);
        canvas.markDirty();
        canvas.setSession(plan.findDefaultLevel(), false);
        this.host = host;
        this.width = width;
        this.height = height;
    }

    @Override
    public void showColorPicker(boolean undo, int[] levelIds, int changeCount, PlanController source) {
    }

    @Override
    public void onSelectionChanged(Editable2 operation, boolean updated) {
    }

    @Override
    public void startScribble() {
    }

    @Override
    public boolean isRendering() {
        return true;
    }

    @Override
    public MapRenderer getCanvas() {
        return canvas;
    }

    @Override
    public void setKeepScreenOn(boolean on) {
    }

    /**
     * Cached geometry is invalidated both before painting and again after the host redraws, so
     * geometry rebuilt during this paint is not kept.
     */
    @Override
    public void setCacheMode(boolean animate) {
        redrawAll(canvas.model);
        canvas.paint(host);
        host.redraw();
        redrawAll(canvas.model);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void showToast(int opcode, boolean animate, String... args) {
    }

    // invalidates the cached geometry of the selected level
    public static void redrawAll(Plan plan) {
        Level level = plan.getSelectedLevel();
        level.refreshItems();
        // matches always returns false, so the visitor walks every opening in wallFilter and uses
        // the callback only for its side effect.
        new Visitable<Opening>() {
            @Override
            public boolean matches(Opening o) {
                o.getGeometry(plan, level).outline.invalidate();
                return false;
            }
        }.accept(level.wallFilter);
        for (Furniture sf : level.furniture.items()) {
            sf.invalidate();
        }
        // The tools list can be null, in which case there are no dimension lines to release.
        if (plan.getTools() != null) {
            for (DimensionLine l : plan.getTools()) {
                l.releaseSegments();
            }
        }
    }
}
