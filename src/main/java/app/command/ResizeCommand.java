package app.command;

import app.core.Geometry;
import app.drawing.ItemPainter;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Renderable;
import app.floorplan.edge.Wall;
import app.chart.shape.CurveShape;
import app.chart.shape.LineItem;

/**
 * Resize tool for one side of a renderable. It keeps the last significant value so it can be
 * stored as a default thickness when the edit finishes.
 */
public final class ResizeCommand extends BaseCommand {

    private final int sideIndex;
    private final int side;
    private Renderable.Target inputHandler;
    /**
     * -1 means no significant change yet, so finish then skips saving any defaults.
     */
    private double pendingLength = -1;
    private final Renderable target;
    private boolean highlight = true;

    public ResizeCommand(Renderable target, int side) {
        // Single-side form, where the matching index is the same as the side.
        this(target, side, side);
    }

    public ResizeCommand(Renderable target, int side, int sideIndex) {
        this.target = target;
        this.side = side;
        this.sideIndex = sideIndex;
    }

    public static boolean isDoor(Opening segment) {
        switch (segment.getType()) {
            case FOLDING_DOOR:
            case DOUBLE_FOLDING_DOOR:
            case DOUBLE_DOOR:
            case DOOR:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Tool.Response getResponse() {
        return target instanceof Opening && isDoor(((Opening) target)) ? Tool.Response.DOOR : Tool.Response.YES;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean canRepeat() {
        return target instanceof Level.LevelAdapter;
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        inputHandler = target.createTarget(data, controller.document, side);
        ItemPainter painter = inputHandler.getPainter();
        if (painter != null) {
            renderer.select(painter);
        }
        renderer.invalidate(false);
        return false;
    }

    @Override
    public boolean isSelectable(int index) {
        return sideIndex == index;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    @Override
    public boolean isExclusive() {
        return target.isEnabled2();
    }

    @Override
    public void finish(Level level, PlanController controller) {
        if (pendingLength >= 0) {
            // Side 1 means thickness for lines and walls; curve shapes save it for any side.
            if (target instanceof LineItem && side == 1 || target instanceof CurveShape) {
                controller.document.putFloat("defLineThickness", (float) pendingLength);
            }
            if (target instanceof Wall && side == 1) {
                controller.document.putFloat("wallThickness", (float) pendingLength);
            }
            // The flag is set only for side 0 resizes, and only while highlighting and shadows are
            // both on.
            if (highlight && RenderDefaults.shadowEnabled) {
                if (target instanceof Wall && side == 0) {
                    ((Wall) target).setFlagF(true);
                }
                if (target instanceof Edge && side == 0) {
                    ((Edge) target).setFlagF(true);
                }
            }
        }
        // The input handler is created in execute, so finish must not run before execute.
        inputHandler.apply(level);
        target.update(level, Editable2.EditAction.RESIZE);
    }

    @Override
    public boolean update(Plan data, Level level, MapRenderer renderer, PlanController controller, double value) {
        inputHandler.adjust(value, data, level);
        // Only a change big enough to matter is recorded, so tiny jitter keeps the -1 marker and
        // stores no defaults.
        if (!Geometry.isZero(value - target.getProgress(side))) {
            pendingLength = value;
        }
        renderer.invalidate(false);
        return false;
    }
}
