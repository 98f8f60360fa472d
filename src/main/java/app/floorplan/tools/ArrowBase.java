/*
 * Places one or two arrow heads, each a PlanTool, along a straight segment and then has the owning
 * change set apply them to a level. The constructor starts each present head and precomputes the
 * midpoint and the unit direction from start to end. adjust builds head shapes at points found
 * from those values, superSize and the subclass's getLength. Subclasses may reshape each point in
 * computePoint and hook in before and after drawing.
 */
package app.floorplan.tools;

import app.core.Geometry;
import app.command.Settings2;
import app.drawing.ItemPainter;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Renderable;

public abstract class ArrowBase implements Renderable.Target {
	private final PlanTool.ChangeSet owner;
	private final int arrowType;
	private final PlanTool endHead;
	private final PlanTool startHead;
	private final double endX;
	private final double endY;
	private final double startX;
	private final double startY;
	private final double midX;
	private final double midY;
	private final double unitX;
	private final double unitY;

	/**
	 * Output buffer for computePoint; each result is passed to buildShape before the next call
	 * overwrites it.
	 */
	private final double[] scratch = new double[2];

	protected void afterDraw(Level level) { }
	protected void beforeDraw() { }

	protected abstract double getLength();

	/**
	 * The default placement returns the candidate point unchanged; isEnd and superSize are passed
	 * so an override can move it.
	 */
	protected void computePoint(boolean isEnd, double superSize, double x, double y, double[] out) {
		out[0] = x;
		out[1] = y;
	}

	@Override
	public ItemPainter getPainter() {
		return null;
	}

	public ArrowBase(PlanTool.ChangeSet owner, Plan plan, PlanTool startHead, PlanTool endHead, double startX, double startY, double endX, double endY, int arrowType, Settings2 settings) {
		this.owner = owner;
		this.startHead = startHead;
		this.endHead = endHead;
		this.arrowType = arrowType;
		if (startHead != null) {
			startHead.begin(plan, owner, settings);
			startHead.setState(10, false);
		}
		if (endHead != null) {
			endHead.begin(plan, owner, settings);
			endHead.setState(10, false);
		}
		this.midX = (startX + endX) / 2.0;
		this.midY = (startY + endY) / 2.0;
		double length = Geometry.distance(startX, startY, endX, endY);
		this.unitX = (endX - startX) / length;
		this.unitY = (endY - startY) / length;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	@Override
	public void apply(Level level) {
		if (this.startHead != null) {
			this.startHead.update(level);
		}
		if (this.endHead != null) {
			this.endHead.update(level);
		}
	}

	@Override
	public final void adjust(double superSize, Plan plan, Level level) {
		beforeDraw();
		// With both heads present, arrowType picks the layout; any value other than 0, 1 or 2
		// builds no shape, but the owner is still applied.
		if (this.startHead != null && this.endHead != null) {
			switch (this.arrowType) {
				// Type 0 centres the heads on the midpoint, superSize apart, then realigns each
				// from the other. For start (0,0), end (10,0) and superSize 4, the first points
				// are (3,0) and (7,0). drawHead then rebuilds the end head 4 past the start head
				// and the start head 4 behind the end head.
				case 0: {
					double[] pt = this.scratch;
					computePoint(true, (superSize + getLength()) / 2.0, this.midX - this.unitX * superSize / 2.0, this.midY - this.unitY * superSize / 2.0, pt);
					this.startHead.buildShape(pt[0], pt[1], null);
					pt = this.scratch;
					computePoint(false, superSize, this.midX + this.unitX * superSize / 2.0, this.midY + this.unitY * superSize / 2.0, pt);
					this.endHead.buildShape(pt[0], pt[1], null);
					drawHead(false, superSize);
					drawHead(true, superSize);
					break;
				}
				// Type 1 puts the start head superSize before the end point, which is (6,0) in
				// that example, and drawHead hangs the end head superSize past the start head's
				// position.
				case 1: {
					double[] pt = this.scratch;
					computePoint(true, superSize, this.endX - this.unitX * superSize, this.endY - this.unitY * superSize, pt);
					this.startHead.buildShape(pt[0], pt[1], null);
					drawHead(false, superSize);
					break;
				}
				// Type 2 mirrors type 1 from the start point.
				case 2: {
					double[] pt = this.scratch;
					computePoint(false, superSize, this.startX + this.unitX * superSize, this.startY + this.unitY * superSize, pt);
					this.endHead.buildShape(pt[0], pt[1], null);
					drawHead(true, superSize);
					break;
				}
			}
		} else if (this.startHead != null) {
			double[] pt = this.scratch;
			computePoint(true, superSize, this.endX - this.unitX * superSize, this.endY - this.unitY * superSize, pt);
			this.startHead.buildShape(pt[0], pt[1], null);
		} else if (this.endHead != null) {
			double[] pt = this.scratch;
			computePoint(false, superSize, this.startX + this.unitX * superSize, this.startY + this.unitY * superSize, pt);
			this.endHead.buildShape(pt[0], pt[1], null);
		}
		// The owner is applied only after every head shape is built, and afterDraw runs last.
		this.owner.apply(plan, level);
		afterDraw(level);
	}

	// Places one head relative to the other head's current position.
	private void drawHead(boolean useStart, double superSize) {
		// When getLength equals superSize within Geometry.isZero's tolerance, the heads stay where
		// adjust put them.
		if (Geometry.isZero(getLength() - superSize)) {
			return;
		}
		PlanTool active = useStart ? this.endHead : this.startHead;
		double[] pos = active.getPosition();
		computePoint(useStart, superSize, pos[0] + (useStart ? -1 : 1) * this.unitX * superSize, pos[1] + (useStart ? -1 : 1) * this.unitY * superSize, this.scratch);
		active = useStart ? this.startHead : this.endHead;
		active.buildShape(this.scratch[0], this.scratch[1], null);
	}

}
