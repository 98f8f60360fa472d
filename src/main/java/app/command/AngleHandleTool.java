/*
 * Provides an on-screen move and rotate control for a plan object. Two handles are drawn, one at
 * the canvas centre and one three quarters down the canvas, and a press near either starts a move
 * drag or a rotate drag in place of the inherited drag behaviour. execute lays out the handles.
 * drawOverlay records on each frame whether the pointer is inside, and onPress uses that flag to
 * set dragMode, which onDrag and drawOverlay then read. Subclasses supply the object point, the
 * start angle, the angle formula and the guide drawing, and the rotate path shows its computed
 * angle in degrees.
 */
package app.command;

import java.text.DecimalFormat;

import app.core.Geometry;
import app.drawing.IconCache;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.TextLabel;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;

public abstract class AngleHandleTool extends BaseCommand {
	/**
	 * Captured from controller.hasMoves() in execute, so finish calls stopMoves only when moves
	 * were active at that point.
	 */
	private boolean showHandles;
	private int bottomY;
	private Canvas2.Bitmap2 handleImage;
	/**
	 * Pointer angle around the pivot at the rotate press; it is subtracted so only the turn since
	 * the press counts.
	 */
	private double angleOffset;
	private int centerX;
	/**
	 * 0 means no handle drag and events go to the superclass, 1 is a move from the centre handle,
	 * and 2 is a rotation from the lower handle; onPress chooses the value.
	 */
	private int dragMode = 0;
	private Canvas2.Bitmap2 endHandleImage;
	private double anchorX;
	/**
	 * Refreshed by every drawOverlay call; while it is false, onPress ignores both handles.
	 */
	private boolean canDrag;
	private final DecimalFormat degreeFormat;
	private double anchorY;
	private int centerY;
	/**
	 * In move mode this holds the object point minus the pressed pointer position; in rotate mode
	 * it holds the world position of the canvas centre, used as the pivot.
	 */
	private double startY;
	private final TextLabel angleLabel;
	/**
	 * Value of getStartAngle at the rotate press; the pointer's turn is added to it.
	 */
	private double initialAngle;
	private double startX;
	/**
	 * Shared by all instances; resolvePoint and Geometry.rotate write into it, so its contents
	 * hold only until the next such call.
	 */
	protected static final double[] scratch = new double[2];

	public AngleHandleTool() {
		this.angleLabel = new TextLabel(false);
		this.degreeFormat = new DecimalFormat("#.#");
	}

	protected abstract boolean isPointerInside(Viewport viewport);

	protected abstract void resolvePoint(double[] point, boolean moving);

	protected boolean isSnapEnabled(Plan plan) {
		return plan.isShowGrid();
	}

	protected void onRotateStart() {
	}

	protected void onMoveStart(double offsetX, double offsetY) {
	}

	protected abstract double getStartAngle();

	protected abstract double computeAngle(double angle, double anchorX, double anchorY, double centerX, double centerY);

	protected abstract void drawGuide(double fromX, double fromY, double toX, double toY);

