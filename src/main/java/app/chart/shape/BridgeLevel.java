/*
 * Builds the plan drawing and the 3D overlay of a piece of furniture hosted on an opening.
 * buildElements takes its two colours from the model, then draws two stacked rectangles, each
 * filled and then outlined, plus two short segments joining them, all shifted by half of
 * getHeight3(). drawOverlay reuses the shading renderer's shared front box for a frame bar, a
 * panel and two small blocks, with the wall renderer drawing the inner panel and handle in
 * between. computeFrame puts the frame anchor on a corner of the larger rectangle.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;
import app.floorplan.edge.Opening;

public class BridgeLevel extends AbstractFurniture {

    /**
     * The two white entries are placeholders; buildElements overwrites both before drawing, and
     * the styled squares use indices 0 and 1.
     */
    public BridgeLevel(Opening host, Opening.Geometry geometry) {
        super(host, geometry);
        this.colors = new int[]{0xFFFFFF, 0xFFFFFF};
    }

    @Override
    protected void buildElements(RenderStyle style) {
        colors[0] = model.frameColor;
        colors[1] = model.color;
        // With getHeight3() of 30, halfHeight is 15, so the small rectangle spans -18 to -16 and
        // the large one -27 to -20 in the fourth coordinate.
        double halfHeight = getHeight3() / 2D;
        // The return value is ignored; the call refreshes frame so the bounds include the current
        // anchor.
        computeFrame();
        context.bounds.includePoint(frame.getPoint());
        addSquareStyled(
                setPoint(tempPoint, -10, 0, 0, -3 - halfHeight, 0, 0),
                setPoint(tempPoint2, 10, 0, 2, -3 - halfHeight, 0, 0),
                setPoint(tempPoint3, 10, 0, 2, -1 - halfHeight, 0, 0),
                setPoint(tempPoint4, -10, 0, 0, -1 - halfHeight, 0, 0),
                0, true, 0);
        // The outline reuses the four temp points just set, so it must come before the next
        // setPoint calls overwrite them.
        addSquare(tempPoint, tempPoint2, tempPoint3, tempPoint4, 0,false);
        finishAll();
        addSquareStyled(
                setPoint(tempPoint, -5, 0, 1, -12 - halfHeight, 0, 0),
                setPoint(tempPoint2, 5, 0, 2, -12 - halfHeight, 0, 0),
                setPoint(tempPoint3, 5, 0, 2, -5 - halfHeight, 0, 0),
                setPoint(tempPoint4, -5, 0, 1, -5 - halfHeight, 0, 0),
                0, true, 1);
        addSquare(tempPoint, tempPoint2, tempPoint3, tempPoint4, 0,false);
        finishAll();
        // Both segments run from -3 to -5, the gap between the small rectangle's edge at -3 and
        // the large one's edge at -5.
        addLineSegment(setPoint(tempPoint, 0, 0, 1, -3 - halfHeight, 0, 0), setPoint(tempPoint2, 0, 0, 1, -5 - halfHeight, 0, 0));
        addLineSegment(setPoint(tempPoint, 0, 0, 2, -3 - halfHeight, 0, 0), setPoint(tempPoint2, 0, 0, 2, -5 - halfHeight, 0, 0));
    }

    @Override
    public void drawOverlay(ShadingRenderer shading, MatrixStack matrices, WallRenderer wallRenderer) {
        // frontStack is shared by the renderer, so reset clears any size, colour or hidden faces
        // left by earlier drawing.
        matrices.pushShape(shading.frontStack);
        matrices.setShape(shading.frontStack);
        shading.frontStack.reset();
        shading.frontStack.setPackedColor(model.frameColor);
        // Aligned left at -10, a bar of width*2+20 runs from -10 to 2*width+10.
        shading.frontStack.setWidth(width * 2 + 20);
        shading.frontStack.setHeight(5);
        shading.frontStack.setDepth(5.5);
        shading.frontStack.setFaceVisible(false, 1);
        shading.frontStack.render(matrices.duplicate().alignLeft(-10).alignBottom(-shading.frontStack.getHeight() - 2).alignFront(-shading.frontStack.getDepth()));
        wallRenderer.measureInner(width, model.getTop() - model.getBottom(), 5, model.leafStyle);
        // This reuses the 5 by 5.5 box; when open it sits at 95% of the width, e.g. 76 for a width
        // of 80.
        shading.frontStack.render(matrices.duplicate().alignLeft(model.closed ? 0 : width * 0.95).alignFront(-shading.frontStack.getDepth() - 0.5));
        wallRenderer.drawInnerPanel(model.leafStyle);
        wallRenderer.drawHandle(shading, matrices, 5, true, true);
        // Face 1 stays hidden from above; hiding faces 4 and 5 and shrinking to 1x2x1 gives the
        // two small blocks at a quarter and three quarters of the width.
        shading.frontStack.setFaceVisible(false, 4);
        shading.frontStack.setFaceVisible(false, 5);
        shading.frontStack.setWidth(1);
        shading.frontStack.setHeight(2);
        shading.frontStack.setDepth(1);
        shading.frontStack.render(matrices.duplicate().alignLeft(width * 0.25).alignBottom(-2));
        shading.frontStack.render(matrices.duplicate().alignLeft(width * 0.75).alignBottom(-2));
    }

    @Override
    protected ShapePlot.Anchor computeFrame() {
        // This matches the second corner of the larger rectangle in buildElements.
        return setPoint(frame, 5, 0, 2, -12 - getHeight3() / 2D, 0, 0);
    }
}
