/*
 * Drags the start joint of an edge under the size and move locks of the two edges meeting there.
 * begin registers a drag session, the dimensions of both edges and a FixtureList, then builds a
 * PathFinder whose allowed shape is chosen once from the joint's fixed flag and those locks.
 * projectPoint narrows pointer positions to the same locks, onStart places a dimension path's
 * guides when a size lock applies, and buildShape searches from the joint toward the pointer.
 * begin must run before projectPoint, buildShape or setState.
 */
package app.floorplan.tools;

import app.command.Settings2;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import app.overlay.path.link.Connectable;
import app.overlay.path.link.LinkUtils;
import geom.shape.Box;
import geom.shape.Circle;
import geom.shape.Shape;
import geom.shape.TwoPointSet;
import geom.shape.Unbounded;

import java.util.ArrayList;
import java.util.List;

public class RoadRouteGuide extends PlanTool {

	/**
	 * Shared hit-code slot for Geometry.segmentIntersection, reused by every instance.
	 */
	private static final int[] hitResult = new int[1];
	private PathFinder<Void> sampler;
	/**
	 * Iteration limit from setState, restored by projectPoint because closestIntersection forces
	 * the limit to 1.
	 */
	private int flags;
	private FixtureList helper;

	private final Edge host;
	private PlanTool.DragSession marker;

	RoadRouteGuide(Edge host) {
		this.host = host;
	}

	/**
	 * Takes two (x, y, length) triples, the same kind that build the TwoPointSet in begin, and
	 * returns the result point nearer (x4, y4); on a tie the second point wins. A hit code of -1
	 * or 1, or no points, falls back to the joint's current position.
	 */
	private double[] closestIntersection(double x1, double y1,
			double x2, double y2, double x3, double y3, double x4, double y4) {

		sampler.maxIterations = 1;

		int[] hit = hitResult;
		double[] point = Geometry.segmentIntersection(x1, y1, x2, y2, x3, y3, hit);

		// special cases of no intersections
		if (hit[0] == -1) {
			return PlanTool.toPoint(host.start.posX, host.start.posY);

		} else if (hit[0] == 1) {
			return PlanTool.toPoint(host.start.posX, host.start.posY);
		}

		if (point == null) {
			return PlanTool.toPoint(host.start.posX, host.start.posY);
		}

		if (Geometry.distanceSquared(x4, y4, point[0], point[1]) < //
				Geometry.distanceSquared(x4, y4, point[2], point[3])) {

			return PlanTool.toPoint(point[0], point[1]);

		} else {
			return PlanTool.toPoint(point[2], point[3]);
		}
	}

	/**
	 * The left guide is returned only when it is strictly nearer target's point than stroke's
	 * point.
	 */
	private EndpointSegment getParallelSegment(DimensionLine path,
			BrushStroke target, BrushStroke stroke) {

		if (Geometry.distanceSquared(path.leftGuide.getX(), path.leftGuide.getY(),
				target.minimum, target.anchorY) < //

				Geometry.distanceSquared(path.leftGuide.getX(), path.leftGuide.getY(),
						stroke.minimum, stroke.anchorY)) {

			return path.leftGuide;
		}

		return path.rightGuide;
	}

	/**
	 * Returns the far joint of whichever adjacent edge owns a link of target (a's start or b's
	 * end); the first matching link decides, and null means neither does.
	 */
	private Joint findAttachedPoint(BrushStroke target) {

		for(Connectable row : target.getLinks()) {

			if (LinkUtils.isOwnedByPath(host.start.a, row)) {
				return host.start.a.start;
			}

			if (LinkUtils.isOwnedByPath(host.start.b, row)) {
				return host.start.b.end;
			}

		}

		return null;
	}

