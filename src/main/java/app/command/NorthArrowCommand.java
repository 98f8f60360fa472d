/*
 * Rotates a room about its bounding-box centre by dragging, measured from the angle of the drag's
 * start point. Each update snaps when the grid is shown and bisects back until the room's edges
 * clear the level's walls. It then applies the layout and labels the angle in degrees. If the
 * level holds one room and exactly one north-arrow symbol, that symbol turns by the same amount.
 */
package app.command;

import app.chart.shape.Furniture;
import app.chart.shape.SymbolShape;
import app.scene.GroupDrawer;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.TextLabel;
import app.drawing.Viewport;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.FixtureList;
import app.overlay.path.DimensionLine;
import app.render.Canvas2;
import java.text.DecimalFormat;

public final class NorthArrowCommand extends CurveDragCommand {
	private final Room room;
	/**
	 * Stays true until a drag starts. AbstractHandler.isIdle derives idleness from this flag, so
	 * the command counts as busy until then.
	 */
	private boolean repeat = true;
	private double originX;
	private double originY;
	/**
	 * Last rotation found free of intersections. It starts at 0 and carries over between drag
	 * updates.
	 */
	private double angle;
	private double arrowAngle;
	private double startAngle;
	private final TextLabel angleLabel = new TextLabel(false);
	private final DecimalFormat df = new DecimalFormat("#.#");
	private SymbolShape northArrow;
	private GroupDrawer angleHelper;
	private final FixtureList snapState;

	public NorthArrowCommand(final Room room1, final Vector3 pos0) {
		super(pos0, pos0.originX, pos0.originY);
		room = room1;
		snapState = new FixtureList(room1.getDocument().plan, room1);
	}

	@Override
	public boolean isRepeatable() {
		return repeat;
	}

	@Override
	public boolean execute(final PlanController context, final Plan document,
	 	 final Level levelData, final MapRenderer r, final PlanHit... selection) {
		final BoundingBox bounds = room.resolve(null, null);
		originX = bounds.getCenterX();
		originY = bounds.getCenterY();
		angleHelper = new GroupDrawer(room, document.isShowGrid());
		startAngle = Geometry.angleOf(getX() - originX, getY() - originY);
		angleHelper.setOffset(originX, originY);
		if (levelData.getRoomCount() == 1) {
			int n = 0;
			for (Furniture f : levelData.furniture.items()) {
				if (f instanceof SymbolShape) {
					final SymbolShape s = (SymbolShape)f;
					if ("general.northArrow".equals(s.getShapeName())) {
						// A second match ends the scan with n at 2, so the arrow is dropped below;
						// with no match northArrow stays null.
						if (++n > 1) {
							break;
						}
						northArrow = s;
					}
				}
			}
			if (n == 1) {
				arrowAngle = northArrow.getAngle();
			} else {
				northArrow = null;
			}
		}
		angleLabel.setColor(RenderDefaults.defaultColor);
		return false;
	}

	@Override
	protected boolean onDragStart(final PlanController context, final Plan document,
	 	 final Level levelData, final MapRenderer r) {
		repeat = false;
		r.invalidate(true);
		return true;
	}

	@Override
	public void onDragUpdate(final Plan document, final Level levelData, final MapRenderer r,
			 				 final double x1, final double y1) {
		snapState.release();
		// Raw angle.
		double a = Geometry.angleOf(x1 - originX, y1 - originY) - startAngle;
		if (document.isShowGrid()) {
			a = angleHelper.snapAngle(a);
		}
		// Bisect between the last free and the last intersecting angle.
		boolean intersections = false;
		double candidate = a;
		// At most 10 tries. A free angle on the first try is taken at once; otherwise each try
		// uses Geometry.midAngle of the last free and the last blocked angle.
		for (int i = 0; i < 10; i++) {
			angleHelper.layout(a);
			// Test the room's edges against the level's walls.
			walls:
			for (Edge e : levelData.getRoomWalls()) {
				for (Edge e1 : room.edges) {
					if (e1 != e) {
						intersections = e.intersects(e1);
						if (intersections) {
							break walls;
						}
					}
				}
			}
			if (intersections) {
				candidate = a;
			} else {
				angle = a;
				if (i == 0) {
					break;
				}
			}
			a = Geometry.midAngle(angle, candidate);
		}
		// If the final try still collided, the room is laid out again at the last free angle.
		if (intersections) {
			angleHelper.layout(angle);
		}
		// Gives a signed angle in (-π, π]. Example: a normalized angle of π/2 gives 3π/2, which
		// wraps to -π/2; that value turns the arrow and is shown as "-90°".
		double d = 2.0 * Math.PI - GroupDrawer.normalizeAngle(angle);
		if (d > Math.PI) {
			d -= 2.0 * Math.PI;
		}
		if (northArrow != null) {
			northArrow.setAngle(arrowAngle - d);
		}
		angleLabel.setText(df.format(Math.toDegrees(d)) + "°");
		XmlElement.registerListener(levelData.wallFilter);
		snapState.refresh();
		levelData.applyChange(room, DimensionLine.Anchor.NONE);
		r.invalidate(false);
	}

	@Override
	public boolean drawPreview(final Canvas2 canvas, final Viewport t, final RenderStyle s) {
		// The caller's plan transform is dropped (false: the caller restores nothing), so the
		// label is drawn at its screen position inside its own save/restore pair.
		canvas.restore();
		// The label sits half its height below the screen position of the rotation centre.
		final double d = angleLabel.measureHeight(canvas) * 0.5;
		final Vector3 p = t.toScreenCopy(originX, originY);
		canvas.save();
		canvas.translate(p.originX, p.originY + d);
		angleLabel.draw(canvas, s, true);
		canvas.restore();
		return false;
	}
}
