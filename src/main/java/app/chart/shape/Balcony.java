/*
 * Models a balcony with a solid back panel, a low front base strip, a short tube and a framed
 * front panel holding a round tube disc. In plan it draws a square with a circular band. Height
 * defaults to 0–80, and the footprint is limited to 40–140 on each side.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class Balcony extends Furniture
{
	public Balcony(int id)
	{
		super(id);
	}

	@Override
	public double defaultBottom()
	{
		return 0;
	}

	@Override
	public double defaultTop()
	{
		return 80;
	}

	@Override
	public void writeStyle(ShadingRenderer target, MatrixStack matrix, double height)
	{
		final double radius;

		target.frontStack.setWidth(getWidth2());
		target.frontStack.setHeight(height);
		target.frontStack.setDepth(getHeight3() - 4);
		// The back panel spans the full height and all of the depth except the 4 units that the
		// front pieces take.
		target.frontStack.render(matrix.duplicate().alignBack(0));
		target.frontStack.setDepth(4);
		target.frontStack.setHeight(10);
		target.frontStack.setFaceVisible(false, 1);
		// A 4-deep, 10-high strip sits at the bottom front, below the panel that is placed at
		// 10.5.
		target.frontStack.render(matrix.duplicate().alignBottom(0).alignFront(0));

		// The front shape is pushed so that pop can restore it once the tube has been rendered.
		matrix.pushShape(target.frontStack);
		matrix.setShape(target.tubeStack);
		target.tubeStack.setPackedColor(0xaaaaaa);
		target.tubeStack.setWidth(3);
		target.tubeStack.setDepth(3);
		target.tubeStack.setSegments(11);
		target.tubeStack.setHeight(1);
		target.tubeStack.setFaceVisible(false, 1);
		target.tubeStack.render(matrix.duplicate().alignFront(-3.5).rotateAroundX(90, 0, 0).alignRight(20));
		matrix.pop();

		matrix.setShape(target.frontStack);
		// Removing 20.5 leaves room for the 10.5 base plus about 10 above the panel.
		target.frontStack.setHeight(height - 20.5);
		target.frontStack.render(matrix.duplicate().alignBottom(10.5).alignFront(0));

		matrix.pushShape(target.frontStack);
		matrix.setShape(target.tubeStack);

		// The disc radius comes from the smaller of the width and the panel height. For example,
		// width 60 and height 80 give min(60, 59.5) / 2 − 5 = 24.75.
		radius = Math.min(getWidth2(), height - 20.5) / 2 - 5;
		// Panels too small to give a radius above 5 get no disc.
		if (radius > 5)
		{
			target.tubeStack.setHeight(2);
			target.tubeStack.setWidth(radius);
			target.tubeStack.setDepth(radius);
			target.tubeStack.setSegments(15);
			target.tubeStack.render(matrix.duplicate().translate(0, 0, 2).rotateAroundX(90, 0, 0));
		}
	}

	@Override
	public double computeExtent()
	{
		return 50;
	}

	@Override
	protected void drawShape(RenderStyle style)
	{
		final Anchor p1 = topPoint, p2 = leftPoint, p3 = bottomPoint, p4 = rightPoint;

		addSquare(p4, p3, p2, p1, 0, true);
		addSquare(p4, p3, p2, p1, 0, false);
		finishAll();
		// The plan band uses the same inset of 5 from half the smaller side as the 3D disc.
		addBand(setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5), Math.min(height, width) / 2 - 5, false);
	}

	@Override
	public double getMaxHeight()
	{
		return 140;
	}

	@Override
	public double getMaxWidth()
	{
		return 140;
	}

	@Override
	public double getMinHeight()
	{
		return 40;
	}

	@Override
	public double getMinWidth()
	{
		return 40;
	}
}
