/*
 * Describes a stool that stands from 0 to 45 by default: the plan draws it as two bands about its
 * centre, and the 3D view as two tubes, a seat disc over a thin central column.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

/**
 * Round stool: a seat disc on a central column.
 */
public class Stool extends Furniture {

    public Stool(int id) {
        super(id);
    }

    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 45;
    }

    @Override
    protected void drawShape(RenderStyle style) {
        addBand(setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5), width / 2, true);
        addBand(setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5), width / 2, false);
    }

    @Override
    public void writeStyle(ShadingRenderer renderer, MatrixStack stack, double height) {
        // Uses the first colour when getCount2() reports any, else white.
        renderer.tubeStack.setPackedColor(getCount2() > 0 ? getColor(0) : 0xFFFFFF);
        renderer.tubeStack.setSegments(20);
        renderer.tubeStack.setWidth(getWidth2() / 2);
        renderer.tubeStack.setDepth(getHeight3() / 2);
        renderer.tubeStack.setHeight(4);
        // The seat is 4 thick at the top; the column fills the height below it.
        renderer.tubeStack.render(stack.duplicate().translate(0, height / 2 - 2, 0));
        renderer.tubeStack.setWidth(2);
        renderer.tubeStack.setDepth(2);
        renderer.tubeStack.setHeight(height - 4);
        // With a height of 45 the seat, 4 tall, is placed at 20.5 and the 2 by 2 column, 41 tall,
        // at -2.
        renderer.tubeStack.render(stack.duplicate().translate(0, -2, 0));
    }
}
