/*
 * Draws an opening element as a dashed plan and as a stacked 3D overlay. buildElements joins four
 * corner points with dashed lines and adds the frame point to the shared bounds. drawOverlay
 * renders frontStack boxes in sequence: a full-height panel when the model is closed, two side
 * posts, two pairs of rotated blocks with each pair's copy offset by width + 6, panels when the
 * model is open, and posts when slopeTop is below depth plus height. Shapes are pushed onto
 * modelStack between renders and popped three times before the posts.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.floorplan.edge.Opening;
import app.core.Geometry;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;

public final class RoadLevel extends AbstractFurniture {
   private static final float[] dashPattern = new float[]{7, 7};

   public RoadLevel(Opening opening, Opening.Geometry geometry) {
      super(opening, geometry);
   }

   @Override
   protected void buildElements(RenderStyle renderStyle) {
      // The corners combine a third value of 0 or 1 with a fourth value of 0 or lowEdge; the six
      // calls join every pair of corners, giving four sides and both diagonals, all drawn with
      // dashPattern {7, 7}.
      double lowEdge = -getTop();
      addPolygon(setPoint(tempPoint, 0, 0, 0, 0, 0, 0), setPoint(tempPoint2, 0, 0, 1, 0, 0, 0), -1, dashPattern,
            DxfWriter.LineType.DASHED, 0);
      addPolygon(setPoint(tempPoint, 0, 0, 0, 0, 0, 0), setPoint(tempPoint2, 0, 0, 0, lowEdge, 0, 0), -1, dashPattern,
              DxfWriter.LineType.DASHED, 0);
      addPolygon(setPoint(tempPoint, 0, 0, 1, 0, 0, 0), setPoint(tempPoint2, 0, 0, 1, lowEdge, 0, 0), -1, dashPattern,
              DxfWriter.LineType.DASHED, 0);
      addPolygon(setPoint(tempPoint, 0, 0, 0, lowEdge, 0, 0), setPoint(tempPoint2, 0, 0, 1, lowEdge, 0, 0), -1, dashPattern,
              DxfWriter.LineType.DASHED, 0);
      addPolygon(setPoint(tempPoint, 0, 0, 0, 0, 0, 0), setPoint(tempPoint2, 0, 0, 1, lowEdge, 0, 0), -1, dashPattern,
              DxfWriter.LineType.DASHED, 0);
      addPolygon(setPoint(tempPoint, 0, 0, 0, lowEdge, 0, 0), setPoint(tempPoint2, 0, 0, 1, 0, 0, 0), -1, dashPattern,
              DxfWriter.LineType.DASHED, 0);

      // frame lands at third value 0.5 and fourth value -getTop(), midway between the two lowEdge
      // corners.
      computeFrame();
      // The bounds take a copy of the frame point, so later calls to setPoint on frame do not
      // change what was recorded.
      context.bounds.includePoint(frame.getPoint());
   }

   @Override
   public double defaultBottom() {
      return 0;
   }

   @Override
   public double defaultTop() {
      return 220;
   }

   @Override
   public void drawOverlay(ShadingRenderer shadingRenderer, MatrixStack modelStack, WallRenderer wallRenderer) {
      modelStack.pushShape(shadingRenderer.frontStack);
      modelStack.setShape(shadingRenderer.frontStack);
      // arcApex is index 1 of the transformed point that lies half of arcHeight below the origin;
      // it feeds the post height at the end.
      double arcHeight = model.getTop() - model.getBottom();
      double arcApex = modelStack.duplicate()
            .transform(0, -arcHeight / 2, 0, shadingRenderer.geometry)[1];
      // A closed model gets one solid panel, width + 2 wide and arcHeight tall; an open model gets
      // the two panels further down instead.
      if (model.closed) {
         shadingRenderer.frontStack.reset();
         shadingRenderer.frontStack.setPackedColor(model.color);
         shadingRenderer.frontStack.setWidth(width + 2);
         shadingRenderer.frontStack.setDepth(2);
         shadingRenderer.frontStack.setHeight(arcHeight);
         shadingRenderer.frontStack.setPairFlags(true, true, false);
         shadingRenderer.frontStack.render(modelStack.duplicate().alignTop(0).alignFront(-3));
      }

      shadingRenderer.frontStack.reset();
      shadingRenderer.frontStack.setPackedColor(model.frameColor);
      shadingRenderer.frontStack.setWidth(4);
      shadingRenderer.frontStack.setDepth(4);
      shadingRenderer.frontStack.setHeight(arcHeight);
      // Post face 5 is hidden when the model bottom plus the stack height is zero; face 4 is
      // hidden for both posts and turned back on before the second block pair.
      if (Geometry.isZero(model.getBottom() + modelStack.height)) {
         shadingRenderer.frontStack.setFaceVisible(false, 5);
      }

      shadingRenderer.frontStack.setFaceVisible(false, 4);
      shadingRenderer.frontStack.render(modelStack.duplicate().alignLeft(-5).alignFront(-4));
      shadingRenderer.frontStack.render(modelStack.duplicate().alignRight(-5).alignFront(-4));
      modelStack.pushShape(shadingRenderer.frontStack);
      shadingRenderer.frontStack.setFaceVisible(false, 5);
      shadingRenderer.frontStack.setHeight(50);
      // The pivot argument 25 is half the block height of 50, just as the later pair uses
      // getHeight() / 2; the copy is shifted by -(width + 2 + 4), which is the panel width plus
      // the post width.
      shadingRenderer.frontStack.render(
            modelStack.duplicate().alignBottom(-50).rotateAroundX(45, 25, 2));
      shadingRenderer.frontStack.render(
            modelStack.duplicate().alignBottom(-50).rotateAroundX(45, 25, 2).translate(-width - 2 - 4, 0, 0));
      modelStack.pushShape(shadingRenderer.frontStack);
      if (!model.closed) {
         // push and pop around the panel let the blocks that follow keep the post width and depth
         // of 4 set earlier.
         shadingRenderer.frontStack.push();
         shadingRenderer.frontStack.reset();
         shadingRenderer.frontStack.setPackedColor(model.color);
         shadingRenderer.frontStack.setWidth(width + 2);
         shadingRenderer.frontStack.setDepth(2);
         shadingRenderer.frontStack.setFaceVisible(false, 2);
         shadingRenderer.frontStack.setFaceVisible(false, 3);
         shadingRenderer.frontStack.setHeight(46);
         shadingRenderer.frontStack.render(modelStack.duplicate().alignLeft(4));
         shadingRenderer.frontStack.pop();
      }

      // Example: an arcHeight of 220 gives 170; an arcHeight of 40 is under 51 and gives 51.
      double slopeHeight = arcHeight < 51 ? 51 : arcHeight - 50;
      shadingRenderer.frontStack.setFaceVisible(true, 4);
      shadingRenderer.frontStack.setHeight(slopeHeight);
      shadingRenderer.frontStack.render(modelStack.duplicate()
            .alignBottom(-shadingRenderer.frontStack.getHeight())
            .rotateAroundX(45, shadingRenderer.frontStack.getHeight() / 2, 2));
      shadingRenderer.frontStack.render(modelStack.duplicate()
            .alignBottom(-shadingRenderer.frontStack.getHeight())
            .rotateAroundX(45, shadingRenderer.frontStack.getHeight() / 2, 2)
            .translate(width + 2 + 4, 0, 0));
      // Four shapes are pushed in this method and three are popped below; the caller resets the
      // stack before each draw, so the one left over does no harm.
      modelStack.pushShape(shadingRenderer.frontStack);
      if (!model.closed) {
         shadingRenderer.frontStack.push();
         shadingRenderer.frontStack.reset();
         shadingRenderer.frontStack.setPackedColor(model.color);
         shadingRenderer.frontStack.setWidth(width + 2);
         shadingRenderer.frontStack.setDepth(2);
         shadingRenderer.frontStack.setFaceVisible(false, 2);
         shadingRenderer.frontStack.setFaceVisible(false, 3);
         // Unlike the left panel's fixed height of 46, this height is getPreviousHeight() - 4.
         shadingRenderer.frontStack.setHeight(shadingRenderer.frontStack.getPreviousHeight() - 4);
         shadingRenderer.frontStack.render(modelStack.duplicate().alignRight(4));
         shadingRenderer.frontStack.pop();
      }

      // Read before the pops: index 1 of the point at height - 10 on the second axis and -2 on the
      // third, which is then compared against depth plus height.
      double slopeTop = modelStack.duplicate()
            .transform(0, shadingRenderer.frontStack.getHeight() - 10, -2, shadingRenderer.geometry)[1];
      modelStack.pop();
      modelStack.pop();
      modelStack.pop();
      // posts reaching down to the floor when the slope ends above it
      if (slopeTop < modelStack.depth + modelStack.height) {
         shadingRenderer.frontStack.reset();
         shadingRenderer.frontStack.setPackedColor(model.frameColor);
         shadingRenderer.frontStack.setWidth(1);
         shadingRenderer.frontStack.setHeight(
               modelStack.depth - slopeTop + arcApex);
         shadingRenderer.frontStack.setDepth(1);
         shadingRenderer.frontStack.setFaceVisible(false, 5);
         shadingRenderer.frontStack.render(
               modelStack.duplicate().alignLeft(-3.5).alignFront(-slopeHeight + 10 - 35.35).alignBottom(-shadingRenderer.frontStack.getHeight()
                     - (slopeTop - arcApex - arcHeight)));
         shadingRenderer.frontStack.render(modelStack.translate(width + 2 + 4, 0, 0));
      }
   }

   @Override
   protected Anchor computeFrame() {
      return setPoint(frame, 0, 0, 0.5, -getTop(), 0, 0);
   }
}
