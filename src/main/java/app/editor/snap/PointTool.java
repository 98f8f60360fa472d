/*
 * Route renderer that only moves one furniture item: resolve places it at the first two
 * coordinates, ignores the rest and returns null; prepare and build do nothing.
 */
package app.editor.snap;

import app.chart.shape.Furniture;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;

public class PointTool implements RouteRenderer {
	private Furniture	path;

	public PointTool(Furniture part) {
		path = part;
	}

	@Override
	public void prepare(Level part) {
	}

	@Override
	public Vector3 resolve(double dx, double dy, double ax, double ay, Level part, Plan part2, BoundingBox part3) {
		path.setPosition(dx, dy);
		return null;
	}

	@Override
	public void build(Plan part, Level part2) {
	}
}
