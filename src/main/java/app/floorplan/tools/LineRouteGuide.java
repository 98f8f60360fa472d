/*
 * Drives a drag of a door leaf (an Opening.Leaf) along its wall. A factory builds the guide, and
 * begin picks a point mapper if none was given, registers the wall, the door's dimensions and a
 * FixtureList with the ChangeSet, and builds a PathFinder that moves the leaf through that mapper.
 * buildShape and setState use the sampler, helper and tracker that begin assigns, so begin must
 * run first. Each buildShape searches from the leaf's current model position toward the pointer,
 * then records the door's width in the settings.
 */
package app.floorplan.tools;

import app.command.Settings2;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import geom.shape.Box;
import geom.shape.Shape;

public final class LineRouteGuide extends PlanTool {

	private final Opening.Leaf view;
	private final DimensionLine network;
	private final BrushStroke anchor;
	private final boolean reversed;
	private PathFinder<PlanTool.PointMapper> sampler;
	private Settings2 tracker;
	private PlanTool.PointMapper solver;
	private FixtureList helper;
	private static final Vector3 origin = new Vector3(0, 0);

	/**
	 * Maps between model points and one parameter along the target node's line from (rotation,
	 * depth) to (width, area); the slope is divided by the node's scale, so the parameter reaches
	 * the far end when it equals getScale().
	 */
	public static class ArcSolver implements PlanTool.PointMapper {

		private static final Vector3 scratch = new Vector3(0, 0);
		private static final double[] buffer = new double[2];
		private final double startX;
		private final double slopeX;
		private final double startY;
		private final double slopeY;
		private final double endX, endY;
		private final double targetX;
		private final double targetY;

		public ArcSolver(Node target, DimensionLine path, BrushStroke endpoint) {

			double scale = target.getScale();
			double destX = target.getWidth();
			this.startX = target.getRotation();
			this.slopeX = (destX - startX) / scale;
			double destY = target.getArea();
			this.startY = target.getDepth();
			this.slopeY = (destY - startY) / scale;

			this.endX = endpoint.minimum;
			this.endY = endpoint.anchorY;
			// The dimension line runs from the endpoint stroke in the direction given by the
			// path's offset minus its local coordinate at index 0.
			this.targetX = endX + (path.getOffsetX(0) - path.getLocalX(0));
			this.targetY = endpoint.anchorY + (path.getOffsetY(0) - path.getLocalY(0));
		}

		/**
		 * Projects the point onto the segment covering one parameter unit from the start. A
		 * negative projection weight maps to 0; otherwise the result is the distance from the
		 * start to the projection, returned as (value, 0).
		 */
		@Override
		public double[] toScreen(double x, double y) {

			double x1 = startX;
			double y1 = startY;
			double x2 = x1 + slopeX;
			double y2 = y1 + slopeY;

			Vector3 origin = scratch;
			Geometry.projectOntoSegment(x, y, x1, y1, x2, y2, false, origin);

			return PlanTool.toPoint(origin.weight < 0 ? 0 :
					Geometry.distance(startX, startY,
					origin.originX, origin.originY), 0);
		}

		/**
		 * Intersects the dimension line with the perpendicular, direction (-slopeY, slopeX),
		 * through the point at parameter x. Example: start (0,0), slope (1,0) and x = 2 give the
		 * vertical line through (2,0). The returned array is the shared static buffer, so the next
		 * call on any ArcSolver overwrites it.
		 */
		@Override
		public double[] toModel(double x, double y) {

			double x1 = startX + slopeX * x;
			double y1 = startY + slopeY * x;
			double x2 = x1 - slopeY;
			double y2 = y1 + slopeX;

			double[] buffer = ArcSolver.buffer;

			Geometry.intersectSegments(buffer, endX, endY, targetX, targetY,
					x1, y1, x2, y2, false, 0);

			return buffer;
		}
	}

	/**
	 * Maps through the leaf's wall when there is no dimension line. Both methods write into the
	 * static origin vector, so a result must be read before the next call.
	 */
	private class ProjectionHelper implements PlanTool.PointMapper {

		/**
		 * A point the wall cannot resolve yields null; a negative weight maps to 0.
		 */
		@Override
		public double[] toScreen(double x, double y) {

			origin.originX = x;
			origin.originY = y;

			final Vector3 out = view.getWallOfLeaf().resolve(
					origin , false);

			if (out == null) {
				return null;
			}

			double edgeX = out.weight < 0 ? 0 : Geometry.distance(out, view.getWallOfLeaf().copyPosition());
			double edgeY = 0;

			return PlanTool.toPoint(edgeX, edgeY);
		}

		@Override
		public double[] toModel(double x, double y) {

			// Only x, the distance along the wall, is used; applyOffset writes the matching wall
			// point into origin.
			view.getWallOfLeaf().applyOffset(x, origin);

			x = origin.originX;
			y = origin.originY;
			return PlanTool.toPoint(x, y);
		}
	}

