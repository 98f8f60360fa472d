/*
 * A wall-mounted polygon item whose outline is built from two coordinate pairs, (coords 0, 1) and
 * (coords 2, 3), mirrored to the other side through the third argument of setPoint (0 or 1).
 * drawShape traces this profile for 2D drawing, and writeStyle stacks boxes on one shared renderer
 * for 3D. getGeometry builds the same points into a cached Path, and resolvePattern turns that
 * Path into a cached PathCommand. invalidate empties both caches, so the next call rebuilds them.
 * setCoordinate keeps the first pair's second value at least one unit above the second pair's.
 */
package app.chart.shape;

import static app.export.dxf.DxfWriter.LineType.SOLID;

import app.core.PolygonUtils;
import app.drawing.BoundingBox;
import app.drawing.ItemPainter;
import app.drawing.RenderStyle;
import app.export.dxf.PathCommand;
import app.floorplan.edge.Editable2.EditAction;
import app.floorplan.edge.Level;
import app.floorplan.edge.PatternHost;
import app.render.Canvas2;
import app.render.Canvas2.DrawMode;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import de.lighti.clipper.Path;

public class WallItem extends PolygonFurniture implements PatternHost {

	/**
	 * Created on the first resolvePattern call, so it stays null until then; invalidate clears it
	 * rather than discarding it.
	 */
	private PathCommand model;

	/**
	 * Cache for getGeometry: an empty path means it must be rebuilt, so clearing it in invalidate
	 * is enough to force a refresh.
	 */
	private final Path shapes = new Path();

	WallItem(final int size) {
		super(size, true);
	}

	@Override
	public double defaultBottom() {
		return 0;
	}

	@Override
	public double defaultTop() {
		return 95.0;
	}

	@Override
	public void writeStyle(final ShadingRenderer shading, final MatrixStack view, final double height) {
		view.setShape(shading.frontStack);

		shading.frontStack.setWidth(getWidth2());
		shading.frontStack.setDepth(getHeight3());
		shading.frontStack.setHeight(4);
		shading.frontStack.render(view.duplicate().alignTop(0));
		shading.frontStack.setPackedColor(getColor(1));

		shading.frontStack.setWidth(getWidth2() + 8);
		shading.frontStack.setDepth(coords.get(1) + 4);
		shading.frontStack.render(view.duplicate().alignBottom(0).alignBack(0));

		// Height left after 4 units at the bottom and 4 at the top; for example, height 95 gives
		// 87, split below into 21.75 (25%) and 65.25 (75%).
		double w = height - 4 - 4;
		shading.frontStack.setWidth(getWidth2());
		shading.frontStack.setHeight(w);
		shading.frontStack.setDepth(coords.get(1));
		shading.frontStack.setFlags(false, true, false, false, true, true);
		shading.frontStack.render(view.duplicate().alignBottom(4).alignBack(0));

		shading.frontStack.setHeight(w * 0.25);
		shading.frontStack.setFlags(true, false, false, true, false, false);
		shading.frontStack.render(view.duplicate().alignBottom(4).alignBack(0));

		shading.frontStack.setDepth(coords.get(3));
		shading.frontStack.setHeight(w * 0.75);
		shading.frontStack.setFlags(true, false, false, false, false, false);
		shading.frontStack.render(view.duplicate().alignTop(4).alignBack(0));
		shading.frontStack.setWidth(coords.get(0));
		shading.frontStack.setDepth(coords.get(1) - coords.get(3));

		shading.frontStack.setFlags(true, false, false, false, false, true);
		shading.frontStack.setOffset(coords.get(2) - coords.get(0), 0, 0, 5);
		shading.frontStack.setOffset(coords.get(2) - coords.get(0), 0, 0, 7);
		shading.frontStack.render(view.duplicate().alignLeft(0).alignTop(4).alignBack(coords.get(3)));

		shading.frontStack.setFlags(true, false, false, false, true, false);
		shading.frontStack.setOffset(0, 0, 0, 5);
		shading.frontStack.setOffset(0, 0, 0, 7);
		shading.frontStack.setOffset(coords.get(0) - coords.get(2), 0, 0, 4);
		shading.frontStack.setOffset(coords.get(0) - coords.get(2), 0, 0, 6);

		shading.frontStack.render(view.duplicate().alignRight(0).alignTop(4).alignBack(coords.get(3)));
	}

	@Override
	public double computeExtent() {
		return 50.0;
	}

	@Override
	public void invalidate() {
		super.invalidate();

		shapes.clear();

		// Needed because resolvePattern may never have run.
		if (model != null) {
			model.clear();
		}
	}

