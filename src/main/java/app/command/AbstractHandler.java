/*
 * Supplies default answers for a Tool, so concrete tools override only what differs. A tool is
 * selectable, not repeatable or exclusive, undoable and available, and has no icon or label
 * resource (0). Its filters are null. Its press, pointer-move and update hooks report the event as
 * not handled. finish does nothing, and drawOverlay draws nothing but returns true.
 */
package app.command;

import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.render.Canvas2;

abstract class AbstractHandler implements Tool {
	@Override
	public boolean canRepeat() {
		return false;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public Response getResponse() {
		return Response.NO;
	}

	@Override
	public boolean isExclusive() {
		return false;
	}

	/**
	 * Indexed selectability is false for every n, unlike the no-argument isSelectable above, which
	 * returns true.
	 */
	@Override
	public boolean isSelectable(final int n) {
		return false;
	}

	/**
	 * No hit-type filter: this returns null, not an empty array.
	 */
	@Override
	public PlanHit.HitType[] getFilter() {
		return null;
	}

	@Override
	public boolean isInstant() {
		return false;
	}

	/**
	 * A tap is forwarded to the controller at (0, 0), whatever the real position, and is counted
	 * as consumed.
	 */
	@Override
	public boolean onTap(PlanController handler) {
		handler.tap(0.0, 0.0);
		return true;
	}

	@Override
	public boolean prepare(final PlanController context, final PlanHit[] selectedElements) {
		return true;
	}

	@Override
	public boolean isUndoable(final Tool.Trigger trigger) {
		return true;
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public int getLabel() {
		return 0;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public boolean isAvailable(final PlanController context, final Plan document,
							   final Level levelData, final MapRenderer r) {
		return true;
	}

	@Override
	public boolean update(final Plan document, final Level levelData, final MapRenderer r,
						  final PlanController context, final double arg) {
		return false;
	}

	/**
	 * Pointer moves are reported as neither finishing the tool nor handled.
	 */
	@Override
	public Outcome onPointerMove(final Plan document, final Level levelData, final MapRenderer r,
								 final PlanController context, final PlanHit coords) {
		return Outcome.NOTFINISHED_NOTHANDLED;
	}

	@Override
	public boolean drawOverlay(final Canvas2 canvas, final Viewport t, final RenderStyle s) {
		return true;
	}

	@Override
	public void finish(final Level levelData, final PlanController context) {
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean isIdle() {
		// Idle is defined as not busy, so subclasses need only override isRepeatable.
		return !isRepeatable();
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean onPress(final Plan d, final Level l, final MapRenderer r, double x, double y, final int b, int c) {
		return false;
	}

	@Override
	public PlanHit.HitFilter getHitFilter() {
		return null;
	}

	@Override
	public boolean keepsMapMode() {
		return false;
	}

	@Override
	public boolean keepsFrame() {
		return false;
	}
}
