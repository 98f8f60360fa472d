/*
 * Declares a contract that extends Surface: applying to a plan, level, viewport and coordinate
 * list, updating a level for one EditAction kind, a compatibility test against another Editable2,
 * painters, dimension lines, dimension painters and a ColorPalette by index. Movable adds moving
 * an item to x, y.
 */
package app.floorplan.edge;

import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.Viewport;
import app.render.layout.paint.Painter;
import app.overlay.path.DimensionLine;
import java.util.List;

public interface Editable2 extends Surface {
	public interface Movable<T> extends Editable2 {
		void moveTo(T item, double x, double y);
	}

	public enum EditAction {
		SET_COLOR, PROPERTIES, MOVE_FURNITURE, MOVE_FURNITURE_EDGE, ROTATE_FURNITURE,
		CLONE_FURNITURE, CLONE_LEVEL, DELETE_FURNITURE, MOVE_FURNITURE_HANLE,
		HEATMAP_SET_RADIUS, RESIZE, MIRROR
	}

	void apply(Plan plan, Level level, Viewport viewport, lib.collections.CoordinateList coordinateList);

	void update(Level level, EditAction action);

	boolean isCompatibleWith(Editable2 other);

	@Override
	int getCount2();

	ItemPainter[] getCatalog();

	DimensionLine[] getWalls(Plan plan, Level level);

	List<Painter> getDimensions(Plan plan, Level level, double scale);

	ColorPalette getItem(int index);
}
