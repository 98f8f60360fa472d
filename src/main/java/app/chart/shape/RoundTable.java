/*
 * Builds a 3D item as a 20-segment tube over four square legs, and draws the plan as an outline
 * through the side midpoints. The tube size and the leg positions both come from halves of
 * getWidth2() and getHeight3().
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class RoundTable extends BankedTrack {

    public RoundTable(int i) {
        super(i);
    }

    @Override
    public void writeStyle(ShadingRenderer shadingrenderer, MatrixStack matrixstack, double d) {
        // Colour index 0 is used only when at least one colour exists; otherwise the tube is
        // white.
        shadingrenderer.tubeStack.setPackedColor(getCount2() > 0 ? getColor(0) : 0xffffff);
        shadingrenderer.tubeStack.setSegments(20);
        shadingrenderer.tubeStack.setWidth(getWidth2() / 2D);
        shadingrenderer.tubeStack.setDepth(getHeight3() / 2D);
        shadingrenderer.tubeStack.setHeight(2D);
        shadingrenderer.tubeStack.render(matrixstack.duplicate().translate(0.0D, d / 2D - 1.0D, 0.0D));
        // The legs are 5 by 5 boxes with face 4 hidden and height d - 2.
        shadingrenderer.frontStack.setFaceVisible(false, 4);
        shadingrenderer.frontStack.setWidth(5D);
        shadingrenderer.frontStack.setDepth(5D);
        shadingrenderer.frontStack.setHeight(d - 2D);
        // Each leg offset is the half size less sqrt(50) (about 7.07), projected at 45 degrees; a
        // getWidth2() of 100 gives (50 - 7.07) * 0.707, about 30.4. The four renders mirror this
        // in X and Z.
        double d3 = getWidth2() / 2D - Math.sqrt(50D);
        double d5 = getHeight3() / 2D - Math.sqrt(50D);
        double d1 = 0.78539816339744828D;
        d3 *= Math.cos(d1);
        d5 *= Math.sin(d1);
        shadingrenderer.frontStack.render(matrixstack.duplicate().translate(d3, -1D, d5));
        shadingrenderer.frontStack.render(matrixstack.duplicate().translate(-d3, -1D, d5));
        shadingrenderer.frontStack.render(matrixstack.duplicate().translate(-d3, -1D, -d5));
        shadingrenderer.frontStack.render(matrixstack.duplicate().translate(d3, -1D, -d5));
    }

    @Override
    protected void drawShape(RenderStyle renderstyle) {
        // Each addLineTo passes a corner and the next side midpoint going round the item; the
        // whole loop is emitted twice, first as a shape start with the flag true, then as a plain
        // path.
        Anchor roompoint = setPoint(tempPoint, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 1.0D);
        Anchor roompoint1 = setPoint(tempPoint2, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 0.0D);
        Anchor roompoint2 = setPoint(tempPoint3, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.5D);
        Anchor roompoint3 = setPoint(tempPoint4, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.5D);
        startShape(roompoint, true);
        addLineTo(bottomPoint, roompoint2);
        addLineTo(leftPoint, roompoint1);
        addLineTo(topPoint, roompoint3);
        addLineTo(rightPoint, roompoint);
        startPoint(roompoint);
        addLineTo(bottomPoint, roompoint2);
        addLineTo(leftPoint, roompoint1);
        addLineTo(topPoint, roompoint3);
        addLineTo(rightPoint, roompoint);
    }

}
