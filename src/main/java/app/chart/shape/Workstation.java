/*
 * Models a desk monitor on a stand, drawing it both as a 3D mesh and as a flat outline. writeStyle
 * stacks a loaded base mesh and a screen mesh, and drawShape traces a base plate, a stand and a
 * two-pass screen profile. In both, the screen's size and height come from screenDepth and
 * monitorZ, which depend on the current span from bottom to top, so a change to that span needs a
 * redraw. The sizes are fixed: height 16, minimum width 30, default span 75 to 120, and extent 35.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.ShadingRenderer;

public class Workstation extends Furniture {

    public Workstation(int colorIndex) {
        super(colorIndex);
    }

    @Override
    public double defaultBottom() {
        return 75;
    }

    @Override
    public double defaultTop() {
        return 120;
    }

    @Override
    public double getLimitX() {
        return 60;
    }

    /**
     * Vertical offset of the screen from the gap between the fixed screen centre distance and the
     * part of the span left above half the screen height, e.g. span 45 and bodyHeight 35 give
     * (32.244163 - (45 - 17.5)) * 0.1148 ≈ 0.545.
     */
    private double monitorZ(double bodyHeight) {
        double screenCenterFromTop = 32.244163;
        double screenHeight = bodyHeight / 2.0;
        return (screenCenterFromTop - (getTop() - getBottom() - screenHeight)) * 0.1148;
    }

    /**
     * Half the span, capped at 37 and reduced by 2, raised where needed so that span minus half
     * height never exceeds 32.244163; e.g. span 45 gives 17.5, so depth 35, while span 80 lifts
     * the half to 47.755837, so depth 95.511674.
     */
    private double screenDepth() {
        double h = getTop() - getBottom();
        double halfH = 0.5 * (Math.min(37.0, h) - 2.0);
        double screenCenterFromTop = 32.244163;
        if (h - halfH > screenCenterFromTop) {
            halfH = h - screenCenterFromTop;
        }
        return 2.0 * halfH;
    }

    /**
     * Each draw works on a duplicate of the stack so both meshes start from the same transform.
     * The base is top-aligned at the item's 3D height in colour slot 0, and the screen is
     * bottom-aligned, sized to the width, a depth of 10.5 and screenDepth, then raised by monitorZ
     * minus 2, with both of its colour indices set from slot 0.
     */
    @Override
    public void writeStyle(ShadingRenderer r, MatrixStack stack, double thickness) {
        MeshData body = AppServices.dialogs.load("OfficeMonitorBase");
        MeshData polySurface = AppServices.dialogs.load("OfficeMonitorScreen");
        stack.setShape(r.hullStack);
        r.hullStack.reset();

        r.hullStack.setData(body);
        r.hullStack.setDepth(this.getHeight3());
        r.hullStack.setIndex(this.getColor(0), 1);
        r.hullStack.draw(stack.duplicate().alignTop(0.0));

        r.hullStack.setData(polySurface);
        r.hullStack.setWidth(getWidth2());
        r.hullStack.setDepth(21.0 / 2.0);
        double screenDepth = screenDepth();
        r.hullStack.setHeight(screenDepth);

        r.hullStack.setIndex(this.getColor(0), 1);
        r.hullStack.setIndex(this.getColor(0), 2);
        r.hullStack.draw(stack.duplicate()
                .alignBottom(0.0)
                .translate(0.0, 0.0, monitorZ(screenDepth) - 2.0));
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        // base plate
        setPoint(tempPoint, -21.0 / 2.0, 0.0, 0.5, 0.0, 0.0, 1.0);
        setPoint(tempPoint2, 21.0 / 2.0, 0.0, 0.5, 0.0, 0.0, 1.0);
        setPoint(tempPoint3, 21.0 / 2.0, 0.0, 0.5, 0.0, 0.0, 0.0);
        setPoint(tempPoint4, -21.0 / 2.0, 0.0, 0.5, 0.0, 0.0, 0.0);

        addSquare(tempPoint, tempPoint2, tempPoint3, tempPoint4, 0, true);
        addSquare(tempPoint, tempPoint2, tempPoint3, tempPoint4, 0, false);
        this.finishAll();

        //stand
        double h = 5;
        double height2 = 0.5;
        startPoint(setPoint(tempPoint, -4, 0, height2, 0, 0, 0));
        moveTo(setPoint(tempPoint, -4, 0, height2, h, 0, 0));
        moveTo(setPoint(tempPoint, 4, 0, height2, h, 0, 0));
        moveTo(setPoint(tempPoint, 4, 0, height2, 0, 0, 0));

        startPoint(setPoint(tempPoint, -4, 0, height2, 2, 0, 0));
        moveTo(setPoint(tempPoint, 4, 0, height2, 2, 0, 0));

        //screen
        double base = getHeight3() / 2.0 + 0.5 + monitorZ(screenDepth());
        double top = base + 2.5;
        double upper = base + 1.5;
        double neck = base - 0.5;
        double shoulder = base - 2.3;
        double foot = base - 2.8;
        double bottom = base - 5.5;

        startShape(setPoint(tempPoint, 0.0, 0.0, 0.0, top, 0.0, 0.0), true);
        moveTo(setPoint(tempPoint, 0.0, 0.0, 1.0, top, 0.0, 0.0));
        moveTo(setPoint(tempPoint2, 0.0, 0.0, 1.0, upper, 0.0, 0.0));
        moveTo(setPoint(tempPoint, -2.2, 0.0, 1.0, neck, 0.0, 0.0));
        moveTo(setPoint(tempPoint, -8.0, 0.0, 1.0, shoulder, 0.0, 0.0));
        moveTo(setPoint(tempPoint3, 3.0, 0.0, 0.5, foot, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 3.0, 0.0, 0.5, bottom, 0.0, 0.0));
        moveTo(setPoint(tempPoint, -3.0, 0.0, 0.5, bottom, 0.0, 0.0));
        moveTo(setPoint(tempPoint4, -3.0, 0.0, 0.5, foot, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 8.0, 0.0, 0.0, shoulder, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 2.2, 0.0, 0.0, neck, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 0.0, 0.0, 0.0, upper, 0.0, 0.0));
        finishAll();

        startPoint(setPoint(tempPoint, 0.0, 0.0, 0.0, top, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 0.0, 0.0, 1.0, top, 0.0, 0.0));
        moveTo(setPoint(tempPoint2, 0.0, 0.0, 1.0, upper, 0.0, 0.0));
        moveTo(setPoint(tempPoint, -2.2, 0.0, 1.0, base + 0.5, 0.0, 0.0));
        moveTo(setPoint(tempPoint, -8.0, 0.0, 1.0, shoulder, 0.0, 0.0));
        moveTo(setPoint(tempPoint3, 3.0, 0.0, 0.5, foot, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 3.0, 0.0, 0.5, bottom, 0.0, 0.0));
        moveTo(setPoint(tempPoint, -3.0, 0.0, 0.5, bottom, 0.0, 0.0));
        moveTo(setPoint(tempPoint4, -3.0, 0.0, 0.5, foot, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 8.0, 0.0, 0.0, shoulder, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 2.2, 0.0, 0.0, neck, 0.0, 0.0));
        moveTo(setPoint(tempPoint, 0.0, 0.0, 0.0, upper, 0.0, 0.0));

        finishAll();
        // tempPoint2, tempPoint3 and tempPoint4 still hold the second profile's upper and foot
        // points and tempPoint its last point, so these two strokes join the two foot points and
        // the upper pair.
        startPoint(tempPoint4);
        moveTo(tempPoint3);

        startPoint(tempPoint2);
        moveTo(tempPoint);
    }

    @Override
    public double getMaxHeight() {
        return 16;
    }

    @Override
    public double getMinHeight() {
        return 16;
    }

    @Override
    public double getMinWidth() {
        return 30;
    }

    /**
     * Invalidates because the drawn screen depends on the span from bottom to top.
     */
    @Override
    public void setBottomOffset(double height) {
        super.setBottomOffset(height);
        invalidate();
    }

    @Override
    public double computeExtent() {
        return 35;
    }
}
