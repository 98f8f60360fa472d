/*
 * Drags an opening along its host wall. begin registers its dimensions and a FixtureList, measures
 * where along the opening the point (distance, lateral) falls, and turns that into a shift to the
 * opening's centre. It then builds a PathFinder with three sample nodes, bounded by the wall's
 * box. buildShape searches from the wall point at the opening's centre toward the pointer plus
 * that shift, and the sampler refuses moves that leave the wall or overlap another opening. begin
 * must run before buildShape or setState.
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
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import geom.shape.Box;
import geom.shape.Shape;

public final class OffsetRouteGuide extends PlanTool {

	private static final Vector3 origin
			= new Vector3(0, 0);

	private PathFinder<Void> sampler;
	private final Opening track;
	private final double distance;
	private final double lateral;
	private final DimensionLine network;
	private final BrushStroke anchor;
	/**
	 * Distance from the opening's start to the grab point along the wall; getPosition reads 0
	 * until begin sets it.
	 */
	private double offsetAlong;
	private double shiftX, shiftY;
	private FixtureList helper;

	private static final double[] scratch
			= new double[2];

	OffsetRouteGuide(Opening host, double distance,
			double lateral, DimensionLine path, BrushStroke stroke) {

		this.track = host;
		this.distance = distance;
		this.lateral = lateral;
		this.network = path;
		this.anchor = stroke;
	}

	/**
	 * The anonymous PathFinder keeps its own shiftX and shiftY, separate from the outer fields.
	 */
	private static PathFinder<Void> createSampler(Opening host,
			VisibilityCalculator layer, Plan plan) {

		return new PathFinder<Void>(null, layer) {

			double shiftX, shiftY;
			Node selectedChild = null;



			@Override
			public Shape createSolver() {

				return new Box() {
					@Override
					protected double getMinX() {
						return host.getWall().getRotation();
					}

					@Override
					protected double getMaxY() {
						return host.getWall().getArea();
					}

					@Override
					protected double getMinY() {
						return host.getWall().getDepth();
					}

					@Override
					protected double getMaxX() {
						return host.getWall().getWidth();
					}
				};
			}

			@Override
			public int nodeCount() {
				return 3;
			}

			// Recomputes only when the host's wall differs from the cached one.
			private void refresh() {

				if (selectedChild == host.getWall()) {
					return;
				}

				double[] geom = host.getGeometry(plan, plan.getSelectedLevel()).outerCoords;
				shiftX = (geom[0] - geom[2]) / 2.0;
				shiftY = (geom[1] - geom[3]) / 2.0;
				selectedChild = host.getWall();
			}

			// Nodes 0, 1 and 2 are offset by -1, 0 and +1 times half the difference of the first
			// two outer coordinate pairs. Example: pairs (0,0) and (4,0) give x offsets 2, 0 and
			// -2.
			@Override
			public double offsetX(int index) {
				refresh();
				return shiftX * (double)(index - 1);
			}

			@Override
			public double offsetY(int index) {
				refresh();
				return shiftY * (double)(index - 1);
			}

			// The overlap test checks ends both ways, so it also catches one opening lying wholly
			// inside the other.
			@Override
			public boolean shouldStop() {

				if (host.getOffset() < 0) {
					return true;
				}

				if (host.getOffsetEnd() > host.getWall().getScale()) {
					return true;
				}

				for(Opening child : host.getWall().getOwner().all()) {

					if (child == host) {
						continue;
					}

					if (child.containsOffset(host.getOffset()) ||
							child.containsOffset(host.getOffsetEnd()) ||
							host.containsOffset(child.getOffset()) ||
							host.containsOffset(child.getOffsetEnd())) {
						return true;
					}
				}

				return false;
			}

			@Override
			protected void moveTo(Void t, double x, double y) {
				host.moveTo(t, x, y);
			}
		};
	}

	/**
	 * Walks along the wall line by (track offset + offset) over the line's length. Example: wall
	 * (0,0) to (10,0), offset 2, argument 1 gives (3,0).
	 */
	private double[] computeOffsetPoint(double offset) {

		Node wall = track.getWall();
		double originX = wall.getRotation();
		double originY = wall.getDepth();
		double destX = wall.getWidth();
		double destY = wall.getArea();
		destX -= originX;
		destY -= originY;

		double linearDistance = Geometry.length(destX, destY);

		double dh = (track.getOffset() + offset) / linearDistance;
		double x0 = originX + destX * dh;
		double y0 = originY + dh * destY;
		double[] out;

		if (network == null) {
			out = PlanTool.toPoint(x0, y0);

		} else {
			// With a dimension line, the perpendicular at that point is intersected with the line
			// through the anchor stroke, and the result goes into the shared static scratch array.
			out = scratch;
			Geometry.intersectSegments(out,
					anchor.minimum,
					anchor.anchorY,
					anchor.minimum + (network.getOffsetX(0) - network.getLocalX(0)),
					anchor.anchorY + (network.getOffsetY(0) - network.getLocalY(0)),
					x0, y0, x0 - destY, y0 + destX, false, 0);
		}

		return out;
	}

	@Override
	public void update(Level plan) {}

	@Override
	public boolean isBlocking(Connectable block,
			Plan plan, Level level) {
		Opening.Geometry path = track.getGeometry(plan, level);
		return path.getPrimaryLeafOf() == block ||
			path.getSecondaryLeafOf() == block;
	}

	@Override
	public double[] getPosition() {
		return computeOffsetPoint(offsetAlong);
	}

	@Override
	public int getSlotCount() {
		return -1;
	}

	@Override
	public PlanTool begin(Plan plan, ChangeSet changeList, Settings2 view) {

		helper = new FixtureList(plan, track);
		changeList.addDims(track, track);
		changeList.addWallArea(helper);

		// If the grab point cannot be resolved, the grab is taken as the opening's start.
		Vector3 local = track.getWall().resolve(origin.setXY(distance, lateral), false);
		offsetAlong = local == null ? 0 : Geometry.distance(track.getWall().copyPosition(), local) - track.getOffset();

		// Example: width 2 grabbed 0.3 along gives a shift of 0.7 times the wall's unit vector.
		double offset = track.getWidth() / 2 - offsetAlong;
		Vector2 unitVector = track.getWall().getBounds();
		shiftX = offset * unitVector.unitX;
		shiftY = offset * unitVector.unitY;

		sampler = createSampler(track, plan.isShowGrid() ? LayerFactory.createFollowLayer(track, plan) : null, plan);
		return this;
	}

	@Override
	public Vector3 buildShape(double x, double y, BoundingBox event) {

		helper.release();
		Node wall = track.getWall();

		double originX = wall.getRotation();
		double originY = wall.getDepth();
		double destX = wall.getWidth();
		double destY = wall.getArea();
		destX -= originX;
		destY -= originY;

		// Scale divided by (offset + half width) turns the wall vector into the point at the
		// opening's centre. Example: scale 10, offset 2, width 2 gives a quotient of 10/3, so the
		// start is 0.3 of the way along.
		double width = wall.getScale();
		width /= (track.getOffset() + track.getWidth() / 2);

		return sampler.search(originX + destX / width, originY + destY / width, x + shiftX, y + shiftY, event);
	}

	@Override
	public void setState(int flags, boolean snapEnabled) {
		PathFinder<Void> sampler = this.sampler;
		sampler.maxIterations = flags;
		sampler.snapEnabled = snapEnabled;
	}
}
