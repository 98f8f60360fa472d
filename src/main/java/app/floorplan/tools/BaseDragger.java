/*
 * Base for drag tools that move one target of an owner through a PathFinder whose geometry and
 * stop test come from subclass hooks. begin registers every drag session and the fixture list with
 * the change set, then builds the finder. buildShape releases and resets those same helpers and
 * searches from the subclass's current point to the pointer, so begin must run before buildShape.
 */
package app.floorplan.tools;

import app.drawing.BoundingBox;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.overlay.path.link.Connectable;
import app.command.Settings2;
import geom.shape.Shape;

import java.util.Collection;

public abstract class BaseDragger<T extends Editable2.Movable<I>, I> extends PlanTool {
	protected PathFinder<I> stepper;

	private final T owner;
	private final I target;
	private final FixtureList helper;
	private final Collection<DragSession> handles;
	
	public BaseDragger(T owner, I target, FixtureList helper,
			Collection<DragSession> handles) {
		this.owner = owner;
		this.target = target;
		this.helper = helper;
		this.handles = handles;
	}
	
	@Override
	public boolean isBlocking(Connectable connectable, Plan plan, Level level) {
		return false;
	}
	
	@Override
	public double[] getPosition() {
		return null;
	}
	
	@Override
	public PlanTool begin(final Plan plan,
			ChangeSet changes, Settings2 settings) {

		// build solver
		for (DragSession session : handles)
			changes.addDoors(session);
		changes.addWallArea(helper);
		Level level = plan.getSelectedLevel();
		// The anonymous finder delegates each hook to the subclass method on every call instead of
		// storing results, and every move it makes goes through owner.moveTo.
		stepper = new PathFinder<I>(target, createNode(plan, level)) {

			@Override
			public Shape createSolver() {
				return getBounds();
			}

			@Override
			public int nodeCount() {
				return getCount();
			}

			@Override
			public double offsetX(int i) {
				return getOffsetX(i);
			}

			@Override
			public double offsetY(int i) {
				return getOffsetY(i);
			}

			@Override
			public boolean shouldStop() {
				// The stop test is the subclass's isAllowed result, evaluated against the plan
				// passed to begin.
				return isAllowed(plan);
			}

			@Override
			protected void moveTo(I item, double x, double y) {
				owner.moveTo(item, x, y);
			}
		};
		return this;
	}
	
	@Override
	public Vector3 buildShape(double x,	double y, BoundingBox bounds) {
		helper.release();
		for (DragSession session : handles)
			session.reset();
		// stepper is null until begin has run, so calling this first throws a
		// NullPointerException.
		return stepper.search(getX(), getY(), x, y, bounds);
	}
	
	@Override
	public void setState(int i, boolean z) {
	}
	
	protected abstract Shape getBounds();

	protected abstract VisibilityCalculator createNode(Plan plan, Level level);

	/**
	 * The defaults describe one node with zero offset; a subclass that returns a larger count
	 * should also override both offset methods.
	 */
	protected int getCount() {
		return 1;
	}

	protected abstract double getX();

	protected double getOffsetX(int i) {
		return 0;
	}
	
	protected abstract double getY();

	protected double getOffsetY(int i) {
		return 0;
	}

	protected abstract boolean isAllowed(Plan plan);
}
