/*
 * Snaps a dragged line item's two endpoints onto guide segments from a RouteSegmentIndex. When no
 * segment fits, it falls back to a path layer. build stores the endpoints both absolute and
 * relative, creates the marker handles and builds a fresh index that leaves out this line. It
 * feeds the layer with the index's branches and endpoints when the grid is shown. resolve picks
 * the nearest reachable segment with branches and clips a branch between crossing neighbors. It
 * then places the markers and returns null. On no snap, it restores the markers if the previous
 * call had snapped and returns the layer's hit test.
 */
package app.editor.snap;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.chart.shape.CoordStructure;
import app.chart.shape.LineItem;
import app.floorplan.tools.ShapeBuilder;
import app.floorplan.tools.VisibilityCalculator;

import java.util.ArrayList;
import java.util.List;

public final class SnappedRouteRenderer implements RouteRenderer {
  private static final Vector3 scratchPoint = new Vector3(0, 0);
  private static final double[] scratchCoords = new double[2];

  private final LineItem line;
  /**
   * One-element skip list handed to crossesRoute, so the line never counts as crossing itself.
   */
  private final List<LineItem> lines;
  private CoordStructure.PointHandle startMarker, endMarker;
  private double[] endpoints;
  /**
   * -1 when the last resolve did not snap, otherwise the index of the segment it snapped to.
   */
  private int activeIndex;

  private PathFinder<Void> layer;

  private RouteSegmentIndex index;

  public SnappedRouteRenderer(LineItem line) {
    this.line = line;
    lines = new ArrayList<LineItem>(1);
    lines.add(line);
  }

  private static VisibilityCalculator createPointSource(final RouteSegmentIndex index) {
    return new VisibilityCalculator() {
      @Override
      public void useSegmentHandler(SegmentVisitor visitor) {
        for (Segment branch : index.branches) {
          visitor.visit(branch);
        }
      }

      @Override
      public void useVertexHandler(VertexVisitor visitor) {
        for (Vertex endpoint : index.endpoints) {
          visitor.visit(endpoint);
        }
      }
    };
  }

  private static PathFinder<Void> createLayer(final LineItem line, VisibilityCalculator points, final double[] pathCoords) {
    return new PathFinder<Void>(null, points) {
      @Override
      public int nodeCount() {
        return 2;
      }

      @Override
      protected void moveTo(Void target, double x, double y) {
        line.moveTo(target, x, y);
      }

      @Override
      public double offsetX(int index) {
        return pathCoords[index * 2];
      }

      @Override
      public double offsetY(int index) {
        return pathCoords[index * 2 + 1];
      }
    };
  }

  // With a locked angle, the segment has to point along that angle
  private boolean isWithinLimit(double x1, double y1, double x2, double y2) {
    if (!line.isAngleLocked()) return true;
    double dist = Geometry.angleOf(x2 - x1, y2 - y1);
    double diff = line.getLockedAngle() - dist;
    return Geometry.isZero(diff);
  }

