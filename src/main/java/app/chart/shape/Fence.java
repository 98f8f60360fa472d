/*
 * Draws an item whose plan symbol and outline both depend on an inset limited by clampOffset.
 * buildElements draws a small quadrilateral of that size. drawDimensions picks which side gets a
 * rectangular notch from isReversedX and passes the width to addArcEdges, which appends the points
 * to a clipper Path. drawOverlay measures and draws an inner panel and a handle through the wall
 * renderer.
 */
package app.chart.shape;

import app.core.PolygonUtils;
import app.drawing.RenderStyle;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;
import de.lighti.clipper.Path;

public class Fence extends AbstractFurniture {

    public Fence(Opening wallOpening, Opening.Geometry geometry) {
        super(wallOpening, geometry);
    }

    /**
     * At or below 5 this returns 80% of the input, and above 5 a flat 5: 4 gives 3.2 and 10 gives
     * 5. At exactly 5 the result is 4, so it jumps to 5 just above that.
     */
    public static double clampOffset(double d) {
        return 5D >= d ? 0.80000000000000004D * d : 5D;
    }

    @Override
    protected void buildElements(RenderStyle renderstyle) {
        double d = clampOffset(getHeight3());
        // The quadrilateral runs from fraction 0.5 to 1.5 and spans ±d1; a getHeight3() of 10
        // clamps to 5, giving d1 = 2 and a 4-unit span.
        double d1 = 0.40000000000000002D * d;
        startPoint(setPoint(tempPoint, 0.0D, 0.0D, 0.5D, d1, 0.0D, 0.0D));
        moveTo(setPoint(tempPoint, 0.0D, 0.0D, 1.5D, d1, 0.0D, 0.0D));
        moveTo(setPoint(tempPoint, 0.0D, 0.0D, 1.5D, -d1, 0.0D, 0.0D));
        moveTo(setPoint(tempPoint, 0.0D, 0.0D, 0.5D, -d1, 0.0D, 0.0D));
        finishAll();
    }

    /**
     * Points are appended in order: the two ad1 ends nudged 0.02 along vector2d1, an optional
     * four-point notch of depth d along vector2d, the two ad ends nudged 0.02 the other way, then
     * an optional notch of depth d1 in the opposite direction. vector3d is scratch and ends at the
     * last point.
     */
    void addArcEdges(Path polybuilderpath, Vector2 vector2d, Vector2 vector2d1, double ad[], double ad1[], Vector3 vector3d, double d, double d1) {
        vector3d.setXY(ad1[2], ad1[3]);
        vector3d.addScaled(vector2d1, 0.02D);
        polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
        vector3d.setXY(ad1[0], ad1[1]);
        vector3d.addScaled(vector2d1, 0.02D);
        polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
        double d2 = clampOffset(getHeight3());
        // d2 is the notch size and d3 the margin that centres it in getHeight3(): a height of 10
        // gives d2 = 5 and d3 = 2.5, so the notch runs from 2.5 to 7.5.
        double d3 = (getHeight3() - d2) / 2D;
        if (d > 0.0D) {
            vector3d.setXY(ad[0], ad[1]);
            vector3d.addScaled(vector2d1, d3 + d2);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
            vector3d.addScaled(vector2d, d);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
            vector3d.addScaled(vector2d1, -d2);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
            vector3d.addScaled(vector2d, -d);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
        }
        vector3d.setXY(ad[0], ad[1]);
        vector3d.addScaled(vector2d1, -0.02D);
        polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
        vector3d.setXY(ad[2], ad[3]);
        vector3d.addScaled(vector2d1, -0.02D);
        polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
        // This notch starts from the ad[2], ad[3] point already nudged by -0.02, so its offsets
        // include that nudge.
        if (d1 > 0.0D) {
            vector3d.addScaled(vector2d1, d3);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
            vector3d.addScaled(vector2d, -d1);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
            vector3d.addScaled(vector2d1, d2);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
            vector3d.addScaled(vector2d, d1);
            polybuilderpath.add(PolygonUtils.toPoint(vector3d.originX, vector3d.originY));
        }
    }

    @Override
    public void drawOverlay(ShadingRenderer renderer, MatrixStack matrix, WallRenderer entry) {
        matrix.push();
        matrix.setShape(renderer.frontStack);
        entry.measureInner(width, model.getTop() - model.getBottom() - 1.0D, 5D, model.leafStyle);
        // When model.closed is false, the panel is shifted half the width past the right
        // alignment.
        renderer.frontStack.render(matrix.duplicate().alignRight(model.closed ? 0.0D : -width / 2D).alignTop(0.5D));
        entry.drawInnerPanel(model.leafStyle);
        entry.drawHandle(renderer, matrix, 5D, true, true);
    }

    @Override
    public void drawDimensions(Path polybuilderpath, Vector2 vector2d, Vector2 vector2d1, double ad[], double ad1[], Vector3 vector3d) {
        double d = getWidth2();
        // Only one side gets a notch the size of the full width: the d side when not mirrored, the
        // d1 side when isReversedX() is true; with width 0 neither does.
        addArcEdges(polybuilderpath, vector2d, vector2d1, ad, ad1, vector3d, isReversedX() ? 0.0D : d, isReversedX() ? d : 0.0D);
    }

    @Override
    protected Anchor computeFrame() {
        // The frame anchor sits at fraction 1.5, the same far edge buildElements draws to.
        return setPoint(frame, 0.0D, 0.0D, 1.5D, 0.0D, 0.0D, 0.0D);
    }
}
