/*
 * Double-leaf door opening. buildElements draws its plan symbol as a threshold line and two offset
 * leaves, and computeFrame records a frame point at the end of the first leaf. drawOverlay renders
 * the two leaves in 3D with handles; they share renderer.frontStack, which is reset before each
 * leaf. Mirroring follows model.mirrorX and model.mirrorY.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.floorplan.edge.Opening;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;

// Door opening drawn with two panels and their handles.
public final class SwingDoor extends AbstractFurniture {
   public SwingDoor(Opening barrier, Opening.Geometry geometry) {
      super(barrier, geometry);
   }

   @Override
   public double defaultBottom() {
      return 0.0D;
   }

   @Override
   public double defaultTop() {
      return 200.0D;
   }

   @Override
   public boolean isReversedX() {
      return super.model.mirrorX;
   }

   @Override
   public boolean isReversedY() {
      return super.model.mirrorY;
   }

   @Override
   protected void buildElements(RenderStyle renderStyle) {
      // Leaves sit 5 off the threshold, or half the height when that is smaller: height 20 gives 5
      // and height 6 gives 3. One leaf covers 0 to 0.55 on the positive side and the other covers
      // 0.45 to 1 on the negative side.
      double leafOffset = Math.min(5.0D, this.height / 2.0D);
      this.addLineSegment(
         super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D), super.setPoint(super.tempPoint2, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D)
      );
      this.addLineSegment(
         super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.0D, leafOffset, 0.0D, 0.0D), super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.55D, leafOffset, 0.0D, 0.0D)
      );
      this.addLineSegment(
         super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.55D, leafOffset, 0.0D, 0.0D), super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.55D, 0.0D, 0.0D, 0.0D)
      );
      this.addLineSegment(
         super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.45D, -leafOffset, 0.0D, 0.0D), super.setPoint(super.tempPoint2, 0.0D, 0.0D, 1.0D, -leafOffset, 0.0D, 0.0D)
      );
      this.addLineSegment(
         super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.45D, -leafOffset, 0.0D, 0.0D), super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.45D, 0.0D, 0.0D, 0.0D)
      );
      // The return value is not used, but the call sets frame.
      this.computeFrame();
   }

   @Override
   public void drawOverlay(ShadingRenderer renderer, MatrixStack matrixStack, WallRenderer wallRenderer) {
      double border = 5.0D;
      double gap = 1.0D;
      wallRenderer.drawCorners(true, this.getHeight3(), 5.0D, false, false, 0.0D, false);
      // Each leaf takes 0.55 of the width left after two borders and the gap. Width 91 gives 80
      // times 0.55 = 44, so the two leaves together cover 88 and overlap. Leaf height is top minus
      // bottom minus 11, e.g. 189 for 0 to 200.
      double leafWidth = (this.width - 5.0D * 2.0D - gap) * 0.55D;
      renderer.frontStack.reset();
      renderer.frontStack.setPackedColor(this.model.color);
      wallRenderer.measureInner(leafWidth, this.model.getTop() - this.model.getBottom() - border - border - gap, border, this.model.leafStyle);
      // The first leaf is placed 5.5 from the left and the top, at depth -2.75.
      renderer.frontStack.render(matrixStack.duplicate().alignLeft(border + gap / 2.0D).alignTop(border + gap / 2.0D).translate(0.0D, 0.0D, -2.75D));
      wallRenderer.drawInnerPanel(this.model.leafStyle);
      wallRenderer.drawHandle(renderer, matrixStack, 5.0D, true, true);
      matrixStack.pop();
      renderer.frontStack.reset();
      renderer.frontStack.setPackedColor(this.model.color);
      wallRenderer.measureInner(leafWidth, this.model.getTop() - this.model.getBottom() - border - border - gap, border, this.model.leafStyle);
      // The second leaf sits at depth +2.75. When closed it is 5.5 from the right; otherwise it is
      // leafWidth times 0.6 from the right, e.g. 26.4 for a 44 leaf.
      renderer.frontStack
         .render(
            matrixStack.duplicate().alignRight(this.model.closed ? border + gap / 2.0D : leafWidth * 0.6D).alignTop(border + gap / 2.0D).translate(0.0D, 0.0D, 2.75D)
         );
      wallRenderer.drawInnerPanel(this.model.leafStyle);
      wallRenderer.drawHandle(renderer, matrixStack, 5.0D, true, false);
   }

   @Override
   protected ShapePlot.Anchor computeFrame() {
      // Uses the same offset rule as buildElements, so the frame lands on the end corner of the
      // first leaf.
      double leafOffset = Math.min(5.0D, this.height / 2.0D);
      return super.setPoint(super.frame, 0.0D, 0.0D, 0.55D, leafOffset, 0.0D, 0.0D);
   }
}
