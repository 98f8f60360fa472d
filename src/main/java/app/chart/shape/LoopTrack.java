/*
 * Draws a double opening whose plan symbol is two mirrored shapes, one at each end: a 5-unit post
 * plus a folded outline that reaches a peak point. In 3D it draws four quarter-width leaves, two
 * aligned to each side, which rotate when the model is open. buildElements relies on computeFrame
 * writing into the shared frame field. It reuses tempPoint for one-off vertices, while tempPoint2
 * and tempPoint3 hold corners that the path later returns to.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.RenderStyle;
import app.floorplan.edge.Opening;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;

public class LoopTrack extends AbstractFurniture {

	public LoopTrack(Opening opening, Opening.Geometry geometry) {
		super(opening, geometry);
	}

	@Override
	protected void buildElements(RenderStyle renderer) {
		// Widths under 10 leave no room beside the two 5-unit posts, so nothing is built.
		visible = width >= 10;
		if (!visible) {
			return;
		}
		// Half-thickness is capped at 5; a height of 6 gives 3.
		final double h = height > 10 ? 5 : (height / 2);

		startPoint(setPoint(tempPoint, 0, 0, 0, -h, 0, 0));
		moveTo(setPoint(tempPoint, 5, 0, 0, -h, 0, 0));
		moveTo(setPoint(tempPoint2, 5, 0, 0, h, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 0, h, 0, 0));

		final double w = width;
		// For a width of 80: span is 70, k is 10 and q is 14, so the peak sits 14 along and 10
		// above the post.
		final double k = (w - 10) / 7;
		final double span = w - 10;
		final double q = span * 0.2;
		final double j = Geometry.length(q, k) / 3;
		// j is a third of Geometry.length(q, k); the zero checks avoid dividing by zero when both
		// are 0.
		final double stepY = j == 0 ? 0 : q / j;
		final double stepX = j == 0 ? 0 : k / j;

		startPoint(tempPoint2);
		// computeFrame also stores the peak in frame, which the outline revisits below.
		moveTo(computeFrame());

		// a lies 40% of the span past the post, which is 33 for a width of 80; c equals the peak's
		// x position, 19.
		final double a = span * 0.4 + 5;
		final double d = h + stepY;
		moveTo(setPoint(tempPoint, a, 0, 0, h, 0, 0));
		moveTo(setPoint(tempPoint, a + stepX, 0, 0, d, 0, 0));
		final double c = q + 5;
		final double top = k + h + stepY;
		moveTo(setPoint(tempPoint, c + stepX, 0, 0, top, 0, 0));

		// frame still holds the peak here because only tempPoint has been rewritten since
		// computeFrame ran.
		moveTo(frame);

		moveTo(setPoint(tempPoint, c - stepX, 0, 0, top, 0, 0));
		moveTo(setPoint(tempPoint, 5 - stepX, 0, 0, d, 0, 0));

		moveTo(tempPoint2);

		// second shape
		startPoint(setPoint(tempPoint, 0, 0, 1, -h, 0, 0));
		moveTo(setPoint(tempPoint, -5, 0, 1, -h, 0, 0));
		moveTo(setPoint(tempPoint2, -5, 0, 1, h, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 1, h, 0, 0));

		startPoint(tempPoint2);
		// left and tempPoint3 mirror the frame peak onto the other end with the width offset
		// negated; for a width of 80 that is −19.
		final double left = -5 - q;
		final double inner = -5 - span * 0.4;
		moveTo(setPoint(tempPoint3, left, 0, 1, k + h, 0, 0));
		moveTo(setPoint(tempPoint, inner, 0, 1, h, 0, 0));
		moveTo(setPoint(tempPoint, inner - stepX, 0, 1, d, 0, 0));
		moveTo(setPoint(tempPoint, left - stepX, 0, 1, top, 0, 0));

		moveTo(tempPoint3);

		moveTo(setPoint(tempPoint, left + stepX, 0, 1, top, 0, 0));
		moveTo(setPoint(tempPoint, stepX - 5, 0, 1, d, 0, 0));

		moveTo(tempPoint2);

	}

	@Override
	public void drawOverlay(ShadingRenderer g, MatrixStack m, WallRenderer r) {
		r.drawCorners(false, getHeight3(), 5, false, false, 0, false);
		// Each of the four leaves gets a quarter of what remains after two 5-unit posts and a 2.5
		// gap; a width of 92.5 gives 20.
		double width = (this.width - 5 - 5 - 5 * 0.5) / 4;
		r.measureInner(width, model.getTop() - model.getBottom() - 5 - 1, 5, this.model.leafStyle);
		// When open, the left pair swings 45 and −90 degrees, and the right pair below swings −45
		// and 90.
		g.frontStack.render(m.duplicate().alignLeft(5 + 0.5).rotateAroundY(!this.model.closed ? 45 : 0, g.frontStack.getWidth() / 2, 5 * 0.5).alignTop(0.5));
		r.drawInnerPanel(this.model.leafStyle);

		r.measureInner(width, model.getTop() - model.getBottom() - 5 - 1, 5, this.model.leafStyle);
		g.frontStack.render(m.duplicate().alignLeft(g.frontStack.getWidth() + 0.5).rotateAroundY(!this.model.closed ? -90 : 0, g.frontStack.getWidth() / 2 + 0.25, -5 * 0.5));
		r.drawInnerPanel(this.model.leafStyle);

		r.drawHandle(g, m, 5, true, false);
		m.pop();
		m.pop();

		r.measureInner(width, model.getTop() - model.getBottom() - 5 - 1, 5, this.model.leafStyle);
		g.frontStack.render(m.duplicate().alignRight(5 + 0.5).rotateAroundY(!this.model.closed ? -45 : 0, -g.frontStack.getWidth() / 2, 5 * 0.5).alignTop(0.5));
		r.drawInnerPanel(this.model.leafStyle);

		r.measureInner(width, model.getTop() - model.getBottom() - 5 - 1, 5, this.model.leafStyle);
		g.frontStack.render(m.duplicate().alignRight(g.frontStack.getWidth() + 0.5).rotateAroundY(!this.model.closed ? 90 : 0, -g.frontStack.getWidth() / 2 - 0.25, -5 * 0.5));
		r.drawInnerPanel(this.model.leafStyle);

		r.drawHandle(g, m, 5, true, true);
	}

	@Override
	protected Anchor computeFrame() {
		final double h = height > 10 ? 5 : (height / 2);
		final double w = width;
		// This uses the same h and (w − 10) rules as buildElements, so the peak matches the
		// outline drawn there.
		return setPoint(frame, 5 + 0.2 * (w - 10.0), 0, 0, h + (w - 10.0) / 7, 0, 0);
	}

}
