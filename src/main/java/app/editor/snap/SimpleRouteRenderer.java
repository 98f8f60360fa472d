/*
 * Snaps a whole curve shape while it is dragged, using its first and last handles as the layer's
 * two nodes. build stores those handles relative to the shape's absolute position and creates the
 * layer. When the grid is shown, it uses an exclusion layer from LayerFactory for this path;
 * otherwise there is no source. Each layer move calls setPosition on the curve, and resolve only
 * runs the hit test.
 */
package app.editor.snap;

import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.chart.shape.CurveShape;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.VisibilityCalculator;

public class SimpleRouteRenderer implements RouteRenderer {
  private final CurveShape path;
  private PathFinder<Void> pathLayer;

  public SimpleRouteRenderer(CurveShape path) {
    this.path = path;
  }

  /**
   * Node 0 reads slots 0 and 1 of endpoints and node 1 reads slots 2 and 3.
   */
  private static PathFinder<Void> createLayer(final CurveShape path, VisibilityCalculator points, final double[] endpoints) {
    return new PathFinder<Void>(null, points) {
      @Override
      public int nodeCount() {
        return 2;
      }

      @Override
      protected void moveTo(Void target, double x, double y) {
        path.setPosition(x, y);
      }

      @Override
      public double offsetX(int index) {
        return endpoints[index * 2];
      }

      @Override
      public double offsetY(int index) {
        return endpoints[index * 2 + 1];
      }
    };
  }

  @Override
  public void prepare(Level level) {
  }

  @Override
  public void build(Plan plan, Level level) {
    // First and last handle, relative to the shape's position
    double[] worldEndpoints = new double[4];
    double[] p1 = path.getHandlePosition(0);
    worldEndpoints[0] = p1[0] - path.getAbsoluteX();
    worldEndpoints[1] = p1[1] - path.getAbsoluteY();
    // The last handle is at size() - 1, so a single-handle curve gives two identical nodes.
    double[] p2 = path.getHandlePosition(path.size() - 1);
    worldEndpoints[2] = p2[0] - path.getAbsoluteX();
    worldEndpoints[3] = p2[1] - path.getAbsoluteY();

    VisibilityCalculator points = plan.isShowGrid() ? LayerFactory.createExclusionLayer(plan, level, path) : null;
    pathLayer = createLayer(path, points, worldEndpoints);
  }

  @Override
  public Vector3 resolve(double x, double y, double dx, double dy, Level level, Plan plan, BoundingBox bbox) {
    return pathLayer.hitTest(x, y, bbox);
  }
}
