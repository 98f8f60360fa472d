/*
 * Drag tool for a furniture handle that uses a two-node PathFinder. begin builds the finder over a
 * box spanning the handle, with the second node offset by the handle's own vector. It also creates
 * a SnapResolver for stairs only. buildShape hit-tests the pointer, snaps stairs, and stores the
 * furniture's width and height in the settings under its symbol key. It then sets to null each
 * result child that lies on neither wall-end line. setState writes to the finder, so it also needs
 * begin to have run.
 */
package app.floorplan.tools;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import app.chart.shape.Furniture;
import app.chart.shape.Stairs;
import app.command.Settings2;
import geom.shape.DoubleBox;
import geom.shape.Shape;
import app.editor.snap.RouteOverlayRenderer;
import app.editor.snap.SnapResolver;

public class EdgeMover extends PlanTool {
	private PathFinder<Furniture.Segment> stepper;
	private SnapResolver handler;
	private Level level;
	private Settings2 settings;
	
	private final Furniture.Handle wall;
	private final DimensionLine bounds;
	private final BrushStroke limits;
	
	public EdgeMover(Furniture.Handle wall, DimensionLine bounds, BrushStroke limits) {
		this.wall = wall;
		this.bounds = bounds;
		this.limits = limits;
	}
	
	/**
	 * Creates a {@link PathFinder} with two nodes for a handle. The first node
	 * has no offset, the second one is offset by the given distance.
	 * 
	 * @param handle
	 *            the handle
	 * @param source
	 *            the visibility calculator for this handle
	 * @param dx
	 *            x offset of the second node
	 * @param dy
	 *            y offset of the second node
	 * @return the path finder
	 */
	private static PathFinder<Furniture.Segment> createRegion(
			final Furniture.Handle handle, final VisibilityCalculator source,
			final double dx, final double dy) {

		double x1 = handle.getX1();
		double y1 = handle.getY1();
		Vector3 box = handle.toCorner.getPoint();
		// The last two arguments are the corner relative to the first end; for example, first end
		// (1,2) and corner (4,6) give (3,4).
		final Shape shape = new DoubleBox(x1, y1, handle.getX2(), handle
				.getY2(), box.originX - x1, box.originY - y1);
		PathFinder<Furniture.Segment> grid = new PathFinder<Furniture.Segment>(
				new Furniture.Segment(handle), source) {

			@Override
			public int nodeCount() {
				return 2;
			}

			@Override
			protected void moveTo(Furniture.Segment segment, double x, double y) {
				handle.moveTo(segment, x, y);
			}

			@Override
			public double offsetX(int node) {
				// Node 0 sits on the dragged point, and node 1 is shifted by (dx, dy).
				return node == 0 ? 0 : dx;
			}

			@Override
			public double offsetY(int node) {
				return node == 0 ? 0 : dy;
			}

			@Override
			public Shape createSolver() {
				return shape;
			}
		};
		return grid;
	}
	
	/**
	 * Removes the points that lie on neither end of the wall.
	 * 
	 * @param result
	 *            the visited result.
	 */
	private void clipEdges(Vector3 result) {
		if (result.children == null)
			return;

		double x3 = wall.getX1();
		double y3 = wall.getY1();
		double x4 = wall.getX2();
		double y4 = wall.getY2();
		// A child is kept when the cross product puts it on one line with the result origin and
		// either wall end. Otherwise its slot becomes null, so callers of buildShape must tolerate
		// null entries in children.
		for (int n = 0; n < result.children.length; n++) {
			double test = Geometry.cross(x3, y3, result.originX, result.originY, result.children[n]
							.getX(), result.children[n].getY());
			if (Geometry.isZero(test))
				continue;
			test = Geometry.cross(x4, y4, result.originX, result.originY, result.children[n]
					.getX(), result.children[n].getY());
			if (Geometry.isZero(test))
				continue;
			result.children[n] = null;
		}
	}
	
	@Override
	public void update(Level level) {
		wall.getFurniture().update(level, Editable2.EditAction.MOVE_FURNITURE_EDGE);
	}
	
	@Override
	public boolean isBlocking(Connectable connectable, Plan plan, Level level) {
		return false;
	}
	
	@Override
	public double[] getPosition() {
		return PlanTool.toPoint(wall.getX1(), wall.getY1());
	}
	
	@Override
	public PlanTool begin(Plan plan, ChangeSet changes,
			Settings2 settings) {
		this.level = plan.getSelectedLevel();
		this.settings = settings;
		
		VisibilityCalculator source = RouteOverlayRenderer.createSource(
				wall.getFurniture(), plan, plan
				.getSelectedLevel());
		// dx and dy are the handle's full vector from first to second point; for example, (0,0) to
		// (3,4) gives (3,4), so node 1 follows the second end.
		stepper = EdgeMover.createRegion(wall,
				source, wall.getX2() - wall.getX1(),
				wall.getY2() - wall.getY1());
		Furniture furniture = wall.getFurniture();
		// handler stays null for anything that is not stairs, and buildShape then skips the
		// geometry refresh and the snap.
		this.handler = furniture instanceof Stairs ? new SnapResolver((Stairs) furniture)
				: null;
		return this;
	}
	
	@Override
	public Vector3 buildShape(double x, double y,
			BoundingBox bounds) {
		Vector3 result = stepper.hitTest(x, y, bounds);
		if (handler != null) {
			wall.getFurniture().updateGeometry();
			handler.snap(level, bounds, false);
		}
		
		// remember the symbol size as default for this symbol
		String key = wall.getFurniture().getSymbolKey();
		if (key != null) {
			// Keys are built from the symbol key, so key K gives "defSymbolWidth:K" and
			// "defSymbolHeight:K". These values are rewritten on every drag step, and furniture
			// without a key stores nothing.
			settings.putFloat("defSymbolWidth:" + key,
					(float) wall.getFurniture().getWidth2());
			settings.putFloat("defSymbolHeight:" + key,
					(float) wall.getFurniture().getHeight3());
		}
		// hitTest may return null; clipping is then skipped and null is returned.
		if (result != null)
			this.clipEdges(result);
		return result;
	}
	
	@Override
	public void setState(int maxIterations, boolean snap) {
		// stepper is assigned only in begin, so this throws a NullPointerException before then.
		this.stepper.maxIterations = maxIterations;
		this.stepper.snapEnabled = snap;
	}
}