  /**
   * Without a direction constraint, every segment is reachable.
   */
  private boolean isReachable(ShapeBuilder.Edge segment) {
    if (line.hasDirectionConstraint()) {
      if (!line.allowsDirection(segment.dx(), segment.dy())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void prepare(Level level) {
  }

  @Override
  public void build(Plan plan, Level level) {
    endpoints = new double[4];
    // The layer's nodes use positions relative to the line, while endpoints keeps absolute
    // positions for restoring the markers.
    double[] pathCoords = new double[4];
    for (int i = 0; i < 2; i++) {
      double[] p = line.getHandlePosition(i);
      pathCoords[i*2] = p[0] - line.getAbsoluteX();
      pathCoords[i*2+1] = p[1] - line.getAbsoluteY();

      endpoints[i*2] = p[0];
      endpoints[i*2+1] = p[1];
    }
    // Reset so that a miss right after build does not restore the markers.
    activeIndex = -1;

    startMarker = line.createHandle(0);
    endMarker = line.createHandle(1);

    // A new index on each build, so its neighbor cache starts empty too.
    index = new RouteSegmentIndex(plan, level, line);

    VisibilityCalculator points = plan.isShowGrid() ? createPointSource(index) : null;
    layer = createLayer(line, points, pathCoords);
  }

  @Override
  public Vector3 resolve(double x, double y, double dx, double dy, Level level, Plan plan, BoundingBox bbox) {
    // Nearest guide edge with adjacent edges onto which the point projects
    ShapeBuilder.Edge projectedSegment = null;
    // Only projections with originZ below Plan.defaultZoom qualify; on a tie the earlier segment
    // is kept.
    double minDist = Plan.defaultZoom;
    double projectionWeight = 0;
    for (ShapeBuilder.Edge segment : index.segments) {
      // A segment without branches has nothing to clip, so it is skipped.
      if (segment.adjacent == null) continue;
      if (!bbox.intersectsRect(segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2())) {
        continue;
      }

      if (!isReachable(segment)) continue;
      if (!Geometry.projectOntoSegment(dx, dy, segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2(), true, scratchPoint)) {
        continue;
      }
      if (scratchPoint.originZ < minDist) {
        projectedSegment = segment;
        projectionWeight = scratchPoint.weight;
        minDist = scratchPoint.originZ;
      }
    }
    // The markers are put back only when the previous call had snapped.
    if (activeIndex != -1 && projectedSegment == null) {
      startMarker.moveTo(null, endpoints[0], endpoints[1]);
      endMarker.moveTo(null, endpoints[2], endpoints[3]);
    }
    double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
    if (projectedSegment != null) {
      RouteSegmentIndex.SegmentDistance back = null;
      RouteSegmentIndex.SegmentDistance forward = null;
      if (projectedSegment.kind != ShapeBuilder.Edge.EdgeKind.DOOR) {
        // Crossing edges on either side of the projected point
        for (RouteSegmentIndex.SegmentDistance neighbor : index.getNeighbors(projectedSegment)) {
          // Neighbors come in ascending order: back is the last crossing before the projection and
          // forward the first at or after it. E.g. crossings at 0.2, 0.5 and 0.8 with weight 0.6
          // give back 0.5 and forward 0.8.
          if (neighbor.distance >= projectionWeight) {
            forward = neighbor;
            break;
          }
          back = neighbor;
        }
      }
      // Squared half grid, e.g. grid 20 gives 100, used as minDist in crossesRoute.
      double separation = Math.pow(plan.gridSize / 2, 2);
      // Branches are tried in order and the first that crosses no other line wins; if all cross,
      // the last one tried is kept.
      for (int i = 0; i < projectedSegment.adjacent.size(); i++) {
        ShapeBuilder.Edge adjacent = projectedSegment.adjacent.get(i);
        if (back == null) {
          ShapeBuilder.FixedVertex start = adjacent.startVertex;
          x1 = adjacent.getX1();
          y1 = adjacent.getY1();
        } else {
          back.fillProjection(adjacent, i, scratchCoords);
          x1 = scratchCoords[0];
          y1 = scratchCoords[1];
        }

        if (forward == null) {
          ShapeBuilder.FixedVertex end = adjacent.endVertex;
          x2 = adjacent.getX2();
          y2 = adjacent.getY2();
        } else {
          forward.fillProjection(adjacent, i, scratchCoords);
          x2 = scratchCoords[0];
          y2 = scratchCoords[1];
        }

        if (!RouteSegmentIndex.crossesRoute(x1, y1, x2, y2, level, separation, lines)) {
          break;
        }
      }
      // A segment against the locked angle is dropped, so this call falls back to the hit test.
      if (isWithinLimit(x1, y1, x2, y2)) {
        startMarker.moveTo(null, x1, y1);
        endMarker.moveTo(null, x2, y2);
      } else {
        projectedSegment = null;
      }
    }

    activeIndex = projectedSegment == null ? -1 : projectedSegment.index;
    // A snap returns null instead of running the hit test.
    return activeIndex != -1 ? null : layer.hitTest(x, y, bbox);
  }
}
