/*
 * Snaps a whole furniture item while it is dragged. build reads the item's corner points and an
 * optional texture point, stored relative to its absolute position. It then creates a path layer
 * that uses those points as nodes and moves the item through PointSink's setPosition. When the
 * grid is shown and the item is snappable, the layer's segments come from walls and room edges
 * that meet the search region, and from handles and connections of nearby furniture. That
 * furniture excludes the item and, for a group, its layers. resolve is just the layer's hit test.
 */
package app.editor.snap;

import app.drawing.BoundingBox;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.chart.shape.ShapePlot;
import app.chart.shape.Furniture;
import app.chart.shape.SymbolGroup;
import app.floorplan.tools.VisibilityCalculator;

import java.util.HashSet;
import java.util.Set;

public class RouteOverlayRenderer implements RouteRenderer {
  private final PointSink sink;
  private PathFinder<Void> layer;

  private double phase;
  /**
   * Flat x,y pairs for up to five nodes: four corners in slots 0 to 7, the texture point in slots
   * 8 and 9.
   */
  private final double[] points = new double[5 * 2];

  public RouteOverlayRenderer(Furniture target) {
    this.sink = new PointSink(target);
  }

  /**
   * Returns null when the grid is hidden or the item is not snappable. Otherwise every shape is
   * filtered by state.region, so only walls, rooms and furniture meeting the current search region
   * are visited.
   */
  public static VisibilityCalculator createSource(final Furniture self, final Plan plan, final Level level) {
    final Set<Furniture> exclude = new HashSet<Furniture>();
    exclude.add(self);
    // A group also excludes its own layers, so it cannot snap to its own parts.
    if (self instanceof SymbolGroup) {
      exclude.addAll(((SymbolGroup) self).getLayers());
    }

    return plan.isShowGrid() && self.isSnappable() ? new VisibilityCalculator() {
      @Override
      public void useSegmentHandler(SegmentVisitor visitor) {
        // Walls and room edges are searched on layer 1, then layer 0 is restored before furniture.
        state.setLayer(1);
        for (Room room : level.rooms) {
          for (Wall wall : room.walls) {
            if (state.region.intersects(wall.resolve(plan, level))) {
              for (Wall.WallSide side : wall.sides) {
                visitor.visit(side);
              }
            }
          }

          if (state.region.intersects(room.resolve(plan, level))) {
            for (Edge edge : room.edges) {
              // Zero-length edges are never offered.
              if (edge.isZeroLength()) continue;
              visitor.visit(edge);
            }
          }
        }
        state.setLayer(0);

        for (Furniture furniture : level.furniture.items()) {
          if (exclude.contains(furniture)) continue;
          // Furniture in another room is only considered when its outline comes within the margin
          // tested by isNearby.
          if (!isNearby(furniture, self)) {
            continue;
          }
          if (state.region.intersects(furniture.outline)) {
            for (Furniture.Handle handle : furniture.handles) {
              visitor.visit(handle);
            }
            // The connection, when present, is offered in addition to the handles.
            if (furniture.connection != null) {
              visitor.visit(furniture.connection);
            }
          }
        }
      }
    } : null;
  }

  /**
   * True for the same room by reference, which includes both rooms being null. Otherwise the
   * outlines must meet within a margin of √Plan.defaultZoom, e.g. 2 when defaultZoom is 4.
   */
  private static boolean isNearby(Furniture f1, Furniture f2) {
    if (f1.getRoom() == f2.getRoom()) {
      return true;
    }
    return f1.outline.intersectsWithMargin(f2.outline, Math.sqrt(Plan.defaultZoom));
  }

  // Corner points, then the texture point if any, relative to the item's position
  private void copyPoints() {
    Furniture item = sink.target;

    double offsetX = item.getAbsoluteX();
    double offsetY = item.getAbsoluteY();
    int index = 0;
    // Two slots per corner, so four corners fill slots 0 to 7.
    for (ShapePlot.Anchor anchor : item.corners) {
      Vector3 corner = anchor.getPoint();
      points[index++] = corner.originX - offsetX;
      points[index++] = corner.originY - offsetY;
    }

    Vector3 tex = item.getTextureFor();
    if (tex != null) {
      // Without a texture point, slots 8 and 9 keep their earlier values, and the layer ignores
      // them because count is then 4.
      points[8] = tex.originX - offsetX;
      points[9] = tex.originY - offsetY;
    }
  }

  @Override
  public void prepare(Level level) {
  }

  @Override
  public void build(Plan plan, Level level) {
    VisibilityCalculator points = createSource(sink.target, plan, level);
    phase = sink.target.getAngle();
    copyPoints();

    // Four nodes for the corners alone, five when a texture point exists; the anonymous layer
    // captures this value.
    int count = sink.target.getTextureFor() == null ? 4 : 5;
    layer = new PathFinder<Void>(null, points) {
      @Override
      public int nodeCount() {
        return count;
      }

      @Override
      public double offsetX(int index) {
        // The qualified name reaches the coordinate field, since the local VisibilityCalculator in
        // build is also called points.
        return RouteOverlayRenderer.this.points[index * 2];
      }

      @Override
      public double offsetY(int index) {
        return RouteOverlayRenderer.this.points[index * 2 + 1];
      }

      @Override
      protected void moveTo(Void target, double x, double y) {
        sink.moveTo(target, x, y);
      }
    };
  }

  @Override
  public Vector3 resolve(double x, double y, double dx, double dy, Level level, Plan plan, BoundingBox bbox) {
    return layer.hitTest(x, y, bbox);
  }

  /**
   * Adapts the furniture item to the movable interface, so every layer move repositions the whole
   * item.
   */
  private static final class PointSink extends BaseHandler implements Editable2.Movable<Void> {
    private final Furniture target;

    public PointSink(Furniture target) {
      this.target = target;
    }

    @Override
    public void moveTo(Void target, double x, double y) {
      this.target.setPosition(x, y);
    }
  }
}
