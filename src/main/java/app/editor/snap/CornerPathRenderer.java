/*
 * Snaps a dragged line item onto room corners and sets its two marker handles along the bisector
 * of a corner. build records both handle positions and creates the two markers. It also builds a
 * path layer whose moves go straight to the line, fed with every room corner when the grid is
 * shown. The layer reports its result through GuideLineCallback, which stores a corner in route or
 * clears it and puts the markers back at the recorded positions. While route holds a corner,
 * resolve places the markers from the corner's geometry and the thicknesses on either side.
 */
package app.editor.snap;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.chart.shape.CoordStructure;
import app.chart.shape.LineItem;
import app.floorplan.tools.VisibilityCalculator;

public class CornerPathRenderer implements RouteRenderer {
  /**
   * The corner from the latest callback result, or null when that result was not a Joint; resolve
   * moves the markers only while this is set.
   */
  private Joint route;
  private PathFinder<Void> pathLayer;
  private CoordStructure.PointHandle startMarker, endMarker;
  /**
   * Handle positions taken in build as start x, start y, end x, end y, used to put the markers
   * back when no corner is reported.
   */
  private double[] endCoords;
  /**
   * Reused buffer for the rotated point in resolve, so no array is allocated per call.
   */
  private double[] tmpPoint = new double[2];


  private class GuideLineCallback implements PathFinder.ResultCallback {
    @Override
    public void onResult(Object value) {
      // Any result that is not a Joint, null included, clears the corner.
      route = value instanceof Joint ? (Joint) value : null;
      if (route == null) {
        startMarker.moveTo(null, endCoords[0], endCoords[1]);
        endMarker.moveTo(null, endCoords[2], endCoords[3]);
      }
    }
  }

  private final LineItem line;

  public CornerPathRenderer(LineItem line) {
    this.line = line;
  }

  /**
   * Offers each corner of each room as a snap vertex; the room list is walked when
   * useVertexHandler runs, not when the source is built.
   */
  private static VisibilityCalculator buildPointSource(final Level level) {
    return new VisibilityCalculator() {
      @Override
      public void useVertexHandler(VertexVisitor visitor) {
        for (Room room : level.rooms) {
          for (Joint corner : room.corners) {
            visitor.visit(corner);
          }
        }
      }
    };
  }

  /**
   * Path layer with no target of its own that forwards every move to the line item.
   */
  private class StraightRouteLayer extends PathFinder<Void> {
    private StraightRouteLayer(VisibilityCalculator points) {
      super(null, points);
    }

    @Override
    protected void moveTo(Void target, double x, double y) {
      line.moveTo(target, x, y);
    }
  }

  @Override
  public void prepare(Level level) {
  }

  @Override
  public void build(Plan plan, Level level) {
    endCoords = new double[4];
    for (int i = 0; i < 2; i++) {
      double[] xy = line.getHandlePosition(i);
      endCoords[i*2] = xy[0];
      endCoords[i*2+1] = xy[1];
    }

    startMarker = line.createHandle(0);
    endMarker = line.createHandle(1);

    // With the grid hidden the layer gets no point source at all.
    VisibilityCalculator points = plan.isShowGrid() ? buildPointSource(level) : null;
    pathLayer = new StraightRouteLayer(points);
    pathLayer.setCallback(new GuideLineCallback());
  }

  @Override
  public Vector3 resolve(double x, double y, double dx, double dy, Level level, Plan plan, BoundingBox bbox) {
    Vector3 pos = pathLayer.hitTest(x, y, bbox);
    if (route != null) {
      // acos turns the value from farBendAngle into an angle between 0 and π.
      double cornerAngle = Math.acos(route.farBendAngle());

      double px = route.getPrev().posX;
      double py = route.getPrev().posY;
      double cx = route.posX;
      double cy = route.posY;
      double nx = route.getNext().posX;
      double ny = route.getNext().posY;
      // When the next point is not left of the turn from the previous point through the corner,
      // the reflex angle is used instead, e.g. π/2 becomes 3π/2.
      if (!Geometry.isLeftOf(px, py, cx, cy, nx, ny)) {
        cornerAngle = 2 * Math.PI - cornerAngle;
      }
      // Rotate the previous point by half the corner angle around the corner
      tmpPoint[0] = route.getPrev().posX;
      tmpPoint[1] = route.getPrev().posY;
      // Rotating the previous point by minus half the corner angle about the corner yields a point
      // on the bisector; the next lines scale that offset to unit length.
      Geometry.rotate(tmpPoint, cx, cy, -cornerAngle/2);
      double vx = tmpPoint[0] - cx, vy = tmpPoint[1] - cy;
      double vdist = Geometry.length(vx, vy);
      vx /= vdist;
      vy /= vdist;

      double lineLength = route.a.getThickness();
      double lineLength2 = route.b.getThickness();
      double lineAvg = (lineLength + lineLength2)/2;

      double halfCornerAngle = cornerAngle / 2;
      // Example: thicknesses 10 and 20 give lineAvg 15; at a right angle sin(π/4) ≈ 0.707, so
      // targetLength ≈ 15/0.707 + 15 ≈ 36.2. The start marker goes 15 along the bisector and the
      // end marker 36.2 the opposite way.
      double targetLength = lineAvg/Math.sin(halfCornerAngle) + lineAvg;
      startMarker.moveTo(null, cx + vx * lineAvg, cy + vy * lineAvg);
      endMarker.moveTo(null, cx - vx * targetLength, cy - vy * targetLength);
    }
    // The hit result is returned whether or not the corner moved the markers.
    return pos;
  }
}
