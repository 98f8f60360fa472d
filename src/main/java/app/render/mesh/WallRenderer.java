/*
 * Builds the reveal faces and frame parts of a wall opening. drawWall derives the opening's
 * geometry for a plan and level and measures how deep the opening is at its two ends. It renders
 * the reveal through the shared context.frontStack shape in up to two depth passes, choosing
 * target meshes by wallColor, then labels the line and door meshes and passes this renderer to
 * span.furniture.drawOverlay. drawCorners, drawHandle, measureInner and drawInnerPanel read the
 * context, wall, span, transform and depth fields that drawWall sets, and drawInnerPanel uses the
 * sizes that measureInner leaves behind. Size, flags and face visibility on frontStack carry over
 * from one render to the next.
 */
package app.render.mesh;

import android.opengl.Matrix;

import app.core.Geometry;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Wall;

public class WallRenderer {

    /**
     * Scratch matrices reused by every placement in drawWall.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] resultMatrix = new float[16];

    private ShadingRenderer context;
    /**
     * Reset for each pass of drawWall; duplicate() gives per-part placements without changing the
     * base one.
     */
    private MatrixStack transform = new MatrixStack();
    private Opening wall;

    /**
     * Margins around the inner panel, used by measureInner and drawInnerPanel.
     */
    public final double sideMargin = 12;
    public final double topMargin = 12;
    private final double bottomMargin = 12;
    private final double headerHeight = 30;
    /**
     * Geometry of the opening being drawn, set by drawWall and read by the part methods.
     */
    private Opening.Geometry span;
    /**
     * Panel interior left after the margins, set by measureInner and read by drawInnerPanel.
     */
    private double innerWidth, innerHeight;
    /**
     * Thinner and thicker of the opening's two end depths, set by drawWall.
     */
    private double minDepth, maxDepth;

    /**
     * Draws context.panel with two fixed colors in slots 0 and 1, offset by x and y on a copy of
     * the transform.
     */
    private void drawRect(double width, double height, double x, double y) {
        context.panel.setWidth(width);
        context.panel.setHeight(height);
        context.panel.setIndex(0xEEEEFF, 0);
        context.panel.setIndex(0xCCCCFF, 1);
        context.panel.render(transform.duplicate().translate(x, y, 0));
    }

    public static double[] unitArc() {
        // The whole half circle, from 0 to 1 of its width.
        return arcPoints(0, 1);
    }

    // Samples the half circle between the fractions p0 and p1 of its width as x/y pairs, leaving out the end points.
    public static double[] arcPoints(double p0, double p1) {
        // About 33 samples per full width and never fewer than 3; p0 0 and p1 1 give 33.
        double arc = p1 - p0;
        final int quality = 33;
        int angleIterations = Math.max((int) (quality * arc), 3);

        // Turns a width fraction into an angle fraction by inverting x = (1 - cos a) / 2, so 0,
        // 0.5 and 1 map to 0, 0.5 and 1.
        double a0 = Math.acos(1 - p0 * 2) / Math.PI;
        double a1 = Math.acos(1 - p1 * 2) / Math.PI;
        double aa = a1 - a0;
        int offs = 0;
        int divisions = angleIterations;
        // When the range reaches either end, the spacing or the start is shifted so that the
        // sample lands inside: for 0 to 1, divisions 34 and offs 1 give angles from pi/34 to
        // 33pi/34.
        if (a1 >= 0.9999) divisions++;
        if (a0 < 0.0001) offs = 1;

        double[] out = new double[angleIterations * 2];
        int pos = 0;
        for (int i = 0; i < angleIterations; i++) {
            double angle = (aa * (i + offs) / divisions + a0) * Math.PI;
            // x is rescaled so the range p0 to p1 spans 0 to 1; y is the circle's height, from 0
            // to 1.
            double x = (0.5 - Math.cos(angle) * 0.5 - p0) / arc;
            double y = Math.sin(angle);
            out[pos++] = x;
            out[pos++] = y;
        }
        return out;
    }

