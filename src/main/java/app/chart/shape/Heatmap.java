/*
 * Displays an overlay image over part of a level. The item has a fixed vertical placement, and it
 * cannot be rotated, resized, dragged or snapped. recalculate marks it not ready, sizes a cached
 * image at one cell per 10 units and submits the item to the shared executor. setReady switches
 * drawShape between the image, shown with opacity 1 − transparency, and a placeholder message.
 * update evicts the cached image when the item is deleted and otherwise recalculates it.
 * collectMatchingItems finds the HeatmapMarker items that overlap this one.
 */
package app.chart.shape;

import app.command.PlanController;
import app.core.Geometry;
import app.core.TaskExecutor;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.ColorPalette;
import app.drawing.RenderStyle;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pl.logic.houseplancreator.R;

public class Heatmap extends Furniture {
    private final String key;
    /**
     * Transparency is stored as a fraction, and the form shows it as a percentage from 10 to 90.
     */
    private double transparency2 = 0.5;
    /**
     * It stays false until setReady(true) is called, and each recalculate sets it back to false.
     */
    private boolean ready = false;

    Heatmap(int id) {
        super(id);
        // The key ties this item to its cached image, so each heatmap gets its own image slot.
        key = "HM:" + id;
    }

    @Override
    public boolean allowsRotation() {
        return false;
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public double getBottom() {
        // The bottom and top are fixed at 100009 and 100010 regardless of any stored value, so the
        // item always occupies that same 1-unit range.
        return 100009.0;
    }

    @Override
    public double defaultBottom() {
        return 100009.0;
    }

    @Override
    public boolean isSnappable() {
        return false;
    }

    @Override
    public double defaultTop() {
        return 100010.0;
    }

    @Override
    public double getLimitY() {
        return 100010.0;
    }

    @Override
    public double computeExtent() {
        return 1;
    }

    @Override
    public double getLimitX() {
        return 1;
    }

    @Override
    public double getTop() {
        return 100010.0;
    }

    public double getMaxTop() {
        return 100010.0;
    }

    @Override
    protected void readProperties(Map<String, String> p) {
        transparency2 = Geometry.parseDouble(p.get("transparency"));
    }

    @Override
    protected void onCopied(Furniture f) {
        if (f instanceof Heatmap) {
            Heatmap lv = (Heatmap) f;
            transparency2 = lv.transparency2;
        }
    }

    @Override
    public double hitTest(double x, double y, double[] buffer) {
        // A positive first buffer entry from the base hit test is replaced with 9999. The returned
        // value is passed through unchanged.
        double s = super.hitTest(x, y, buffer);
        if (buffer[0] > 0) {
            buffer[0] = 9999;
        }
        return s;
    }

    @Override
    protected void drawShape(RenderStyle rs) {
        if (ready) {
            // The image is looked up by key, and its alpha is 1 − transparency; for example, a
            // transparency of 0.3 gives an alpha of 0.7.
            addBar(setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5), key, 1 - (float) transparency2, true, false);
        } else {
            addTextAt("Recalculating...", 0, 15, 0.5, 0.5, -1, 0);
        }
        // The outline is shown while recalculating, or when getColor(0) returns -1.
        if (!ready || getColor(0) == -1) {
            startPoint(topPoint);
            moveTo(leftPoint);
            moveTo(bottomPoint);
            moveTo(rightPoint);
            finishAll();
        }
    }

    @Override
    public void collectPaths(ArrayList<FormField> markers) {
        markers.add(new FormField(FieldType.NUMBER, "transparency", 100.0 * transparency2, R.string.command_stuff_heatmap_transparency, FieldValue.FormattedRangeValue.percentValue(10.0, 90.0)));
    }

    @Override
    public void collectMarkers(List<FormField> markers, Level level, PlanController controller) {
        for (FormField marker : markers) {
            if ("transparency".equals(marker.name)) {
                // The form value is a percentage, so 30 becomes 0.3. The item is invalidated only
                // when the value moves beyond the isZero tolerance.
                double v = (double) marker.value / 100.0;
                boolean changed = !Geometry.isZero(v - transparency2);
                transparency2 = v;
                if (changed) invalidate();
            }
        }
    }

    @Override
    public int[] getPointIndices() {
        return new int[]{0x4CFF00};
    }

    /**
     * The level's furniture is scanned for HeatmapMarker items whose outline intersects this one.
     * The list is empty when none match.
     */
    public List<HeatmapMarker> collectMatchingItems(Level level) {
        List<HeatmapMarker> found = new ArrayList<>();
        for (Furniture f : level.furniture.items()) {
            if (f instanceof HeatmapMarker) {
                HeatmapMarker m = (HeatmapMarker) f;
                if (outline.intersects(m.outline)) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    public interface HeatmapListener {
        void onChanged(Heatmap h);
    }

    @Override
    public int getPriority(Plan level) {
        // The priority is 0 when the level hides heatmaps and 1 otherwise.
        return level.isHideHeatmap() ? 0 : 1;
    }

    void recalculate(Level level) {
        ready = false;
        // one heatmap cell per 10 units, at least one in each direction
        int w = (int) (width / 10.0);
        int h = (int) (height / 10.0);
        if (w == 0) w = 1;
        if (h == 0) h = 1;
        TaskExecutor units = ImageCache.units;
        // Without an executor nothing is submitted and ready stays false, so the placeholder text
        // remains on screen.
        if (units != null) {
            units.submit(this, level, ImageCache.getOrCreateImage(key, w, h));
        }
    }

    @Override
    public void loadExtras(Level level, Map<Integer, Object> extras, boolean copied) {
        // The extras and the copied flag are ignored, and the image is always rebuilt.
        recalculate(level);
    }

    @Override
    public void update(Level level, Editable2.EditAction what) {
        // Any action other than deletion recalculates the image, but only while the item is still
        // in the level's list.
        if (what == Editable2.EditAction.DELETE_FURNITURE) {
            ImageCache.evictImage(key);
        } else {
            if (level.furnitureList.furniture.contains(this)) {
                recalculate(level);
            }
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        // Invalidation makes the next draw switch between the image and the placeholder.
        invalidate();
    }

    @Override
    public void readAttributes(Map<String, String> x) {
        super.readAttributes(x);
        // Transparency is written as a fraction under the same key that readProperties reads.
        x.put("transparency", Geometry.formatDouble(transparency2));
    }

    @Override
    public int getCount2() {
        return 1;
    }

    @Override
    public ColorPalette getItem(int index) {
        // Every index returns the heatmap palette, consistent with getCount2 reporting a single
        // entry.
        return ColorPalette.HEATMAP;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }
}