	/**
	 * Positions the guides along the line from the stroke point to this joint, first moving that
	 * point beside an attached joint if there is one, and finally puts the drag rectangle's start
	 * at the joint.
	 */
	@Override
	public void onStart(DimensionLine path,
			BrushStroke endpoint, BrushStroke stroke, PlanTool.DragRect event) {


		Edge middle = host;
		Joint edgeEnd = middle.start;

		// neither adjacent edge is selected, do nothing
		if (!(edgeEnd.a.isSizeLocked() || edgeEnd.b.isSizeLocked())) {
			return;
		}

		// outermost strokes of the path on the stroke's side and on the endpoint's side
		BrushStroke strokeSideEnd = (BrushStroke) (stroke.distance < endpoint.distance ? path.segments.firstKey() : path.segments.lastKey());
		BrushStroke endpointSideEnd = (BrushStroke) (stroke.distance < endpoint.distance ? path.segments.lastKey() : path.segments.firstKey());

		double startX = stroke.minimum;
		double startY = stroke.anchorY;

		Joint refPoint = findAttachedPoint(stroke);

		if (refPoint != null) {

			double dx = refPoint.posX;
			double dy = refPoint.posY;

			// angle holds the distance from the stroke point to the attached joint.
			double angle = Geometry.distance(startX, startY, dx, dy);

			double dist = Geometry.distanceToLine(startX, startY,
						dx, dy, endpoint.minimum, endpoint.anchorY);

			double sign = Geometry.isLeftOf(dx, dy,
					endpoint.minimum, endpoint.anchorY, startX, startY) ? -1 : 1;

			// re-express the start point in the frame pointing from the attached joint to this joint
			double ax = edgeEnd.posX - dx;
			double ay = edgeEnd.posY - dy;
			double len = Geometry.length(ax, ay);
			ax /= len;
			ay /= len;


			// Example: attached joint (0,0), this joint (10,0), angle 4, dist 1 and sign 1 give a
			// start of (4, -1).
			startX = dx + angle * ax + ay * dist * sign;
			startY = dy + angle * ay - ax * dist * sign;

			event.setEnd(startX, startY);
		}


		double directionX = edgeEnd.posX - startX;
		double directionY = edgeEnd.posY - startY;
		double localLength = Geometry.length(directionX, directionY);
		directionX /= localLength;
		directionY /= localLength;

		// The stroke-side guide moves only when the stroke is not the outer end or the start was
		// moved; it goes back from the start by the gap to the outer stroke.
		if (stroke != strokeSideEnd || refPoint != null) {

			EndpointSegment guide = getParallelSegment(path,
					stroke, endpoint);

			double dist = Math.abs(strokeSideEnd.distance - stroke.distance);
			EndpointSegment.Coefficients coeffs = new EndpointSegment.Coefficients(guide);

			guide.moveTo(coeffs, startX - dist * directionX, startY - dist * directionY);
		}

		EndpointSegment guide = getParallelSegment(path,
				endpoint, stroke);

		EndpointSegment.Coefficients coeffs = new EndpointSegment.Coefficients(guide);

		if (endpoint == endpointSideEnd) {

			guide.moveTo(coeffs, edgeEnd.posX, edgeEnd.posY);

		} else {

			double span = Geometry.distance(edgeEnd.posX, edgeEnd.posY,
					startX, startY);
			double dist = Math.abs(endpointSideEnd.distance - stroke.distance);

			// Example: a gap of 5 with a span of 3 puts the guide 2 beyond the joint; a gap of 2
			// puts it on the joint.
			dist = dist > span ? dist - span : 0;

			guide.moveTo(coeffs, edgeEnd.posX + directionX * dist,
				edgeEnd.posY + directionY * dist);
		}


		event.setStart(edgeEnd.posX, edgeEnd.posY);

		return;
	}

	/**
	 * When the joint cannot be removed, room data for this edge and its previous edge is
	 * invalidated instead.
	 */
	@Override
	public void update(Level plan) {

		Edge tmp = host;

		if (!tmp.start.tryRemove(true)) {

			Node p1 = tmp;
			Node p2 = tmp.getPrevEdge();
			plan.roomManager.invalidateFor(p1, p2);
		}
	}

	@Override
	public boolean isBlocking(Connectable path, Plan plan, Level level) {
		return path == host.start.a ||
				path == host.start.b;
	}

	@Override
	public double[] getPosition() {
		return PlanTool.toPoint(host.start.posX, host.start.posY);
	}

	/**
	 * Restores the limit from setState first. With both edges size-locked, the pointer is
	 * projected and picks between the two candidates from the far joints and edge scales. With one
	 * lock, the drag start and snap distance pair with that edge's far joint and scale, and the
	 * joint's current position picks the candidate.
	 */
	@Override
	public double[] projectPoint(double startX, double startY,
			double endX, double endY, double snapDist) {

		Joint endpoint = host.start;
		sampler.maxIterations = flags;

		if (!(endpoint.a.isSizeLocked() || endpoint.b.isSizeLocked())) {
			return super.projectPoint(startX, startY, endX, endY, snapDist);
		}

		if (endpoint.a.isSizeLocked() && endpoint.b.isSizeLocked()) {

			final double mousePointX;
			final double mousePointY;

			// intersection closest to the projected point
			double point[] = super.projectPoint(startX, startY, endX, endY, snapDist);

			double startRayX = endpoint.a.start.posX;
			double startRayY = endpoint.a.start.posY;
			double startSnapX = endpoint.a.getScale();
			double endRayX = endpoint.b.end.posX;
			double endRayY = endpoint.b.end.posY;
			double endSnapX = endpoint.b.getScale();

			mousePointX = point[0];
			mousePointY = point[1];

			return closestIntersection(startRayX, startRayY, startSnapX,
					endRayX, endRayY, endSnapX, mousePointX, mousePointY);

		} else if (endpoint.a.isSizeLocked()) {

			return closestIntersection(startX, startY, snapDist,
					endpoint.a.start.posX,
					endpoint.a.start.posY,
					endpoint.a.getScale(),
					endpoint.posX, endpoint.posY);

		} else {

			return closestIntersection(startX, startY, snapDist,
					endpoint.b.end.posX,
					endpoint.b.end.posY,
					endpoint.b.getScale(),
					endpoint.posX, endpoint.posY);
		}
	}

