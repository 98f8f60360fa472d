/*
 * Describes a bed for both the 3D view and the flat plan. writeStyle builds the 3D model by
 * reusing the renderer's shared frontStack box for the mattress and frame parts. Between render
 * calls it changes that box's size, visible faces and colour, then draws one or two pillow models
 * from hullStack. drawShape draws the same parts in plan and picks one or two pillows with the
 * same width < 120 test. getName and getCount2 expose three colour slots, and the min/max getters
 * bound the size.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.AppServices;
import app.render.AppServices.Labels;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import pl.logic.houseplancreator.R;

public class Bed extends Furniture {

    public Bed(int index) {
        super(index);
    }

    /**
     * The default vertical span runs from 0 to 40, the same 40 that writeStyle adds to elevation
     * for the first mattress slab.
     */
    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 40;
    }

    @Override
    public void writeStyle(ShadingRenderer shadingRenderer, MatrixStack matrixStack, double elevation) {
        //materac
        shadingRenderer.frontStack.setWidth(getWidth2());
        // Sizes set on the shared frontStack carry over between render calls, so each later part
        // sets only what differs. The first slab renders with height 40 + elevation and depth 5,
        // aligned to the back.
        shadingRenderer.frontStack.setHeight(elevation);
        shadingRenderer.frontStack.setHeight(40 + elevation);
        shadingRenderer.frontStack.setDepth(5);
        shadingRenderer.frontStack.render(matrixStack.duplicate().alignBack(0).alignTop(0));
        // The front slab keeps width and depth 5 from the back slab and changes only its height,
        // to elevation - 5.
        shadingRenderer.frontStack.setHeight(elevation - 5);
        shadingRenderer.frontStack.render(matrixStack.duplicate().alignFront(0).alignTop(0));
        //rama
        shadingRenderer.frontStack.setHeight(10);
        // The frame is 10 high and spans the length between the two 5-deep end slabs: a
        // getHeight3() of 200 gives 190, and alignFront(5) starts it right behind the front slab.
        shadingRenderer.frontStack.setDepth(getHeight3() - 5 - 5);
        // Faces 0 and 1 are hidden only for this frame render and shown again before the next one,
        // because face visibility also persists on frontStack.
        shadingRenderer.frontStack.setFaceVisible(false, 0);
        shadingRenderer.frontStack.setFaceVisible(false, 1);
        shadingRenderer.frontStack.render(matrixStack.duplicate().alignFront(5).alignBottom(20));
        shadingRenderer.frontStack.setFaceVisible(true, 0);
        shadingRenderer.frontStack.setFaceVisible(true, 1);
        // The lower box renders with face 5 hidden and with the packed colour from slot 2.
        shadingRenderer.frontStack.setFaceVisible(false, 5);
        shadingRenderer.frontStack.setPackedColor(getColor(2));
        shadingRenderer.frontStack.setHeight(20);
        // The lower box is inset 5 on each side, so a width of 160 gives 150. It sits at bottom 0
        // with height 20, right under the frame placed by alignBottom(20).
        shadingRenderer.frontStack.setWidth(getWidth2() - 5 - 5);
        shadingRenderer.frontStack.render(matrixStack.duplicate().alignFront(5).alignBottom(0));
        //poduszki
        matrixStack.setShape(shadingRenderer.hullStack);
        // hullStack is shared, so it is reset before the pillow data and sizes are set, keeping
        // values from another piece out of the model.
        shadingRenderer.hullStack.reset();
        shadingRenderer.hullStack.setData(AppServices.dialogs.load("GeneralPillow"));
        shadingRenderer.hullStack.setHeight(10);
        shadingRenderer.hullStack.setDepth(30);
        // Pillow colour comes from slot 1, the slot getName labels as the pillow.
        shadingRenderer.hullStack.setIndex(getColor(1), 0);
        // A narrow bed gets one pillow inset 10 from each side: with getWidth2() of 90 it is 70
        // wide.
        if (width < 120) {
            shadingRenderer.hullStack.setWidth(getWidth2() - 10 - 10);
            shadingRenderer.hullStack.draw(matrixStack.duplicate().alignBack(10).alignLeft(10).alignBottom(-10));
        }
        else {
            // Two pillows share the width minus a 10 margin at each side and a 5 gap in the
            // middle. For 160 that is (160 - 25) / 2 = 67.5 each, one aligned 10 from the left and
            // one 10 from the right.
            shadingRenderer.hullStack.setWidth((getWidth2() - 10 - 10 - 2.5 - 2.5) / 2);
            shadingRenderer.hullStack.draw(matrixStack.duplicate().alignBack(10).alignLeft(10).alignBottom(-10));
            shadingRenderer.hullStack.draw(matrixStack.duplicate().alignBack(10).alignRight(10).alignBottom(-10));
        }
    }

    @Override
    public double computeExtent() {
        return 31;
    }

    /**
     * Plan view in three groups, each closed by finishAll: mattress strips and inner area, then
     * the frame lines and outer outline, then the pillows.
     */
    @Override
    protected void drawShape(RenderStyle colorScheme) {
        //przęsło materaca
        addSquare(setPoint(tempPoint, 0, 0, 0, 5, 0, 0),
                setPoint(tempPoint2, 0, 0, 1, 5, 0, 0),
                leftPoint, topPoint, 0, true);
        addSquare(rightPoint, bottomPoint,
                setPoint(tempPoint, 0, 0, 1, -5, 0, 1),
                setPoint(tempPoint2, 0, 0, 0, -5, 0, 1), 0, true);
        addSquare(setPoint(tempPoint, 0, 0, 0, -5, 0, 1),
                setPoint(tempPoint2, 5, 0, 0, -5, 0, 1),
                setPoint(tempPoint3, 5, 0, 0, 5, 0, 0),
                setPoint(tempPoint4, 0, 0, 0, 5, 0, 0), 0, true);
        addSquare(setPoint(tempPoint, -5, 0, 1, -5, 0, 1),
                setPoint(tempPoint2, 0, 0, 1, -5, 0, 1),
                setPoint(tempPoint3, 0, 0, 1, 5, 0, 0),
                setPoint(tempPoint4, -5, 0, 1, 5, 0, 0), 0, true);
        // The inner mattress area uses the styled call with colour slot 2.
        addSquareStyled(setPoint(tempPoint, 5, 0, 0, -5, 0, 1),
                setPoint(tempPoint2, -5, 0, 1, -5, 0, 1),
                setPoint(tempPoint3, -5, 0, 1, 5, 0, 0),
                setPoint(tempPoint4, 5, 0, 0, 5, 0, 0), 0, true, 2);
        //przęsło ramy
        startPoint(tempPoint);
        // These four calls reuse tempPoint to tempPoint4 exactly as the styled square above left
        // them, tracing the two inner side edges at offsets 5 and -5. Setting any of those points
        // in between would move these lines.
        moveTo(tempPoint4);
        startPoint(tempPoint2);
        moveTo(tempPoint3);
        // The next two lines go from fraction 0 to 1 at offsets -5 and 5, where the end strips
        // meet the inner area.
        startPoint(setPoint(tempPoint, 0, 0, 0, -5, 0, 1));
        moveTo(setPoint(tempPoint2, 0, 0, 1, -5, 0, 1));
        startPoint(setPoint(tempPoint, 0, 0, 0, 5, 0, 0));
        moveTo(setPoint(tempPoint2, 0, 0, 1, 5, 0, 0));
        // The outline uses the four corner points with false, and finishAll then closes the
        // mattress and frame group before the pillows start.
        addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 0, false);
        finishAll();
        //przęsło poduszek
        if (width < 120) {
            // Each pillow is added styled with colour slot 1, then unstyled with the same four
            // points. Here one pillow spans from 10 in on one side to 10 in on the other.
            addSquareStyled(setPoint(tempPoint, 10, 0, 0, 40, 0, 0),
                    setPoint(tempPoint2, -10, 0, 1, 40, 0, 0),
                    setPoint(tempPoint3, -10, 0, 1, 10, 0, 0),
                    setPoint(tempPoint4, 10, 0, 0, 10, 0, 0), 3, true, 1);
            addSquare(setPoint(tempPoint, 10, 0, 0, 40, 0, 0),
                    setPoint(tempPoint2, -10, 0, 1, 40, 0, 0),
                    setPoint(tempPoint3, -10, 0, 1, 10, 0, 0),
                    setPoint(tempPoint4, 10, 0, 0, 10, 0, 0), 3, false);
            finishAll();
        }
        else {
            // The left pillow runs from 10 past the left side to 2.5 short of the middle. The one
            // from 127 runs from 2.5 past the middle to 10 short of the right, leaving the same 5
            // gap as writeStyle.
            addSquareStyled(setPoint(tempPoint, 10, 0, 0, 40, 0, 0),
                    setPoint(tempPoint2, -2.5, 0, .5, 40, 0, 0),
                    setPoint(tempPoint3, -2.5, 0, .5, 10, 0, 0),
                    setPoint(tempPoint4, 10, 0, 0, 10, 0, 0), 3, true, 1);
            addSquare(setPoint(tempPoint, 10, 0, 0, 40, 0, 0),
                    setPoint(tempPoint2, -2.5, 0, .5, 40, 0, 0),
                    setPoint(tempPoint3, -2.5, 0, .5, 10, 0, 0),
                    setPoint(tempPoint4, 10, 0, 0, 10, 0, 0), 3, false);
            finishAll();
            addSquareStyled(setPoint(tempPoint, 2.5, 0, .5, 40, 0, 0),
                    setPoint(tempPoint2, -10, 0, 1, 40, 0, 0),
                    setPoint(tempPoint3, -10, 0, 1, 10, 0, 0),
                    setPoint(tempPoint4, 2.5, 0, .5, 10, 0, 0), 3, true, 1);
            addSquare(setPoint(tempPoint, 2.5, 0, .5, 40, 0, 0),
                    setPoint(tempPoint2, -10, 0, 1, 40, 0, 0),
                    setPoint(tempPoint3, -10, 0, 1, 10, 0, 0),
                    setPoint(tempPoint4, 2.5, 0, .5, 10, 0, 0), 3, false);
            finishAll();
        }
    }

    @Override
    public String getName(int index) {
        // Slot 0 is the frame, 1 the pillow and 2 the mattress. Any index outside 0 to 2 returns
        // null.
        switch (index) {
            case 0:
                return Labels.getString(R.string.command_stuff_bed_frame);
            case 1:
                return Labels.getString(R.string.command_stuff_bed_pillow);
            case 2:
                return Labels.getString(R.string.command_stuff_bed_matress);
            default:
                return null;
        }
    }

    @Override
    public int getCount2() {
        return 3;
    }

    /**
     * Width is allowed from 40 to 400 and height from 90 to 350.
     */
    @Override
    public double getMinWidth() {
        return 40;
    }

    @Override
    public double getMaxWidth() {
        return 400;
    }

    @Override
    public double getMinHeight() {
        return 90;
    }

    @Override
    public double getMaxHeight() {
        return 350;
    }

}
