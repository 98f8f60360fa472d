/*
 * Builds a toilet model from rings of outlines that contourStack lofts in interleaved mode. The
 * first pass draws the ceramic body; after a reset, the second pass draws the seat in color 1. A
 * full-width box 40 high and 14 deep is then added at the front. readExtras copies color 0 into
 * color 1 for plans saved before version 132. getName labels index 0 as ceramic and any other
 * index as the seat.
 */
package app.chart.shape;

import app.floorplan.edge.Plan;
import app.render.AppServices;
import app.drawing.RenderStyle;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import java.util.Map;
import pl.logic.houseplancreator.R;

public class Toilet extends Furniture {
    public Toilet(int i) {
        super(i);
    }

    /**
     * Traces a closed outline: across the top at y + yy, down both sides to y3, and meeting at (0,
     * yy - y). It is then flattened and closed. With x=10, y=15, yy=5 and dd=0.5, the top is at
     * 20, the sides reach -1.25 and the bottom point is at -10.
     */
    private static void drawBowl(double x, double y, ContourMesh.Contour contour, double yy, double dd) {
        double y2 = y + yy;
        contour.lineTo(0.0d, y2, null);
        contour.lineTo(-x, y2, null);
        double y3 = yy - ((y - (yy * dd)) / 2.0d);
        contour.lineTo(-x, y3);
        contour.lineTo(0.0d, yy - y);
        contour.lineTo(x, y3);
        contour.lineTo(x, y2);
        contour.flatten(0.333d, null);
        contour.linkEnds();
    }

    @Override
    public double defaultBottom() {
        return 0.0d;
    }

    @Override
    protected void readExtras(Map<String, String> properties) {
        // For plans before version 132 the seat takes the ceramic color, since color 1 read from
        // those files is replaced by color 0.
        if (Plan.version < 132) {
            setColor(1, getColor(0));
        }
    }

    @Override
    public double defaultTop() {
        return 43.0d;
    }

    @Override
    public double computeExtent() {
        return 30.0d;
    }

    @Override
    public void writeStyle(final ShadingRenderer shading, MatrixStack p, final double push) {
        p.setShape(shading.contourStack);
        shading.contourStack.setInterleaved(true);
        // Ring positions run along push from -push/2 to about push/2. The first and last rings are
        // a single point at the origin, so each loft begins and ends in a point.
        shading.contourStack.addContour(-push / 2.0d, 0, 10).lineTo(0.0d, 0.0d, null);
        double xh = width / 2.0d;
        // yh scales the bowl rings to the piece's depth; height 60 gives yh 30, so the first ring
        // has y = 25.
        double yh = height / 2.0d;
        drawBowl(10.0d, yh - 5.0d, shading.contourStack.addContour(-push / 2.0d, 10, 20), 5.0d, 0.5d);
        drawBowl(9.0d, yh - 6.0d, shading.contourStack.addContour(0.0d, 20, 20), 5.0d, 0.5d);
        drawBowl(0.9d * xh, yh, shading.contourStack.addContour((push / 2.0d) - 7.0d, 20, 20), 0.0d, 0.5d);
        drawBowl(0.9d * xh, yh, shading.contourStack.addContour((push / 2.0d) - 2.0d, 20, 20), 0.0d, 0.5d);
        drawBowl((0.9d * xh) - 3.0d, yh - 3.0d, shading.contourStack.addContour((push / 2.0d) - 2.0d, 20, 20), 0.0d, 0.5d);
        shading.contourStack.addContour((push / 2.0d) - 2.0d, 0, 10).lineTo(0.0d, 0.0d, null);
        shading.contourStack.drawMesh(p.duplicate());
        // Clears the body's contours before the seat pass, so the seat mesh is built only from the
        // rings added after this.
        shading.contourStack.reset();
        shading.contourStack.setPackedColor(getColor(1));
        shading.contourStack.setInterleaved(true);
        shading.contourStack.addContour((push / 2.0d) - 1.5d, 0, 10).lineTo(0.0d, 0.0d, null);
        // A negative yy shifts the seat outline down by 8, and a negative dd pushes its sides
        // lower. For yh 30 the top is at 14, the sides reach -17.8 and the bottom point is at -30.
        drawBowl(0.9d * xh, yh - 8.0d, shading.contourStack.addContour((push / 2.0d) - 1.5d, 10, 10), -8.0d, -0.3d);
        drawBowl(0.9d * xh, yh - 8.0d, shading.contourStack.addContour((push / 2.0d) + 0.5d, 10, 20), -8.0d, -0.3d);
        shading.contourStack.addContour((push / 2.0d) - 1.5d, 20, 20).lineTo(0.0d, 0.0d, null);
        shading.contourStack.drawMesh(p.duplicate());
        p.setShape(shading.frontStack);
        shading.frontStack.setWidth(getWidth2());
        shading.frontStack.setHeight(40.0d);
        shading.frontStack.setDepth(14.0d);
        // The 40-high box is shifted by alignBottom(-38), so only a small part of it overlaps the
        // lofted body's base.
        shading.frontStack.render(p.duplicate().alignFront(0.0d).alignBottom(-38.0d));
    }

