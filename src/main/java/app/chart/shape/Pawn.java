/*
 * Builds the 3D and 2D drawings of a furniture piece. writeStyle stacks closed outlines, from a
 * single point at the bottom to a single point above, and turns them into one mesh. drawFrame
 * draws each of these outlines. Every outline is sized from getWidth2() and getHeight3(), using
 * one of two inset rows of SHAPE_TABLE picked by orientation. drawShape draws a base outline
 * twice, then adds small details whose layout depends on whether the piece is deeper than wide.
 */
package app.chart.shape;

import app.core.BoundedPath;
import app.drawing.RenderStyle;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class Pawn extends Furniture {
	
	/**
	 * Indexed [orientation][inset][value]: row 0 is used when getWidth2() >= getHeight3(), row 1
	 * otherwise. Values 0 and 1 are halved and subtracted from the half-width and half-depth.
	 * Values 2 and 3 go to drawFrame as transformZ and transformW.
	 */
	private static final double[][][] SHAPE_TABLE = new double[][][] {
		{
			{20, 20, 15, 14},
			{30, 25, 20, 16},
			{35, 30, 22, 18},
		},
		{
			{20, 20, 10, 8},
			{25, 30, 12, 18},
			{30, 35, 15, 20},
		}
	};
	
	public Pawn(int id) {
		super(id);
	}
	
	/**
	 * Traces one closed outline. It runs from the corner (frameX, frameY) along the top, with an
	 * optional rounded corner of size topBevel, then down the right side, with an optional corner
	 * of size rightBevel. A curve then runs from the bottom midpoint out to x = frameX - width and
	 * back up to the start, with an optional createBevel corner. A bevel of 0 skips its addCurve,
	 * leaving a sharp corner.
	 */
	private void drawFrame(ContourMesh.Contour contour, double width, double depth, double createBevel, double topBevel, double rightBevel, double transformZ, double transformW, boolean capTop, boolean capBottom) {
		double houseWidth = getWidth2();
		// frameX is transformZ moved by half of how far width falls short of half of getWidth2().
		// Example: getWidth2() 100, width 40, transformZ 15 gives 15 - (100 - 80) / 2 = 5. A full
		// width of 50 gives frameX equal to transformZ; centerY follows the same rule.
		double frameX = transformZ - (houseWidth - width * 2) / 2.0;
		double centerY = transformW - (getHeight3() - depth * 2) / 2.0;
		double frameY = centerY - depth;
		contour.lineTo(frameX, frameY, null);
		// The same flags are checked after the first, second and fourth stretches, so both
		// full-size outlines get breaks at matching points; inset outlines pass false for both
		// flags.
		if (capTop) contour.incrementLayer();
		if (capBottom) contour.incrementGroup();
		contour.lineTo(frameX + width - topBevel, frameY, null);
		if (topBevel > 0) contour.addCurve(frameX + width, frameY, frameX + width, frameY + topBevel, 0.3, null);
		if (capTop) contour.incrementLayer();
		if (capBottom) contour.incrementGroup();
		contour.lineTo(frameX + width, centerY + depth - rightBevel, null);
		if (rightBevel > 0) contour.addCurve(frameX + width, centerY + depth, frameX + width - rightBevel, centerY + depth, 0.3, null);
		contour.lineTo(width * 0.5 + frameX, centerY + depth, null);
		// Bends from the bottom midpoint through (frameX - width, centerY + depth * 0.5) to the
		// left edge, with tension 0.15 instead of the 0.3 used for bevel corners.
		contour.curveTo(
			width * 2 * 0.75 * BoundedPath.SCALE + frameX - width,
			centerY + depth,
			frameX - width,
			centerY + depth * 0.5,
			frameX - width,
			frameY + createBevel,
			0.15,
			null);
		if (capTop) contour.incrementLayer();
		if (capBottom) contour.incrementGroup();
		contour.lineTo(frameX - width, frameY + createBevel, null);
		if (createBevel > 0) contour.addCurve(frameX - width, frameY, frameX - width + createBevel, frameY, 0.3, null);
		contour.linkEnds();
	}
	
	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	public double defaultBottom() {
		return 0.0;
	}

	@Override
	public double defaultTop() {
		return 50.0;
	}

	@Override
	public void writeStyle(ShadingRenderer renderer, MatrixStack behavior, double extent2) {
		// Half-sizes, so a frame drawn with these values and zero transforms gets frameX = 0 and
		// centerY = 0 in drawFrame.
		double width = getWidth2() / 2.0;
		double depth = getHeight3() / 2.0;
		BoundedPath contour;
		
		// The bottom plane is -extent2 / 2 and the top plane is +extent2 / 2, centring the piece
		// on its extent.
		double z = -extent2 / 2.0;
		
		// Contours are added in this order: a single point at (0, offsetY) on the bottom plane,
		// the full outline at the bottom, the full outline at the top, one inset outline at the
		// top, two inset outlines at raisedZ, and a closing single point.
		contour = renderer.contourStack.addContour(z, 0, 0);
		double offsetY = -depth / 4.0;
		
		contour.lineTo(0.0, offsetY, null);
		
		drawFrame(renderer.contourStack.addContour(z, 0, 10), width, depth, 0, 0, 0, 0, 0, true, false);
		double top = extent2 / 2.0;
		drawFrame(renderer.contourStack.addContour(top, 10, 20), width, depth, 0, 0, 0, 0, 0, false, true);
		// Table row depends on whether the pawn is wider than deep
		int shape = getWidth2() >= getHeight3() ? 0 : 1;
		// Example for a 100 by 80 piece: row 0 gives width 50 - 20/2 = 40, depth 40 - 20/2 = 30,
		// transforms 15 and 14, and corners rounded by 2.
		drawFrame(renderer.contourStack.addContour(top, 20, 20),
			width - SHAPE_TABLE[shape][0][0] / 2.0,
			depth - SHAPE_TABLE[shape][0][1] / 2.0,
			2,
			2,
			2,
			SHAPE_TABLE[shape][0][2], SHAPE_TABLE[shape][0][3],
			false,
			false);
		
		// Ten units above the bottom plane, so with computeExtent's 30 this sits at -5, below the
		// top plane at 15.
		double raisedZ = z + 10.0;
		drawFrame(renderer.contourStack.addContour(raisedZ, 20, 20),
			width - SHAPE_TABLE[shape][1][0] / 2.0,
			depth - SHAPE_TABLE[shape][1][1] / 2.0,
			2,
			2,
			2,
			SHAPE_TABLE[shape][1][2], SHAPE_TABLE[shape][1][3],
			false,
			false);
		
		// All bevels are 0 here, so this innermost outline has sharp corners.
		drawFrame(renderer.contourStack.addContour(raisedZ, 20, 20),
			width - SHAPE_TABLE[shape][2][0] / 2.0,
			depth - SHAPE_TABLE[shape][2][1] / 2.0,
			0, 0, 0,
			SHAPE_TABLE[shape][2][2], SHAPE_TABLE[shape][2][3],
			false,
			false);
		
		// Ends the stack with a single point matching the first one, at raisedZ instead of the
		// bottom.
		contour = renderer.contourStack.addContour(raisedZ, 20, 20);
		
		contour.lineTo(0.0, offsetY, null);
		
		// Runs only after every contour has been added, so the mesh covers the whole stack.
		renderer.contourStack.drawMesh(behavior.duplicate());
	}
	
	@Override
	public double computeExtent() {
		return 30.0;
	}

	@Override
	protected void drawShape(RenderStyle style) {
		// The same base path is drawn twice; the only difference is startShape's flag, true here
		// and false below.
		startShape(topPoint, true);
		moveTo(leftPoint);
		moveTo(bottomPoint);
		
		moveTo(setPoint(tempPoint, 0.0, 0.0, 0.75, 0.0, 0.0, 1.0));
		addTriangle(
			setPoint(tempPoint, 0.0, 0.0, BoundedPath.SCALE * 0.75, 0.0, 0.0, 1.0),
			setPoint(tempPoint2, 0.0, 0.0, 0.0, 0.0, 0.0, 0.75),
			setPoint(tempPoint3, 0.0, 0.0, 0.0, 0.0, 0.0, 0.25)
		);
		
		finishAll();
		
		startShape(topPoint, false);
		moveTo(leftPoint);
		moveTo(bottomPoint);
		
		moveTo(setPoint(tempPoint, 0.0, 0.0, 0.75, 0.0, 0.0, 1.0));
		addTriangle(
			setPoint(tempPoint, 0.0, 0.0, BoundedPath.SCALE * 0.75, 0.0, 0.0, 1.0),
			setPoint(tempPoint2, 0.0, 0.0, 0.0, 0.0, 0.0, 0.75),
			setPoint(tempPoint3, 0.0, 0.0, 0.0, 0.0, 0.0, 0.25)
		);
		
		finishAll();
		
		// Details are laid out according to orientation
		if (getWidth2() < getHeight3()) {
			// In this branch, details run along negative first setPoint values. The else branch
			// uses the same numbers with the first and fourth values swapped and the long-side
			// sign flipped, e.g. (-14, 1.5) becomes (1.5, 14).
			addSquare(
				setPoint(tempPoint, -6.0, 0.0, 1.0, 1.5, 0.0, 0.8),
				setPoint(tempPoint2, -25.0, 0.0, 1.0, 1.5, 0.0, 0.8),
				setPoint(tempPoint3, -25.0, 0.0, 1.0, -1.5, 0.0, 0.8),
				setPoint(tempPoint4, -6.0, 0.0, 1.0, -1.5, 0.0, 0.8),
				0.0, false);
			finishAll();
			
			addBand(setPoint(tempPoint, -10.0, 0.0, 1.0, 7.0, 0.0, 0.8), 2.5, false);
			addBand(setPoint(tempPoint, -10.0, 0.0, 1.0, -7.0, 0.0, 0.8), 2.5, false);
			addBand(setPoint(tempPoint, -24.0, 0.0, 1.0, 0.0, 0.0, 0.5), 3.0, false);
			
			startShape(setPoint(tempPoint, -14.0, 0.0, 1.0, 1.5, 0.0, 0.8), false);
			moveTo(setPoint(tempPoint, -14.0, 0.0, 1.0, -8.0, 0.0, 1.0));
			addLineTo(setPoint(tempPoint, -14.0, 0.0, 1.0, -6.0, 0.0, 1.0), setPoint(tempPoint2, -16.0, 0.0, 1.0, -6.0, 0.0, 1.0));
			
			moveTo(setPoint(tempPoint, 0.0, 0.0, 0.75, -6.0, 0.0, 1.0));
			addTriangle(
				setPoint(tempPoint, 6.0, 0.0, BoundedPath.SCALE * 0.75, -6.0, 0.0, 1.0),
				setPoint(tempPoint2, 6.0, 0.0, 0.0, -6.0, 0.0, 0.75),
				setPoint(tempPoint3, 6.0, 0.0, 0.0, 0.0, 0.0, 0.25)
			);
			
			moveTo(setPoint(tempPoint, 6.0, 0.0, 0.0, 8.0, 0.0, 0.0));
			addLineTo(setPoint(tempPoint, 6.0, 0.0, 0.0, 6.0, 0.0, 0.0), setPoint(tempPoint2, 8.0, 0.0, 0.0, 6.0, 0.0, 0.0));
			
			moveTo(setPoint(tempPoint, -16.0, 0.0, 1.0, 6.0, 0.0, 0.0));
			addLineTo(setPoint(tempPoint, -14.0, 0.0, 1.0, 6.0, 0.0, 0.0), setPoint(tempPoint2, -14.0, 0.0, 1.0, 8.0, 0.0, 0.0));
			
			moveTo(setPoint(tempPoint, -14.0, 0.0, 1.0, -1.5, 0.0, 0.8));
		} else {
			addSquare(
				setPoint(tempPoint, 1.5, 0.0, 0.2, 6.0, 0.0, 0),
				setPoint(tempPoint2, 1.5, 0.0, 0.2, 25.0, 0.0, 0),
				setPoint(tempPoint3, -1.5, 0.0, 0.2, 25.0, 0.0, 0),
				setPoint(tempPoint4, -1.5, 0.0, 0.2, 6.0, 0.0, 0),
				0.0, false);
			finishAll();
			
			addBand(setPoint(tempPoint, 7.0, 0.0, 0.2, 10.0, 0.0, 0), 2.5, false);
			addBand(setPoint(tempPoint, -7.0, 0.0, 0.2, 10.0, 0.0, 0), 2.5, false);
			addBand(setPoint(tempPoint, 0.0, 0.0, 0.5, 24.0, 0.0, 0), 3.0, false);

			startShape(setPoint(tempPoint, 1.5, 0.0, 0.2, 14.0, 0.0, 0), false);
			moveTo(setPoint(tempPoint, -8.0, 0.0, 1.0, 14.0, 0.0, 0));
			addLineTo(setPoint(tempPoint, -6.0, 0.0, 1.0, 14.0, 0.0, 0), setPoint(tempPoint2, -6.0, 0.0, 1.0, 16.0, 0.0, 0));
			
			moveTo(setPoint(tempPoint, -6.0, 0.0, 1.0, -8.0, 0.0, 1.0));
			addLineTo(setPoint(tempPoint, -6.0, 0.0, 1.0, -6.0, 0.0, 1.0), setPoint(tempPoint2, -8.0, 0.0, 1.0, -6.0, 0.0, 1.0));

			moveTo(setPoint(tempPoint, 0.0, 0.0, 0.75, -6.0, 0.0, 1.0));
			addTriangle(
				setPoint(tempPoint, 6.0, 0.0, BoundedPath.SCALE * 0.75, -6.0, 0.0, 1.0),
				setPoint(tempPoint2, 6.0, 0.0, 0.0, -6.0, 0.0, 0.75),
				setPoint(tempPoint3, 6.0, 0.0, 0.0, 0.0, 0.0, 0.25)
			);
			
			moveTo(setPoint(tempPoint, 6.0, 0.0, 0.0, 16.0, 0.0, 0.0));
			addLineTo(setPoint(tempPoint, 6.0, 0.0, 0.0, 14.0, 0.0, 0.0), setPoint(tempPoint2, 8.0, 0.0, 0.0, 14.0, 0.0, 0.0));
			
			moveTo(setPoint(tempPoint, -1.5, 0.0, 0.2, 14.0, 0.0, 0));
		}
	}

	@Override
	public double getMaxHeight() {
		return 400;
	}

	@Override
	public double getMaxWidth() {
		return 400;
	}

	@Override
	public double getMinHeight() {
		return 60;
	}

	@Override
	public double getMinWidth() {
		return 60;
	}

}
