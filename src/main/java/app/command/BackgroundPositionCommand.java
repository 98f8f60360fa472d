/*
 * Lets the user move and rotate the level's background item through the AngleHandleTool hooks.
 * execute sets line_y[0] to a background hit whose only tool calls Labels.show, saves the plan's
 * hide-background flag, makes the background visible and returns false. The hooks read the start
 * angle and reference point from the item and write position and angle straight back to it. finish
 * puts the saved flag back, so it relies on execute having run first.
 */
package app.command;

import app.chart.shape.TransparentItem;
import app.drawing.MapRenderer;
import app.drawing.Viewport;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.render.AppServices.Labels;
import pl.logic.houseplancreator.R;

public class BackgroundPositionCommand extends AngleHandleTool {
    /**
     * Holds the plan's hide-background flag as it was before execute, not whether the item is
     * editable.
     */
    private boolean wasEditable;
    private final TransparentItem background;

    public BackgroundPositionCommand(TransparentItem background) {
        this.background = background;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_position;
    }

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer view, PlanHit[] line_y) {
        super.execute(controller, plan, level, view, line_y);
        PlanHit.HitType type = PlanHit.HitType.BACKGROUND;
        TransparentItem item = this.background;
        Tool[] tools = new Tool[]{new NoCommand() {
            @Override
            public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer view, PlanHit[] line_y) {
                Labels.show(controller);
                return true;
            }
        }};
        line_y[0] = new PlanHit(0.0D, type, item, tools);
        // Saved before forcing visibility so finish can restore the user's choice; if finish runs
        // without execute it restores false.
        this.wasEditable = plan.isHideBackground();
        plan.setHideBackground(false);
        view.invalidate(false);
        return false;
    }

    @Override
    public int getLabel() {
        return R.string.command_background_position;
    }

    @Override
    protected boolean isPointerInside(Viewport terminal) {
        return this.background.isInView(terminal);
    }

    @Override
    protected double getStartAngle() {
        return this.background.getAngle();
    }

    @Override
    protected double computeAngle(double angle, double cx, double cy, double cx2, double cy2) {
        // Each rotation step writes both the position and the angle, and returns the angle
        // unchanged.
        this.background.setPosition(cx, cy);
        this.background.setAngle(angle);
        return angle;
    }

    @Override
    protected void drawGuide(double cx, double cy, double cx2, double cy2) {
        // Moves the item to the second coordinate pair and leaves its angle as it is.
        this.background.setPosition(cx2, cy2);
    }

    @Override
    protected void resolvePoint(double[] result, boolean forSnapping) {
        // The absolute position of the item serves as the reference point for both plain and
        // snapping requests.
        result[0] = this.background.getAbsoluteX();
        result[1] = this.background.getAbsoluteY();
    }

    @Override
    public void finish(Level level, PlanController planController) {
        // Restored before the superclass finishes, using the level's plan rather than a plan
        // argument.
        level.plan.setHideBackground(this.wasEditable);
        super.finish(level, planController);
    }
}
