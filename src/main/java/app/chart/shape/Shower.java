/*
 * Describes a square shower tray built on Basin. The 3D view goes to drawBasin with an inner size
 * of width - 20, and drawShape uses the same width - 20 for its plan floor. The plan then adds an
 * inner tray outline inset 4 and a round element. The size setters keep width and height equal.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class Shower extends Basin {

    public Shower(int index) {
        super(index);
    }

    @Override
    public void writeStyle(ShadingRenderer shadingRenderer, MatrixStack matrixStack, double elevation) {
        drawBasin(getWidth2(), getHeight3(), shadingRenderer, matrixStack, elevation, 6, width - 20, 0.1);
    }

    @Override
    protected void drawShape(RenderStyle colorScheme) {
        double width2 = width - 20;
        //podloga
        addQuad(rightPoint, 5, bottomPoint, width2, leftPoint, 5, topPoint, 5, true);
        addQuad(rightPoint, 5, bottomPoint, width2, leftPoint, 5, topPoint, 5, false);
        finishAll();
        //brodzik
        addQuad(setPoint(tempPoint, 4, 0, 0, -4, 0, 1), 1, setPoint(tempPoint2, -4, 0, 1, -4, 0, 1), width2 - 4,
                setPoint(tempPoint3, -4, 0, 1, 4, 0, 0), 1, setPoint(tempPoint4, 4, 0, 0, 4, 0, 0), 1, false);
        finishAll();

        // Band of size 3 at offsets 15 and 15 with both fractions 0.
        addBand(setPoint(tempPoint, 15, 0, 0, 15, 0, 0), 3, false);
    }


    /**
     * Setting either side sets both through super, so the shower stays square; setWidth(90) passes
     * 90 to both parent setters. Calling this class's own setter here instead would bounce between
     * the two overrides without end.
     */
    @Override
    protected void setHeight(double height) {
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

}
