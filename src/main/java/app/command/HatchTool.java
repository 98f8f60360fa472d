/*
 * Lets the user choose the hatch pattern of one furniture item from a dialog. execute opens the
 * dialog with the hatches the item offers and its current hatch. The callback always sets the
 * shared done flag and ends with a synthetic tap at (0,0) on the owner. A chosen pattern is
 * applied to the item and invalidated, and its code is stored in the document under "defHatch".
 * Once done is set, presses only redraw the view.
 */
package app.command;

import app.chart.shape.Furniture;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.render.Actions;
import app.render.AppServices;
import pl.logic.houseplancreator.R;

public class HatchTool extends BaseCommand {

    private final Furniture target;
    private boolean done;
    /**
     * Fetched once in the constructor, so the dialog offers the hatches the item had when this
     * tool was created.
     */
    private final HatchPattern[] hatches;

    public HatchTool(Furniture target) {
        this.target = target;
        this.hatches = target.getHatches();
    }

    @Override
    public boolean onPress(final PlanController owner, Plan model, Level data, final MapRenderer view, double x, double y) {

        // After the dialog has closed, a press is consumed with a full redraw and never reaches
        // the base press handling.
        if (done) {
            view.invalidate(true);
            return true;
        }
        return super.onPress(owner, model, data, view, x, y);
    }

    @Override
    public boolean execute(final PlanController owner, final Plan model, final Level data, final MapRenderer view, PlanHit[] result) {

        Actions.Callback<HatchPattern> callback = new Actions.Callback<HatchPattern>() {
            @Override
            public void onCancel() {
                done = true;
                owner.tap(0.0, 0.0);
            }

            @Override
            public void onResult(HatchPattern result) {
                done = true;
                target.setHatch(result);
                target.invalidate();
                // Saved as a document default under "defHatch"; only the confirm path does this,
                // and cancelling leaves both the item and the default unchanged.
                owner.document.putString("defHatch", result.code);
                owner.tap(0.0, 0.0);
            }
        };
        AppServices.codec.showHatchDialog(hatches, target.getHatch(), callback);
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_dash;
    }

    @Override
    public int getLabel() {
        return R.string.command_hatch;
    }
}
