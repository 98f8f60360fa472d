/*
 * Drag tool for a single room edge. begin splits the edge at both endpoints and registers a drag
 * session, a fixture list and a floor-area probe over the neighbor edges. It then builds a
 * PathFinder whose source comes from buildBlockers. buildShape resets the helpers and searches
 * from the edge start to the pointer. update may rerun the search and then tidies the floor and
 * invalidates room data around the edge.
 */
package app.floorplan.tools;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import app.command.Settings2;
import geom.shape.LinkChain;
import geom.shape.Shape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ItemMover extends PlanTool {
	/**
	 * This array is shared by all instances and returned by getPosition as is, so the next call
	 * from any ItemMover overwrites it.
	 */
	private static final double[] scratch = new double[2];
	private PathFinder<Void> stepper;
	private FixtureList helper;
	
	private PlanTool.DragSession binding;
	private final Edge item;
	private final DimensionLine extent;
	private final BrushStroke shift;

	ItemMover(Edge item, DimensionLine extent, BrushStroke shift) {
		this.item = item;
		this.extent = extent;
		this.shift = shift;
	}
	
	private static PathFinder<Void> createStepper(final Edge edge,
			final VisibilityCalculator source, final Plan plan, final List<Edge> paths) {
		return new PathFinder<Void>(null, source) {
			private final Room room = edge.getFloor();
			private final Shape shape = new LinkChain(edge.getNeighbors());

			@Override
			public Shape createSolver() {
				return shape;
			}

			@Override
			protected void moveTo(Void item, double x, double y) {
				edge.moveTo(item, x, y);
			}
			
			@Override
			public boolean shouldStop() {
				// While active, which setSuppressed sets, the finder never stops.
				if (active)
					return false;
				// Otherwise it stops when the floor's area drops below 1, or when any neighbor
				// path intersects any room wall of the currently selected level.
				if (room != null && room.getFloorArea() < 1)
					return true;
				for (Edge path : paths)
					for (Edge neighbor : plan.getSelectedLevel().getRoomWalls())
						if (neighbor.intersects(path))
							return true;
				return false;
			}
		};
	};

	public static VisibilityCalculator buildBlockers(final Plan plan, final Level level,
			final Edge edge, Set<Edge> ignored) {
		// Returns null when the grid is hidden, and begin then hands null to the finder as its
		// source.
		if (!plan.isShowGrid())
			return null;
		ContactCollector collector = new ContactCollector(plan) {
			@Override
			public boolean accepts(Segment segment) {

				// only segments parallel to the edge
				double dx = segment.getX2() - segment.getX1();
				double dy = segment.getY2() - segment.getY1();
				// Non-parallel segments are rejected before any layer rule is applied.
				if (!Geometry.isParallel(dx, dy, edge.dx, edge.dy))
					return false;

				// With state layer 7, every parallel segment passes. Otherwise segments on layers
				// other than 9 and 7 pass only if they don't overlap the swept edge, and those on
				// 9 or 7 go through isContactAccepted.
				if (state.layer == 7)
					return true;
				int layer = segment.getLayer();
				if (layer != 9 && layer != 7)
					return !overlapsSwept(segment, edge);
				return isContactAccepted(segment, edge);
			}

			@Override
			public void useSegmentHandler(SegmentVisitor visitor) {
				// Layer 3 is set while neighbour contacts and joints are collected, then layer 0
				// while the floor's fixtures are collected.
				state.setLayer(3);
				this.collectNeighbourContacts(visitor, true, null);
				this.collectJoints(visitor, 7);
				state.setLayer(0);
				collectFixturesOf(visitor, edge.getFloor());
			}
		};
		collector.ignoreContact(edge);

		// ignore overlapping walls, the walls of the edge's floor and walls on previous levels
		Iterator<Room> iterator = level.rooms.iterator();
		while (iterator.hasNext())
			for (Edge other : iterator.next().edges)
				if (edge != other & other.isOverlappingWith(edge))
					collector.ignoreContact(other);
		// For the edge's own floor, the handlers of its edges are ignored rather than the edges.
		for (Edge other : edge.getFloor().edges)
			collector.ignoreContact(other.handler);
		if (plan.isMultiLevel())
			for (Level other : plan.getLevels())
				if (other.isPrev()) {
					// This iterates the previous level's rooms, once per
					// previous level found.
					iterator = other.rooms.iterator();
					while (iterator.hasNext())
						for (Edge wall : iterator.next().edges)
							if (wall.isOverlappingWith(edge))
								collector.ignoreContact(wall);
				}
		if (ignored != null)
			for (Edge other : ignored)
				collector.ignoreContact(other);
		return collector;
	}
	
	@Override
	public void update(Level level) {
		// When the previous edge is short, the edge is searched from its start back to start.pos
		// inside a box holding only the origin. snapEnabled stays false after this.
		if (item.getPrevEdge().isShort()) {
			BoundingBox bounds = new BoundingBox();
			bounds.extend(0, 0);
			stepper.snapEnabled = false;
			stepper.search(item.getStartX(), item.getStartY(), item.start.posX,
					item.start.posY, bounds);
		}

		// Zero-length edges are removed before the room manager invalidates data for the edge and
		// its previous and next edges.
		item.getFloor().removeZeroLengthEdges();
		level.roomManager.invalidateFor(item, item.getPrevEdge(), item.getNextEdge());
	}
	
	@Override
	public boolean isBlocking(Connectable connectable, Plan plan, Level level) {
		return false;
	}
	
	@Override
	public double[] getPosition() {
		// Without both a dimension line and a stroke, the edge start is returned.
		if (extent == null || shift == null)
			return PlanTool.toPoint(item.getStartX(), item.getStartY());
		
		// offset of the dimension line
		double dx = extent.getOffsetX(0) - extent.getLocalX(0);
		double dy = extent.getOffsetY(0) - extent.getLocalY(0);
		// Intersects the edge with a line that starts at (minimum, anchorY) and is shifted by the
		// dimension offset. For example, offset (2,0) from (5,1) gives the line (5,1) to (7,1).
		Geometry.intersectSegments(scratch, item.start.posX, item.start.posY,
				item.end.posX, item.end.posY, shift.minimum, shift.anchorY,
				shift.minimum + dx, shift.anchorY + dy, false, 0);
		return scratch;
	}
	
	@Override
	public Vector3 buildShape(double x,	double y, BoundingBox bounds) {
		helper.release();
		binding.reset();
		return stepper.search(item.getStartX(), item.getStartY(), x, y, bounds);
	}

	@Override
	public void setState(int maxIterations, boolean snap) {
		stepper.maxIterations = maxIterations;
		stepper.snapEnabled = snap;
	}
	
	@Override
	public void setSuppressed(boolean suppressed) {
		this.stepper.active = suppressed;
	}
	
	@Override
	public ItemMover begin(Plan plan, ChangeSet changes,
			Settings2 settings) {
		Level level = plan.getSelectedLevel();
		
		helper = new FixtureList(plan, item);
		binding = new DragSession(item.getFloor());
		changes.addDoors(binding);

		// Both endpoints are split at this edge before the neighbors are read below.
		item.start.splitAt(item);
		item.end.splitAt(item);

		// neighbor edges together with their owners' positions
		Collection probes = new ArrayList<>();
		// probes holds each neighbor followed by everything its owner's all() returns. It is
		// registered with a FloorAreaProbe over the same neighbors.
		for (Edge neighbor : item.getNeighbors()) {
			probes.add(neighbor);
			probes.addAll(neighbor.getOwner().all());
		}

		List<Edge> paths = Arrays.asList(item.getNeighbors());
		changes.addDimsMulti(new FloorAreaProbe(paths), probes);

		changes.addWallArea(helper);

		// The source passed here is null when the grid is hidden.
		this.stepper = ItemMover.createStepper(item, 
				ItemMover.buildBlockers(plan, level, item, null), plan, paths);
		return this;
	}
}
