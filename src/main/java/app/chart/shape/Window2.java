/*
 * Builds a rounded piece whose 3D model is lofted from outlines at three depths. A point cap
 * starts the run, followed by full outlines at the back and front and an inset on the front face.
 * Two smaller outlines sit 10 inside the back, and a second point cap ends the run. drawShape
 * draws a plan symbol with the same 10/20 corner pattern, inner marks and bands. The other
 * overrides return fixed defaults and limits.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public final class Window2 extends Furniture {
    public Window2(int i) {
        super(i);
    }

    @Override
    public double defaultBottom() {
        return 0.0d;
    }

    @Override
    public double defaultTop() {
        return 50.0d;
    }

    @Override
    public boolean isSymmetric() {
        return true;
    }

    @Override
    public void writeStyle(ShadingRenderer shading2, MatrixStack p, double push) {
        // Half-extents centre every rectangle on the origin.
        double xh = getWidth2() / 2.0d;
        double yh = getHeight3() / 2.0d;
        ContourMesh contourStack = shading2.contourStack;
        // The back sits at -push/2 and the front at +push/2; the loft follows contours in the
        // order they are added.
        double d = -push;
        contourStack.addContour(d / 2.0d, 0, 0).lineTo(0.0d, 0.0d, null);
        ContourMesh.Contour backOutline = shading2.contourStack.addContour(d / 2.0d, 0, 10);
        // The back and front outlines share the same rectangle and corner arguments, so the side
        // wall between them runs straight.
        backOutline.addRoundedRect(-xh, -yh, getWidth2(), getHeight3(), 10.0d, 20.0d, 20.0d, 10.0d, 0.3d);
        backOutline.linkEnds();
        ContourMesh.Contour frontOutline = shading2.contourStack.addContour(push / 2.0d, 10, 0);
        frontOutline.addRoundedRect(-xh, -yh, getWidth2(), getHeight3(), 10.0d, 20.0d, 20.0d, 10.0d, 0.3d);
        frontOutline.linkEnds();
        ContourMesh.Contour frontInset = shading2.contourStack.addContour(push / 2.0d, 0, 0);
        // The front inset has a left margin of 15 and a right margin of 10. For width 100 it spans
        // -35 to 40.
        frontInset.addRoundedRect((-xh) + 15.0d, (-yh) + 5.0d, getWidth2() - 25.0d, getHeight3() - 10.0d, 5.0d, 15.0d, 15.0d, 5.0d, 0.3d);
        frontInset.linkEnds();
        // The remaining outlines sit 10 in from the back face.
        ContourMesh.Contour backInset = shading2.contourStack.addContour((d / 2.0d) + 10.0d, 0, 0);
        backInset.addRoundedRect((-xh) + 20.0d, (-yh) + 7.0d, getWidth2() - 50.0d, getHeight3() - 14.0d, 5.0d, 15.0d, 15.0d, 5.0d, 0.3d);
        backInset.linkEnds();
        ContourMesh.Contour backCore = shading2.contourStack.addContour((d / 2.0d) + 10.0d, 0, 0);
        // This outline has margins of 25 on the left and 35 on the right, spanning -25 to 15 for
        // width 100. It becomes zero-wide at width 60 and zero-high at a height of 30.
        backCore.addRoundedRect((-xh) + 25.0d, (-yh) + 15.0d, getWidth2() - 60.0d, getHeight3() - 30.0d, 0.0d, 5.0d, 5.0d, 0.0d, 0.5d);
        backCore.linkEnds();
        // A single point ends the loft, matching the point cap added first.
        shading2.contourStack.addContour((d / 2.0d) + 10.0d, 0, 0).lineTo(0.0d, 0.0d, null);
        shading2.contourStack.drawMesh(p.duplicate());
    }

    @Override
    public double computeExtent() {
        return 30.0d;
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        addQuad(rightPoint, 10.0d, bottomPoint, 20.0d, leftPoint, 20.0d, topPoint, 10.0d, true);
        addQuad(rightPoint, 10.0d, bottomPoint, 20.0d, leftPoint, 20.0d, topPoint, 10.0d, false);
        finishAll();
        addQuad(setPoint(tempPoint, 15.0d, 0.0d, 0.0d, -5.0d, 0.0d, 1.0d), 5.0d, setPoint(tempPoint2, -10.0d, 0.0d, 1.0d, -5.0d, 0.0d, 1.0d), 15.0d, setPoint(tempPoint3, -10.0d, 0.0d, 1.0d, 5.0d, 0.0d, 0.0d), 15.0d, setPoint(tempPoint4, 15.0d, 0.0d, 0.0d, 5.0d, 0.0d, 0.0d), 5.0d, false);
        addSquare(setPoint(tempPoint, 6.0d, 0.0d, 0.0d, 1.5d, 0.0d, 0.5d), setPoint(tempPoint2, 25.0d, 0.0d, 0.0d, 1.5d, 0.0d, 0.5d), setPoint(tempPoint3, 25.0d, 0.0d, 0.0d, -1.5d, 0.0d, 0.5d), setPoint(tempPoint4, 6.0d, 0.0d, 0.0d, -1.5d, 0.0d, 0.5d), 0.0d, false);
        finishAll();
        addLineSegment(setPoint(tempPoint, 15.0d, 0.0d, 0.0d, -10.0d, 0.0d, 1.0d), setPoint(tempPoint2, 15.0d, 0.0d, 0.0d, 1.5d, 0.0d, 0.5d));
        addLineSegment(setPoint(tempPoint, 15.0d, 0.0d, 0.0d, 10.0d, 0.0d, 0.0d), setPoint(tempPoint2, 15.0d, 0.0d, 0.0d, -1.5d, 0.0d, 0.5d));
        addBand(setPoint(tempPoint, 10.0d, 0.0d, 0.0d, 7.0d, 0.0d, 0.5d), 2.5d, false);
        addBand(setPoint(tempPoint, 10.0d, 0.0d, 0.0d, -7.0d, 0.0d, 0.5d), 2.5d, false);
        addBand(setPoint(tempPoint, 35.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.5d), 3.0d, false);
    }

    @Override
    public double getMaxHeight() {
        return 110.0d;
    }

    @Override
    public double getMaxWidth() {
        return 200.0d;
    }

    @Override
    public double getMinHeight() {
        return 60.0d;
    }

    @Override
    public double getMinWidth() {
        return 80.0d;
    }
}
