/*
 * Builds a frame whose top is curved: two rails bent along an arc, crossed by evenly spaced 2-wide
 * slats, held up by four corner legs and braced by cross bars and a grid of thin slats.
 * curveProfile gives the arc height and stepWidth gives the slat spacing. Both are shared by
 * writeStyle and drawShape, so the plan slats line up with the 3D ones. Every part goes through
 * the single frontStack, so each block sets its size, flags and offsets before rendering and
 * clears offsets that must not carry over.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class SupportedTrack extends Furniture {

	public SupportedTrack(int index) {
		super(index);
	}

	@Override
	public double defaultBottom() {
		return 0;
	}

	@Override
	public double defaultTop() {
		return 215;
	}

	// spacing of the posts between the two end posts
	private double stepWidth() {
		// The usable span leaves 13 at each end plus the 2-wide last slat. For a width of 200: the
		// span is 172, count is round(5.73) = 6 and the step is about 28.67, so slats start at 13,
		// 41.67, … 185 and end 13 from the right.
		final double maxWidth = getWidth2() - 13 - 13 - 2;
		final int count = (int) Math.round(maxWidth / 30);
		return maxWidth / (count == 0 ? 1 : count);
	}

	/**
	 * Gives the height of a circular arc for t in [0, 1]. x runs from −0.6 to 0.6, so the arc is 0
	 * at both ends and peaks at t = 0.5 at (1 − 0.8)/0.4 × 40 = 20.
	 */
	private static double curveProfile(double t) {
		final double root = Math.sqrt(0.64);
		final double x = (2 * t - 1) * 0.6;
		final double y = (Math.sqrt(1 - x * x) - root) / 0.4;
		return y * 2 * 20;
	}

	@Override
	public void writeStyle(ShadingRenderer b, MatrixStack m, double height) {
		b.frontStack.setDepth(1.7);
		b.frontStack.setHeight(2.8 * 2);
		// The rails are made of 11 segments, each a eleventh of the width.
		b.frontStack.setWidth(getWidth2() / 11);

		// a holds the previous sample. At i = 0 the loop only takes sample 0, so each rendered
		// segment runs from sample i − 1 to sample i.
		double a = -1;
		for (int i = 0; i <= 11; i++) {
			// Only the first and last rendered segments get an end flag set; the inner joints get
			// neither.
			if (i == 1) {
				b.frontStack.setFlags(true, true, true, true, true, false);
			} else if (i == 11) {
				b.frontStack.setFlags(true, true, true, true, false, true);
			} else {
				b.frontStack.setFlags(true, true, true, true, false, false);
			}

			final double value = curveProfile(i / 11.0);
			if (i > 0) {
				// Even corners take the left sample and odd corners the right sample, tilting the
				// segment to follow the arc.
				b.frontStack.setOffset(0, a, 0, 0);
				b.frontStack.setOffset(0, a, 0, 2);
				b.frontStack.setOffset(0, a, 0, 4);
				b.frontStack.setOffset(0, a, 0, 6);
				b.frontStack.setOffset(0, value, 0, 1);
				b.frontStack.setOffset(0, value, 0, 3);
				b.frontStack.setOffset(0, value, 0, 5);
				b.frontStack.setOffset(0, value, 0, 7);
				b.frontStack.render(m.duplicate().alignBack(10).alignBottom(22).alignLeft(b.frontStack.getWidth() * (i - 1)));
				b.frontStack.render(m.duplicate().alignFront(10).alignBottom(22).alignLeft(b.frontStack.getWidth() * (i - 1)));
			}
			a = value;
		}

		b.frontStack.setPairFlags(true, true, true);
		b.frontStack.setWidth(2);
		b.frontStack.setHeight(2.8 * 2);
		b.frontStack.setDepth(getHeight3());
		b.frontStack.clearOffsets();
		// Corners 0 and 1 are shifted by −3 and corners 4 and 5 by +3 in the third offset
		// argument.
		b.frontStack.setOffset(0, 0, -3, 0);
		b.frontStack.setOffset(0, 0, -3, 1);
		b.frontStack.setOffset(0, 0, 3, 4);
		b.frontStack.setOffset(0, 0, 3, 5);

		final double step = stepWidth();
		double p = 13;
		// i caps the loop at 1000 slats even if the step comes out very small.
		for (int i = 0; i < 1000 && p < getWidth2(); i++, p += step) {
			// The arc is sampled at the slat's middle (p + 1), and the slat is lowered by the arc
			// height.
			final double value = curveProfile((p + 1) / getWidth2());
			b.frontStack.render(m.duplicate().alignLeft(p).alignBottom(20 - value));
		}
		
		// Leg tops follow the arc between 15 and 19, the leg's 4-unit width, so one side's corners
		// are raised by ed − st.
		final double st = curveProfile(15 / getWidth2());
		final double ed = curveProfile(19 / getWidth2());
		
		b.frontStack.clearOffsets();
		b.frontStack.setWidth(4);
		b.frontStack.setDepth(4);
		b.frontStack.setHeight(height - 27.6 + st + 5.6 - 0.5);
		b.frontStack.setOffset(0, ed - st, 0, 3);
		b.frontStack.setOffset(0, ed - st, 0, 7);
		b.frontStack.render(m.duplicate().alignTop(0).alignLeft(15).alignBack(10 - 1));
		b.frontStack.render(m.duplicate().alignTop(0).alignLeft(15).alignFront(10 - 1));
		
		// The right legs offset the mirrored corners, 2 and 6 instead of 3 and 7.
		b.frontStack.clearOffsets();
		b.frontStack.setOffset(0, ed - st, 0, 2);
		b.frontStack.setOffset(0, ed - st, 0, 6);
		b.frontStack.render(m.duplicate().alignTop(0).alignRight(15).alignBack(10 - 1));
		b.frontStack.render(m.duplicate().alignTop(0).alignRight(15).alignFront(10 - 1));

		// The cross bars are 2.5 square and span the depth minus 24, placed 27 from the top and 30
		// from the bottom. Their 15.75 inset matches drawShape.
		b.frontStack.clearOffsets();
		b.frontStack.setPairFlags(false, true, true);
		b.frontStack.setWidth(2.5);
		b.frontStack.setHeight(2.5);
		b.frontStack.setDepth(getHeight3() - 10 - 10 - 2 - 2);
		b.frontStack.render(m.duplicate().alignTop(27).alignLeft(15.75).alignFront(12));
		b.frontStack.render(m.duplicate().alignTop(27).alignRight(15.75).alignFront(12));
		b.frontStack.render(m.duplicate().alignBottom(30).alignLeft(15.75).alignFront(12));
		b.frontStack.render(m.duplicate().alignBottom(30).alignRight(15.75).alignFront(12));

		b.frontStack.setWidth(1.3);
		b.frontStack.setHeight(1.7);
		
		// The gap between the bars is height − 62. At the default height of 215 that is 153;
		// adding one bar thickness gives 154.7, count is round(11.29) = 11 and the step is about
		// 14.06, giving 10 horizontals, the first at 29.5 + 12.36.
		final double totalWall = height - 30 - 27 - 2.5 - 2.5;
		final double wallTrackHeight = totalWall + 1.7;
		int wallCount = (int) Math.round(wallTrackHeight / 13.7);
		
		if (wallCount > 1) {
			double wallStep = wallTrackHeight / wallCount;
			double wallFix = wallStep - 1.7;
			for (int i = 0; i < wallCount - 1; i++) {
				b.frontStack.render(m.duplicate().alignTop(29.5 + i * wallStep + wallFix).alignLeft(16).alignFront(13 - 1));
				b.frontStack.render(m.duplicate().alignTop(29.5 + i * wallStep + wallFix).alignRight(16).alignFront(13 - 1));
			}
		}

		// The uprights keep the 1.3 width; their height becomes the full gap between the bars.
		b.frontStack.setDepth(1.7);
		b.frontStack.setHeight(totalWall);
		b.frontStack.setPairFlags(true, false, true);
		
		// For a depth of 80 this gives 55.7, a count of 4 and a step of about 13.93, so 3
		// uprights.
		final double sideTrackHeight = getHeight3() - 10 - 10 - 2 - 4 + 1.7;
		int sideCount = (int) Math.round(sideTrackHeight / 13.7);

		if (sideCount > 1) {
			double sideStep = sideTrackHeight / sideCount;
			double sideFix = sideStep - 1.7;
			for (int i = 0; i < sideCount - 1; i++) {
				b.frontStack.render(m.duplicate().alignTop(29.5).alignLeft(16.700000000000003).alignFront(10 + 3 + i * sideStep + sideFix));
				b.frontStack.render(m.duplicate().alignTop(29.5).alignRight(16.700000000000003).alignFront(10 + 3 + i * sideStep + sideFix));
			}
		}
	}

	@Override
	public double computeExtent() {
		return 70;
	}

	@Override
	protected void drawShape(RenderStyle renderer) {
		// The end bars in plan run from 15.75 to 18.25, the 2.5 cross bar at inset 15.75, and at
		// ±11.7 with the last argument set to 0 or 1.
		setPoint(tempPoint, 18 - 2.25, 0, 0, 11.7, 0, 0);
		setPoint(tempPoint2, 18 + 0.25, 0, 0, 11.7, 0, 0);
		setPoint(tempPoint3, 18 + 0.25, 0, 0, -11.7, 0, 1);
		setPoint(tempPoint4, 18 - 2.25, 0, 0, -11.7, 0, 1);
		startShape(tempPoint, true);
		moveTo(tempPoint2);
		moveTo(tempPoint3);
		moveTo(tempPoint4);
		finishAll();
		
		// The second pass draws only the two long sides of each end bar.
		startPoint(tempPoint);
		moveTo(tempPoint4);
		startPoint(tempPoint2);
		moveTo(tempPoint3);
		
		setPoint(tempPoint, -18 + 2.25, 0, 1, 11.7, 0, 0);
		setPoint(tempPoint2, -18 - 0.25, 0, 1, 11.7, 0, 0);
		setPoint(tempPoint3, -18 - 0.25, 0, 1, -11.7, 0, 1);
		setPoint(tempPoint4, -18 + 2.25, 0, 1, -11.7, 0, 1);
		
		startShape(tempPoint, true);
		moveTo(tempPoint2);
		moveTo(tempPoint3);
		moveTo(tempPoint4);
		finishAll();
		
		startPoint(tempPoint);
		moveTo(tempPoint4);
		startPoint(tempPoint2);
		moveTo(tempPoint3);
		
		// These strips lie between 10 and 11.7 and run across the whole width, with the third
		// argument going from 0 to 1.
		setPoint(tempPoint, 0, 0, 0, 12 - 2, 0, 0);
		setPoint(tempPoint2, 0, 0, 1, 12 - 2, 0, 0);
		setPoint(tempPoint3, 0, 0, 1, 11.7, 0, 0);
		setPoint(tempPoint4, 0, 0, 0, 11.7, 0, 0);
		
		startShape(tempPoint, true);
		moveTo(tempPoint2);
		moveTo(tempPoint3);
		moveTo(tempPoint4);
		finishAll();
		
		startPoint(tempPoint);
		moveTo(tempPoint2);
		moveTo(tempPoint3);
		moveTo(tempPoint4);
		finishAll();
		
		setPoint(tempPoint, 0, 0, 0, -12 + 2, 0, 1);
		setPoint(tempPoint2, 0, 0, 1, -12 + 2, 0, 1);
		setPoint(tempPoint3, 0, 0, 1, -11.7, 0, 1);
		setPoint(tempPoint4, 0, 0, 0, -11.7, 0, 1);
		
		startShape(tempPoint, true);
		moveTo(tempPoint2);
		moveTo(tempPoint3);
		moveTo(tempPoint4);
		finishAll();
		
		startPoint(tempPoint);
		moveTo(tempPoint2);
		moveTo(tempPoint3);
		moveTo(tempPoint4);
		finishAll();
		
		// Uses the same spacing as the slats in writeStyle, so the plan and 3D slats coincide.
		final double step = stepWidth();
		double p = 13;
		for (int i = 0; i < 1000 && p < getWidth2(); i++, p += step) {
			
			setPoint(tempPoint, p, 0, 0, 0, 0, 0);
			setPoint(tempPoint2, p + 2, 0, 0, 0, 0, 0);
			setPoint(tempPoint3, p + 2, 0, 0, 0, 0, 1);
			setPoint(tempPoint4, p, 0, 0, 0, 0, 1);
			
			startShape(tempPoint, true);
			moveTo(tempPoint2);
			moveTo(tempPoint3);
			moveTo(tempPoint4);
			finishAll();
			
			startPoint(tempPoint);
			moveTo(tempPoint2);
			moveTo(tempPoint3);
			moveTo(tempPoint4);
			finishAll();
		}
	}

	@Override
	public double getMinHeight() {
		return 30;
	}

	@Override
	public double getMinWidth() {
		return 50;
	}
}
