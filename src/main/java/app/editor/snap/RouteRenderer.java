/*
 * Drag-snapping strategy: implementations here need build to run before resolve, which snaps each
 * pointer position.
 */
package app.editor.snap;

import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;

public interface RouteRenderer {
  void prepare(Level level);

  void build(Plan plan, Level level);

  Vector3 resolve(double x, double y, double dx, double dy, Level level, Plan plan, BoundingBox bbox);
}
