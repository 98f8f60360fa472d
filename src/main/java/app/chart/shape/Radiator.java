/*
 * Builds a radiator from loaded meshes. A thermostat sits at the left edge, and the remaining
 * width is filled by a left end section, a run of middle sections and a mirrored copy of the left
 * end. Section widths follow each mesh's X/Z proportion at the piece's depth and shrink when they
 * don't fit. The number of middles is rounded so that they fill the space exactly. drawShape
 * provides the 2D plan symbol from bands and quads.
 */
package app.chart.shape;

import app.render.AppServices;
import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.MeshModel;
import app.render.mesh.ShadingRenderer;

public class Radiator extends Furniture {
    Radiator(int i) {
        super(i);
    }

    @Override
    public double defaultBottom() {
        return 15.0d;
    }

    @Override
    public double defaultTop() {
        return 75.0d;
    }

    @Override
    public boolean isSymmetric() {
        return true;
    }

    @Override
    public void writeStyle(ShadingRenderer shading2, MatrixStack p, double push) {
        p.setShape(shading2.hullStack);
        AppServices.ItemLoader loader = AppServices.dialogs;
        MeshData radiatorThermostat = loader.load("RadiatorThermostat");
        // Clears the mirrorX modifier added at the end of the previous call, so the thermostat and
        // left section are not drawn mirrored.
        shading2.hullStack.resetModifiers();
        shading2.hullStack.setData(radiatorThermostat);
        shading2.hullStack.setWidthScaled(6.0d);
        shading2.hullStack.setIndex(this.colors[0], 1);
        shading2.hullStack.draw(p.duplicate().alignLeft(0.0d).alignBottom(1.0d));
        MeshData radiatorLeft = loader.load("RadiatorLeft");
        // Width of an end section, keeping the mesh's X:Z ratio at the current depth; a mesh twice
        // as wide as deep at depth 10 gives 20.
        double width2 = (radiatorLeft.getScaleX() / radiatorLeft.getScaleZ()) * getHeight3();
        MeshData radiatorMiddle = loader.load("RadiatorMiddle");
        double width3 = (radiatorMiddle.getScaleX() / radiatorMiddle.getScaleZ()) * getHeight3();
        double total = (2.0d * width2) + width3;
        // 6 units are reserved for the thermostat. If two ends plus one middle exceed the rest,
        // both widths are scaled by the same ratio: total 60 against 44 available divides each by
        // 60/44, so that 2*width2 + width3 becomes 44.
        if (total > getWidth2() - 6.0d) {
            width2 /= total / (getWidth2() - 6.0d);
            width3 /= total / (getWidth2() - 6.0d);
        }
        shading2.hullStack.setData(radiatorLeft);
        shading2.hullStack.setWidth(width2);
        shading2.hullStack.setDepth(getHeight3());
        shading2.hullStack.setHeight(push);
        shading2.hullStack.setIndex(this.colors[1], 1);
        shading2.hullStack.draw(p.duplicate().alignLeft(6.0d));
        double width4 = getWidth2() - 6.0d;
        // Rounds to the nearest whole count: 80 left over with width3 12 gives 6.67, so 7 middles
        // of 80/7 ≈ 11.43 each. A rounded count of 0 is raised to 1, so at least one middle is
        // drawn and size is not divided by zero.
        int middles = (int) Math.round((width4 - (2.0d * width2)) / width3);
        if (middles == 0) {
            middles = 1;
        }
        double size = (width4 - (2.0d * width2)) / ((double) middles);
        shading2.hullStack.setData(radiatorMiddle);
        shading2.hullStack.setWidth(size);
        shading2.hullStack.setDepth(getHeight3());
        shading2.hullStack.setHeight(push);
        shading2.hullStack.setIndex(this.colors[1], 1);
        for (int i = 0; i < middles; i++) {
            shading2.hullStack.draw(p.duplicate().alignLeft(6.0d + width2 + (((double) i) * size)));
        }
        shading2.hullStack.setData(radiatorLeft);
        // Reuses the left-end mesh, mirrored, for the right end, aligned to the right edge.
        shading2.hullStack.addModifier(MeshModel.MeshTransform.mirrorX);
        shading2.hullStack.setWidth(width2);
        shading2.hullStack.setDepth(getHeight3());
        shading2.hullStack.setHeight(push);
        shading2.hullStack.setIndex(this.colors[1], 1);
        shading2.hullStack.draw(p.duplicate().alignRight(0.0d));
    }

    @Override
    public double computeExtent() {
        return 20.0d;
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        setPoint(tempPoint, 2.5d, 0.0d, 0.0d, 0.0d, 0.0d, 0.5d);
        addBand(tempPoint, 2.5d, true);
        addBand(tempPoint, 2.5d, false);
        addBand(tempPoint, 1.0d, false);
        setPoint(tempPoint, 5.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d);
        setPoint(tempPoint2, 5.0d, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d);
        addQuadStyled(tempPoint2, 2.0d, bottomPoint, 2.0d, leftPoint, 2.0d, tempPoint, 2.0d, true, 1);
        addQuad(tempPoint2, 2.0d, bottomPoint, 2.0d, leftPoint, 2.0d, tempPoint, 2.0d, false);
        finishAll();
    }

    @Override
    public double getMaxHeight() {
        return 20.0d;
    }

    @Override
    public double getMaxWidth() {
        return 400.0d;
    }

    @Override
    public double getMinHeight() {
        return 5.0d;
    }

    @Override
    public double getMinWidth() {
        return 15.0d;
    }

    @Override
    public int getCount2() {
        return 2;
    }
}
