/*
 * Draws one square through topPoint, rightPoint, bottomPoint and leftPoint and ends it with
 * finishAll; getCount2 reports 0 and computeExtent reports 1.
 */
package app.chart.shape;

import app.drawing.RenderStyle;

public class PlainLevel extends Furniture {
   public PlainLevel(int i) {
      super(i);
   }

   @Override
   public double defaultBottom() {
      return 299;
   }

   @Override
   public double defaultTop() {
      return 300;
   }

   @Override
   public double computeExtent() {
      return 1;
   }

   @Override
   public int getCount2() {
      return 0;
   }

   @Override
   protected void drawShape(RenderStyle renderStyle) {
      addSquare(topPoint, rightPoint, bottomPoint, leftPoint, 0, false);
      finishAll();
   }
}
