/*
 * Indexes the guide geometry a line can snap to. The constructor unions room areas into the level
 * outline once. It then turns rooms, openings, walls and that outline into guide segments, branch
 * edges and fixed vertices at up to three grid spacings. It adds the end handles of other line and
 * curve items. Each branch is attached through adjacent to the segment whose index it shares.
 * getNeighbors lists, and caches, the crossing segments of another kind in order along a segment.
 * crossesRoute tests a candidate segment against existing line items. The scratch buffers are
 * static, so every call and every instance shares them.
 */
package app.editor.snap;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.chart.shape.CoordStructure;
import app.chart.shape.CurveShape;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.floorplan.tools.ShapeBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class RouteSegmentIndex {
  private static final double[] scratchCoords = new double[2];
  private static final Vector3 scratchPoint = new Vector3(0, 0);

  /**
   * Returns true at the first line item outside skipLines that is too close to the segment. That
   * holds when either item end projects inside the segment with originZ below minDist, or either
   * segment end projects inside the item that way. It also holds when both ends match in either
   * orientation with squared distance below minDist, or when the two segments intersect.
   */
  public static boolean crossesRoute(double x1, double y1, double x2, double y2, Level level, double minDist, List<? extends Furniture> skipLines) {
    Vector3 loc = scratchPoint;
    for (Furniture furniture : level.furniture.items()) {
      if (!(furniture instanceof LineItem)) continue;
      LineItem block = (LineItem) furniture;
      if (skipLines.contains(block)) continue;

      double[] start = block.getHandlePosition(0).clone();
      if (Geometry.projectOntoSegment(start[0], start[1], x1, y1, x2, y2, true, loc)) {
        // Weights near 0 or 1 are ignored, so a projection landing at either end of the segment
        // does not count.
        if (loc.weight > 0.01 && loc.weight < 0.99) {
          if (loc.originZ < minDist) return true;
        }
      }
      double[] end = block.getHandlePosition(1);
      if (Geometry.projectOntoSegment(end[0], end[1], x1, y1, x2, y2, true, loc)) {
        if (loc.weight > 0.01 && loc.weight < 0.99) {
          if (loc.originZ < minDist) return true;
        }
      }
      if (Geometry.projectOntoSegment(x1, y1, start[0], start[1], end[0], end[1], true, loc)) {
        if (loc.weight > 0.01 && loc.weight < 0.99) {
          if (loc.originZ < minDist) return true;
        }
      }
      if (Geometry.projectOntoSegment(x2, y2, start[0], start[1], end[0], end[1], true, loc)) {
        if (loc.weight > 0.01 && loc.weight < 0.99) {
          if (loc.originZ < minDist) return true;
        }
      }
      // Same orientation: segment start near item start and segment end near item end; the next
      // test checks the reversed pairing.
      if (Geometry.distanceSquared(x1, y1, start[0], start[1]) < minDist) {
        if (Geometry.distanceSquared(x2, y2, end[0], end[1]) < minDist) {
          return true;
        }
      }
      if (Geometry.distanceSquared(x2, y2, start[0], start[1]) < minDist) {
        if (Geometry.distanceSquared(x1, y1, end[0], end[1]) < minDist) {
          return true;
        }
      }
      // Intersection test with a tolerance of 0.01.
      if (Geometry.intersectSegments(scratchCoords, start[0], start[1], end[0], end[1], x1, y1, x2, y2, true, 0.01)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Guide segments; branches are the edges attached to them, endpoints the fixed vertices offered
   * for snapping.
   */
  public final List<ShapeBuilder.Edge> segments = new ArrayList<ShapeBuilder.Edge>();
  public final List<ShapeBuilder.Edge> branches = new ArrayList<ShapeBuilder.Edge>();
  public final List<ShapeBuilder.FixedVertex> endpoints = new ArrayList<ShapeBuilder.FixedVertex>();

  /**
   * Neighbor sets per segment, filled lazily by getNeighbors and never cleared for the life of
   * this index.
   */
  private Map<ShapeBuilder.Edge, TreeSet<SegmentDistance>> cache = new HashMap<ShapeBuilder.Edge, TreeSet<SegmentDistance>>();

  public RouteSegmentIndex(Plan plan, Level level, Object exclude) {
    double gridSize = plan.gridSize;
    Level.Outline outline = level.getOutline();
    // The union is stored on the level's outline, so later indexes for the same level reuse it
    // instead of clipping again.
    if (outline.stored == null) {
      de.lighti.clipper.DefaultClipper clipper = new de.lighti.clipper.DefaultClipper(0);
      ArrayList<de.lighti.clipper.Path> roomPaths = new ArrayList<de.lighti.clipper.Path>();
      for (Room room : level.rooms) {
        PolygonUtils.filterAllInto(clipper, room.getAreaPath(), de.lighti.clipper.Clipper.PolyType.SUBJECT, roomPaths);
      }
      outline.stored = PolygonUtils.unionAll(clipper);
    }

    // A single pass when the grid size is zero, otherwise passes at one, two and three grid sizes
    int steps = Geometry.isZero(plan.gridSize) ? 1 : 3;
    // Each pass widens the spacing by one grid size, e.g. grid 10 gives passes at 10, 20 and 30;
    // only the first pass is flagged with step == 0.
    for (int step = 0; step < steps; step++) {
      // passNumber restarts each pass and is threaded through every builder as the next index to
      // use.
      int passNumber = 0;
      for (Room room : level.rooms) {
        passNumber = addSegments(ShapeBuilder.buildShape(room, gridSize, step == 0, passNumber));
        for (Edge edge : room.edges) {
          for (Opening opening : edge.getOwner().all()) {
            passNumber = addSegments(ShapeBuilder.buildOpening(opening.getGeometry(plan, level), gridSize, step == 0, passNumber));
          }
        }
        for (Wall wall : room.walls) {
          passNumber = addSegments(ShapeBuilder.buildRectangle(wall, gridSize, step == 0, passNumber));
        }
      }

      for (de.lighti.clipper.Path outlinePath : outline.stored) {
        passNumber = addSegments(ShapeBuilder.buildPolygon(outlinePath, gridSize, step == 0, passNumber));
      }
      gridSize += plan.gridSize;
    }

    // End handles of other lines and curves become fixed vertices; the excluded object is skipped
    // by reference.
    for (Furniture furniture : level.furniture.items()) {
      if ((furniture instanceof LineItem || furniture instanceof CurveShape) && furniture != exclude) {
        CoordStructure item = (CoordStructure) furniture;
        double[] start = item.getHandlePosition(0);
        endpoints.add(new ShapeBuilder.FixedVertex(
            start[0],
            start[1]));
        double[] end = item.getHandlePosition(item.size() - 1);
        endpoints.add(new ShapeBuilder.FixedVertex(
            end[0],
            end[1]));
      }
    }
  }

  /**
   * Appends the result's segments and vertices and returns the builder's next index. Each edge in
   * result.edges goes to branches and to the adjacent list of the segment with the same index. The
   * search starts at edge.index and walks back, falling back to segment 0 when none matches. E.g.
   * index 7 with five segments starts checking at slot 4.
   */
  private int addSegments(ShapeBuilder.ShapeResult result) {
    if (result.allEdges != null) {
      segments.addAll(result.allEdges);
    }
    for (ShapeBuilder.Edge edge : result.edges) {
      // Find the segment with the same index, searching backwards
      int segIndex = edge.index;
      while (segIndex > 0) {
        if (segIndex < segments.size() && edge.index == segments.get(segIndex).index) {
          break;
        }
        segIndex--;
      }
      ShapeBuilder.Edge target = segments.get(segIndex);
      if (target.adjacent == null) {
        target.adjacent = new ArrayList<ShapeBuilder.Edge>(3);
      }
      target.adjacent.add(edge);
      branches.add(edge);
    }
    endpoints.addAll(result.vertices);
    return result.nextIndex;
  }

  /**
   * Every segment of a different kind that crosses this one, keyed by the crossing's distance from
   * the start divided by the segment length. E.g. a crossing 3 units along a 12-unit segment gives
   * 0.25. The TreeSet keeps only one entry per fraction.
   */
  private TreeSet<SegmentDistance> collectNeighbors(ShapeBuilder.Edge segment) {
    TreeSet<SegmentDistance> neighbors = new TreeSet<SegmentDistance>();
    double segmentLength = Geometry.length(segment.dx(), segment.dy());
    for (ShapeBuilder.Edge candidate : segments) {
      if (candidate.kind == segment.kind) continue;
      double[] p = scratchCoords;
      if (Geometry.intersectSegments(p,
          candidate.getX1(), candidate.getY1(), candidate.getX2(), candidate.getY2(),
          segment.getX1(), segment.getY1(), segment.getX2(), segment.getY2(),
          true, -0.01)) {
        double distFromStart = Geometry.distance(p[0], p[1], segment.getX1(), segment.getY1());
        neighbors.add(new SegmentDistance(distFromStart / segmentLength, candidate));
      }
    }
    return neighbors;
  }

  /**
   * Computed on first request and then served from the cache.
   */
  public TreeSet<SegmentDistance> getNeighbors(ShapeBuilder.Edge segment) {
    TreeSet<SegmentDistance> result = cache.get(segment);
    if (result == null) {
      result = collectNeighbors(segment);
      cache.put(segment, result);
    }
    return result;
  }

  /**
   * Ordered by distance alone, so compareTo treats two entries at the same fraction as equal.
   */
  public static class SegmentDistance implements Comparable<SegmentDistance> {
    public final ShapeBuilder.Edge segment;
    public final double distance;

    public SegmentDistance(double distance, ShapeBuilder.Edge segment) {
      this.distance = distance;
      this.segment = segment;
    }

    @Override
    public int compareTo(SegmentDistance o) {
      if (distance == o.distance) return 0;
      return distance < o.distance ? -1 : 1;
    }

    /**
     * Writes into target where the branch meets this segment's adjacent edge at adjacentIndex,
     * clamped to the last one. E.g. index 5 with three adjacent edges uses index 2. A DOOR segment
     * uses itself instead.
     */
    public void fillProjection(ShapeBuilder.Edge branch, int adjacentIndex, double[] target) {
      int targetIndex = adjacentIndex < segment.adjacent.size() - 1 ? adjacentIndex : segment.adjacent.size() - 1;
      ShapeBuilder.Edge closest = segment.adjacent.get(targetIndex);
      if (segment.kind == ShapeBuilder.Edge.EdgeKind.DOOR) closest = segment;
      Geometry.intersectSegments(target,
          branch.getX1(), branch.getY1(), branch.getX2(), branch.getY2(),
          closest.getX1(), closest.getY1(), closest.getX2(), closest.getY2(),
          false, 0);
    }
  }
}
