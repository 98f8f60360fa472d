/*
 * Gives furniture access to its holder: position, height and metrics for placement, the owning
 * level, redraw and selection control, and the furniture list with add and remove.
 */
package app.floorplan.edge;

import app.chart.shape.Furniture;
import app.core.NotifyingList;
import app.measure.label.RoomGeometry.RoomMetrics;

/**
 * Holder of furniture: a room, a symbol group or a level's own furniture list.
 */
public interface Canvas2 {
	RoomMetrics getMetrics();

	double getStartX();

	double getStartY();

	double getHeight();

	Level getDocument();

	void redraw();

	void clearSelection();

	NotifyingList<Furniture> getLayers();

	void removeItem(Furniture selected);

	void addItem(Furniture newItem);
}