	@Override
	public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
		this.centerX = renderer.canvas.getWidth() / 2;
		this.centerY = renderer.canvas.getHeight() / 2;
		this.bottomY = renderer.canvas.getHeight() * 3 / 4;
		this.handleImage = IconCache.buildAngled(false);
		this.endHandleImage = IconCache.buildRotated(false);
		this.showHandles = controller.hasMoves();
		return false;
	}

	@Override
	public boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int screenX, int screenY) {
		if (this.dragMode == 1) {
			// Passes the stored offset and the pointer shifted by that offset, so the guide
			// follows the object point rather than the raw pointer.
			this.drawGuide(this.startX, this.startY, x + this.startX, y + this.startY);
		} else if (this.dragMode == 2) {
			double pointerAngle = Geometry.angleOf(x - this.startX, y - this.startY);
			// The Java remainder keeps the sign of the dividend, so a negative sum stays negative
			// and is lifted into [0, 2π) below.
			double angle = (this.initialAngle + pointerAngle - this.angleOffset) % (2 * Math.PI);
			if (angle < 0.0D) {
				angle += 2 * Math.PI;
			}

			double snapCorrection = 0.0D;
			// snap to multiples of 90 degrees within 5 degrees
			if (this.isSnapEnabled(plan)) {
				// Quarter 4 is 2π, so 357 degrees snaps up to 360; for example, a start of 80 plus
				// a 12 degree turn gives 92, which becomes 90 with a correction of -2 degrees.
				for (int quarter = 0; quarter <= 4; ++quarter) {
					double snapAngle = quarter * Math.PI / 2;
					if (Math.abs(angle - snapAngle) < 0.08726646259971647D) {
						snapCorrection = snapAngle - angle;
						angle = snapAngle;
					}
				}
			}

			double[] point = scratch;
			point[0] = this.anchorX;
			point[1] = this.anchorY;
			// The anchor turns about the pivot by the pointer's turn plus the snap correction, so
			// it stays in line with the snapped angle given to computeAngle.
			Geometry.rotate(point, this.startX, this.startY, pointerAngle - this.angleOffset + snapCorrection);
			double result = this.computeAngle(angle, point[0], point[1], this.startX, this.startY) % (2 * Math.PI);
			double normalized = result < 0.0D ? result + 2 * Math.PI : result;
			// At most one decimal: 90 shows as 90° and 92.34 as 92.3°.
			this.angleLabel.setText(this.degreeFormat.format(Math.toDegrees(normalized)) + "\u00b0");
		}

		if (this.dragMode == 0) {
			return super.onDrag(plan, level, renderer, x, y, screenX, screenY);
		} else {
			// Handle drags take the event themselves and only ask for a redraw.
			renderer.invalidate(false);
			return false;
		}
	}

	@Override
	public boolean onPress(Plan plan, Level level, MapRenderer renderer, double x, double y, int screenX, int screenY) {
		if (this.canDrag) {
			// The hit radius around each handle equals the zoom value in screen pixels, compared
			// squared so no square root is needed.
			double radiusSquared = Math.pow(renderer.getZoom(), 2.0D);
			this.dragMode = 0;
			// The centre handle is tested first, so when both circles contain the press, moving
			// wins.
			if (Geometry.distanceSquared(this.centerX, this.centerY, screenX, screenY) < radiusSquared) {
				this.dragMode = 1;
				double[] point = scratch;
				this.resolvePoint(point, true);
				this.startX = point[0] - x;
				this.startY = point[1] - y;
				this.onMoveStart(this.startX, this.startY);
			} else if (Geometry.distanceSquared(this.centerX, this.bottomY, screenX, screenY) < radiusSquared) {
				this.dragMode = 2;
				Vector3 center = renderer.getProjection().toWorld(this.centerX, this.centerY);
				this.startX = center.originX;
				this.startY = center.originY;
				double[] point = scratch;
				this.resolvePoint(point, false);
				this.anchorX = point[0];
				this.anchorY = point[1];
				this.initialAngle = this.getStartAngle();
				this.angleOffset = Geometry.angleOf(x - this.startX, y - this.startY);
				this.onRotateStart();
			}

			// A press outside both handles falls through to the inherited press handling.
			if (this.dragMode != 0) {
				return false;
			}
		}

		return super.onPress(plan, level, renderer, x, y, screenX, screenY);
	}

	@Override
	public boolean onPress(PlanController controller, Plan plan, Level level, MapRenderer renderer, double x, double y) {
		// This overload clears any handle drag before delegating.
		this.dragMode = 0;
		return super.onPress(controller, plan, level, renderer, x, y);
	}

	@Override
	public Tool.Outcome onPointerMove(Plan plan, Level level, MapRenderer renderer, PlanController controller, PlanHit hit) {
		return Tool.Outcome.NOTFINISHED_HANDLED;
	}

	@Override
	public final PlanHit.HitType[] getFilter() {
		// Only NOTHING is accepted, so no plan element is picked while this tool is active.
		return new PlanHit.HitType[]{PlanHit.HitType.NOTHING};
	}

	@Override
	public void finish(Level level, PlanController controller) {
		if (this.showHandles) {
			controller.stopMoves();
		}

	}

	@Override
	public boolean drawOverlay(Canvas2 canvas, Viewport viewport, RenderStyle style) {
		this.canDrag = this.isPointerInside(viewport);
		canvas.restore();
		if (this.dragMode == 2) {
			double labelHeight = this.angleLabel.measureHeight(canvas);
			canvas.save();
			// The angle label is centred on the centre handle and pushed down by half its height.
			canvas.translate(this.centerX, this.centerY + labelHeight * 0.5D);
			this.angleLabel.draw(canvas, style, true);
			canvas.restore();
		}

		if (this.dragMode == 0 && this.canDrag) {
			// Dashed line joining the two handles, shown only while idle with the pointer inside.
			canvas.setScaledStroke(1.0F, true, false, 5.0F, 5.0F);
			canvas.setColor(0);
			canvas.drawLine(this.centerX, this.centerY, this.centerX, this.bottomY);
			canvas.drawBitmap(this.handleImage, this.centerX - this.handleImage.getWidth() / 2, this.centerY - this.handleImage.getHeight() / 2);
			canvas.drawBitmap(this.endHandleImage, this.centerX - this.endHandleImage.getWidth() / 2, this.bottomY - this.endHandleImage.getHeight() / 2);
		}

		return false;
	}
}
