package app.command;

import app.core.Geometry;
import app.drawing.MapRenderer;
import app.drawing.DimensionLine;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;
import app.render.Canvas2;
import pl.logic.houseplancreator.R;

/**
 * Interactive, non-undoable mode. It shows the tag of the tapped furniture or door and outlines
 * every item on the level that shares that tag.
 */
public class VerifyTagsCommand extends BaseCommand {
    private static final DimensionLine outliner = new DimensionLine();
    private boolean dirty;
    private Level level;
    private Editable2 selection;
    private String tag;

    private void showResult(Editable2 object, PlanController controller) {
        // A null pick keeps the previous selection and message unchanged.
        if (object == null) {
            return;
        }
        selection = object;
        tag = null;
        if (object instanceof Furniture) {
            // Only furniture and openings carry a tag; any other object leaves the tag null, which
            // is reported as the error message.
            tag = ((Furniture) object).getTitle();
        } else if (object instanceof Opening) {
            tag = ((Opening) object).getTitle();
        }
        if (Geometry.isBlank(tag)) {
            controller.showMessage(R.string.command_verify_tags_error, false);
        } else {
            controller.showMessage(R.string.command_verify_tags_ok, false, tag);
        }
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        this.level = level;
        showResult(renderer.getLayer(), controller);
        // The layer is read before it is cleared, so the first result comes from what was selected
        // on entry.
        renderer.switchLayer(null, true);
        // Puts in a hit whose only tool resets the style, so this mode can be left.
        hit[0] = PlanHit.create(PlanHit.HitType.VERIFY_TAGS, new BaseHandler(),
                new Tool[]{new NoCommand() {
                    @Override
                    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
                        controller.applyStyle(null, true);
                        return true;
                    }
                }});
        // Nothing in this class sets dirty to true after this, so finish only stops moves if
        // something outside sets the flag.
        dirty = false;
        return false;
    }

    @Override
    public PlanHit.HitType[] getFilter() {
        return new PlanHit.HitType[]{PlanHit.HitType.FURNITURE, PlanHit.HitType.DOOR};
    }

    @Override
    public void finish(Level level, PlanController controller) {
        if (dirty) {
            controller.stopMoves();
        }
    }

    @Override
    public boolean drawOverlay(Canvas2 canvas, Viewport viewport, RenderStyle style) {
        // Returning true with nothing selected still counts as a handled draw.
        if (selection == null) {
            return true;
        }
        if (selection instanceof Furniture) {
            Furniture item = (Furniture) selection;
            // The selected item is outlined with a 12 px margin converted to world units; matches
            // use 6 px, so the selection ring stays wider.
            outliner.outlineItem(canvas, item, viewport.toWorldLength(12));
        } else if (selection instanceof Opening) {
            outliner.outlineRect(canvas, ((Opening) selection).getGeometry(level.plan, level), viewport.toWorldLength(12));
        } else {
            return true;
        }
        canvas.setStroke(2, false);

        canvas.setColor(0);
        outliner.fillPath(canvas);
        canvas.setStroke(1, false, 10, 10);

        if (!Geometry.isBlank(tag)) {

            for (Furniture item : level.furniture.items()) {
                // Multi-colour and background furniture are never highlighted, even when their
                // title matches.
                if (item.isMultiColor() || item.isBackground()) {
                    continue;
                }
                if (Geometry.sameText(tag, item.getTitle())) {
                    outliner.outlineItem(canvas, item, viewport.toWorldLength(6));
                    canvas.setColor(0x805DFC73);
                    outliner.strokePath(canvas);
                    canvas.setColor(0x0);
                    outliner.fillPath(canvas);
                }
            }
            for (Opening wall : level.walls.list()) {
                if (Geometry.sameText(tag, wall.getTitle())) {
                    Opening.Bounds geometry = wall.getGeometry(level.plan, level);
                    // Openings with empty geometry are skipped, so no zero-size outline is drawn.
                    if (geometry.isEmpty()) {
                        continue;
                    }
                    outliner.outlineRect(canvas, geometry, viewport.toWorldLength(6));
                    canvas.setColor(0x805DFC73);
                    outliner.strokePath(canvas);
                    canvas.setColor(0x0);
                    outliner.fillPath(canvas);
                }
            }
        }
        return true;
    }

    @Override
    public boolean isInstant() {
        return true;
    }

    @Override
    public PlanHit.HitFilter getHitFilter() {
        return GroupCommand.noHandle;
    }

    @Override
    public boolean isUndoable(Tool.Trigger trigger) {
        return false;
    }

    @Override
    public Tool.Outcome onPointerMove(Plan data, Level level, MapRenderer renderer, PlanController controller, PlanHit hit) {
        if (hit != null) {
            showResult(hit.owner, controller);
        }
        // Every input is taken in, even a miss, so the mode stays active until it is left on
        // purpose.
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }
}
