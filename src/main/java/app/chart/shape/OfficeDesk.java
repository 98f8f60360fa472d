/*
 * Builds a desk in two colour slots: index 0 is the top and the corner pieces, and index 1 is the
 * legs and tubes. `writeStyle` draws two leg meshes, four corner meshes with mirror modifiers
 * added between draws, a top slab with four border pieces, and two tubes when `baseY` exceeds 62.
 * The plan view is two nested squares inset by 5. The desk has fixed minimum and limit sizes.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.MeshModel;
import app.render.mesh.ShadingRenderer;
import pl.logic.houseplancreator.R;

public class OfficeDesk extends Furniture {
    public OfficeDesk(int mi) {
        super(mi);
    }

    @Override
    public double defaultBottom() {
        return 0.0;
    }

    @Override
    public double defaultTop() {
        return 75.0;
    }

    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    public void writeStyle(ShadingRenderer dst, MatrixStack transform, double baseY) {
        transform.setShape(dst.hullStack);
        final MeshData data = AppServices.dialogs.load("OfficeDeskLeg");
        dst.hullStack.setData(data);
        dst.hullStack.setIndex(getColor(1),0);
        // The leg mesh scales to the top height minus 2, capped at 60; baseY 75 gives 60 and baseY
        // 50 gives 48.
        dst.hullStack.scaleUniform(Math.min(60.0,baseY-2.0));
        dst.hullStack.draw(transform.duplicate().alignLeft(10.0).alignTop(0.0));
        dst.hullStack.draw(transform.duplicate().alignRight(10.0).alignTop(0.0));

        final MeshData data2 = AppServices.dialogs.load("OfficeDeskCorner");
        dst.hullStack.setData(data2);
        dst.hullStack.setWidth(5.0);
        dst.hullStack.setHeight(2.0);
        dst.hullStack.setDepth(5.0);
        dst.hullStack.setIndex(getColor(0),0);

        // The corner draws alternate with modifier calls, so each later corner is drawn after one
        // more call. Reordering the draws or the modifier calls changes which corner is mirrored.
        MeshModel.MeshTransform ctm = MeshModel.MeshTransform.mirrorZ;
        dst.hullStack.draw(transform.duplicate().alignRight(0.0).alignFront(0.0).alignBottom(0.0));
        dst.hullStack.addModifier(ctm);
        dst.hullStack.draw(transform.duplicate().alignRight(0.0).alignBack(0.0).alignBottom(0.0));
        ctm = MeshModel.MeshTransform.mirrorX;
        dst.hullStack.addModifier(ctm);
        dst.hullStack.draw(transform.duplicate().alignLeft(0.0).alignFront(0.0).alignBottom(0.0));
        ctm = MeshModel.MeshTransform.mirrorZ;
        dst.hullStack.appendModifier(ctm);
        dst.hullStack.draw(transform.duplicate().alignLeft(0.0).alignBack(0.0).alignBottom(0.0));

        transform.setShape(dst.frontStack);
        dst.frontStack.setPairFlags(false,true,false);
        dst.frontStack.setPackedColor(getColor(0));
        // The centre slab leaves 5 on every side; width 120 gives 110.
        dst.frontStack.setWidth(getWidth2()-5.0-5.0);
        dst.frontStack.setHeight(2.0);
        dst.frontStack.setDepth(getHeight3()-5.0-5.0);
        dst.frontStack.render(transform.duplicate().alignBottom(0.0));
        // Each `setFlags` call configures the next render, so it must stay between the pieces it
        // separates.
        dst.frontStack.setFlags(false,false,true,true,true,false);

        // Depth is still the inner depth set earlier, so the left and right borders fill only the
        // span between the front and back borders.
        dst.frontStack.setWidth(5.0);
        dst.frontStack.render(transform.duplicate().alignBottom(0.0).alignLeft(0.0));
        dst.frontStack.setFlags(false,false,true,true,false,true);
        dst.frontStack.render(transform.duplicate().alignBottom(0.0).alignRight(0.0));
        dst.frontStack.setFlags(true,false,true,true,false,false);

        // The front and back borders span the inner width at depth 5, closing the frame around the
        // slab.
        dst.frontStack.setWidth(getWidth2()-5.0-5.0);
        dst.frontStack.setDepth(5.0);
        dst.frontStack.render(transform.duplicate().alignBottom(0.0).alignFront(0.0));
        dst.frontStack.setFlags(false,true,true,true,false,false);
        dst.frontStack.render(transform.duplicate().alignBottom(0.0).alignBack(0.0));

        // Tubes appear only above 62. Their height is baseY minus 12, capped at 65, so baseY 75
        // gives 63.
        if( baseY>62.0) {
            transform.setShape(dst.tubeStack);
            dst.tubeStack.setPackedColor(getColor(1));
            dst.tubeStack.setHeight(Math.min(65.0,baseY-2.0-10.0));
            dst.tubeStack.setWidth(3.0);
            dst.tubeStack.setDepth(3.0);
            dst.tubeStack.setSegments(13);
            dst.tubeStack.setFaceVisible(false,0);
            dst.tubeStack.render(transform.duplicate().alignBottom(2.0).alignLeft(10.65));
            dst.tubeStack.render(transform.duplicate().alignBottom(2.0).alignRight(10.65));
        }
    }

    @Override
    protected void drawShape(RenderStyle style) {
        addSquare(rightPoint,bottomPoint,leftPoint,topPoint,5.0,true);
        addSquare(rightPoint,bottomPoint,leftPoint,topPoint,5.0,false);
        finishAll();
    }

    @Override
    public String getName(int index) {
        // Any index other than 0 gets the leg label, matching the two slots from `getCount2`.
        return AppServices.Labels.getString(index==0 ? R.string.command_stuff_office_desk_top : R.string.command_stuff_office_desk_leg);
    }

    @Override
    public double getLimitX() { return 60.0+5.0+5.0+56.0; }
    @Override
    public double getMinHeight() { return 40.0; }
    @Override
    public double getMinWidth()  { return 60.0; }
    @Override
    public double computeExtent() { return 60.0; }
}