	@Override
	protected void drawShape(final RenderStyle r) {

		final double S0 = coords.get(0);
		final double S1 = coords.get(1);
		final double S2 = coords.get(2);
		final double S3 = coords.get(3);

		startShape(setPoint(tempPoint, S0, 0, 0, S1, 0, 0), true);
		moveTo(setPoint(tempPoint, S2, 0, 0, S3, 0, 0));
		moveTo(setPoint(tempPoint, -S2, 0, 1, S3, 0, 0));
		moveTo(setPoint(tempPoint, -S0, 0, 1, S1, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 1, S1, 0, 0));
		moveTo(leftPoint);
		moveTo(topPoint);
		moveTo(setPoint(tempPoint, 0, 0, 0, S1, 0, 0));
		finishAll();

		startShape(setPoint(tempPoint, 0, 0, 1, S1, 0, 0), false);
		moveTo(leftPoint);
		moveTo(topPoint);
		moveTo(setPoint(tempPoint, 0, 0, 0, S1, 0, 0));
		addPolygon(tempPoint, setPoint(tempPoint2, S0, 0, 0, S1, 0, 0), -3, null, SOLID, 0);
		addPolygon(tempPoint2, setPoint(tempPoint, S2, 0, 0, S3, 0, 0), -3, null, SOLID, 0);
		addPolygon(tempPoint, setPoint(tempPoint2, -S2, 0, 1, S3, 0, 0), -3, null, SOLID, 0);
		addPolygon(tempPoint2, setPoint(tempPoint, -S0, 0, 1, S1, 0, 0), -3, null, SOLID, 0);
		addPolygon(tempPoint, setPoint(tempPoint2, 0, 0, 1, S1, 0, 0), -3, null, SOLID, 0);
	}

	@Override
	public int[] getPointIndices() {
		return new int[] { 16777215, 13421772 };
	}

	@Override
	public void update(final Level level, final EditAction action) {
		switch (action) {
		case MOVE_FURNITURE:
		case ROTATE_FURNITURE:
		case MOVE_FURNITURE_EDGE:
		case MOVE_FURNITURE_HANLE:
		case CLONE_FURNITURE:
		case RESIZE:
		case MIRROR:
		case CLONE_LEVEL:
		case DELETE_FURNITURE:

			// Each listed action moves, resizes, copies or removes the item, so the level's cached
			// outline is cleared; all other actions leave it as is.
			level.clearOutline();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean accepts(final BoundingBox bounds) {
		return bounds.intersects(outline);
	}

	@Override
	public Path getGeometry() {
		// updateGeometry runs before the points are read so they reflect the current state. The
		// points are then added in the reverse order of drawShape's first pass, using ±0.01 where
		// the outline meets zero.
		if (shapes.isEmpty()) {
			updateGeometry();

			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, 0, 0, 0, -0.01, 0, 0).getPoint()));
			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, 0, 0, 1, -0.01, 0, 0).getPoint()));

			final double S0 = coords.get(0);
			final double S1 = coords.get(1);
			final double S2 = coords.get(2);
			final double S3 = coords.get(3);

			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, 0.01, 0, 1, S1, 0, 0).getPoint()));
			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, -S0, 0, 1, S1, 0, 0).getPoint()));
			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, -S2, 0, 1, S3, 0, 0).getPoint()));
			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, S2, 0, 0, S3, 0, 0).getPoint()));
			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, S0, 0, 0, S1, 0, 0).getPoint()));
			shapes.add(PolygonUtils.fromPoint(setPoint(tempPoint, -0.01, 0, 0, S1, 0, 0).getPoint()));
		}

		return shapes;
	}

	@Override
	public ItemPainter[] getConnectors(final PointHandle type) {
		// Two dimension drawers, for handles 1 and 3; with type.index 2 they get indices 4 and 5.
		return new ItemPainter[] { new DimensionDrawer(handles.get(1), false, type.index * 2),
				new DimensionDrawer(handles.get(3), false, type.index * 2 + 1) };
	}

	@Override
	public int getCount2() {
		return 2;
	}

	@Override
	public PathCommand resolvePattern(final Canvas2 engine) {
		if (model == null) {
			model = new PathCommand(engine, 0, false, DrawMode.WALLS);
		}

		// A model that already matches this engine is returned unchanged; otherwise it is cleared
		// and redrawn from getGeometry, which may rebuild shapes first.
		if (model.matches(engine)) {
			return model;
		}

		model.clear();
		PolygonUtils.drawPolygon(model, getGeometry());

		return model;
	}

	@Override
	public void setCoordinate(final int index, double x, double y) {
		// Both values are clamped to at least 1, then x to half the width and y to the height. For
		// example, with coords 3 at 10, setting index 0 with y 5 yields 11, and with coords 1 at
		// 20, setting index 1 with y 25 yields 19.
		if (x < 1) {
			x = 1;
		}
		if (y < 1) {
			y = 1;
		}

		x = x > width / 2 ? width / 2 : x;
		y = y > height ? height : y;

		if (index == 0) {
			if (y < coords.get(3) + 1) {
				y = coords.get(3) + 1;
			}
		} else if (index == 1) {
			if (y > coords.get(1) - 1) {
				y = coords.get(1) - 1;
			}
		}

		super.setCoordinate(index, x, y);
	}
}