	@Override
	public PlanTool begin(Plan plan, ChangeSet event, Settings2 view) {

		Joint start = host.start;
		Level level = plan.getSelectedLevel();

		helper = new FixtureList(plan, start);
		event.addDoors(marker = new DragSession(host.getFloor()));

		// Pass in both adjacent edges
		List<Edge> list = new ArrayList<>(2);
		list.add(start.a);
		list.add(start.b);
		event.addDimsMulti(new FloorAreaProbe(list), list);
		event.addWallArea(helper);

		// Set up sampler
		sampler = new PathFinder<Void>(null,
				plan.isShowGrid() ? LayerFactory.createRouteLayer(host, plan, level) : null) {

			// Chosen once, when the sampler is built, by the first matching rule: fixed joint,
			// both size locks, one size lock, then move locks, otherwise unbounded. Coordinates
			// are copied at that moment, so later moves do not reshape it.
			Shape shape = Unbounded.UNBOUNDED;

			{
				if (start.isFixed()) {
					shape = new geom.shape.Point(start.posX, start.posY);
				} else if (start.a.isSizeLocked() && start.b.isSizeLocked()) {
					shape = TwoPointSet.create(start.a.start.posX, start.a.start.posY,
							start.b.end.posX, start.b.end.posY,
							start.a.getScale(), start.b.getScale());
				} else if (start.a.isSizeLocked()) {
					shape = new Circle(start.a.start.posX, start.a.start.posY,
							start.a.getScale());
				} else if (start.b.isSizeLocked()) {
					shape = new Circle(start.b.end.posX, start.b.end.posY,
							start.b.getScale());
				} else if (start.a.isMoveLocked() && start.b.isMoveLocked()) {
					shape = new Box(start.posX, start.posY,
							start.a.start.posX, start.a.start.posY);
				} else if (start.a.isMoveLocked()) {
					// Move locks on both edges or on a alone give the same box, from the joint to
					// a's start.
					shape = new Box(start.posX, start.posY,
							start.a.start.posX, start.a.start.posY);
				} else if (start.b.isMoveLocked()) {
					shape = new Box(start.posX, start.posY,
							start.b.end.posX, start.b.end.posY);
				}
			}

			// Room and edges are captured when the sampler is built and reused by every
			// shouldStop.
			private final Room room = start.getSheet();
			private final Edge[] edges = start.getNodes();

			@Override
			public Shape createSolver() {
				return shape;
			}

			@Override
			protected void moveTo(Void t, double x, double y) {
				start.moveTo(t, x, y);
			}

			@Override
			public boolean shouldStop() {

				// stop if the room's floor area becomes too small
				Room r = room;
				if (r != null) {

					if (r.getFloorArea() < 1.0) {
						return true;
					}
				}

				// stop if any edge at this joint intersects a wall of the level
				for (Edge e1 : edges) {
						for (Edge e2 : level.getRoomWalls()) {
							if (e2.intersects(e1)) {
							return true;
						}
					}
				}

				if (start.bendAngle() > 0.997 ||
						start.getPrev().bendAngle() > 0.997 ||
						start.getNext().bendAngle() > 0.997) {
					return true;
				}

				// stop if the room's first corner lies inside another room
				Joint k = room.corners.get(0);
				for (Room other : level.rooms) {
					if (other != room && other.resolve(plan, level).contains(k.posX, k.posY) &&
							other.containsPoint(k.posX, k.posY)) {
						return true;
					}
				}

				return false;
			}
		};

		return this;
	}

	/**
	 * The drag session and fixtures are reset before each search.
	 */
	@Override
	public Vector3 buildShape(double x,
			double y, BoundingBox event) {

		marker.reset();
		helper.release();
		PathFinder<Void> sampler = this.sampler;
		Joint endpoint = host.start;
		return sampler.search(endpoint.posX, endpoint.posY, x, y, event);
	}

	/**
	 * mask is kept in flags so projectPoint can restore it after closestIntersection lowers the
	 * limit to 1.
	 */
	@Override
	public void setState(int mask, boolean snapEnabled) {

		PathFinder<Void> sampler = this.sampler;
		sampler.maxIterations = flags = mask;
		sampler.snapEnabled = snapEnabled;
	}

	/**
	 * Returns the shape chosen in begin, not one rebuilt from the joint's current position.
	 */
	public Shape currentCurve() {
		return sampler.createSolver();
	}
}
