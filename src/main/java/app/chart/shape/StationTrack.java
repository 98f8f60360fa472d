/*
 * Models an L-shaped table whose inner corner is stored in coords, with index 0 the inner width
 * and index 1 the inner depth. writeStyle builds the L from two 2-unit slabs, then adds 5×5 legs
 * at three outer corners plus optional legs at the arm ends. drawShape traces the same six corners
 * in plan. setCoordinate keeps the inner corner at least 5 inside each edge.
 */
package app.chart.shape;

import app.drawing.ItemPainter;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import de.lighti.clipper.Point.LongPoint;

public class StationTrack extends PolygonFurniture {

	public StationTrack(int index) {
		super(index, true);
	}

	@Override
	public double defaultBottom() {
		return 0;
	}

	@Override
	public double defaultTop() {
		return 85;
	}

	@Override
	public void writeStyle(ShadingRenderer b, MatrixStack m, double height) {
		double innerWidth = coords.get(0);
		double innerDepth = coords.get(1);
		
		b.frontStack.setWidth(getWidth2());
		b.frontStack.setHeight(2);
		// The back arm is full width and innerDepth deep; the front arm below covers the remaining
		// depth at innerWidth, aligned left.
		b.frontStack.setDepth(innerDepth);
		b.frontStack.render(m.duplicate().alignBottom(0).alignBack(0));
		
		b.frontStack.setWidth(innerWidth);
		b.frontStack.setDepth(getHeight3() - innerDepth);
		b.frontStack.render(m.duplicate().alignBottom(0).alignFront(0).alignLeft(0));

		b.frontStack.setFaceVisible(false, 4);
		b.frontStack.setWidth(5);
		b.frontStack.setDepth(5);
		b.frontStack.setHeight(height - 2);
		
		// Legs start at 2, the slab thickness, and are inset 4 from the outer corners.
		b.frontStack.render(m.duplicate().alignBottom(2).alignBack(4).alignLeft(4));
		b.frontStack.render(m.duplicate().alignBottom(2).alignBack(4).alignRight(4));
		b.frontStack.render(m.duplicate().alignBottom(2).alignFront(4).alignLeft(4));

		// An arm-end leg is added only when the arm is wider than 20; the offset getWidth2() −
		// innerWidth + 4 puts it 4 inside the front arm's right edge.
		if (innerWidth > 20) {
			b.frontStack.render(m.duplicate().alignBottom(2).alignFront(4).alignRight(getWidth2() - innerWidth + 4));
		}
		if (innerDepth > 20) {
			b.frontStack.render(m.duplicate().alignBottom(2).alignFront(getHeight3() - innerDepth + 4).alignRight(4));
		}
	}

	@Override
	public double computeExtent() {
		return 30;
	}

	@Override
	protected void drawShape(RenderStyle renderer) {
		double innerWidth = coords.get(0);
		double innerDepth = coords.get(1);
		// Both passes trace the same six corners and differ only in the flag given to
		// startShapeWithColor.
		startShapeWithColor(rightPoint, true, 0);
		moveTo(topPoint);
		moveTo(leftPoint);
		moveTo(setPoint(tempPoint, 0, 0, 1, innerDepth, 0, 0));
		moveTo(setPoint(tempPoint, innerWidth, 0, 0, innerDepth, 0, 0));
		moveTo(setPoint(tempPoint, innerWidth, 0, 0, 0, 0, 1));
		finishAll();
		
		startShapeWithColor(rightPoint, false, 0);
		moveTo(topPoint);
		moveTo(leftPoint);
		moveTo(setPoint(tempPoint, 0, 0, 1, innerDepth, 0, 0));
		moveTo(setPoint(tempPoint, innerWidth, 0, 0, innerDepth, 0, 0));
		moveTo(setPoint(tempPoint, innerWidth, 0, 0, 0, 0, 1));
		finishAll();
	}

	@Override
	public void resetRotation() {
		setMirrorX(!isReversedX());
		rotateBy(0);
		updateHandles();
	}

	@Override
	public int getCount2() {
		return 1;
	}

	@Override
	public double getMaxHeight() {
		return 1000;
	}

	@Override
	public double getMaxWidth() {
		return 1000;
	}

	@Override
	public double getMinHeight() {
		return 50;
	}

	@Override
	public double getMinWidth() {
		return 50;
	}

	@Override
	public ItemPainter[] getConnectors(PointHandle connector) {
		// Gives one dimension drawer each for handles 1 and 2, with opposite reversal flags.
		return new ItemPainter[] { new DimensionDrawer(handles.get(1), isReversedX(), 0), new DimensionDrawer(handles.get(2), !isReversedX(), 1) };
	}

	@Override
	public VisibilityCalculator createPainter(Plan plan, Level level, PointHandle connector) {
		return LayerFactory.createNearbyLayer(plan, level, this);
	}

	@Override
	public void setCoordinate(int index, double value, double height) {
		// Clamps the values to [5, width − 5] and [5, height − 5]; with a width of 100, a value of
		// 120 becomes 95. The upper limit is applied last, so it wins when the range is empty.
		if (value < 5) {
			value = 5;
		}
		final double width = this.width - 5;
		if (value > width) {
			value = width;
		}
		if (height < 5) {
			height = 5;
		}
		final double depth = this.height - 5;
		if (height > depth) {
			height = depth;
		}
		super.setCoordinate(index, value, height);
	}
}
