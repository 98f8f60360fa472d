/*
 * Draws an item built from an Opening model and frame. Its plan symbol is made from anchors offset
 * from both ends of the width, and its 3D overlay adds posts, an optional closing panel, a
 * horizontal bar and two end caps. Narrow items fall back to a single dashed line. Otherwise the
 * frame anchor and the bounds are stretched to cover strokes that reach depth -50. The overlay
 * reuses the renderer's frontStack and tubeStack, changing only the settings each pass needs, so
 * the order of the passes matters.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.floorplan.edge.Opening;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;

public final class DormerStuff extends AbstractFurniture {

	private static final float[] dashPattern = new float[] { 7, 7 };

	private final double tabWidth = 2.0;

	private final double tabHeight = 12.0;

	private final double tabDepth = 4.0;

	private final double tabLength = 50.0;


	public DormerStuff(Opening model, Opening.Geometry frame) {
		super(model, frame);
		// A single packed colour, white.
		colors = new int[] { 0xffffff };
	}

	@Override
	protected void buildElements(RenderStyle drawStyle) {
		// Too narrow for the full symbol: draw a dashed line only
		if (width < 28) {
			// The dashed line runs along the base edge from fraction 0 to fraction 1 of the width,
			// using the 7-on, 7-off pattern.
			addPolygon(
				setPoint(tempPoint, 0, 0, 0, 0, 0, 0),
				setPoint(tempPoint2, 0, 0, 1, 0, 0, 0),
				-1.0, dashPattern, DxfWriter.LineType.DASHED, 0);
			return;
		}
		// The closed outline steps between offsets 2 and 8 from the start and -12 and -2 from the
		// end, at depths from -8 to -38.
		startShape(setPoint(tempPoint, 2, 0, 0, -8, 0, 0), true);
		moveTo(setPoint(tempPoint, 8, 0, 0, -8, 0, 0));
		moveTo(setPoint(tempPoint, 8, 0, 0, -20, 0, 0));
		moveTo(setPoint(tempPoint, -12, 0, 1, -20, 0, 0));
		moveTo(setPoint(tempPoint, -12, 0, 1, -18, 0, 0));
		moveTo(setPoint(tempPoint, -2, 0, 1, -18, 0, 0));
		moveTo(setPoint(tempPoint, -2, 0, 1, -28, 0, 0));
		moveTo(setPoint(tempPoint, -12, 0, 1, -28, 0, 0));
		moveTo(setPoint(tempPoint, -12, 0, 1, -26, 0, 0));
		moveTo(setPoint(tempPoint, 8, 0, 0, -26, 0, 0));
		moveTo(setPoint(tempPoint, 8, 0, 0, -38, 0, 0));
		moveTo(setPoint(tempPoint, 2, 0, 0, -38, 0, 0));
		// The same outline traced again unfilled, routed through tempPoint2, tempPoint3 and
		// tempPoint4 so those anchors are placed on its corners.
		startShape(setPoint(tempPoint, 2, 0, 0, -8, 0, 0), false);
		moveTo(setPoint(tempPoint, 8, 0, 0, -8, 0, 0));
		moveTo(setPoint(tempPoint2, 8, 0, 0, -20, 0, 0));
		moveTo(setPoint(tempPoint3, -12, 0, 1, -20, 0, 0));
		moveTo(setPoint(tempPoint, -12, 0, 1, -18, 0, 0));
		moveTo(setPoint(tempPoint, -2, 0, 1, -18, 0, 0));
		moveTo(setPoint(tempPoint, -2, 0, 1, -28, 0, 0));
		moveTo(setPoint(tempPoint, -12, 0, 1, -28, 0, 0));
		moveTo(setPoint(tempPoint4, -12, 0, 1, -26, 0, 0));
		moveTo(setPoint(tempPoint, 8, 0, 0, -26, 0, 0));
		moveTo(setPoint(tempPoint, 8, 0, 0, -38, 0, 0));
		moveTo(setPoint(tempPoint, 2, 0, 0, -38, 0, 0));
		// Extra strokes join the stored corners: tempPoint2 to (8, -26) and tempPoint3 to
		// tempPoint4, plus short cross lines at depth -23 on each side.
		startPoint(tempPoint2);
		moveTo(setPoint(tempPoint, 8, 0, 0, -26, 0, 0));
		startPoint(tempPoint3);
		moveTo(tempPoint4);
		startPoint(setPoint(tempPoint, 8, 0, 0, -23, 0, 0));
		moveTo(setPoint(tempPoint, 2, 0, 0, -23, 0, 0));
		startPoint(setPoint(tempPoint, -12, 0, 1, -23, 0, 0));
		moveTo(setPoint(tempPoint, -2, 0, 1, -23, 0, 0));
		// Two L-shaped strokes run from depth -50 to 4 at 2 units in from each end, then turn
		// outward by 12 units.
		startPoint(setPoint(tempPoint, 2, 0, 0, -50, 0, 0));
		moveTo(setPoint(tempPoint, 2, 0, 0, 4, 0, 0));
		moveTo(setPoint(tempPoint, 14, 0, 0, 4, 0, 0));
		startPoint(setPoint(tempPoint, -2, 0, 1, -50, 0, 0));
		moveTo(setPoint(tempPoint, -2, 0, 1, 4, 0, 0));
		moveTo(setPoint(tempPoint, -14, 0, 1, 4, 0, 0));
		// A dashed line runs between points 4 units in from each end.
		addPolygon(setPoint(tempPoint, 4, 0, 0, 0, 0, 0),
           setPoint(tempPoint2, -4, 0, 1, 0, 0, 0),
           -1.0, dashPattern, DxfWriter.LineType.DASHED, 0);

		computeFrame();
		// The frame anchor at (2, -50) and its mirror near the far end are added, so the bounds
		// cover the strokes that reach depth -50.
		context.bounds.includePoint(frame.getPoint());
		// Reuses tempPoint as a scratch anchor; it must be copied before being moved again.
		setPoint(tempPoint, -2, 0, 1, -50, 0, 0);
		context.bounds.includePoint(tempPoint.getPoint());
	}

	@Override
	public double defaultBottom() {
		return 0.0;
	}


	@Override
	public double defaultTop() {
		return 220.0;
	}

	@Override
	public void drawOverlay(ShadingRenderer r, MatrixStack e, WallRenderer c) {
		e.pushShape(r.frontStack);
		e.setShape(r.frontStack);
		// h is the opening's vertical span. The posts are drawn 20 taller than it and the panel 15
		// taller.
		double h = model.getTop() - model.getBottom();

		// Curved tab
		r.frontStack.reset();
		r.frontStack.setPackedColor(model.frameColor);
		r.frontStack.setWidth(4);
		r.frontStack.setDepth(4.0);
		r.frontStack.setHeight(h + 20);
		// Face 5 of each post is hidden when the bottom is zero, and face 4 is hidden always.
		if (Geometry.isZero(model.getBottom())) {
			r.frontStack.setFaceVisible(false, 5);
		}
		r.frontStack.setFaceVisible(false, 4);
		r.frontStack.render(e.duplicate().alignLeft(-5).alignFront(-4).alignTop(0.0));
		r.frontStack.render(e.duplicate().alignRight(-5).alignFront(-4).alignTop(0.0));

		// Closing
		if (model.closed) {
			r.frontStack.setPackedColor(model.color);
			// The panel sets its own colour, flags and size, but does not reset frontStack after
			// the posts.
			r.frontStack.setFlags(true, true, true, false, false, false);
			r.frontStack.setWidth(width);
			r.frontStack.setDepth(2.0);
			r.frontStack.setHeight(h + 15);
			r.frontStack.render(e.duplicate().alignFront(-3).alignTop(0.0));
		}

		// Side bars
		r.tubeStack.reset();
		r.tubeStack.setPackedColor(model.color);
		r.tubeStack.setSegments(0x8);
		r.tubeStack.setWidth(15.0);
		r.tubeStack.setDepth(15.0);
		r.tubeStack.setHeight(width + 2);
		r.tubeStack.setFaceVisible(false, 0);
		r.tubeStack.setFaceVisible(false, 1);
		// The bar is a tube 15 across and width + 2 long. It is rotated 90 degrees about Z so it
		// lies along the width, then moved by h/2 + 20.
		r.tubeStack.render(e.duplicate().alignFront(-20).rotateAroundZ(90, 0, 0).translate(h / 2 + 20, 0, 0));

		e.pushShape(r.tubeStack);
		r.tubeStack.setPackedColor(model.frameColor);
		r.tubeStack.setSegments(0xb);
		r.tubeStack.setWidth(20.0);
		r.tubeStack.setDepth(20.0);
		r.tubeStack.setHeight(4);
		// The bar hid the end faces, so they are turned back on for the two caps. The caps sit 3
		// beyond half of getWidth2() on each side.
		r.tubeStack.setFaceVisible(true, 0);
		r.tubeStack.setFaceVisible(true, 1);
		r.tubeStack.render(e.duplicate().translate(0, (getWidth2() / 2 + 3), 0));
		r.tubeStack.render(e.duplicate().translate(0, (-getWidth2() / 2 - 3), 0));
	}

	@Override
	protected Anchor computeFrame() {
		// This is the same point where the start-side stroke reaches depth -50.
		return setPoint(frame, 2, 0, 0, -50, 0, 0);
	}

}