    public void drawWall(ShadingRenderer context, Node node, Opening opening, Plan plan, Level level, float[] matrix, FloorplanMesh.Mesh meshLine, FloorplanMesh.Mesh meshDoor1, FloorplanMesh.Mesh meshFrame1, FloorplanMesh.Mesh meshFrame2, FloorplanMesh.Mesh meshFrameB1, FloorplanMesh.Mesh meshFrameB2, FloorplanMesh.Mesh meshOpeningInA, FloorplanMesh.Mesh meshOpeningInB, FloorplanMesh.Mesh meshOpeningOutA, FloorplanMesh.Mesh meshOpeningOutB) {

        // Nothing, not even the labels, is drawn when the opening has no geometry on this level.
        span = opening.getGeometry(plan, level);
        if (span.isEmpty()) return;

        // Kept in fields because the part methods read them.
        this.context = context;
        this.wall = opening;
        double direction = node.getRotation();
        double scale = node.getDepth();

        // offs shifts every placement along x; it comes from the node's rotation and depth and the
        // outer coordinate pair at indices 2 and 3.
        double offs = Geometry.distance(direction, scale, span.outerCoords[2], span.outerCoords[3]);

        ShadingRenderer mx = context;
        // frontStack is reset and reversed, then sized to the opening's width and its
        // top-to-bottom height.
        mx.frontStack.reset();
        mx.frontStack.setReversed(true);

        mx.frontStack.setWidth(span.furniture.getWidth2());
        mx.frontStack.setHeight(opening.getTop() - opening.getBottom());

        // Depth at each end, as the distance between matching outer and inner points: pair 2, 3
        // gives depthA and pair 0, 1 gives depthB.
        double depthA = Geometry.length(span.outerCoords[2] - span.innerCoords[2], span.outerCoords[3] - span.innerCoords[3]);
        double depthB = Geometry.length(span.outerCoords[0] - span.innerCoords[0], span.outerCoords[1] - span.innerCoords[1]);

        // The box uses the smaller depth; the difference is applied later as z offsets on vertices
        // 4 to 7.
        minDepth = Math.min(depthA, depthB);
        maxDepth = Math.max(depthA, depthB);
        mx.frontStack.setPackedColor(-1);

        // With zero depth no reveal faces are drawn, but the labels and overlay still are.
        if(maxDepth > 0) {
            boolean doDrawStart;
            boolean drawTop;
            boolean doDrawEnd;
            if (opening.arch) {
                mx.frontStack.setFlags(false, false, true, false, false, false);

                float yh = (float) (opening.getTop() - opening.getBottom());
                // Arch rise as a fraction of the opening height, and the height where the arc
                // begins: height 200 and rise 50 give hNorm 0.25 and yl 0.75.
                float hNorm = (float) opening.archRise(span.furniture.getWidth2()) / yh;
                float yl = (1 - hNorm);

                double[] arc = unitArc();

                // Outline of the arched opening: bottom corners, straight sides up to yl, then the arc.
                float[] points = new float[4 * (arc.length / 2 + (yl > 0 ? 4 : 2))];
                // Four floats per point, with x and y first; the array fits the arc samples, two
                // bottom corners and, when yl > 0, two side tops, so pp ends at its length.
                int pp = 0;

                points[pp++] = 0;
                points[pp++] = 0;
                points[pp++] = 0;
                points[pp++] = 0;

                // When the rise fills the whole height, the side points are skipped and the arc
                // starts at the bottom corners.
                if (yl > 0) {

                    points[pp++] = 0;
                    points[pp++] = yl;
                    points[pp++] = 0;
                    points[pp++] = -1;
                }

                for (int i = 0; i < arc.length; ) {
                    points[pp++] = (float) arc[i++];
                    points[pp++] = (float) arc[i++] * hNorm + yl;
                    points[pp++] = 2;
                    points[pp++] = -2;
                }

                
                if (yl > 0) {

                    points[pp++] = 1;
                    points[pp++] = yl;
                    points[pp++] = 1;
                    points[pp++] = 0;
                }

                points[pp++] = 1;
                points[pp++] = 0;
                points[pp++] = 0;
                points[pp++] = 0;

                mx.frontStack.setCachedSegment(4, points);

                // An arched opening draws only its top surface here and no side faces.
                doDrawStart = false;
                drawTop = true;
                doDrawEnd = false;

            } else {
                
                // A plain hole in a wall draws its top only when it stops below the wall height
                // (the plan height when the wall reports 0), and a side only when it doesn't touch
                // that wall end; offset 0 turns doDrawEnd off.
                if(opening.getType() == Opening.DoorType.HOLE && node instanceof Wall wall) {
                    double spread = wall.getHeight();
                    if(spread == 0) spread = wall.getPlan().getHeight();
                    drawTop = opening.getTop() < spread - 0.001;
                    doDrawEnd = opening.getOffset() >= 0.001;
                    doDrawStart = opening.getOffsetEnd() <= wall.getScale() - 0.001;
                } else {
                    doDrawStart = true;
                    drawTop = true;
                    doDrawEnd = true;
                }

                // No side face where a neighbouring opening directly adjoins and covers this one.
                if (doDrawEnd) {
                    Opening o = node.getOwner().previous(opening);
                    // Adjoining means the end and start lie within 0.01 and this opening's height
                    // range sits inside the neighbour's.
                    if (o != null && Math.abs(o.getOffsetEnd() - opening.getOffset()) < 0.01 && opening.getTop() <= o.getTop() && opening.getBottom() >= o.getBottom()) doDrawEnd = false;
                }
                if (doDrawStart) {
                    Opening o = node.getOwner().next(opening);
                    if (o != null && Math.abs(opening.getOffsetEnd() - o.getOffset()) < 0.01 && opening.getTop() <= o.getTop() && opening.getBottom() >= o.getBottom()) doDrawStart = false;
                }
            }

            
            // First pass: zero offsets on vertices 4 to 7 give a box of even depth.
            mx.frontStack.setOffset(0, 0, 0, 4);
            mx.frontStack.setOffset(0, 0, 0, 6);
            mx.frontStack.setOffset(0, 0, 0, 5);
            mx.frontStack.setOffset(0, 0, 0, 7);



            // Half the thinner depth; the first pass is skipped when that is zero.
            mx.frontStack.setDepth(minDepth /  2);

            if (mx.frontStack.getDepth() > 0) {

                Matrix.setIdentityM(modelMatrix, 0);
                // Centered at half the width plus offs and at mid height, then pushed back by half
                // the box depth.
                Matrix.translateM(modelMatrix, 0, (float) (span.furniture.getWidth2() / 2 + offs), (float) (opening.getTop() + opening.getBottom()) / 2, -(float) (mx.frontStack.getDepth()) / 2);
                Matrix.multiplyMM(resultMatrix, 0, matrix, 0, modelMatrix, 0);
                transform.reset(resultMatrix, span.furniture.getWidth2(), opening.getTop() - opening.getBottom(), mx.frontStack.getDepth(), level.getHeight(), level.getElevation());
                if (drawTop) {

                    mx.frontStack.setFlags(false, false, true, false, false, false);
                    // wallColor 2 picks the B meshes in this pass, and the second pass picks A
                    // only for wallColor 1. So 1 gives A then A, 2 gives B then B, and any other
                    // value gives A then B.
                    mx.frontStack.setTarget(opening.wallColor == 2 ? meshOpeningOutB : meshOpeningOutA);
                    mx.frontStack.render(transform);
                }

                mx.frontStack.setFlags(false, false, false, true, false, false);
                mx.frontStack.setTarget(opening.wallColor == 2 ? meshOpeningInB : meshOpeningInA);
                mx.frontStack.render(transform);

                
                if(doDrawEnd) {
                    mx.frontStack.setFlags(false, false, false, false, true, false);
                    mx.frontStack.setTarget(opening.wallColor == 2 ? meshFrame2 : meshFrame1);
                    mx.frontStack.render(transform);
                }

                
                if(doDrawStart) {
                    mx.frontStack.setFlags(false, false, false, false, false, true);
                    mx.frontStack.setTarget(opening.wallColor == 2 ? meshFrameB2 : meshFrameB1);
                    mx.frontStack.render(transform);
                }
            }

            
            // Second pass: z of vertices 4 and 6 moves by minDepth - depthA, and z of 5 and 7 by
            // minDepth - depthB, both zero or negative; depthA 20 and depthB 30 give 0 and -10.
            mx.frontStack.setOffset(0, 0, minDepth - depthA, 4);
            mx.frontStack.setOffset(0, 0, minDepth - depthA, 6);
            mx.frontStack.setOffset(0, 0, minDepth - depthB, 5);
            mx.frontStack.setOffset(0, 0, minDepth - depthB, 7);


            Matrix.setIdentityM(modelMatrix, 0);
            // The shape keeps the first pass's depth of minDepth / 2, while the transform is sized
            // to the full minDepth and placed half a box depth in front of -minDepth.
            Matrix.translateM(modelMatrix, 0, (float) (span.furniture.getWidth2() / 2 + offs), (float) (opening.getTop() + opening.getBottom()) / 2, -(float) (minDepth) + (float) (mx.frontStack.getDepth()) / 2);
            Matrix.multiplyMM(resultMatrix, 0, matrix, 0, modelMatrix, 0);
            transform.reset(resultMatrix, span.furniture.getWidth2(), opening.getTop() - opening.getBottom(), minDepth, level.getHeight(), level.getElevation());

            
            if(drawTop) {
                mx.frontStack.setFlags(false, false, true, false, false, false);
                mx.frontStack.setTarget(opening.wallColor == 1 ? meshOpeningOutA : meshOpeningOutB);
               mx.frontStack.render(transform);
            }

            
            mx.frontStack.setFlags(false, false, false, true, false, false);
            mx.frontStack.setTarget(opening.wallColor == 1 ? meshOpeningInA : meshOpeningInB);
           mx.frontStack.render(transform);

            
            if(doDrawEnd) {
                mx.frontStack.setFlags(false, false, false, false, true, false);
                mx.frontStack.setTarget(opening.wallColor == 1 ? meshFrame1 : meshFrame2);
               mx.frontStack.render(transform);
            }

            
            if(doDrawStart) {
                mx.frontStack.setFlags(false, false, false, false, false, true);
                mx.frontStack.setTarget(opening.wallColor == 1 ? meshFrameB1 : meshFrameB2);
               mx.frontStack.render(transform);
            }
        }

        
        // Both meshes are tagged with the opening's id whether or not reveal faces were drawn.
        meshLine.addLabel("door" + opening.getId());
        meshDoor1.addLabel("door" + opening.getId());

        // Last placement, on meshLine at the full thinner depth with the same end offsets; it
        // stays in transform for the overlay.
        mx.frontStack.setTarget(meshLine);
        mx.frontStack.setDepth(minDepth);

        mx.frontStack.setOffset(0, 0, minDepth - depthA, 4);
        mx.frontStack.setOffset(0, 0, minDepth - depthA, 6);
        mx.frontStack.setOffset(0, 0, minDepth - depthB, 5);
        mx.frontStack.setOffset(0, 0, minDepth - depthB, 7);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, (float) (offs + span.furniture.getWidth2() / 2), (float) (opening.getTop() + opening.getBottom()) / 2, -(float) minDepth / 2);
        Matrix.multiplyMM(resultMatrix, 0, matrix, 0, modelMatrix, 0);
        transform.reset(resultMatrix, span.furniture.getWidth2(), opening.getTop() - opening.getBottom(), minDepth, level.getHeight(), level.getElevation());

        
        // Mirrors the placement when the furniture is reversed along either axis.
        if (span.furniture.isReversedX()) transform.flipX();
        if (span.furniture.isReversedY()) transform.flipY();


