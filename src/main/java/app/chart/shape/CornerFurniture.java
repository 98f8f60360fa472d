/*
 * Draws a two-leaf opening piece in which each leaf covers half the width less 10. `computeFrame`
 * places the frame at half width minus 10 plus the radius. `buildElements` first checks visibility
 * and extends the opening's bounds by that point, then draws the outline with paired line segments
 * at +10 and -10. `drawOverlay` draws one leaf, pops the transform, then draws the second leaf
 * with the opposite rotation and a flipped handle.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.floorplan.edge.Opening;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;

public class CornerFurniture extends AbstractFurniture {
    public CornerFurniture(Opening model, Opening.Geometry context) {
        super(model, context);
    }

    @Override
    protected void buildElements(RenderStyle style) {
        // Same visibility rule as the single-leaf piece: widths under 10 hide it and skip the
        // bounds update.
        visible = width >= 10.0;
        if( !visible )
            return;

        final double radius = (height>10.0) ? 5.0 : height/2.0;

        computeFrame();
        context.bounds.includePoint(frame.getPoint());

        startPoint(setPoint(tempPoint,0.0,0.0,0.0,-radius,0.0,0.0));
        moveTo(setPoint(tempPoint,5.0,0.0,0.0,-radius,0.0,0.0));

        moveTo(frame);
        // For width 60 and radius 5, each leaf reaches 60/2 - 10 + 5 = 25.
        Anchor tmp = setPoint(tempPoint,0.0,0.0,0.5,width/2.0-10.0+radius,0.0,0.0);
        Anchor tmp2 = setPoint(tempPoint2,0.0,0.0,0.5,radius,0.0,0.0);
        addLineTo(tmp,tmp2);
        tmp = setPoint(tempPoint,0.0,0.0,0.5,width/2.0-10.0+radius,0.0,0.0);
        tmp2 = setPoint(tempPoint2,-5.0,0.0,1.0,width/2.0-10.0+radius,0.0,0.0);
        addLineTo(tmp,tmp2);
        moveTo(setPoint(tempPoint,-5.0,0.0,1.0,-radius,0.0,0.0));
        moveTo(setPoint(tempPoint,0.0,0.0,1.0,-radius,0.0,0.0));
        // The square root is clamped at zero, then the radius is added back. Width 60 and radius 5
        // give sqrt(400-25) + 5, about 24.36; narrow widths give just the radius.
        double net = Math.sqrt(Math.max(0.0,Math.pow(width/2.0-10.0,2.0)-radius*radius))+radius;
        tmp = setPoint(tempPoint,0.0,0.0,0.0,radius,0.0,0.0);
        tmp2 = setPoint(tempPoint2,0.0,0.0,1.0,radius,0.0,0.0);
        addLineSegment(tmp,tmp2);
        tmp = setPoint(tempPoint,10.0,0.0,0.0,radius,0.0,0.0);
        tmp2 = setPoint(tempPoint2,10.0,0.0,0.0,net,0.0,0.0);
        addLineSegment(tmp,tmp2);

        // Mirrors the +10 segment on the opposite side so both leaves get the same mark.
        tmp = setPoint(tempPoint,-10.0,0.0,1.0,radius,0.0,0.0);
        tmp2 = setPoint(tempPoint2,-10.0,0.0,1.0,net,0.0,0.0);
        addLineSegment(tmp,tmp2);
    }

    @Override
    public void drawOverlay(ShadingRenderer dst,MatrixStack transform,WallRenderer ops) {
        ops.drawCorners(false,getHeight3(),5.0,false,false,0.0,false);
        // Each leaf's inner width is half of what remains after 11.5 is taken off, so width 60
        // gives 24.25.
        ops.measureInner(
                (width-5.0-5.0-1.5)/2.0,model.getTop()-model.getBottom()-5.0-1.0,5.0,model.leafStyle);
        dst.frontStack.render(transform.duplicate().alignLeft(5.5)
                .rotateAroundY(model.closed ? 0.0 : 90.0,dst.frontStack.getWidth()/2.0,2.5)
                .alignTop(0.5));
        ops.drawInnerPanel(model.leafStyle);
        ops.drawHandle(dst,transform,5.0,false,false);

        // The transform stack is popped between the leaves, so the second leaf is not placed
        // relative to the first.
        transform.pop();
        ops.measureInner(
                (width-5.0-5.0-1.5)/2.0,model.getTop()-model.getBottom()-5.0-1.0,5.0,model.leafStyle);
        // The second leaf is aligned right, turns -90 about the negated half width, and gets its
        // handle on the other side.
        dst.frontStack.render(transform.duplicate().alignRight(5.5)
                .rotateAroundY(model.closed ? 0.0 : -90.0,-dst.frontStack.getWidth()/2.0,2.5)
                .alignTop(0.5));
        ops.drawInnerPanel(model.leafStyle);
        ops.drawHandle(dst,transform,5.0,false,true);
    }


    @Override
    protected Anchor computeFrame() {
        final double radius = (height > 10.0) ? 5.0 : height / 2.0;
        return setPoint(frame,5.0,0.0,0.0,width/2.0-10.0+radius,0.0,0.0);
    }
}
