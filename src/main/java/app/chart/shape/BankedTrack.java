/*
 * Builds a small table: a 2-unit top slab, four 5×5 legs and a 10-unit-high apron under the top,
 * drawn in plan as two squares on the corner points. writeStyle uses the renderer's shared
 * capStack and frontStack, so each size setter has to run before the render calls that rely on it.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class BankedTrack extends Furniture {

	public BankedTrack(int index) {
		super(index);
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
	public void writeStyle(ShadingRenderer g, MatrixStack m, double height) {
		m.setShape(g.capStack);
		g.capStack.setWidth(getWidth2());
		g.capStack.setDepth(getHeight3());
		g.capStack.setHeight(2);
		// With the box centred on its origin, lifting it by height/2 − 1 puts the top of the
		// 2-unit slab at height/2.
		g.capStack.render(m.duplicate().translate(0, (float) height / 2 - 1, 0));

		m.setShape(g.frontStack);
		g.frontStack.setWidth(5);
		g.frontStack.setDepth(5);
		g.frontStack.setHeight(height - 2);
		g.frontStack.setFaceVisible(false, 4);

		// Leg centres sit 8 in from each edge; a 100-wide top gives dd = 42.
		double dd = getWidth2() / 2 - 8;
		double ff = getHeight3() / 2 - 8;
		g.frontStack.render(m.duplicate().translate(dd, -1, ff));
		g.frontStack.render(m.duplicate().translate(-dd, -1, ff));
		g.frontStack.render(m.duplicate().translate(dd, -1, -ff));
		g.frontStack.render(m.duplicate().translate(-dd, -1, -ff));

		// The apron is 6.5 narrower on each side and ends 2 below the top, directly under the
		// slab; face 4 is still hidden from the leg setup.
		g.frontStack.setWidth(getWidth2() - 13);
		g.frontStack.setDepth(getHeight3() - 13);
		g.frontStack.setHeight(10);
		g.frontStack.render(m.duplicate().translate(0, height / 2 - 5 - 2, 0));
	}

	@Override
	public double computeExtent() {
		return 20;
	}

	@Override
	protected void drawShape(RenderStyle renderer) {
		addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 0, true);
		addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 0, false);
		finishAll();
	}

	@Override
	public double getMinHeight() {
		return 1;
	}

	@Override
	public double getMinWidth() {
		return 1;
	}

}
