/*
 * Describes one item three ways. onMouseDown gives an obstacle the item's height range and a
 * four-corner footprint. writeStyle builds a 3D model from frontStack boxes and, unless noBattery
 * is set, adds spout and knob meshes on hullStack. drawShape draws the plan outline. Sizes, flags
 * and face settings on each renderer stay in force until changed, so every render uses what the
 * earlier calls left and the order of setter calls matters.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.floorplan.edge.Vector3;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.MeshModel;
import app.render.mesh.Obstacle;
import app.render.mesh.ShadingRenderer;

final class Door extends KitchenSink {

    Door(int i) {
        super(i);
    }

    @Override
    public boolean onMouseDown(Obstacle obs) {
        // The obstacle gets the item's vertical span, then the four corners in order around the
        // quadrilateral; only x and y of each resolved point are used.
        obs.setMaxValue(getTop());
        obs.setMinValue(getBottom());
        setPoint(tempPoint, 3.5D, 0.0D, 0.0D, -3.5D, 0.0D, 1.0D);
        setPoint(tempPoint2, -3.5D, 0.0D, 1.0D, -3.5D, 0.0D, 1.0D);
        setPoint(tempPoint3, -3.5D, 0.0D, 1.0D, 8.5D, 0.0D, 0.0D);
        setPoint(tempPoint4, 3.5D, 0.0D, 0.0D, 8.5D, 0.0D, 0.0D);
        Vector3 vector3d = tempPoint.getPoint();
        obs.addPoint(vector3d.originX, vector3d.originY);
        Vector3 vector3d1 = tempPoint2.getPoint();
        obs.addPoint(vector3d1.originX, vector3d1.originY);
        Vector3 vector3d2 = tempPoint3.getPoint();
        obs.addPoint(vector3d2.originX, vector3d2.originY);
        Vector3 vector3d3 = tempPoint4.getPoint();
        obs.addPoint(vector3d3.originX, vector3d3.originY);
        return true;
    }

    @Override
    public void writeStyle(ShadingRenderer shadingrenderer, MatrixStack matrixstack, double d) {
        // Three narrow boxes share width 4, height 1 and the full getHeight3() depth; faces 3 and
        // 2 are toggled between renders so each copy hides a different side.
        shadingrenderer.frontStack.setWidth(4D);
        shadingrenderer.frontStack.setHeight(1.0D);
        shadingrenderer.frontStack.setDepth(getHeight3());
        shadingrenderer.frontStack.setFaceVisible(false, 3);
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignLeft(0.0D).alignBottom(0.0D));
        shadingrenderer.frontStack.setFaceVisible(true, 3);
        shadingrenderer.frontStack.setFaceVisible(false, 2);
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignRight(0.0D).alignBottom(0.0D));
        // Face 2 is still hidden from the step before, so this third, unaligned copy has both
        // faces 2 and 3 off.
        shadingrenderer.frontStack.setFaceVisible(false, 3);
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignBottom(0.0D));
        // This is the span between the two 4-wide side pieces: a getWidth2() of 80 gives 72, used
        // for a 9-deep back strip and then a 4-deep front strip.
        shadingrenderer.frontStack.setWidth(getWidth2() - 4D - 4D);
        shadingrenderer.frontStack.setDepth(9D);
        shadingrenderer.frontStack.setFlags(false, true, true, true, false, false);
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignLeft(4D).alignBack(0.0D).alignBottom(0.0D));
        shadingrenderer.frontStack.setDepth(4D);
        shadingrenderer.frontStack.setFlags(true, false, true, true, false, false);
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignLeft(4D).alignFront(0.0D).alignBottom(0.0D));
        // Each of the two reversed boxes is half the width less 6, and as deep as the 4 front and
        // 9 back strips leave. With width 80 and getHeight3() 60, each is 34 wide and 47 deep,
        // placed 4 in from left and right, so a 4-unit gap stays between them.
        shadingrenderer.frontStack.setWidth(getWidth2() / 2D - 6D);
        shadingrenderer.frontStack.setReversed(true);
        shadingrenderer.frontStack.setDepth((getHeight3() - 4D) - 9D);
        shadingrenderer.frontStack.setHeight(d - 1.0D);
        shadingrenderer.frontStack.setFlags(true, true, false, true, true, true);
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignBottom(0.0D).alignFront(4D).alignLeft(4D));
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignBottom(0.0D).alignFront(4D).alignRight(4D));
        shadingrenderer.frontStack.setReversed(false);
        // This box is 1 wider and 1 deeper than the pieces it covers, shifted 0.5 outward by
        // aligning at 3.5, and raised 1 so its top reaches d; with the numbers above it is 73 wide
        // and 48 deep.
        shadingrenderer.frontStack.setWidth(getWidth2() - 4D - 4D + 1.0D);
        shadingrenderer.frontStack.setDepth(shadingrenderer.frontStack.getDepth() + 1.0D);
        shadingrenderer.frontStack.render(matrixstack.duplicate().alignBottom(1.0D).alignFront(3.5D).alignLeft(3.5D));
        if (noBattery) {
            return;
        }
        AppServices.ItemLoader modellusher = AppServices.dialogs;
        MeshData knob = modellusher.load("KitchenBatterySinkKnob");
        MeshData spout = modellusher.load("KitchenBatterySinkSpout");
        matrixstack.setShape(shadingrenderer.hullStack);
        shadingrenderer.hullStack.setData(spout);
        shadingrenderer.hullStack.setHeight(36D);
        shadingrenderer.hullStack.setIndex(getColor(1), 0);
        // The spout sits near the back, lowered by its own height, and is turned -45 degrees about
        // a pivot taken from the mesh's current width and depth.
        shadingrenderer.hullStack.draw(matrixstack.duplicate().alignBack(2D).alignBottom(-36D).translate(0.59999999999999998D, 0.0D, 0.0D).rotateAroundY(-45D, shadingrenderer.hullStack.getWidth() / 2D - 2D, shadingrenderer.hullStack.getDepth() / 2D - 2D));
        shadingrenderer.hullStack.setData(knob);
        MeshModel polymesh = shadingrenderer.hullStack;
        // d1 is read after the knob data is set; if it still holds 36 and the spout's size Y is
        // 18, the factor is 2, so a knob with size Y 5 gets height 10.
        double d1 = polymesh.getHeight();
        double d2 = spout.getSizeY();
        double d3 = d1;
        double d4 = knob.getSizeY();
        // scale the knob in proportion to the spout
        polymesh.setHeight(d3 / d2 * d4);
        shadingrenderer.hullStack.setIndex(getColor(1), 0);
        shadingrenderer.hullStack.draw(matrixstack.duplicate().alignBack(2D).alignBottom(-14D).translate(shadingrenderer.hullStack.getWidth() / 2D + 0.10000000000000001D, 0.0D, 0.65000000000000002D));
    }

    @Override
    protected void drawShape(RenderStyle renderstyle) {
        // The outer rectangle is drawn twice with the same corners, once with the last flag true
        // and once false, then closed.
        addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 2D, true);
        addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 2D, false);
        finishAll();
        // The inner outline is built in two halves meeting at x fraction 0.5, and each half is
        // followed by a band 7 units to its side of that line.
        addSquare(setPoint(tempPoint, 4D, 0.0D, 0.0D, -4D, 0.0D, 1.0D), setPoint(tempPoint2, -2D, 0.0D, 0.5D, -4D, 0.0D, 1.0D), setPoint(tempPoint3, -2D, 0.0D, 0.5D, 9D, 0.0D, 0.0D), setPoint(tempPoint4, 4D, 0.0D, 0.0D, 9D, 0.0D, 0.0D), 2D, false);
        finishAll();
        addBand(setPoint(tempPoint, -7D, 0.0D, 0.5D, 0.0D, 0.0D, 0.5D), 3D, false);
        addSquare(setPoint(tempPoint, 2D, 0.0D, 0.5D, -4D, 0.0D, 1.0D), setPoint(tempPoint2, -4D, 0.0D, 1.0D, -4D, 0.0D, 1.0D), setPoint(tempPoint3, -4D, 0.0D, 1.0D, 9D, 0.0D, 0.0D), setPoint(tempPoint4, 2D, 0.0D, 0.5D, 9D, 0.0D, 0.0D), 2D, false);
        finishAll();
        addBand(setPoint(tempPoint, 7D, 0.0D, 0.5D, 0.0D, 0.0D, 0.5D), 3D, false);
        if (!noBattery) {
            // The same four anchors are traced twice, first as a shape with colour index 1, then
            // as a plain path from the points already set.
            startShapeWithColor(setPoint(tempPoint, -0.80000000000000004D, 0.0D, 0.5D, 3.2000000000000002D, 0.0D, 0.0D), true, 1);
            moveTo(setPoint(tempPoint2, 0.80000000000000004D, 0.0D, 0.5D, 4.7999999999999998D, 0.0D, 0.0D));
            moveTo(setPoint(tempPoint3, -14.2D, 0.0D, 0.5D, 19.800000000000001D, 0.0D, 0.0D));
            moveTo(setPoint(tempPoint4, -15.800000000000001D, 0.0D, 0.5D, 18.199999999999999D, 0.0D, 0.0D));
            finishAll();
            startPoint(tempPoint);
            moveTo(tempPoint2);
            moveTo(tempPoint3);
            moveTo(tempPoint4);
            finishAll();
        }
    }
}
