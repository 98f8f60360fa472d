/*
 * Defines furniture pieces that sit in a wall opening and take their state from an `Opening`
 * model, including its top, bottom, mirror flags, leaf style and closed flag. Each subclass writes
 * its key point into the shared mutable `frame` through `computeFrame`. `buildElements` and
 * `frameFor` both call it before reading `frame`, so the point always reflects the current width
 * and height. `buildElements` sets `visible`, grows the opening's bounds and emits the plan
 * outline. The inner handler reports the mirrored frame point's x and y to vertex lists. The
 * static helpers build four-point clipper paths from segment pairs.
 */
package app.chart.shape;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;
import ui.renderer.TrailSegments;

public abstract class AbstractFurniture extends ShapePlot {
    /**
     * Built once per instance; it matches only the `Opening` this piece was built with.
     */
    public final FurnitureRenderer renderer;
    protected final Opening model;
    protected final Opening.Geometry context;

    /**
     * Shared scratch point that every `computeFrame` call overwrites, so a value read from it is
     * only valid until the next recompute.
     */
    protected final Anchor frame = new Anchor();
    /**
     * Stays true until `buildElements` runs; after that it reflects the last width check.
     */
    protected boolean visible = true;

    public AbstractFurniture(Opening model, Opening.Geometry context) {
        super(0);
        renderer = new FurnitureRenderer();
        this.model = model;
        this.context = context;
    }

    protected abstract Anchor computeFrame();

    public final class FurnitureRenderer extends BaseHandler {
        public FurnitureRenderer() {

        }

        @Override
        public boolean isCompatibleWith(Editable2 entity) {
            // Compares by identity, so another `Opening` with equal contents is not treated as
            // this piece's model.
            return entity == model;
        }

        @Override
        public void apply(Plan plan, Level level, Viewport viewport, lib.collections.CoordinateList vertexData) {
            // Recomputes the frame with the model's current mirror flags, then appends exactly two
            // values, x then y.
            Vector3 tmp = currentFrame();
            vertexData.add(tmp.originX);
            vertexData.add(tmp.originY);
        }
    }

    public static final class ArcFurniture extends AbstractFurniture {

        public ArcFurniture(Opening model, Opening.Geometry context) {
            super(model, context);
        }

        @Override
        protected Anchor computeFrame() {
            // The radius is capped at 5; heights of 10 or less use half the height, for example
            // height 8 gives 4.
            final double radius = (height > 10.0) ? 5.0 : height / 2.0;
            if( model.use2DSymbol ) {
                // The leaf length minus the two 5-unit ends is scaled by the sine of the fixed
                // angle, about 0.7071. For width 50, w2 is 40 and the offset is about 28.28,
                // giving about 33.28 for the first coordinate and radius plus 28.28 for the
                // fourth.
                final double w2 = width-10.0;
                final double sa = Math.sin(0.7853981633974483);
                return setPoint(frame,5.0+w2*sa,0.0,0.0,radius+w2*sa,0.0,0.0);
            } else
                return setPoint(frame,5.0,0.0,0.0,width-10.0+radius,0.0,0.0);
        }
    }

    // Shifts the midpoints of both segments by 0.02 and projects the ends of the leaf onto the second segment
    public static void addArcOutline(de.lighti.clipper.Path dst,double[] inAng,double[] ig,double width) {
        // A non-positive width leaves `dst` untouched.
        if( width<=0.0 )
            return;

        // (cos, sin) is the unit direction of the first segment and (sin, -cos) its normal; for
        // (0,0)-(10,0) that gives cos 1 and sin 0.
        final double dx = inAng[2]-inAng[0];
        final double dy = inAng[3]-inAng[1];
        final double len = Math.sqrt(dx*dx+dy*dy);
        final double cos = dx/len;
        final double sin = dy/len;

        final double x0 = (inAng[0]+inAng[2])/2.0 + 0.02*sin;
        final double y0 = (inAng[1]+inAng[3])/2.0 - 0.02*cos;
        final double rx = (ig[0]+ig[2])/2.0 - 0.02*sin;
        final double ry = (ig[1]+ig[3])/2.0 + 0.02*cos;
        // The two outer points lie `width` either side of the shifted midpoint, so the edge is
        // 2*width long. In the example, width 2 and midpoint (5,-0.02) give x1 = 3 and x2 = 7.
        final double x1 = x0-cos*width;
        final double y1 = y0-sin*width;
        final double x2 = x0+cos*width;
        final double y2 = y0+sin*width;

        dst.add(PolygonUtils.toPoint(x1,y1));
        dst.add(PolygonUtils.toPoint(x2,y2));
        // Each intersection result is added before the next call overwrites the shared array.
        // Adding x2's projection before x1's keeps the four points in ring order, so the outline
        // does not cross itself.
        final double[] workPt = new double[2];
        Geometry.intersectSegments(workPt,x2,y2,x2+sin,y2-cos,rx,ry,rx+ig[2]-ig[0],ry+ig[3]-ig[1],false,false,0.0);
        dst.add(PolygonUtils.toPoint(workPt[0],workPt[1]));
        Geometry.intersectSegments(workPt,x1,y1,x1+sin,y1-cos,rx,ry,rx+ig[2]-ig[0],ry+ig[3]-ig[1],false,false,0.0);
        dst.add(PolygonUtils.toPoint(workPt[0],workPt[1]));
    }

