/*
 * Marks a numbered measurement point. Its number, levelIndex, sets the order in ORDER, is drawn
 * inside the circle and is saved under "index", while the measurement JSON travels under "data".
 * New and copied points take the next number through nextIndex. The form fields show both values,
 * but only data is read back from them.
 */
package app.chart.shape;

import app.command.PlanController;
import app.command.Settings2;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Numbered circle marking a moisture measurement point. The number is the point's index on its
 * level, and the measurements are kept as JSON in the "data" attribute.
 */
public class MeasurementPoint extends Furniture {

    public static final Comparator<MeasurementPoint> ORDER = new Comparator<MeasurementPoint>() {
        @Override
        public int compare(MeasurementPoint a, MeasurementPoint b) {
            // Ascending by number; points with the same number compare as equal.
            return Integer.compare(a.levelIndex, b.levelIndex);
        }
    };

    private int levelIndex;
    private String data;

    public MeasurementPoint(int id) {
        super(id);
    }

    private int nextIndex() {
        int max = 0;
        // Scans all furniture in the container's document and skips this point, so points numbered
        // 1, 2 and 5 give 6; gaps are never filled, and with no other points the result is 1.
        for (Furniture f : room.getDocument().furniture.items()) {
            if (f instanceof MeasurementPoint && f != this) {
                max = Math.max(max, ((MeasurementPoint) f).levelIndex);
            }
        }
        return max + 1;
    }

    public int getLevelIndex() {
        return levelIndex;
    }

    public void setLevelIndex(int levelIndex) {
        this.levelIndex = levelIndex;
        invalidate();
    }

    public String getMeasurementJson() {
        return data;
    }

    /**
     * True when a point on the level holds the next index up or down, so the two can swap.
     */
    public boolean canMove(boolean up, Level level) {
        // Moving up from 3 looks for 4 and moving down looks for 2; the match must also be in the
        // same container.
        int target = levelIndex + (up ? 1 : -1);
        for (Furniture f : level.furniture.items()) {
            if (f instanceof MeasurementPoint && ((MeasurementPoint) f).levelIndex == target && isCompatibleWith((MeasurementPoint) f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Points in the same container are numbered together.
     */
    @Override
    public boolean isCompatibleWith(Editable2 other) {
        // Compares container identity, so points in different containers never count as
        // neighbours.
        return other instanceof MeasurementPoint ? ((MeasurementPoint) other).room == room : super.isCompatibleWith(other);
    }

    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 0;
    }

    @Override
    protected void drawShape(RenderStyle style) {
        // Two bands of radius width / 2, one for each flag value, then the number centred at 60 %
        // of the height.
        addBand(setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5), width / 2, true);
        addBand(setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5), width / 2, false);
        addTextAt(String.valueOf(levelIndex), getAngle(), getHeight3() * 0.6, 0.5, 0.5, 0, 0);
    }

    @Override
    public void collectPaths(ArrayList<FormField> fields) {
        // Both values are offered as text fields; the number is shown under "n", while it is saved
        // under "index".
        fields.add(new FormField(FieldType.TEXT, "data", data, 0, new FieldValue.NullValue()));
        fields.add(new FormField(FieldType.TEXT, "n", String.valueOf(levelIndex), 0, new FieldValue.NullValue()));
    }

    @Override
    public void collectMarkers(List<FormField> fields, Level level, PlanController controller) {
        for (FormField field : fields) {
            // Only "data" is taken back, so editing the "n" field never changes the number.
            if ("data".equals(field.name)) {
                data = (String) field.value;
            }
        }
    }

    @Override
    public void applyLayout(Settings2 settings, Level level) {
        // Laying out a new point gives it the next free number.
        levelIndex = nextIndex();
    }

    @Override
    protected void onCopied(Furniture parent) {
        // A copy keeps the parent's measurements but takes a new number, so numbers do not repeat.
        data = ((MeasurementPoint) parent).data;
        levelIndex = nextIndex();
    }

    @Override
    protected void readProperties(Map<String, String> attributes) {
        data = attributes.get("data");
        levelIndex = Geometry.parseInt(attributes.get("index"));
    }

    @Override
    public void readAttributes(Map<String, String> attributes) {
        super.readAttributes(attributes);
        // data stays null until it is read or entered, so a null value can be written here.
        attributes.put("data", data);
        attributes.put("index", Geometry.formatInt(levelIndex));
    }
}