        // The overlay receives this renderer along with the final transform.
        span.furniture.drawOverlay(context, transform, this);

    }



    /**
     * Draws the frame: two side posts h wide and the opening height less h tall, a top bar, an
     * optional bottom bar, then an optional sill, trim and inner panel. Face visibility carries
     * over between renders, so each step only flips the faces that differ from the step before.
     */
    public void drawCorners(boolean doDrawStart, double w, double h, boolean innerPanel, boolean sill, double sillDepth, boolean trim) {

        // Post depth is capped at 5 by clampLength.
        w = clampLength(w);

        transform.push();
        transform.setShape(context.frontStack);
        context.frontStack.reset();
        context.frontStack.setPackedColor(wall.frameColor);

        context.frontStack.setWidth(h);
        context.frontStack.setHeight(wall.getTop() - wall.getBottom() - h);
        context.frontStack.setDepth(w);
        context.frontStack.setFaceVisible(false, 2);
        context.frontStack.setFaceVisible(false, 5);
        context.frontStack.setFaceVisible(false, 4);
        // The left post hides faces 2, 4 and 5; the right post shows 2 and hides 3, which stays
        // hidden for the bars.
        context.frontStack.render(transform.duplicate().alignBottom(0).alignLeft(0));

        context.frontStack.setFaceVisible(true, 2);
        context.frontStack.setFaceVisible(false, 3);
        context.frontStack.render(transform.duplicate().alignBottom(0).alignRight(0));

        context.frontStack.setWidth(span.furniture.getWidth2());
        context.frontStack.setHeight(h);

        context.frontStack.setFaceVisible(false, 2);
        context.frontStack.setFaceVisible(true, 5);
        context.frontStack.render(transform.duplicate().alignTop(0));

        if(doDrawStart) {
            // The bottom bar fits between the posts: opening width less both post widths.
            context.frontStack.setWidth(span.furniture.getWidth2() - h - h);
            context.frontStack.setFaceVisible(false, 5);
            context.frontStack.setFaceVisible(true, 4);
            context.frontStack.render(transform.duplicate().alignBottom(0));
        }

        // Sill and trim overhang the opening by 4 in total.
        context.frontStack.setWidth(span.furniture.getWidth2() + 4f);

        // outward when this side's wall is visible and a colliding wall exists but is hidden.
        boolean outward = span.getGeometryWall().isVisible() && span.getCollidingWall() != null && !span.getCollidingWall().isVisible();

        if (sill) {
            context.frontStack.setHeight(3);

            double vDepth = minDepth;
            // sin is half of the reveal depth left beyond the post, floored at 0: minDepth 20 and
            // w 5 give 7.5.
            double sin = (vDepth - w) / 2;
            if(sin < 0) sin = 0;
            // Facing outward, the sill also spans the difference between the thicker and the
            // thinner end depth.
            if (outward) sillDepth += maxDepth - vDepth;
            context.frontStack.setDepth(sin + sillDepth);
            context.frontStack.setFlags(!outward, outward, true, true, true, true);
            context.frontStack.setPackedColor(wall.sillInColor);

            transform.duplicate().alignBottom(-2);
            if (outward) transform.alignFront(-sillDepth);
            else transform.alignBack(-sillDepth);
            context.frontStack.render(transform);
        }

        if (trim) {
            // Trim is drawn when there is no colliding wall, or when the wall on the chosen side
            // is visible.
            if(span.getCollidingWall() == null ||
                    (outward && span.getGeometryWall().isVisible()) || (!outward && span.getCollidingWall().isVisible())) {
                context.frontStack.setHeight(0.5);

                double vDepth = minDepth;
                double sin = (vDepth - w) / 2;
                if (sin < 0) sin = 0;
                // Offset 4 outward, otherwise 4 plus the depth difference; the translate moves the
                // trim 5 sideways and half of sin plus 2 in depth, mirrored by direction.
                double offset = outward ? 4f : maxDepth - vDepth + 4f;
                context.frontStack.setDepth(sin + offset);
                context.frontStack.setFlags(outward, !outward, true, true, true, true);
                context.frontStack.setPackedColor(wall.sillOutColor);
                transform.duplicate().alignBottom(0);
                if (outward) transform.alignBack(-offset);
                else transform.alignFront(-offset);
                context.frontStack.render(transform.translate(outward ? 5 : -5, 0, outward ? -sin / 2 + 2 : sin / 2 - 2));
            }
        }

        // The panel fills the frame inside both posts and the top and bottom bars, each h thick.
        if(innerPanel) {
            drawRect(span.furniture.getWidth2() - h - h, wall.getTop() - wall.getBottom() - h - h, 0, 0);
        }

    }


    /**
     * Draws a 5 by 20 handle body of depth length + 1, inset 4 from the left or right. Unless
     * bodyOnly is set, it adds a 1 by 1 bar of depth length + 6, raised by 5 with its end faces
     * hidden, and two 10 by 1 by 2 pieces at z plus and minus 6.
     */
    public void drawHandle(ShadingRenderer context, MatrixStack transform, double length, boolean bodyOnly, boolean doDrawStart) {

        context.frontStack.reset();

        
        context.frontStack.setPackedColor(wall.handleColor);
        context.frontStack.setWidth(5);
        context.frontStack.setHeight(20);
        context.frontStack.setDepth(length + 1);
        if(doDrawStart) context.frontStack.render(transform.duplicate().alignLeft(4));
        else context.frontStack.render(transform.duplicate().alignRight(4));

        if(bodyOnly) return;
        context.frontStack.setWidth(1);
        context.frontStack.setHeight(1);
        context.frontStack.setDepth((length) + 3 + 3);
        context.frontStack.setFaceVisible(false, 0);
        context.frontStack.setFaceVisible(false, 1);

        if(doDrawStart) context.frontStack.render(transform.duplicate().alignLeft(6).translate(0, 5, 0));
        else context.frontStack.render(transform.duplicate().alignRight(6).translate(0, 5, 0));

        context.frontStack.setWidth(10);
        context.frontStack.setDepth(2);
        context.frontStack.setHeight(1);
        context.frontStack.setFaceVisible(true, 0);
        context.frontStack.setFaceVisible(true, 1);
        if(doDrawStart) {
            context.frontStack.render(transform.duplicate().alignLeft(6).translate(0, 5, 6));
            context.frontStack.render(transform.duplicate().alignLeft(6).translate(0, 5, -6));
        }
        else {
            context.frontStack.render(transform.duplicate().alignRight(6).translate(0, 5, 6));
            context.frontStack.render(transform.duplicate().alignRight(6).translate(0, 5, -6));
        }

    }

    /**
     * Caps at 5: 8 becomes 5 and 3 stays 3.
     */
    public double clampLength(double w) {
        double maxVSin = 5;
        w = Math.min(maxVSin, w);
        return w;
    }

    /**
     * Sizes frontStack and stores the panel interior: width less two side margins, and height less
     * the top margin and the header, so 100 by 200 gives 76 by 158.
     */
    public void measureInner(double width, double height, double depth, int type) {


        context.frontStack.reset();
        context.frontStack.setPackedColor(wall.color);
        context.frontStack.setWidth(width);
        context.frontStack.setHeight(height);
        context.frontStack.setDepth(depth);

        innerWidth = context.frontStack.getWidth() - sideMargin - sideMargin;
        innerHeight = context.frontStack.getHeight() - topMargin - headerHeight;
        // Pair flags are set only for a nonzero type with a positive interior.
        if (type != 0 && innerWidth > 0 && innerHeight > 0) {
            context.frontStack.setPairFlags(false, true, true);
        }
    }

    /**
     * Reads the size that measureInner left on frontStack, so nothing may resize it between the
     * two calls; the shape is set and pushed even when nothing else is drawn.
     */
    public void drawInnerPanel(int type) {

        double width = context.frontStack.getWidth();
        double height = context.frontStack.getHeight();

        transform.setShape(context.frontStack);
        transform.pushShape(context.frontStack);

        // Only type 1 draws anything beyond the shape setup.
        if(type == 0 || innerWidth <= 0 || innerHeight <= 0) return;

        if(type == 1) {
            // The offsets center the panel in the interior: width 100 and height 200 give x = 12 +
            // 38 - 50 = 0 and y = 30 + 79 - 100 = 9.
            drawRect(innerWidth, innerHeight, (sideMargin) + innerWidth / 2 - width / 2, (headerHeight) + innerHeight / 2 - height / 2);

            context.frontStack.setPairFlags(true, false, false);
            // Frame strips: sides sideMargin wide, a top sideMargin tall and a bottom headerHeight
            // tall.
            context.frontStack.setWidth(sideMargin);
            context.frontStack.render(transform.duplicate().alignLeft(0));
            context.frontStack.setWidth(sideMargin);
            context.frontStack.render(transform.duplicate().alignRight(0));

            context.frontStack.setWidth(innerWidth);
            context.frontStack.setHeight(sideMargin);
            context.frontStack.render(transform.duplicate().alignTop(0));
            context.frontStack.setHeight(headerHeight);
            context.frontStack.render(transform.duplicate().alignBottom(0));

            context.frontStack.setPairFlags(false, true, true);
            // The interior piece, reversed, sits below and to the right of the margins.
            context.frontStack.setReversed(true);

            context.frontStack.setHeight(innerHeight);
            context.frontStack.render(transform.duplicate().alignTop(sideMargin).alignLeft(sideMargin));
        }

    }

}
