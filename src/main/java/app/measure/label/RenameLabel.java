/*
 * Fixed catalogue of room actions, each pairing an Android string resource id with a
 * LabelFormatter.MeasureKind, so a label and the measure it renames travel together. The
 * constructor is private, so the entries in LABELS are the only instances. Callers read each pair
 * back through getLabelId and getAttribute.
 */
package app.measure.label;

import app.render.Actions.RoomAction;
import pl.logic.houseplancreator.R;

public class RenameLabel implements RoomAction {

    /**
     * Holds 23 entries, one per listed measure kind, typed as RoomAction so callers see only that
     * interface; a measure kind absent from this array has no rename action here.
     */
    public static final RoomAction[] LABELS = new RoomAction[]{
            new RenameLabel(R.string.rename_label_area, LabelFormatter.MeasureKind.AREA),
            new RenameLabel(R.string.rename_label_perimeter, LabelFormatter.MeasureKind.PERIMETER),
            new RenameLabel(R.string.rename_label_wall_area, LabelFormatter.MeasureKind.WALL_AREA),
            new RenameLabel(R.string.rename_label_wall_total_area, LabelFormatter.MeasureKind.WALL_TOTAL_AREA),
            new RenameLabel(R.string.rename_label_door_area, LabelFormatter.MeasureKind.DOOR_AREA),
            new RenameLabel(R.string.rename_label_window_area, LabelFormatter.MeasureKind.WINDOW_AREA),
            new RenameLabel(R.string.rename_label_width, LabelFormatter.MeasureKind.WIDTH),
            new RenameLabel(R.string.rename_label_height, LabelFormatter.MeasureKind.HEIGHT),
            new RenameLabel(R.string.rename_label_level_area, LabelFormatter.MeasureKind.AREA_LEVEL),
            new RenameLabel(R.string.rename_label_gross_level_area, LabelFormatter.MeasureKind.GROSS_AREA_LEVEL),
            new RenameLabel(R.string.rename_label_level_perimeter, LabelFormatter.MeasureKind.PERIMETER_LEVEL),
            new RenameLabel(R.string.rename_label_gross_level_perimeter, LabelFormatter.MeasureKind.GROSS_PERIMETER_LEVEL),
            new RenameLabel(R.string.rename_label_level_wall_area, LabelFormatter.MeasureKind.WALL_AREA_LEVEL),
            new RenameLabel(R.string.rename_label_level_door_area, LabelFormatter.MeasureKind.DOOR_AREA_LEVEL),
            new RenameLabel(R.string.rename_label_level_window_area, LabelFormatter.MeasureKind.WINDOW_AREA_LEVEL),
            new RenameLabel(R.string.rename_label_top, LabelFormatter.MeasureKind.TOP),
            new RenameLabel(R.string.rename_label_bottom, LabelFormatter.MeasureKind.BOTTOM),
            new RenameLabel(R.string.rename_label_count, LabelFormatter.MeasureKind.COUNT),
            new RenameLabel(R.string.rename_label_length, LabelFormatter.MeasureKind.LENGTH),
            new RenameLabel(R.string.rename_label_formula, LabelFormatter.MeasureKind.FORMULA),
            new RenameLabel(R.string.rename_label_title, LabelFormatter.MeasureKind.TITLE),
            new RenameLabel(R.string.rename_label_level, LabelFormatter.MeasureKind.LEVEL),
            new RenameLabel(R.string.rename_label_date, LabelFormatter.MeasureKind.DATE)
    };
    /**
     * Resource id of the label text, not the text itself; getLabelId returns it unresolved.
     */
    private final int labelId;
    /**
     * The measure this entry renames, returned by getAttribute.
     */
    private final LabelFormatter.MeasureKind attribute;

    private RenameLabel(int labelId, LabelFormatter.MeasureKind attribute) {
        this.labelId = labelId;
        this.attribute = attribute;
    }

    @Override
    public int getLabelId() {
        return this.labelId;
    }

    @Override
    public LabelFormatter.MeasureKind getAttribute() {
        return this.attribute;
    }
}
