/*
 * Draws an office chair as furniture with a square footprint: setting the width also sets the
 * height, and the reverse. In 3D the seat mesh is drawn first, and its depth offsets then place
 * the leg mesh and a thin chrome column that fills any gap between them. In plan it shows a seat,
 * two side strips, a back edge and outlines. Three color slots are used: fabric, plastic and
 * chrome, as getName labels them.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.AppServices;
import app.render.AppServices.ItemLoader;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.MeshData;

import pl.logic.houseplancreator.R;

public class OfficeChair extends Furniture {

    public OfficeChair(int i) {
        super(i);
    }

    @Override
    public int getCount2() {
        return 3;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean hasCounterpart() {
        return true;
    }

    @Override
    public double getMinWidth() {
        return 50;
    }

    @Override
    public double getMaxWidth() {
        return 120;
    }

    @Override
    public double getMinHeight() {
        return 50;
    }

    @Override
    public double getMaxHeight() {
        return 120;
    }

    @Override
    public double computeExtent() {
        return 35;
    }

    @Override
    public double defaultBottom() {
        return 0;
    }
    @Override
    public double defaultTop() {
        return 48;
    }

    @Override
    protected void setWidth(double v) {
        // Calling the super setters for both sides keeps the footprint square without recursing
        // into these overrides.
        super.setWidth(v);
        super.setHeight(v);
    }

    @Override
    protected void setHeight(double v) {
        super.setHeight(v);
        super.setWidth(v);
    }

    @Override
    public int[] getPointIndices() {
        // Returns three packed colors, one for each of the three color slots.
        return new int[] {0xFFFFFF, 0x444444, 0xEEEEEE };
    }

    @Override
    public String getName(int i) {
        switch (i) {
            case 0:
            // The default case shares case 0, so any index other than 1 or 2 gets the seat label.
            default:
                return AppServices.Labels.getString(R.string.command_stuff_office_chair_color);
            case 1:
                return AppServices.Labels.getString(R.string.command_stuff_office_chair_color_plastic);
            case 2:
                return AppServices.Labels.getString(R.string.command_stuff_office_chair_color_chrome);
        }
    }

    @Override
    public void writeStyle(ShadingRenderer shade, MatrixStack pathOut, double h) {
        pathOut.setShape(shade.hullStack);
        ItemLoader dlg = AppServices.dialogs;
        MeshData chair = dlg.load("OfficeChairSeat");
        MeshData chrome = dlg.load("OfficeChairLegs");

        shade.hullStack.setData(chair);
        shade.hullStack.setIndex(getColor(0), 0);
        shade.hullStack.setIndex(getColor(1), 1);
        shade.hullStack.setIndex(getColor(2), 2);
        shade.hullStack.setWidthScaled(getWidth2());
        shade.hullStack.setDepth(getHeight3());
        // The seat is scaled by the width and lowered by width * 66 / 60; a width of 60 gives -66.
        shade.hullStack.draw(pathOut.duplicate().alignBottom(- getWidth2() * 66 / 60));
        // The seat's depth offsets are kept before the data changes, so the legs and column can be
        // aligned relative to the seat.
        double dy = shade.hullStack.computeDepthY();
        double dx = shade.hullStack.computeDepthX();

        shade.hullStack.setData(chrome);
        shade.hullStack.setIndex(getColor(1), 0);
        shade.hullStack.setIndex(getColor(2), 1);
        // The legs are scaled by the same factor as the seat (width / seat mesh width), which
        // keeps both meshes in proportion.
        shade.hullStack.setWidthScaled(chrome.getSizeX() * (getWidth2() / chair.getSizeX()));
        shade.hullStack.draw(pathOut.duplicate().alignTop(0)
                .alignLeft(shade.hullStack.computeDepthY() - dy)
                .alignBack(shade.hullStack.computeDepthX() - dx));

        // This is the gap left for the column. Example: h = 48, width 60 and legs drawn 20 high
        // give 48 - 20 - 13 = 15. No column is drawn when the gap is zero or less.
        double z = h - shade.hullStack.getHeight() - getWidth2() * 13 / 60;
        if (z > 0) {
            pathOut.setShape(shade.tubeStack);
            // The column is a seven-segment 1.5 x 1.5 tube in chrome, with faces 0 and 1 hidden.
            shade.tubeStack.setFaceVisible(false, 0);
            shade.tubeStack.setFaceVisible(false, 1);
            shade.tubeStack.setPackedColor(getColor(2));
            shade.tubeStack.setWidth(1.5);
            shade.tubeStack.setDepth(1.5);
            shade.tubeStack.setSegments(7);
            shade.tubeStack.setHeight(z);

            // The column starts at the top of the legs and is shifted by the seat offsets, so it
            // lines up under the seat.
            shade.tubeStack.render(pathOut.duplicate().alignTop(shade.hullStack.getHeight())
                    .alignLeft(-1.5 - dy).alignBack(-1.5 - dx));
        }
    }

    @Override
    protected void drawShape(RenderStyle pathOut) {
        // The seat is filled from 0.1 to 0.9 across and from 0 to 0.97 along.
        setPoint(tempPoint, 0,0, 0.1, 0,0, 0.97);
        setPoint(tempPoint2, 0,0, 0.9, 0,0, 0.97);
        setPoint(tempPoint3, 0,0, 0.9, 0,0, 0);
        setPoint(tempPoint4, 0,0, 0.1, 0,0, 0);
        addQuadStyled(tempPoint, 0,
                tempPoint2, 0,
                tempPoint3, 4,
                tempPoint4, 4,
                true, 0);

        // The side strips run from 0.2 to 0.89 along, on the outer tenth of each side.
        setPoint(tempPoint, 0,0, 0.0, 0,0, 0.89);
        setPoint(tempPoint2, 0,0, 0.1, 0,0, 0.89);
        setPoint(tempPoint3, 0,0, 0.1, 0,0, 0.2);
        setPoint(tempPoint4, 0,0, 0.0, 0,0, 0.2);
        addQuadStyled(tempPoint, 0,
                tempPoint2, 0,
                tempPoint3, 0,
                tempPoint4, 0,
                true, 0);

        setPoint(tempPoint, 0,0, 0.9, 0,0, 0.89);
        setPoint(tempPoint2, 0,0, 1.0, 0,0, 0.89);
        setPoint(tempPoint3, 0,0, 1.0, 0,0, 0.2);
        setPoint(tempPoint4, 0,0, 0.9, 0,0, 0.2);
        addQuadStyled(tempPoint, 0,
                tempPoint2, 0,
                tempPoint3, 0,
                tempPoint4, 0,
                true, 0);

        // A thin back band from 0.97 to 1.0 is filled in color slot 1.
        setPoint(tempPoint, 0,0, 0.1, 0,0, 1.0);
        setPoint(tempPoint2, 0,0, 0.9, 0,0, 1.0);
        setPoint(tempPoint3, 0,0, 0.9, 0,0, 0.97);
        setPoint(tempPoint4, 0,0, 0.1, 0,0, 0.97);
        addQuadStyled(tempPoint, 0,
                tempPoint2, 0,
                tempPoint3, 0,
                tempPoint4, 0,
                true, 1);

        // An unfilled outline spans the full seat with its back band, then finishAll closes the
        // filled shapes.
        setPoint(tempPoint, 0,0, 0.1, 0,0, 1.0);
        setPoint(tempPoint2, 0,0, 0.9, 0,0, 1.0);
        setPoint(tempPoint3, 0,0, 0.9, 0,0, 0);
        setPoint(tempPoint4, 0,0, 0.1, 0,0, 0);
        addQuad(tempPoint, 0,
                tempPoint2, 0,
                tempPoint3, 4,
                tempPoint4, 4,
                false);
        finishAll();

        // Open outlines trace both side strips, and a line across at 0.8 ends the plan.
        startPoint(setPoint(tempPoint, 0,0, 0.1, 0,0, 0.89));
        moveTo(setPoint(tempPoint, 0,0, 0.0, 0,0, 0.89));
        moveTo(setPoint(tempPoint, 0,0, 0.0, 0,0, 0.2));
        moveTo(setPoint(tempPoint, 0,0, 0.1, 0,0, 0.2));
        startPoint(setPoint(tempPoint, 0,0, 0.9, 0,0, 0.89));
        moveTo(setPoint(tempPoint, 0,0, 1.0, 0,0, 0.89));
        moveTo(setPoint(tempPoint, 0,0, 1.0, 0,0, 0.2));
        moveTo(setPoint(tempPoint, 0,0, 0.9, 0,0, 0.2));
        startPoint(setPoint(tempPoint, 0,0, 0.1, 0,0, 0.8));
        moveTo(setPoint(tempPoint, 0,0, 0.9, 0,0, 0.8));
    }

}
