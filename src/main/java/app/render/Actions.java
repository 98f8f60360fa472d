/*
 * Each method receives the data a dialog needs plus a callback. The user's choice comes back
 * through Callback.onResult, typed to the value asked for (Boolean, String, Double, Integer or
 * HatchPattern), or through onCancel.
 */
package app.render;

import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Surface;
import app.measure.label.LabelFormatter;

/**
 * Dialogs the plan editor asks the platform to show; each answers through a callback.
 */
public interface Actions {

    void showCloneDialog(Plan plan, LevelCallback callback);

    /**
     * Going by their names, the three ints are resource ids for the message, the confirm label and
     * the cancel label.
     */
    void showConfirmDialog(int messageResId, int confirmResId, int cancelResId, Callback<Boolean> result);

    void showRenameDialog(boolean name, String texts, String currentValue, int type, RoomAction[] actions,
            Callback<String> callback, boolean selectAll);

    void showNewNameDialog(String texts, String currentName, int descId, RoomAction[] actions,
            Callback<String> callback, boolean selectAll);

    void showNumberInputDialog(String text, Double valueHint, Plan.LengthUnit unit, Callback<Double> callback);

    void showColorDialog(int[] colors, Surface surface, Callback<Integer> callback);

    void showHatchDialog(HatchPattern[] hatches, HatchPattern currentPattern, Callback<HatchPattern> callback);

    interface Callback<T> {
        void onResult(T result);

        void onCancel();
    }

    /**
     * Receives the level picked in the clone dialog; unlike Callback, it has no cancel path.
     */
    interface LevelCallback {
        void onLevelSelected(Level level);
    }

    /**
     * A button of the rename dialog that inserts the tag of one measure.
     */
    interface RoomAction {
        int getLabelId();

        LabelFormatter.MeasureKind getAttribute();
    }
}