	private LineRouteGuide(Opening.Leaf view, PlanTool.PointMapper mapper, DimensionLine path, BrushStroke stroke, boolean reversed) {
		this.view = view;
		this.network = path;
		this.anchor = stroke;
		this.reversed = reversed;
		this.solver = mapper;
	}

	/**
	 * A null path makes the guide reversed, and begin then chooses ProjectionHelper; with a path
	 * it chooses ArcSolver.
	 */
	static LineRouteGuide forSegment(Opening.Leaf view,
			DimensionLine path, BrushStroke stroke) {

		return new LineRouteGuide(view, null, path, stroke, path == null);
	}
	static LineRouteGuide forSurface(Opening.Leaf view) {
		return new LineRouteGuide(view, PlanTool.identityMapper, null, null, false);
	}

	@Override
	public void update(Level plan) {
	}

	@Override
	public boolean isBlocking(Connectable path, Plan plan, Level level) {
		return false;
	}

	/**
	 * solver must already be set, either by forSurface or by begin.
	 */
	@Override
	public double[] getPosition() {
		return solver.toModel(view.getPosition(), 0);
	}

	@Override
	public int getSlotCount() {
		return -1;
	}

	/**
	 * The position is read again after the search, so the comparison is against the leaf as the
	 * search left it; setChildren runs only when the result differs from it.
	 */
	@Override
	public Vector3 buildShape(double x, double y,
			BoundingBox event) {

		helper.release();
		PathFinder<PlanTool.PointMapper> sampler = this.sampler;
		double[] point = getPosition();
		Vector3 out = sampler.search(point[0], point[1], x, y, event);

		if (out != null) {

			point = getPosition();

			if (!Geometry.isZero(out.originX - point[0]) ||
					!Geometry.isZero(out.originY - point[1])) {

				out.setChildren();
			}
		}

		Opening door = view.getDoor();
		tracker.putFloat(door.getType().widthKey, (float)door.getWidth());
		return out;
	}

	@Override
	public void setState(int flags, boolean snapEnabled) {

		PathFinder<PlanTool.PointMapper> sampler = this.sampler;
		sampler.maxIterations = flags;
		sampler.snapEnabled = snapEnabled;
	}

	@Override
	public LineRouteGuide begin(Plan plan,
			ChangeSet event, Settings2 view) {

		// A mapper chosen here is kept for later begin calls.
		if (solver == null) {
			solver = network == null ? new ProjectionHelper() :
				new ArcSolver(this.view.getWallOfLeaf(),
						network, anchor);
		}

		event.addEdge(this.view.getWallOfLeaf());
		event.addDims(this.view.getDoor(), this.view.getDoor());
		tracker = view;
		event.addWallArea(helper =
				new FixtureList(plan, this.view.getDoor()));


		sampler = new PathFinder<PlanTool.PointMapper>(solver, reversed ?
				LayerFactory.createFollowLayer(this.view.getDoor(), plan) : null) {

			@Override
			public Shape createSolver() {

				if (reversed) {

					return new Box() {

						@Override
						protected double getMinX() {
							return LineRouteGuide.this.view.getDoor().getWall().getRotation();
						}

						@Override
						protected double getMaxY() {
							return LineRouteGuide.this.view.getDoor().getWall().getArea();
						}

						@Override
						protected double getMinY() {
							return LineRouteGuide.this.view.getDoor().getWall().getDepth();
						}

						@Override
						protected double getMaxX() {
							return LineRouteGuide.this.view.getDoor().getWall().getWidth();
						}
					};
				}

				return super.createSolver();
			}

			// Stops on a near-zero width or when the moving side passes its neighbour. A primary
			// leaf moves the start, which must stay 0.0001 past the next opening's end (or at
			// least 0 if there is none) and not pass its own end. Any other leaf moves the end,
			// which must stay after the start and 0.0001 before the previous opening's start, or
			// within the wall's scale. Example: with the next opening ending at 2.0, an offset of
			// 2.00005 stops.
			@Override
			public boolean shouldStop() {

				Opening p = LineRouteGuide.this.view.getDoor();

				if (p.getWidth() < 0.0001) {
					return true;
				}

				if (LineRouteGuide.this.view.primary) {

					Opening p2 = p.getWall().getOwner().next(p);
					return p.getOffset() < (p2 == null ? 0 : 0.0001 + p2.getOffsetEnd()) ||
							p.getOffset() > p.getOffsetEnd();

				} else {

					Opening p2 = p.getWall().getOwner().previous(p);
					return p.getOffsetEnd() < p.getOffset() ||
							p.getOffsetEnd() > (p2 == null ? p.getWall().getScale() : p2.getOffset()
									- 0.0001);

				}

			}

			@Override
			protected void moveTo(PlanTool.PointMapper t, double x, double y) {
				LineRouteGuide.this.view.moveTo(t, x, y);
			}
		};

		return this;
	}
}
