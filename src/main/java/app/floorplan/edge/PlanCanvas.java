package app.floorplan.edge;

import app.chart.shape.Furniture;
import app.core.NotifyingList;
import app.measure.label.RoomGeometry.RoomMetrics;

/**
 * Drawing surface of a plan with its items and selection.
 */
public interface PlanCanvas {
	RoomMetrics getSnapGrid();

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
