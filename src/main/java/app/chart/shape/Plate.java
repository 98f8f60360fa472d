/*
 * Builds the 3D and 2D drawings of a square, round-topped piece that must stay square. writeStyle
 * reuses the renderer's shared tubeStack for three parts: a body, a thin pole and a flat disc.
 * Because tubeStack settings persist between render calls, each part resets the values it needs
 * before rendering. A top within 1 of the room height flips the stack upside down, so the disc
 * sits against the ceiling. The setWidth and setHeight overrides keep width and height equal.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class Plate extends Furniture {
	public Plate(int id) {
		super(id);
	}

	@Override
	public double defaultBottom() {
		return 0.0;
	}

	@Override
	public boolean allowsRotation() {
		return false;
	}

	@Override
	public double defaultTop() {
		return 150;
	}

	@Override
	public void writeStyle(ShadingRenderer renderer, MatrixStack behavior, double extent2) {
		// Falls back to white when getCount2() is 0 so that getColor(0) is never read.
		renderer.tubeStack.setPackedColor(getCount2() > 0 ? getColor(0) : 0xFFFFFF);
		renderer.tubeStack.setWidth(getWidth2() / 2);
		renderer.tubeStack.setDepth(getHeight3() / 2);
		
		// The body takes half the extent, capped at 40; the pole fills the rest minus the 0.5
		// disc. Example: extent 60 gives body 30 and pole 29.5.
		double height1 = extent2 < 80 ? extent2 / 2 : 40.0;
		
		renderer.tubeStack.setHeight(height1);
		renderer.tubeStack.setSegments(15);
		
		double height2 = extent2 - height1 - 0.5;
		double offsetY;
		double offsetY2;
		double offsetY3;
		
		// At least 15, e.g. a 20-wide plate gives 12, which is raised to 15.
		double radius = Math.max(Math.max(getWidth2(), getHeight3()) * 0.6, 15);
		
		if (Math.abs(getTop() - getRoom().getHeight()) < 1) {
			renderer.tubeStack.render(behavior.duplicate().translate(
				0,
				offsetY = -extent2 / 2 + height1 / 2,
				0
			));
			offsetY2 = extent2 / 2 - height2 / 2 - 0.5;
			offsetY3 = extent2 / 2 - 0.25;
		} else {
			// Normal placement, worked for extent 60: body centred at 15 spans 0..30, pole centred
			// at -14.75 spans -29.5..0, disc centred at -29.75 spans -30..-29.5.
			offsetY = extent2 / 2 - height1 / 2;
			offsetY2 = -extent2 / 2 + height2 / 2 + 0.5;
			offsetY3 = -extent2 / 2 + 0.25;
		}
		
		renderer.tubeStack.render(behavior.duplicate().translate(0, offsetY, 0));
		
		renderer.tubeStack.setSegments(6);
		renderer.tubeStack.setWidth(1.0);
		renderer.tubeStack.setDepth(1.0);
		renderer.tubeStack.setHeight(height2);
		renderer.tubeStack.setPackedColor(0xAAAAAA);
		// Faces 0 and 1 are hidden only for the pole and turned back on afterwards, since the disc
		// renders with the same shared settings.
		renderer.tubeStack.setFaceVisible(false, 0);
		renderer.tubeStack.setFaceVisible(false, 1);
		renderer.tubeStack.render(behavior.duplicate().translate(0, offsetY2, 0));
		renderer.tubeStack.setFaceVisible(true, 0);
		renderer.tubeStack.setFaceVisible(true, 1);
		
		renderer.tubeStack.setWidth(radius);
		renderer.tubeStack.setDepth(radius);
		renderer.tubeStack.setOffset(radius * 0.8);
		renderer.tubeStack.setHeight(0.5);
		renderer.tubeStack.setPackedColor(0xAAAAAA);
		renderer.tubeStack.render(behavior.duplicate().translate(0, offsetY3, 0));
	}

	@Override
	public double computeExtent() {
		return 20;
	}
	
	@Override
	protected void drawShape(RenderStyle style) {
		// Two bands of radius width / 2 (with flag true, then false) and a small band of 2, all at
		// the same centre.
		addBand(setPoint(tempPoint, 0.0, 0.0, 0.5, 0.0, 0.0, 0.5), width / 2.0, true);
		addBand(setPoint(tempPoint, 0.0, 0.0, 0.5, 0.0, 0.0, 0.5), width / 2.0, false);
		addBand(setPoint(tempPoint, 0.0, 0.0, 0.5, 0.0, 0.0, 0.5), 2.0, false);
	}

	@Override
	protected void setHeight(double height) {
		// Each setter copies its value into both dimensions, keeping the plate square.
		super.setHeight(height);
		super.setWidth(height);
	}

	@Override
	protected void setWidth(double width) {
		super.setWidth(width);
		super.setHeight(width);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public double getMaxHeight() {
		return 250;
	}

	@Override
	public double getMaxWidth() {
		return 250;
	}

	@Override
	public double getMinHeight() {
		return 10;
	}

	@Override
	public double getMinWidth() {
		return 10;
	}
}
