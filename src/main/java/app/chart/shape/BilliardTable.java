/*
 * Builds a billiard table as furniture. writeStyle assembles the 3D model from six named meshes
 * loaded through AppServices, and drawShape draws the plan view. The corner mesh is scaled to the
 * requested height first. Every other part takes its size from the ratio of that drawn height to
 * the corner mesh's own Y size, so all parts share one scale. All parts are drawn through the
 * renderer's single hullStack, whose data, size, colour slots and mirror modifiers change between
 * draws, so the order of steps matters.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.MeshModel;
import app.render.mesh.MeshModel.MeshTransform;
import app.render.mesh.ShadingRenderer;
import pl.logic.houseplancreator.R;

public class BilliardTable
extends Furniture
{
    public BilliardTable(int id)
    {
        super(id);
    }

    /**
     * @return a default minimum object bottom
     */
    public double defaultBottom()
    {
        return 0;
    }

    /**
     * @return a default maximum object height
     */
    public double defaultTop()
    {
        return 86.36;
    }

    public void writeStyle(ShadingRenderer surface, MatrixStack stack, double zeroHeight)
    {
        AppServices.ItemLoader loader = AppServices.dialogs;
        MeshData corner = loader.load("LivingBilliardCorner");
        MeshData side = loader.load("LivingBilliardLeft");
        MeshData frontBack = loader.load("LivingBilliardRight");
        MeshData bottom = loader.load("LivingBilliardBottomPocket");
        MeshData bottomPlate = loader.load("LivingBilliardBottom");
        MeshData table = loader.load("LivingBilliardCenter");

        MeshModel hull = surface.hullStack;
        stack.setShape(hull);

        // Left corner
        hull.setData(corner);
        // Everything that follows depends on the corner's drawn width, depth and height, which are
        // read back from hull below.
        hull.scaleUniform(zeroHeight);
        // Colours 0 and 1 go into mesh-specific slots; the slot numbers differ from one mesh to
        // the next.
        hull.setIndex(getColor(0), 1);
        hull.setIndex(getColor(1), 4);
        hull.draw(stack.duplicate().alignLeft(0).alignFront(0).alignBottom(0));
        double cornerWidth = hull.getWidth();
        // Right corner
        double yOffset2 = hull.getDepth();
        double width2 = hull.getHeight();
        // The same corner is drawn again at the other three corners by changing the mirror
        // modifiers between draws.
        hull.addModifier(MeshTransform.mirrorX);
        hull.draw(stack.duplicate().alignRight(0).alignFront(0).alignBottom(0));
        hull.addModifier(MeshTransform.mirrorZ);
        hull.draw(stack.duplicate().alignLeft(0).alignBack(0).alignBottom(0));
        hull.addModifier(MeshTransform.mirrorX);
        hull.appendModifier(MeshTransform.mirrorZ);
        hull.draw(stack.duplicate().alignRight(0).alignBack(0).alignBottom(0));

        // Left/right side
        float val = (float)(width2 / corner.getSizeY() * side.getSizeY());
        hull.setData(side);
        hull.setWidth(val * side.getScaleX());
        hull.setHeight(val);
        hull.setDepth(val * side.getScaleZ());
        hull.setIndex(getColor(0), 1);
        hull.setIndex(getColor(1), 3);
        hull.draw(stack.duplicate().alignLeft(0)
            .alignBottom(.00441 / side.getSizeY() * val));
        double yOffset = hull.getDepth();
        double width = hull.getWidth();
        // Right side
        hull.setData(frontBack);
        hull.setWidth(val * frontBack.getScaleX());
        hull.setHeight(val);
        // This piece spans the table depth minus the two corner depths.
        hull.setDepth(getHeight3() - yOffset2 * 2);
        hull.setIndex(getColor(0), 0);
        hull.setIndex(getColor(1), 1);
        hull.draw(stack.duplicate().alignRight(0)
            .alignBottom(.00441 / side.getSizeY() * val));
        double val2 = hull.getWidth();
        // Takes half of the depth left after both corners and the side piece. When that is zero or
        // negative, the front and back pieces are skipped.
        double workSpace = (getHeight3() - yOffset2 * 2 - yOffset) * .5;
        // Front/back side
        hull.setDepth(workSpace);
        if(hull.getDepth() > 0)
        {
            hull.addModifier(MeshTransform.mirrorX);
            // Front
            hull.draw(stack.duplicate().alignLeft(0).alignFront(yOffset2)
                .alignBottom(.00441 / side.getSizeY() * val));
            // Back
            hull.draw(stack.duplicate().alignLeft(0).alignBack(yOffset2)
                .alignBottom(.00441 / side.getSizeY() * val));
        }

        // Front/back corner
        val = (float)(width2 / corner.getSizeY() * bottom.getSizeY());
        hull.setData(bottom);
        hull.setWidth(val * bottom.getScaleX());
        hull.setHeight(val);
        hull.setDepth(val * bottom.getScaleZ());
        hull.setIndex(getColor(0), 1);
        hull.setIndex(getColor(1), 3);
        hull.draw(stack.duplicate().alignBottom(0).alignFront(0));
        double pocketWidth = hull.getWidth();
        yOffset = hull.getDepth();
        hull.addModifier(MeshTransform.mirrorZ);
        hull.draw(stack.duplicate().alignBottom(0).alignBack(0));

        // Bottom
        val = (float)(width2 / corner.getSizeY() * bottomPlate.getSizeY());
        hull.setData(bottomPlate);
        // Each bottom plate fills half the width left between the corners and the pocket. For
        // example, width 254, corner width 20 and pocket width 14 give (254 - 40 - 14) / 2 = 100.
        workSpace = (getWidth2() - cornerWidth * 2 - pocketWidth) * .5;
        hull.setWidth(workSpace);
        hull.setHeight(val);
        hull.setDepth(val * bottomPlate.getScaleZ());
        hull.setIndex(getColor(0), 0);
        hull.setIndex(getColor(1), 1);
        hull.draw(
            stack.duplicate().alignLeft(cornerWidth).
            alignBottom(.00441 / bottomPlate.getSizeY() * val).
            alignFront(0)
        );
        hull.draw(
            stack.duplicate().alignRight(cornerWidth).
            alignBottom(.00441 / bottomPlate.getSizeY() * val).
            alignFront(0)
        );
        // The mirror modifier is added before the back pair, so those two plates are mirrored in
        // depth.
        hull.addModifier(MeshTransform.mirrorZ);
        hull.draw(
            stack.duplicate().alignLeft(cornerWidth).
            alignBottom(.00441 / bottomPlate.getSizeY() * val).
            alignBack(0)
        );
        hull.draw(
            stack.duplicate().alignRight(cornerWidth).
            alignBottom(.00441 / bottomPlate.getSizeY() * val).
            alignBack(0)
        );

        // Table
        hull.setData(table);
        // The table surface fills the width inside both side pieces and the depth inside the two
        // pocket depths. It is skipped if either size is not positive.
        hull.setWidth(getWidth2() - width - val2);
        hull.setDepth(getHeight3() - yOffset * 2);
        if(hull.getWidth() > 0 && hull.getDepth() > 0)
        {
            val = (float)(table.getSizeY() * (width2 / corner.getSizeY()));
            hull.setHeight(val);
            hull.setIndex(getColor(0), 0);
            hull.setIndex(getColor(1), 1);
            hull.draw(
                stack.duplicate().
                alignBottom(.06674 / table.getSizeY() * val)
            );
        }
    }

    public double getMinWidth()
    {
        return 140;
    }

    public double getMinHeight()
    {
        return 80;
    }

    public double computeExtent()
    {
        return 15 * 2;
    }

    protected void drawShape(RenderStyle map)
    {
        // The plan uses a 15 unit inset, which is half of computeExtent.
        double undefined = 15;
        // First, draw the colored table
        addSquareStyled(rightPoint, bottomPoint, leftPoint, topPoint, undefined,
                  true, 0);
        addSquare(rightPoint, bottomPoint, leftPoint, topPoint, undefined,
                  false);
        finishAll();
        double undefined2 = undefined - 5;
        // Each point pairs an offset with a factor of 0, .5 or 1; positive offsets go with 0 and
        // negative ones with 1. Together these four points form a square 10 units in.
        setPoint(tempPoint, undefined2, 0, 0, undefined2, 0, 0);
        setPoint(tempPoint2, -undefined2, 0, 1, undefined2, 0, 0);
        setPoint(tempPoint3, -undefined2, 0, 1, -undefined2, 0, 1);
        setPoint(tempPoint4, undefined2, 0, 0, -undefined2, 0, 1);
        // The inner square is filled with colour 1, then drawn again as an outline.
        startShapeWithColor(tempPoint, true, 1);
        moveTo(tempPoint2);
        moveTo(tempPoint3);
        moveTo(tempPoint4);
        finishAll();
        startPoint(tempPoint);
        moveTo(tempPoint2);
        moveTo(tempPoint3);
        moveTo(tempPoint4);
        finishAll();
        // Draw inner borders
        double val = 1;
        double undefined3 = 13;
        // Six elements of size 6 sit at a 13 unit inset: the four corners, plus two points at
        // factor .5 along X, one on each Y side.
        addShapeElement(
            setPoint(tempPoint, undefined3, 0, 0, undefined3, 0, 0),
            6, true, -1, null);
        addShapeElement(
            setPoint(tempPoint, -undefined3, 0, 1, undefined3, 0, 0),
            6, true, -1, null);
        addShapeElement(
            setPoint(tempPoint, -undefined3, 0, 1, -undefined3, 0, 1),
            6, true, -1, null);
        addShapeElement(
            setPoint(tempPoint, undefined3, 0, 0, -undefined3, 0, 1),
            6, true, -1, null);
        addShapeElement(
            setPoint(tempPoint, 0, 0, .5, -undefined3, 0, 1),
            6, true, -1, null);
        addShapeElement(
            setPoint(tempPoint, 0, 0, .5, undefined3, 0, 0),
            6, true, -1, null);
        // A final outline is drawn one unit further out than the 13 unit elements, at 14.
        startPoint(setPoint(tempPoint, undefined3 + val, 0, 0,
            undefined3 + val, 0, 0));
        moveTo(setPoint(tempPoint2, -undefined3 - val, 0, 1, undefined3
            + val, 0, 0));
        moveTo(setPoint(tempPoint3, -undefined3 - val, 0, 1, -undefined3
            - val,
            0, 1));
        moveTo(setPoint(tempPoint4, undefined3 + val, 0, 0, -undefined3
            - val,
            0, 1));
        finishAll();
    }

    /**
     *  Name of N'th color
     */
    public String getName(int elem)
    {
        // Index 0 gives the body label; any other index gives the cloth label.
        return AppServices.Labels.getString(
            elem == 0 ? R.string.command_stuff_billiard_color_body
                     : R.string.command_stuff_billiard_color_cloth
        );
    }

    /**
     *  Number of colors
     */
    public int getCount2()
    {
        return 2;
    }
}
