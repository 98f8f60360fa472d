/*
 * Gate furniture sized between 30 and 95 in width and height, with a default bottom of 0 and top
 * of 45. drawShape adds two pairs of plan quads, each added once with the flag true and once with
 * false. writeStyle builds the 3D gate by reusing renderer.frontStack for every box, changing size
 * and hidden faces between renders and restoring each face it hid.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

// Gate drawn as four posts, a tilted brace and three rails.
public final class Gate extends Furniture {
   public Gate(int k) {
      super(k);
   }

   @Override
   public double computeExtent() {
      return 20.0D;
   }

   @Override
   public double defaultBottom() {
      return 0.0D;
   }

   @Override
   public double defaultTop() {
      return 45.0D;
   }

   @Override
   public double getMinWidth() {
      return 30.0D;
   }

   @Override
   public double getMaxWidth() {
      return 95.0D;
   }

   @Override
   public double getMinHeight() {
      return 30.0D;
   }

   @Override
   public double getMaxHeight() {
      return 95.0D;
   }

   @Override
   public boolean hasCounterpart() {
      return true;
   }

   @Override
   protected void drawShape(RenderStyle renderStyle) {
      // Both quads of a pair take the same points and numbers and differ only in the last flag.
      this.addQuad(super.setPoint(super.tempPoint, 5.0D, 0.0D, 0.0D, -7.0D, 0.0D, 1.0D), 5.0D, super.setPoint(super.tempPoint2, -5.0D, 0.0D, 1.0D, -7.0D, 0.0D, 1.0D), 5.0D, super.setPoint(super.tempPoint3, -5.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D), 0.0D, super.setPoint(super.tempPoint4, 5.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D), 0.0D, true);
      this.addQuad(super.setPoint(super.tempPoint, 5.0D, 0.0D, 0.0D, -7.0D, 0.0D, 1.0D), 5.0D, super.setPoint(super.tempPoint2, -5.0D, 0.0D, 1.0D, -7.0D, 0.0D, 1.0D), 5.0D, super.setPoint(super.tempPoint3, -5.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D), 0.0D, super.setPoint(super.tempPoint4, 5.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D), 0.0D, false);
      this.finishAll();
      // The second pair runs from rightPoint and bottomPoint to points offset by -6.
      this.addQuad(super.rightPoint, 5.0D, super.bottomPoint, 5.0D, super.setPoint(super.tempPoint, 0.0D, 0.0D, 1.0D, -6.0D, 0.0D, 1.0D), 1.0D, super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.0D, -6.0D, 0.0D, 1.0D), 1.0D, true);
      this.addQuad(super.rightPoint, 5.0D, super.bottomPoint, 5.0D, super.setPoint(super.tempPoint, 0.0D, 0.0D, 1.0D, -6.0D, 0.0D, 1.0D), 1.0D, super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.0D, -6.0D, 0.0D, 1.0D), 1.0D, false);
      this.finishAll();
   }

   @Override
   public void writeStyle(ShadingRenderer renderer, MatrixStack matrixStack, double totalHeight) {
      // Posts are 3 by 3 and 5 shorter than the total height, aligned to the top. With totalHeight
      // 45 they are 40 tall, which leaves room for the 5-high base drawn last. Face 4 stays hidden
      // for all four corners.
      renderer.frontStack.setWidth(3.0D);
      renderer.frontStack.setDepth(3.0D);
      renderer.frontStack.setHeight(totalHeight - 5.0D);
      renderer.frontStack.setFaceVisible(false, 4);
      renderer.frontStack.render(matrixStack.duplicate().alignTop(0.0D).alignLeft(0.0D).alignFront(0.0D));
      renderer.frontStack.render(matrixStack.duplicate().alignTop(0.0D).alignRight(0.0D).alignFront(0.0D));
      renderer.frontStack.render(matrixStack.duplicate().alignTop(0.0D).alignLeft(0.0D).alignBack(0.0D));
      renderer.frontStack.render(matrixStack.duplicate().alignTop(0.0D).alignRight(0.0D).alignBack(0.0D));
      renderer.frontStack.setFaceVisible(true, 4);
      renderer.frontStack.setFaceVisible(false, 5);
      // A 50-high box, set 51 below the bottom, is turned 5 degrees about X around (25, -1.5) and
      // placed at the left front.
      renderer.frontStack.setHeight(50.0D);
      renderer.frontStack.render(matrixStack.duplicate().alignBottom(-51.0D).rotateAroundX(5.0D, 25.0D, -1.5D).alignLeft(0.0D).alignFront(0.0D));
      // The same 50-high box is rendered again, shifted across by the width minus 3, which is 57
      // for a 60-wide gate.
      matrixStack.pushShape(renderer.frontStack);
      renderer.frontStack.render(matrixStack.duplicate().translate(this.getWidth2() - 3.0D, 0.0D, 0.0D));
      // Rails are 0.5 deep, 5 high and the width minus 3 wide, with faces 2 and 3 hidden. They are
      // placed at bottom offsets 3, 13 and 23, which puts them 10 apart.
      renderer.frontStack.setDepth(0.5D);
      renderer.frontStack.setHeight(5.0D);
      renderer.frontStack.setWidth(this.getWidth2() - 3.0D);
      renderer.frontStack.setFaceVisible(true, 5);
      renderer.frontStack.setFaceVisible(false, 2);
      renderer.frontStack.setFaceVisible(false, 3);
      renderer.frontStack.render(matrixStack.duplicate().alignBottom(3.0D).alignRight(-renderer.frontStack.getWidth()));
      renderer.frontStack.render(matrixStack.duplicate().alignBottom(13.0D).alignRight(-renderer.frontStack.getWidth()));
      renderer.frontStack.render(matrixStack.duplicate().alignBottom(23.0D).alignRight(-renderer.frontStack.getWidth()));
      renderer.frontStack.setFaceVisible(true, 2);
      renderer.frontStack.setFaceVisible(true, 3);
      // Pairs with the earlier pushShape, before the base box is placed.
      matrixStack.pop();
      renderer.frontStack.setWidth(this.getWidth2());
      renderer.frontStack.setDepth(this.getHeight3());
      renderer.frontStack.setHeight(5.0D);
      renderer.frontStack.render(matrixStack.duplicate().alignBottom(0.0D));
   }
}
