/*
 * Builds a plan symbol and a 3D overlay for an element attached to an Opening. buildElements hides
 * the element when it is narrower than 10. Otherwise it draws end pieces at both sides and a
 * closed outline through an anchor point from computeFrame, shaped by offsets derived from the
 * width. drawOverlay draws two leaf panels sized from the width and the model's top and bottom.
 * The leaves are rotated unless model.closed is set.
 */
package app.chart.shape;

import app.core.Geometry;
import app.floorplan.edge.Opening;
import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;

public final class Roof extends AbstractFurniture {
    public Roof(Opening parent, Opening.Geometry geometry) {
        super(parent, geometry);
    }

    @Override
    protected void buildElements(RenderStyle renderStyle) {
        double size;
        // Each end takes 5 units, so anything under 10 wide has no room between them and is marked
        // invisible.
        boolean z = this.width >= 10.0d;
        this.visible = z;
        if (!z) {
            return;
        }
        // Half the height, capped at 5: height 6 gives 3, height 20 gives 5. computeFrame repeats
        // this rule, so the two must stay in sync.
        double d = this.height;
        if (d > 10.0d) {
            size = 5.0d;
        } else {
            size = d / 2.0d;
        }
        startPoint(setPoint(tempPoint, 0.0d, 0.0d, 0.0d, -size, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, 5.0d, 0.0d, 0.0d, -size, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint2, 5.0d, 0.0d, 0.0d, size, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, 0.0d, 0.0d, 0.0d, size, 0.0d, 0.0d));
        // (vy, vx) is (offset1, slope) rescaled to length 4, with the components swapped onto x
        // and y. For width 60, slope 10 and offset1 17.5 give a length of about 20.16 and l ≈
        // 5.04, so vx ≈ 3.47 and vy ≈ 1.98. The l == 0 guard covers a width of exactly 10.
        double slope = (this.width - 10.0d) / 5.0d;
        double offset1 = (this.width - 10.0d) * 0.35d;
        double l = Geometry.length(offset1, slope) / 4.0d;
        double vx = l == 0.0d ? 0.0d : offset1 / l;
        double vy = l == 0.0d ? 0.0d : slope / l;
        startPoint(tempPoint2);
        // computeFrame writes into frame and returns it, and the later moveTo(frame) reuses that
        // point, so this call must come first.
        moveTo(computeFrame());
        moveTo(setPoint(tempPoint, ((width - 10.0d) * 0.7d) + 5.0d, 0.0d, 0.0d, size, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, (((width - 10.0d) * 0.7d) + 5.0d) + vy, 0.0d, 0.0d, size + vx, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, (5.0d + offset1) + vy, 0.0d, 0.0d, size + slope + vx, 0.0d, 0.0d));
        moveTo(frame);
        moveTo(setPoint(tempPoint, (5.0d + offset1) - vy, 0.0d, 0.0d, size + slope + vx, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, 5.0d - vy, 0.0d, 0.0d, size + vx, 0.0d, 0.0d));
        moveTo(tempPoint2);
        startPoint(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, -size, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, -5.0d, 0.0d, 1.0d, -size, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, -5.0d, 0.0d, 1.0d, size, 0.0d, 0.0d));
        moveTo(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, size, 0.0d, 0.0d));
    }

    @Override
    public void drawOverlay(ShadingRenderer shading2, MatrixStack stack, WallRenderer walls) {
        walls.drawCorners(false, getHeight3(), 5.0d, false, false, 0.0d, false);
        // Each leaf is ((width - 10) / 2) - 1 wide, which is 44 for width 100, and 6 shorter than
        // top minus bottom. Each leaf is measured again before its render and then drawn with
        // drawInnerPanel. When open, the first leaf turns 45 and the second -90.
        walls.measureInner((((width - 5.0d) - 5.0d) / 2.0d) - 1.0d, model.getTop() - model.getBottom() - 5.0d - 1.0d, 5.0d, model.leafStyle);
        shading2.frontStack.render(stack.duplicate().alignLeft(5.0d + 0.5d).rotateAroundY(model.closed ? 0.0d : 45.0d, shading2.frontStack.getWidth() / 2.0d, 2.5d).alignTop(0.5d));
        walls.drawInnerPanel(model.leafStyle);
        walls.measureInner((((width - 5.0d) - 5.0d) / 2.0d) - 1.0d, model.getTop() - model.getBottom() - 5.0d - 1.0d, 5.0d, model.leafStyle);
        shading2.frontStack.render(stack.duplicate().alignLeft(shading2.frontStack.getWidth() + 0.5d).rotateAroundY(model.closed ? 0.0d : -90.0d, (shading2.frontStack.getWidth() / 2.0d) + 0.25d, -2.5d));
        walls.drawInnerPanel(model.leafStyle);
        walls.drawHandle(shading2, stack, 5.0d, true, false);
    }

    @Override
    protected ShapePlot.Anchor computeFrame() {
        double size;
        double d = this.height;
        if (d > 10.0d) {
            size = 5.0d;
        } else {
            size = d / 2.0d;
        }
        // For width 60 and height 20 the anchor is x = 5 + 50*0.35 = 22.5 and y = 50/5 + 5 = 15.
        return setPoint(frame, 5.0d + ((this.width - 10.0d) * 0.35d), 0.0d, 0.0d, ((width - 10.0d) / 5.0d) + size, 0.0d, 0.0d);
    }
}
