/*
 * Edits a string property through the app's name dialog. execute asks getTarget for the property,
 * opens the dialog with the given text and the property's current value, and returns false. The
 * edit happens in the dialog callback, which writes the text, tells the listener, runs onComplete,
 * redraws and taps the origin. Cancelling only tells the listener and taps.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.StringProperty;
import app.render.Actions;
import app.render.AppServices;
import pl.logic.houseplancreator.R;

public class TextEditCommand extends EmptyCommand {

    private final int titleRes;
    private final StringProperty target;
    private final TextEditListener listener;
    private final int maxLength;
    private final String text;
    private final boolean multiline;
    private final Actions.RoomAction[] filters;

    public TextEditCommand(StringProperty target, String text, int titleRes, int maxLength, boolean multiline) {
        // Delegates with a null listener and, through the varargs, an empty filter array.
        this(target, text, titleRes, maxLength, multiline, null);
    }

    public TextEditCommand(StringProperty target, String text, int titleRes, int maxLength, boolean multiline, TextEditListener listener, Actions.RoomAction... filters) {
        this.target = target;
        this.text = text;
        this.titleRes = titleRes;
        this.maxLength = maxLength;
        this.listener = listener;
        this.filters = filters;
        this.multiline = multiline;
    }

    @Override
    public boolean execute(final PlanController controller, Plan data, Level level, final MapRenderer renderer, PlanHit[] hit) {
        // Subclasses can override getTarget to pick the property from the current plan; a null
        // result opens no dialog.
        final StringProperty target = getTarget(controller, data, level);
        if (target != null) {
            AppServices.codec.showNewNameDialog(text, target.getText(), maxLength, filters, new Actions.Callback<String>() {
                @Override
                public void onResult(String newText) {
                    target.setText(newText);
                    if (listener != null) {
                        listener.onText(newText, controller);
                    }
                    // onComplete runs after the property and listener are updated but before the
                    // redraw.
                    onComplete();
                    renderer.invalidate(true);
                    controller.tap(0, 0);
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        listener.onCancel(controller);
                    }
                    controller.tap(0, 0);
                }
            }, multiline);
        }
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_label;
    }

    /**
     * Returns the property given at construction and ignores its arguments.
     */
    public StringProperty getTarget(PlanController controller, Plan data, Level level) {
        return target;
    }

    @Override
    public int getLabel() {
        // The title resource serves only as this command's label; it is not passed to the dialog.
        return titleRes;
    }

    public void onComplete() {
        // do nothing by default
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    public interface TextEditListener {
        void onText(String text, PlanController controller);
        void onCancel(PlanController controller);
    }
}