    @Override
    public double getMaxHeight() {
        return 100.0d;
    }

    @Override
    public double getMinHeight() {
        return 40.0d;
    }

    @Override
    public double getMaxWidth() {
        return 80.0d;
    }

    @Override
    public double getMinWidth() {
        return 30.0d;
    }

    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        addSquareStyled(rightPoint, bottomPoint, setPoint(tempPoint, 0.0d, 0.0d, 1.0d, -15.0d, 0.0d, 1.0d), setPoint(tempPoint2, 0.0d, 0.0d, 0.0d, -15.0d, 0.0d, 1.0d), 3.0d, true, 0);
        startShapeWithColor(setPoint(tempPoint, 5.0d, 0.0d, 0.0d, -15.0d, 0.0d, 1.0d), true, 1);
        addTriangle(setPoint(tempPoint, -5.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.35d), setPoint(tempPoint2, 5.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d), setPoint(tempPoint3, 0.0d, 0.0d, 0.5d, 0.0d, 0.0d, 0.0d));
        addTriangle(setPoint(tempPoint, -5.0d, 0.0d, 1.0d, 0.0d, 0.0d, 0.0d), setPoint(tempPoint2, 5.0d, 0.0d, 1.0d, 0.0d, 0.0d, 0.35d), setPoint(tempPoint3, -5.0d, 0.0d, 1.0d, -15.0d, 0.0d, 1.0d));
        finishAll();
        addSquare(rightPoint, bottomPoint, setPoint(tempPoint, 0.0d, 0.0d, 1.0d, -15.0d, 0.0d, 1.0d), setPoint(tempPoint2, 0.0d, 0.0d, 0.0d, -15.0d, 0.0d, 1.0d), 3.0d, false);
        finishAll();
        startShape(setPoint(tempPoint, 5.0d, 0.0d, 0.0d, -15.0d, 0.0d, 1.0d), false);
        addTriangle(setPoint(tempPoint, -5.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.35d), setPoint(tempPoint2, 5.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d), setPoint(tempPoint3, 0.0d, 0.0d, 0.5d, 0.0d, 0.0d, 0.0d));
        addTriangle(setPoint(tempPoint, -5.0d, 0.0d, 1.0d, 0.0d, 0.0d, 0.0d), setPoint(tempPoint2, 5.0d, 0.0d, 1.0d, 0.0d, 0.0d, 0.35d), setPoint(tempPoint3, -5.0d, 0.0d, 1.0d, -15.0d, 0.0d, 1.0d));
        addBand(setPoint(tempPoint, 0.0d, 0.0d, 0.5d, -7.5d, 0.0d, 1.0d), 2.0d, false);
    }

    @Override
    public String getName(int i) {
        // Index 0 is the ceramic color; every other index maps to the seat label.
        return AppServices.Labels.getString(i == 0 ? R.string.command_stuff_toilet_color_ceramic : R.string.command_stuff_toilet_color_seat);
    }
}
