/*
 * Defines a basin fixture whose default vertical range is 0 to 25 and whose width and height are
 * limited to 60–300. The 3D model is built by drawBasin in two passes on the renderer's shared
 * contour stack. The first pass lofts a shell through a run of rounded-box contours, each inset a
 * little more than the last. The second pass extrudes a slightly inset box and draws it from both
 * sides. drawShape separately draws the flat plan symbol from squares and a band.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class Basin extends Furniture {
    public Basin(int id) {
        super(id);
    }

    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 25;
    }

    /**
     * The first pass strings the contours together in order: a point contour at -curveWidth/2, the
     * outer box at -curveWidth/2 and again at +curveWidth/2, a box inset by 4 at +curveWidth/2 and
     * at od, a box inset by 5 at od, and a closing point at od. The mesh is then drawn with its
     * top aligned to 0.
     */
    public static void drawBasin(double basinW, double basinD, ShadingRenderer s, MatrixStack m, double curveWidth, double curveHeight, double curveThickness, double verticalRatio) {
        m.setShape(s.contourStack);
        s.contourStack.addContour(-curveWidth / 2, 0, 10).lineTo(0, 0, null);
        ContourMesh.Contour contour = s.contourStack.addContour(-curveWidth / 2, 10, 20);
        contour.addRoundedBox(-basinW / 2, -basinD / 2, basinW, basinD, curveHeight, curveHeight, curveThickness, curveHeight, 0.3, 0.3, verticalRatio, 0.3);
        contour.linkEnds();
        contour = s.contourStack.addContour(curveWidth / 2, 20, 30);
        contour.addRoundedBox(-basinW / 2, -basinD / 2, basinW, basinD, curveHeight, curveHeight, curveThickness, curveHeight, 0.3, 0.3, verticalRatio, 0.3);
        contour.linkEnds();
        contour = s.contourStack.addContour(curveWidth / 2, 30, 30);
        contour.addRoundedBox(-basinW / 2 + 4, -basinD / 2 + 4, basinW - 8, basinD - 8, curveHeight - 4, curveHeight - 4, curveThickness - 4, curveHeight - 4, 0.3, 0.3, verticalRatio, 0.3);
        contour.linkEnds();
        // The inner surface returns to od instead of 0 only for wide curves. For example,
        // curveWidth 30 gives od = -15 + 10 = -5, while curveWidth 20 or less gives od = 0.
        double od = curveWidth > 20 ? -curveWidth / 2 + 10 : 0;
        contour = s.contourStack.addContour(od, 30, 30);
        contour.addRoundedBox(-basinW / 2 + 4, -basinD / 2 + 4, basinW - 8, basinD - 8, curveHeight - 4, curveHeight - 4, curveThickness - 4, curveHeight - 4, 0.3, 0.3, verticalRatio, 0.3);
        contour.linkEnds();
        contour = s.contourStack.addContour(od, 30, 30);
        contour.addRoundedBox(-basinW / 2 + 5, -basinD / 2 + 5, basinW - 10, basinD - 10, curveHeight - 5, curveHeight - 5, curveThickness - 5, curveHeight - 5, 0.3, 0.3, verticalRatio, 0.3);
        contour.linkEnds();
        s.contourStack.addContour(od, 30, 30).lineTo(0, 0, null);
        s.contourStack.drawMesh(m.duplicate().alignTop(0));
        // The second pass reuses the same stack, so it is reset first to start from an empty
        // contour list.
        s.contourStack.reset();

        s.contourStack.setCapEnds(true);
        s.contourStack.setPackedColor(0xf0f0ff);
        // pd is half of what remains of 200 after curveWidth. For example, curveWidth 60 gives pd
        // = 70, so the contours sit at -70 and 70 and the mesh bottom is aligned at -140. If
        // curveWidth is above 200, pd is negative and the second pass is skipped.
        double pd = (200.0 - curveWidth) / 2.0;
        if (pd < 0) return;
        contour = s.contourStack.addContour(-pd, 0, 0);
        contour.addRoundedBox(-basinW / 2 + 2, -basinD / 2 + 2, basinW - 4, basinD - 4, curveHeight - 1, curveHeight - 1, curveThickness - 1, curveHeight - 1, 0.3, 0.3, verticalRatio, 0.3);
        contour.linkEnds();
        contour = s.contourStack.addContour(pd, 0, 0);
        contour.addRoundedBox(-basinW / 2 + 2, -basinD / 2 + 2, basinW - 4, basinD - 4, curveHeight - 1, curveHeight - 1, curveThickness - 1, curveHeight - 1, 0.3, 0.3, verticalRatio, 0.3);
        contour.linkEnds();
        s.contourStack.drawMesh(m.duplicate().alignBottom(-2 * pd));
        // The same geometry is drawn a second time with flipped normals and reversed order, so the
        // surface is rendered facing both ways.
        s.contourStack.setFlipNormals(true);
        s.contourStack.setReversed(true);
        s.contourStack.drawMesh(m.duplicate().alignBottom(-2 * pd));
    }

    @Override
    public void writeStyle(ShadingRenderer s, MatrixStack m, double curveWidth) {
        // The basin's own width and depth are used, with curve height and thickness both 10 and a
        // vertical ratio of 0.3.
        drawBasin(getWidth2(), getDepth(), s, m, curveWidth, 10, 10, 0.3);
    }

    @Override
    public double getMinWidth() {
        return 60;
    }

    @Override
    public double getMinHeight() {
        return 60;
    }

    @Override
    public double getMaxWidth() {
        return 300;
    }

    @Override
    public double getMaxHeight() {
        return 300;
    }

    @Override
    public double getLimitX() {
        return 8;
    }

    @Override
    protected void drawShape(RenderStyle rs) {
        // The outer square is added twice, once with the last flag true and once false. Then an
        // inner square is built from four offset points, and a band is placed last.
        addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 10, true);
        addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 10, false);
        finishAll();
        addSquare(setPoint(tempPoint, 4, 0, 0, -4, 0, 1),
                setPoint(tempPoint2, -4, 0, 1, -4, 0, 1),
                setPoint(tempPoint3, -4, 0, 1, 4, 0, 0),
                setPoint(tempPoint4, 4, 0, 0, 4, 0, 0),
                6, false);
        finishAll();
        addBand(setPoint(tempPoint, 15, 0, 0, 15, 0, 0), 3, false);
    }

    @Override
    protected void rotateBy(double amountRad) {
        // The requested amount is ignored and the angle is reflected about π/2. Angle 0 becomes
        // π/2 and π/2 becomes 0, so repeated calls toggle between two orientations.
        setAngle(Math.PI / 2 - getAngle());
    }
}
