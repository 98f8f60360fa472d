/*
 * Gives Editable2 a default in which each overridden method does nothing or answers empty: null
 * for names, the catalog, walls and dimensions, 0 or false for counts, colors and flags, and
 * ColorPalette.NONE for items.
 */
package app.floorplan.edge;

import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.Viewport;
import app.render.layout.paint.Painter;
import app.overlay.path.DimensionLine;
import java.util.List;

/**
 * No-op base implementation of {@link Editable2}.
 */
public class BaseHandler implements Editable2 {

    @Override
    public void apply(Plan sheet, Level level, Viewport context, lib.collections.CoordinateList target) {
    }

    @Override
    public void setColor(int i, int argument) {
    }

    @Override
    public String getName(int i) {
        // Null rather than an empty string, so callers of this default must handle a missing name.
        return null;
    }

    @Override
    public int getColor(int i) {
        return 0;
    }

    @Override
    public void update(Level level, Editable2.EditAction action) {
    }

    @Override
    public boolean isCompatibleWith(Editable2 component) {
        return false;
    }

    @Override
    public int getCount2() {
        return 0;
    }

    @Override
    public ItemPainter[] getCatalog() {
        return null;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    @Override
    public DimensionLine[] getWalls(Plan sheet, Level level) {
        return null;
    }

    @Override
    public List<Painter> getDimensions(Plan sheet, Level level, double baseElement) {
        // Null rather than an empty list; iterating the result without a null check would fail.
        return null;
    }

    @Override
    public ColorPalette getItem(int i) {
        // A palette constant rather than null, unlike the other object-returning defaults.
        return ColorPalette.NONE;
    }


}