    public void buildShape(TrailSegments dst) {
        // Draws a chain from the first point through three more. The closing span from the last
        // point is added only when the model's bottom is above zero.
        int aid = dst.addPoint(0.0,0.0,0.0,0.0);
        int bid = dst.addY(0.0,1.0);

        dst.drawSpan(aid,bid);
        int cid = dst.addX(0.0,1.0);
        dst.drawSpan(bid,cid);
        int did = dst.addY(0.0,0.0);
        dst.drawSpan(cid,did);
        if( model.getBottom()>0.0 ) {
            dst.drawSpan(did,dst.addX(0.0,0.0));
        }
        dst.drawSegment(dst.addPoint(-13.0,1.0,0.0,0.5),3.0);
    }

    // Vertices building
    @Override
    protected void buildElements(RenderStyle style) {
        // Widths under 10 hide the piece and return before the bounds are touched.
        visible = width >= 10.0;
        if( !visible )
            return;

        final double radius = (height>10.0) ? 5.0 : height/2.0;

        // The frame must be current before its point is added to the opening's bounds and before
        // it is used below.
        computeFrame();
        context.bounds.includePoint(frame.getPoint());

        // `tempPoint` is reused for each call, so every point must be passed on before `tempPoint`
        // is set again.
        startPoint(setPoint(tempPoint,0.0,0.0,0.0,radius,0.0,0.0));
        moveTo(setPoint(tempPoint,0.0,0.0,1.0,radius,0.0,0.0));

        startPoint(setPoint(tempPoint,0.0,0.0,1.0,-radius,0.0,0.0));
        moveTo(setPoint(tempPoint,-5.0,0.0,1.0,-radius,0.0,0.0));
        moveTo(setPoint(tempPoint,-5.0,0.0,1.0,radius,0.0,0.0));

        startPoint(setPoint(tempPoint,0.0,0.0,0.0,-radius,0.0,0.0));
        moveTo(setPoint(tempPoint,5.0,0.0,0.0,-radius,0.0,0.0));
        moveTo(setPoint(tempPoint3,5.0,0.0,0.0,radius,0.0,0.0));

        // net is never negative. For width 23, d = 13 and net = sqrt(169-25) = 12. For width 12,
        // d*d-25 is negative and is clamped to 0, which keeps `Math.sqrt` from returning NaN.
        double d = width-10.0;
        double net = Math.sqrt(Math.max(0.0,d*d-25.0));
        if( model.use2DSymbol ) {
            moveTo(frame);

            // The XOR is true when exactly one axis is mirrored. In that case the arc starts from
            // `tempPoint2` with no `startPoint`; otherwise `tempPoint2` becomes the start and the
            // arc is drawn from `frame`.
            if (isReversedX() ^ isReversedY()) {
                Anchor tmp = setPoint(tempPoint2, -5.0, 0.0, 1.0, radius, 0.0, 0.0);
                addArc(tmp, width-10.0);
            } else {
                Anchor tmp = setPoint(tempPoint2, -5.0, 0.0, 1.0, radius, 0.0, 0.0);
                startPoint(tmp);
                addArc(frame, width-10.0);
            }
            // `tempPoint3` still holds the point set at the end of the third run, because only
            // `tempPoint` and `tempPoint2` have been reused since then.
            startPoint(tempPoint3);
            final double sa = Math.sin(0.7853981633974483);
            // With width 23 (net 12), the first point is about (8.54, 1.46) and the second adds
            // about 8.49 to both.
            moveTo(setPoint(tempPoint,5.0+5.0*sa,0.0,0.0,5.0*(1.0-sa),0.0,0.0));
            moveTo(setPoint(tempPoint,5.0+5.0*sa+sa*net,0.0,0.0,5.0*(1.0-sa)+sa*net,0.0,0.0));

        } else {
            moveTo(frame);

            Anchor tmp = setPoint(tempPoint,-5.0,0.0,1.0,(width-10.0)+radius,0.0,0.0);
            Anchor tmp2 = setPoint(tempPoint2,-5.0,0.0,1.0,radius,0.0,0.0);
            addLineTo(tmp,tmp2);

            tmp = setPoint(tempPoint,10.0,0.0,0.0,radius,0.0,0.0);
            tmp2 = setPoint(tempPoint2,10.0,0.0,0.0,net+radius,0.0,0.0);
            addLineSegment(tmp,tmp2);
        }
    }

