/*
 * Bed2 supplies fixed size limits and a default height range for a SpiralGearLevel shape. It
 * builds its 3D mesh by stacking contours on the renderer's shared contourStack and draws its plan
 * outline with spokes and a band. Both writeStyle and drawShape read the first stored coordinate
 * as the edge offset, so at least one coordinate must exist before either is called.
 */
package app.chart.shape;

import app.core.BoundedPath;
import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

class Bed2
extends SpiralGearLevel
{
    Bed2(int id)
    {
        super(id);
    }

    protected double getInnerLimit()
    {
        // Twenty units less than the current width, so the minimum width of 60 gives 40.
        return width - 20;
    }

    public double defaultBottom()
    {
        return 0;
    }

    protected double getHalfHeight()
    {
        return 20;
    }

    /**
     * @return a default maximum object height
     */
    public double defaultTop()
    {
        return 25;
    }

    @Override
    public void writeStyle(ShadingRenderer surface, MatrixStack stack, double zeroHeight)
    {
    	// The contour stack is shared renderer state, so every contour added below belongs to the
    	// first mesh until drawMesh and reset are called.
    	stack.setShape(surface.contourStack);
        double halfWidth = width * .5;
        double halfHeight = height * .5;
        double edgeOffset = coords.get(0);
        // The first and last contours are single points at a quarter of the half width and half
        // height toward the negative side. The frames between them step their third and fourth
        // arguments from 0,5 through 4,2 and 5,1 to 5.5,.5.
        BoundedPath contour = surface.contourStack.addContour(-zeroHeight * .5, 0, 10);
        final double centerOffsetX = -halfWidth * .25;
        final double centerOffsetZ = -halfHeight * .25;
        contour.lineTo(centerOffsetX, centerOffsetZ, null);
        contour = surface.contourStack.addContour(-zeroHeight * .5, 10, 20);
        drawRoundedFrame(contour, halfWidth, halfHeight, 0, 5, edgeOffset);
        contour = surface.contourStack.addContour(zeroHeight * .5, 20, 30);
        drawRoundedFrame(contour, halfWidth, halfHeight, 0,  5, edgeOffset);
        contour = surface.contourStack.addContour(zeroHeight * .5, 30, 30);
        drawRoundedFrame(contour, halfWidth, halfHeight, 4,  2, edgeOffset);
        // When zeroHeight is above 20 the height is -zeroHeight/2 + 10, so zeroHeight 40 gives
        // -10; at 20 or less it is 0.
        contour = surface.contourStack.addContour(zeroHeight > 20 ? -zeroHeight * .5 +10 : 0, 30, 30);
        drawRoundedFrame(contour, halfWidth, halfHeight, 5,  1, edgeOffset);
        contour = surface.contourStack.addContour(zeroHeight > 20 ? -zeroHeight * .5 +10 : 0, 30, 30);
        drawRoundedFrame(contour, halfWidth, halfHeight, 5.5,  .5, edgeOffset);
        contour = surface.contourStack.addContour(zeroHeight > 20 ? -zeroHeight * .5 +10 : 0, 30, 30);
        contour.lineTo(centerOffsetX, centerOffsetZ, null);
        surface.contourStack.drawMesh(stack.duplicate());
        surface.contourStack.reset();
        // After the reset, the second mesh is built with capped ends and its own packed colour.
        surface.contourStack.setCapEnds(true);
        surface.contourStack.setPackedColor(0xf0f0ff);
        // This is half of what remains below 200. With zeroHeight 100, val is 50, the two frames
        // sit at -50 and 50, and the mesh is aligned 100 down. A zeroHeight above 200 makes val
        // negative and skips this part.
        double val = (200 - zeroHeight) *.5;
        if(val < 0)
        {
            return;
        }
        drawRoundedFrame(surface.contourStack.addContour(-val, 0, 0),
            halfWidth, halfHeight, 2, 3.5, edgeOffset);
        drawRoundedFrame(surface.contourStack.addContour(val, 0, 0),
            halfWidth, halfHeight, 2, 3.5, edgeOffset);
        surface.contourStack.drawMesh(stack.duplicate().alignBottom(-val*2));
        // The same two contours are drawn a second time with the stack reversed and its normals
        // flipped.
        surface.contourStack.setReversed(true);
        surface.contourStack.setFlipNormals(true);
        surface.contourStack.drawMesh(stack.duplicate().alignBottom(-val*2));
    }


    public double computeExtent()
    {
        return 8;
    }

    @Override
    protected void drawShape(RenderStyle map)
    {
        double edgeOffset = coords.get(0);
        // Three spoke passes share the edge offset; only the first passes true as its last
        // argument. The band is then placed at point 15,15 with 3 as its size argument.
        drawSpokes(0, 5, edgeOffset, true);
        drawSpokes(0, 5, edgeOffset, false);
        drawSpokes(4, 2, edgeOffset, false);
        addBand(setPoint(tempPoint, 15, 0, 0, 15, 0, 0), 3, false);
    }

    /**
     *  Get default minimum width
     */
    public double getMinWidth()
    {
        return 60;
    }

    /**
     *  Get default minimum height
     */
    public double getMinHeight()
    {
        return 60;
    }

    /**
     *  Get default maximum width
     */
    public double getMaxWidth()
    {
        return 200;
    }

    /**
     *  Get default maximum height
     */
    public double getMaxHeight()
    {
        return 200;
    }

}
