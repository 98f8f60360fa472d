/*
 * Draws a two-leaf opening. In plan it is two rectangles whose half-thickness is 40% of the
 * clamped depth; in 3D it is two half-width leaves with handles, offset further apart when the
 * model is open. It reports itself invisible, returns no frame anchor, and sizes its dimension
 * arcs from half the width.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;
import de.lighti.clipper.Path;

public class HalfPipeTrack extends Fence {

	public HalfPipeTrack(Opening opening, Opening.Geometry geometry) {
		super(opening, geometry);
	}

	@Override
	protected void buildElements(RenderStyle style) {
		// A clampOffset result of 10 gives rectangles spanning −4 to 4.
		double height = 0.4 * clampOffset(getHeight3());
		// The first rectangle spans 0.75 to 1.25 in the third setPoint argument and the second
		// spans −0.25 to 0.25. finishAll closes each one before the next starts.
		startPoint(setPoint(tempPoint, 0, 0, 0.75, height, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 1.25, height, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 1.25, -height, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 0.75, -height, 0, 0));
		finishAll();

		startPoint(setPoint(tempPoint, 0, 0, -0.25, height, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 0.25, height, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, 0.25, -height, 0, 0));
		moveTo(setPoint(tempPoint, 0, 0, -0.25, -height, 0, 0));
		finishAll();
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void drawOverlay(ShadingRenderer g, MatrixStack m, WallRenderer r) {
		m.push();
		m.setShape(g.frontStack);
		r.measureInner(this.width / 2, model.getTop() - model.getBottom() - 1, 5, this.model.leafStyle);
		// A closed leaf keeps the −0.5 offset; an open one uses −width/4, e.g. −20 for a width of
		// 80.
		g.frontStack.render(m.duplicate().alignRight(this.model.closed ? -0.5 : (-this.width / 4)).alignTop(0.5));
		r.drawInnerPanel(this.model.leafStyle);
		r.drawHandle(g, m, 5, true, true);
		m.pop();

		r.measureInner(this.width / 2, model.getTop() - model.getBottom() - 1, 5, this.model.leafStyle);
		// The left leaf uses the same closed/open rule as the right leaf, mirrored by aligning
		// left.
		g.frontStack.render(m.duplicate().alignLeft(!this.model.closed ? -this.width / 4 : -0.5).alignTop(0.5));
		r.drawInnerPanel(this.model.leafStyle);
		r.drawHandle(g, m, 5, true, false);
	}

	@Override
	protected Anchor computeFrame() {
		return null;
	}

	@Override
	public void drawDimensions(Path h, Vector2 k, Vector2 d, double[] t, double[] v, Vector3 a) {
		// Half the width is passed as both arc arguments, e.g. 45 and 45 for a width of 90.
		double e = this.getWidth2() / 2;
		addArcEdges(h, k, d, t, v, a, e, e);
	}

}