    public final Vector3 currentFrame() {
        return frameFor(isReversedX(),isReversedY());
    }

    /**
     * `frame` is recomputed before each read, so the result follows the current size even when the
     * caller has changed it since the last build.
     */
    public final Vector3 frameFor(boolean rx,boolean ry) {
        computeFrame();
        return frame.computePoint(rx,ry);
    }

    public boolean isVisible() { return visible; }

    /**
     * Top and bottom come live from the model, while the defaults and inner height are fixed at
     * zero.
     */
    @Override
    public double getBottom() { return model.getBottom(); }
    @Override
    public double defaultBottom() { return 0.0; }
    @Override
    public double defaultTop() { return 0.0; }
    @Override
    protected double getInnerHeight() { return 0.0; }
    @Override
    public double getTop() { return model.getTop(); }
    /**
     * Mirroring follows the model's flags, which feed `currentFrame` and the arc choice in
     * `buildElements`.
     */
    @Override
    public boolean isReversedX() { return model.mirrorX; }
    @Override
    public boolean isReversedY() { return model.mirrorY; }

    public void drawOverlay(ShadingRenderer dst,MatrixStack transform,WallRenderer ops) {
        ops.drawCorners(false,getHeight3(),5.0,false,false,0.0,false);
        // The inner width drops two 5-unit borders and 1 more, so width 80 gives 69; the inner
        // height drops 6 from the model's span.
        ops.measureInner(
                width-5.0-5.0-1.0,model.getTop()-model.getBottom()-5.0-1.0,5.0,model.leafStyle);
        // The leaf turns 90 about the front stack's centre when the model is open and stays at 0
        // when it is closed.
        dst.frontStack.render(transform.duplicate().rotateAroundY(model.closed ? 0.0 : 90.0,
                        dst.frontStack.getWidth() / 2.0, dst.frontStack.getDepth() / 2.0)
                .alignTop(0.5));

        ops.drawInnerPanel(model.leafStyle);
        ops.drawHandle(dst,transform,5.0,false,false);
    }

    public void drawDimensions(de.lighti.clipper.Path dst,Vector2 dir,Vector2 dir2,double[] r1,double[] r2,Vector3 tmp) {
        // Adds the second range end-to-start, pushed 0.02 along `dir2`, then the first range
        // start-to-end, pushed the other way. The result is a closed four-point loop, and `tmp` is
        // overwritten as scratch.
        tmp.setXY(r2[2],r2[3]);
        tmp.addScaled(dir2,0.02);
        dst.add(PolygonUtils.toPoint(tmp.originX,tmp.originY));
        tmp.setXY(r2[0],r2[1]);
        tmp.addScaled(dir2,0.02);
        dst.add(PolygonUtils.toPoint(tmp.originX,tmp.originY));

        tmp.setXY(r1[0],r1[1]);
        tmp.addScaled(dir2,-0.02);
        dst.add(PolygonUtils.toPoint(tmp.originX,tmp.originY));
        tmp.setXY(r1[2],r1[3]);
        tmp.addScaled(dir2,-0.02);
        dst.add(PolygonUtils.toPoint(tmp.originX,tmp.originY));
    }
}
