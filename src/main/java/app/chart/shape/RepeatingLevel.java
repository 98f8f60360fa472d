/*
 * Lays a row of equal segments across the width, each getHeight3() wide and followed by a gap of
 * the same size. segmentCount decides how many there are, drawShape draws each one as a square
 * with a diagonal line, and writeStyle renders one frontStack box per segment at the same offsets.
 * setHeight widens the level so that at least one segment fits.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class RepeatingLevel extends Furniture {
   public RepeatingLevel(int i) {
      super(i);
   }

   /**
    * The n-th segment spans (2n-2)s to (2n-1)s, so truncating (width + s) / s / 2 keeps the last
    * right edge within width. Example: width 100 and s 10 give 5.5, so there are 5 segments and
    * the last runs from 80 to 90; a width below s gives 0.
    */
   private int segmentCount() {
      double segmentWidth = getHeight3();
      double totalWidth = width + segmentWidth;
      int count = (int) (totalWidth / segmentWidth / 2);
      return count;
   }

   @Override
   public double defaultBottom() {
      return 220;
   }

   @Override
   public double defaultTop() {
      return 240;
   }

   /**
    * offset steps by 2 * segW, which matches segLeft in drawShape.
    */
   @Override
   public void writeStyle(ShadingRenderer shapeBuffer, MatrixStack modelStack, double extraSpace) {
      int segCount = segmentCount();
      double segW = getHeight3();
      shapeBuffer.frontStack.setDepth(segW);
      shapeBuffer.frontStack.setHeight(extraSpace);
      shapeBuffer.frontStack.setWidth(segW);
      double offset = 0;
      for (int i = 0; i < segCount; ++i) {
         shapeBuffer.frontStack.render(modelStack.duplicate().alignLeft(offset));
         offset += 2 * segW;
      }
   }

   @Override
   public double computeExtent() {
      return 5;
   }

   @Override

   protected void drawShape(RenderStyle renderStyle) {
      int segCount = segmentCount();
      double segW = getHeight3();
      for (int i = 0; i < segCount; ++i) {
         double segLeft = 2 * segW * i;
         double segRight = segLeft + segW;
         addSquare(setPoint(tempPoint, segLeft, 0, 0, 0, 0, 1), setPoint(tempPoint2, segRight, 0, 0, 0, 0, 1),
               setPoint(tempPoint3, segRight, 0, 0, 0, 0, 0), setPoint(tempPoint4, segLeft, 0, 0, 0, 0, 0), 0, true);
         addSquare(setPoint(tempPoint, segLeft, 0, 0, 0, 0, 1), setPoint(tempPoint2, segRight, 0, 0, 0, 0, 1),
               setPoint(tempPoint3, segRight, 0, 0, 0, 0, 0), setPoint(tempPoint4, segLeft, 0, 0, 0, 0, 0), 0, false);
         finishAll();
         addLineSegment(setPoint(tempPoint, segLeft, 0, 0, 0, 0, 1), setPoint(tempPoint2, segRight, 0, 0, 0, 0, 0));
      }

   }

   /**
    * Width is lifted to at least getHeight3(), the same value getMinWidth reports; a width equal
    * to s gives segmentCount (2s / s / 2) = 1.
    */
   @Override
   protected void setHeight(double v) {
      super.setHeight(v);
      double minWidth = getHeight3();
      if (getWidth2() < minWidth) {
         setWidth(minWidth);
      }
   }

   @Override
   public double getMaxHeight() {
      return 50;
   }

   @Override
   public double getMaxWidth() {
      return 300;
   }

   @Override
   public double getMinHeight() {
      return 3;
   }

   @Override
   public double getMinWidth() {
      return getHeight3();
   }
}
