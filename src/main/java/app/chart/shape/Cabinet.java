/*
 * Describes a cabinet. writeStyle builds its 3D body from boxes on the renderer's frontStack:
 * first a carcass, then door fronts. The door layout is chosen by width and height, and drawDoors
 * adds a thin tube and two small boxes to each door. drawShape draws the plan symbol, and it uses
 * the same width test to pick a one-door or two-door mark. The other overrides return fixed
 * defaults and size limits.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public final class Cabinet extends Furniture {
    public Cabinet(int i) {
        super(i);
    }

    /**
     * Expects frontStack to already hold the door's height, so callers set and render a door
     * before calling it. tall trims 10 from each end, so a 100-high door gets an 80-long tube
     * starting 10 above the bottom. The caller's next render still relies on frontStack's width
     * and depth, which is why the changes here sit between push and pop. right picks the side edge
     * that the pieces align to, at an inset of 5 for the tube and 5.5 for the boxes.
     */
    private static void drawDoors(ShadingRenderer shading, MatrixStack p, boolean right) {
        double tall = (shading.frontStack.getHeight() - 10.0d) - 10.0d;
        p.pushShape(shading.frontStack);
        shading.frontStack.push();
        shading.tubeStack.setPackedColor(11184810);
        shading.frontStack.setPackedColor(11184810);
        shading.tubeStack.setSegments(7);
        shading.tubeStack.setWidth(1.0d);
        shading.tubeStack.setDepth(1.0d);
        shading.tubeStack.setHeight(tall);
        p.setShape(shading.tubeStack);
        MatrixStack p2 = p.duplicate().alignBottom(10.0d).alignFront(-5.0d);
        shading.tubeStack.render(right ? p2.alignRight(5.0d) : p2.alignLeft(5.0d));
        shading.frontStack.setWidth(1.0d);
        shading.frontStack.setHeight(1.0d);
        shading.frontStack.setDepth(4.0d);
        p.setShape(shading.frontStack);
        shading.frontStack.setFaceVisible(false, 0);
        shading.frontStack.setFaceVisible(false, 1);
        MatrixStack p3 = p.duplicate().alignBottom(15.0d).alignFront(-4.0d);
        shading.frontStack.render(right ? p3.alignRight(5.5d) : p3.alignLeft(5.5d));
        MatrixStack p4 = p.duplicate().alignTop(15.0d).alignFront(-4.0d);
        shading.frontStack.render(right ? p4.alignRight(5.5d) : p4.alignLeft(5.5d));
        shading.frontStack.pop();
        p.pop();
    }

    /**
     * Widths under 80 get a single door and one plan mark; 80 or more get two doors side by side
     * and a mirrored pair of marks.
     */
    private boolean isNarrow() {
        return this.width < 80.0d;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public double defaultBottom() {
        return 0.0d;
    }

    @Override
    public double defaultTop() {
        return 170.0d;
    }

    @Override
    public void writeStyle(ShadingRenderer shading, MatrixStack p, double push) {
        shading.frontStack.setWidth(getWidth2());
        // The carcass is 5.5 shallower than the piece and is pushed to the back, which leaves room
        // at the front for the 5-deep door boxes drawn next.
        shading.frontStack.setDepth(getHeight3() - 5.5d);
        shading.frontStack.setHeight(push);
        shading.frontStack.render(p.duplicate().alignBack(0.0d));
        shading.frontStack.setDepth(5.0d);
        if (isNarrow()) {
            // A narrow cabinet under 120 high gets one door of push - 5. Taller ones split 65/35.
            // For push 170, the lower door is 165*0.65-0.5 = 106.75 and the upper is 57.25, placed
            // 5 below the top, which leaves a 1-unit gap between them.
            if (push < 120.0d) {
                shading.frontStack.setHeight(push - 5.0d);
                shading.frontStack.render(p.duplicate().alignBottom(0.0d).alignFront(0.0d));
                drawDoors(shading, p, true);
                return;
            }
            shading.frontStack.setHeight(((push - 5.0d) * 0.65d) - 0.5d);
            shading.frontStack.render(p.duplicate().alignBottom(0.0d).alignFront(0.0d));
            drawDoors(shading, p, true);
            shading.frontStack.setHeight(((push - 5.0d) * 0.35d) - 0.5d);
            shading.frontStack.render(p.duplicate().alignTop(5.0d).alignFront(0.0d));
            drawDoors(shading, p, true);
            return;
        }
        // Each of the two doors is half the width minus 1. A width of 120 gives two 59-wide doors
        // with 2 units between them. The first door's fittings are aligned to the right edge and
        // the second's to the left.
        shading.frontStack.setWidth((getWidth2() / 2.0d) - 1.0d);
        shading.frontStack.setHeight(push - 5.0d);
        shading.frontStack.render(p.duplicate().alignLeft(0.0d).alignBottom(0.0d).alignFront(0.0d));
        drawDoors(shading, p, true);
        shading.frontStack.render(p.duplicate().alignRight(0.0d).alignBottom(0.0d).alignFront(0.0d));
        drawDoors(shading, p, false);
    }

    @Override
    public double computeExtent() {
        return 30.0d;
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        addQuad(rightPoint, 2.0d, bottomPoint, 2.0d, leftPoint, 0.0d, topPoint, 0.0d, true);
        addQuad(rightPoint, 2.0d, bottomPoint, 2.0d, leftPoint, 0.0d, topPoint, 0.0d, false);
        finishAll();
        // The wide branch later adds a divider at 0.5 and two mirrored marks at ±4 and ±8. The
        // narrow branch draws one mark only and returns before the divider.
        addLineSegment(setPoint(tempPoint, 0.0d, 0.0d, 0.0d, -6.0d, 0.0d, 1.0d), setPoint(tempPoint2, 0.0d, 0.0d, 1.0d, -6.0d, 0.0d, 1.0d));
        if (isNarrow()) {
            startShape(setPoint(tempPoint, -4.0d, 0.0d, 1.0d, 0.0d, 0.0d, 1.0d), false);
            moveTo(setPoint(tempPoint, -4.0d, 0.0d, 1.0d, 4.0d, 0.0d, 1.0d));
            moveTo(setPoint(tempPoint, -8.0d, 0.0d, 1.0d, 4.0d, 0.0d, 1.0d));
            return;
        }
        addLineSegment(setPoint(tempPoint, 0.0d, 0.0d, 0.5d, 0.0d, 0.0d, 1.0d), setPoint(tempPoint2, 0.0d, 0.0d, 0.5d, -6.0d, 0.0d, 1.0d));
        startShape(setPoint(tempPoint, 4.0d, 0.0d, 0.5d, 0.0d, 0.0d, 1.0d), false);
        moveTo(setPoint(tempPoint, 4.0d, 0.0d, 0.5d, 4.0d, 0.0d, 1.0d));
        moveTo(setPoint(tempPoint, 8.0d, 0.0d, 0.5d, 4.0d, 0.0d, 1.0d));
        startShape(setPoint(tempPoint, -4.0d, 0.0d, 0.5d, 0.0d, 0.0d, 1.0d), false);
        moveTo(setPoint(tempPoint, -4.0d, 0.0d, 0.5d, 4.0d, 0.0d, 1.0d));
        moveTo(setPoint(tempPoint, -8.0d, 0.0d, 0.5d, 4.0d, 0.0d, 1.0d));
    }

    @Override
    public double getMaxHeight() {
        return 304.8d;
    }

    @Override
    public double getMaxWidth() {
        return 304.8d;
    }

    @Override
    public double getMinHeight() {
        return 40.0d;
    }

    @Override
    public double getMinWidth() {
        return 40.0d;
    }
}
