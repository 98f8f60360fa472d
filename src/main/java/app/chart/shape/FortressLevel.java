/*
 * Produces a level shape as a flat plan through drawShape and as a shaded model through
 * writeStyle. writeStyle places contours on contourStack at offsets derived from spaceBottom,
 * fills most of them with a cross-section traced by a private helper, and calls drawMesh twice:
 * the first batch uses whatever colour the stack already holds, and the second is coloured by
 * getColor(0). Every profile size comes from the inherited width and height, so the mesh follows
 * the size that is set when writeStyle runs.
 */
package app.chart.shape;

import app.core.BoundedPath;
import app.drawing.RenderStyle;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

class FortressLevel extends Furniture {

   FortressLevel(int i) {
      super(i);
   }

   @Override
   public double defaultBottom() {
      return 37;
   }

   @Override
   public double defaultTop() {
      return 100;
   }

   /**
    * Example: width 40, height 40 and spaceBottom 60 give wallHeight 20, wallBase 20, bottomOffset
    * 30 and topOffset 16, so the outer tower contours sit at offsets -30 and +30.
    */
   @Override
   public void writeStyle(ShadingRenderer shadingRenderer, MatrixStack modelStack, double spaceBottom) {
      modelStack.setShape(shadingRenderer.contourStack);
      double wallHeight = width / 2;
      double wallBase = height / 2;
      double bottomOffset = spaceBottom / 2;
      double topOffset = height * 0.4;
      // With b = bottomOffset, the first batch mirrors its offsets (-b, -b+0.25 and -b+0.5 against
      // b, b-0.25 and b-0.5), and each mirrored pair uses the same tracer. The +b side raises the
      // base by 4 and uses larger parapetGap values, so the two ends differ.
      drawTower(wallHeight, wallBase, 2, 1.5, topOffset,
            shadingRenderer.contourStack.addContour(-bottomOffset, 0, 10));
      ContourMesh.Contour innerProfile = shadingRenderer.contourStack.addContour(-bottomOffset + 0.25, 10, 10);
      drawCrenel(wallHeight - 1, wallBase - 1, 2, 1, topOffset, innerProfile);
      drawCrenel(wallHeight, wallBase, 4, 3, topOffset,
            shadingRenderer.contourStack.addContour(-bottomOffset + 0.5, 10, 10));
      // These two middle contours share their bounds and a base of topOffset + 3 and differ only
      // in parapetGap, 3 then 9, which lowers the notch top from wallBase - 3 to wallBase - 9.
      drawCrenel(wallHeight, wallBase, 4, 3, topOffset + 3,
            shadingRenderer.contourStack.addContour(bottomOffset - 10, 10, 10));
      drawCrenel(wallHeight, wallBase, 4, 9, topOffset + 3,
            shadingRenderer.contourStack.addContour(bottomOffset - 9, 10, 10));
      drawCrenel(wallHeight, wallBase, 4, 9, topOffset + 4,
            shadingRenderer.contourStack.addContour(bottomOffset - 0.5, 10, 10));
      drawCrenel(wallHeight - 1, wallBase - 1, 2, 7, topOffset + 4,
            shadingRenderer.contourStack.addContour(bottomOffset - 0.25, 10, 10));
      drawTower(wallHeight, wallBase, 2, 4.5, topOffset + 4,
            shadingRenderer.contourStack.addContour(bottomOffset, 10, 10));
      // The first mesh is drawn before reset, so the colour and interleaving set below apply from
      // the second batch on.
      shadingRenderer.contourStack.drawMesh(modelStack.duplicate());
      shadingRenderer.contourStack.reset();
      shadingRenderer.contourStack.setPackedColor(getColor(0));
      shadingRenderer.contourStack.setInterleaved(true);
      // Railing half-widths come out as wallHeight - 2, wallHeight - 3.5 and wallHeight - 4.5,
      // paired with wallBase, wallBase - 2 and wallBase - 3.
      double extraWidth = wallHeight + 1.5;
      // This contour and the last one, at -bottomOffset + 6, get only a single point, (0,
      // supportHeight), where supportHeight is half of wallBase.
      BoundedPath centerLine = shadingRenderer.contourStack.addContour(-bottomOffset, 10, 10);
      double supportHeight = wallBase / 2;
      centerLine.lineTo(0, supportHeight, null);
      ContourMesh.Contour railingProfile = shadingRenderer.contourStack.addContour(-bottomOffset + 6, 10, 10);
      drawRailing(extraWidth - 3.5, wallBase, 0.5, topOffset + 5, railingProfile);
      drawRailing(extraWidth - 3.5, wallBase, 0.5, topOffset + 5,
            shadingRenderer.contourStack.addContour(-bottomOffset + 12, 10, 10));
      ContourMesh.Contour lowerRailingProfile = shadingRenderer.contourStack.addContour(-bottomOffset + 12, 10, 10);
      drawRailing(extraWidth - 5, wallBase - 2, 0.5, topOffset + 5, lowerRailingProfile);
      drawRailing(extraWidth - 5, wallBase - 2, 0.5, topOffset + 5,
            shadingRenderer.contourStack.addContour(-bottomOffset + 8, 10, 10));
      drawRailing(extraWidth - 6, wallBase - 3, 0.5, topOffset + 5,
            shadingRenderer.contourStack.addContour(-bottomOffset + 7, 10, 10));
      shadingRenderer.contourStack.addContour(-bottomOffset + 6, 10, 10).lineTo(0, supportHeight, null);
      shadingRenderer.contourStack.drawMesh(modelStack.duplicate());
   }

   @Override
   public double computeExtent() {
      return 30;
   }

   /**
    * The same path is traced twice, opened first by startShape and then by startPoint, and each
    * trace is ended by finishAll. Each addTriangle call passes three distinct holders, tempPoint
    * to tempPoint3, because all three points are needed at once.
    */
   @Override
   protected void drawShape(RenderStyle renderStyle) {
      startShape(setPoint(tempPoint, 0, 0, 0, 0, 0, 1), true);
      moveTo(setPoint(tempPoint, 0, 0, 0, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 4, 0, 0, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 4, 0, 0, 3, 0, 0.4));
      addTriangle(setPoint(tempPoint, 8, 0, 0, 3, 0, 0.4), setPoint(tempPoint2, -5, 0, 0.5, 0, 0, 0),
            setPoint(tempPoint3, 0, 0, 0.5, 0, 0, 0));
      addTriangle(setPoint(tempPoint, 5, 0, 0.5, 0, 0, 0), setPoint(tempPoint2, -8, 0, 1, 3, 0, 0.4),
            setPoint(tempPoint3, -4, 0, 1, 3, 0, 0.4));
      moveTo(setPoint(tempPoint, -4, 0, 1, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 0, 0, 1, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 0, 0, 1, 0, 0, 1));
      finishAll();
      startPoint(setPoint(tempPoint, 0, 0, 0, 0, 0, 1));
      moveTo(setPoint(tempPoint, 0, 0, 0, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 4, 0, 0, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 4, 0, 0, 3, 0, 0.4));
      addTriangle(setPoint(tempPoint, 8, 0, 0, 3, 0, 0.4), setPoint(tempPoint2, -5, 0, 0.5, 0, 0, 0),
            setPoint(tempPoint3, 0, 0, 0.5, 0, 0, 0));
      addTriangle(setPoint(tempPoint, 5, 0, 0.5, 0, 0, 0), setPoint(tempPoint2, -8, 0, 1, 3, 0, 0.4),
            setPoint(tempPoint3, -4, 0, 1, 3, 0, 0.4));
      moveTo(setPoint(tempPoint, -4, 0, 1, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 0, 0, 1, 0, 0, 0.4));
      moveTo(setPoint(tempPoint, 0, 0, 1, 0, 0, 1));
      finishAll();
      startPoint(setPoint(tempPoint, 4, 0, 0, 3, 0, 0.4));
      moveTo(setPoint(tempPoint, 4, 0, 0, -9, 0, 1));
      moveTo(setPoint(tempPoint, -4, 0, 1, -9, 0, 1));
      moveTo(setPoint(tempPoint, -4, 0, 1, 3, 0, 0.4));
      // This last triangle pair repeats the earlier pattern one step out: first values of ±10 and
      // ±3 instead of ±8 and ±5, and fourth values of 5 and 2 instead of 3 and 0.
      startPoint(setPoint(tempPoint, 4, 0, 0, 5, 0, 0.4));
      addTriangle(setPoint(tempPoint, 10, 0, 0, 5, 0, 0.4), setPoint(tempPoint2, -3, 0, 0.5, 2, 0, 0),
            setPoint(tempPoint3, 0, 0, 0.5, 2, 0, 0));
      addTriangle(setPoint(tempPoint, 3, 0, 0.5, 2, 0, 0), setPoint(tempPoint2, -10, 0, 1, 5, 0, 0.4),
            setPoint(tempPoint3, -4, 0, 1, 5, 0, 0.4));
   }

   @Override
   public double getMaxHeight() {
      return 45;
   }

   @Override
   public double getMaxWidth() {
      return 55;
   }

   @Override
   public double getMinHeight() {
      return 26;
   }

   @Override
   public double getMinWidth() {
      return 25;
   }

   /**
    * Traces an outline inset by rampartThickness from ±bastionWidth: up the right side, across the
    * top, down the left side, then back up and across before linkEnds. Example with width and
    * height 40: (18, -2), (18, 18.5), (-18, 18.5), (-18, -2), (-18, 18.5), (18, 18.5).
    */
   private void drawTower(double bastionWidth, double bastionDepth, double rampartThickness, double parapetGap,
         double parapetHeight, ContourMesh.Contour profile) {
      profile.lineTo(bastionWidth - rampartThickness, -bastionDepth + parapetHeight + rampartThickness, null);
      profile.lineTo(bastionWidth - rampartThickness, bastionDepth - parapetGap, null);
      profile.lineTo(-bastionWidth + rampartThickness, bastionDepth - parapetGap, null);
      profile.lineTo(-bastionWidth + rampartThickness, -bastionDepth + parapetHeight + rampartThickness, null);
      profile.lineTo(-bastionWidth + rampartThickness, bastionDepth - parapetGap, null);
      profile.lineTo(bastionWidth - rampartThickness, bastionDepth - parapetGap, null);
      profile.linkEnds();
   }

   /**
    * Traces a flat top at bastionDepth - parapetGap between ±rampartThickness, straight sides down
    * to -bastionDepth + parapetHeight, and two curves that meet at (0, -bastionDepth). Example for
    * the first railing with width and height 40: the top is at y 19.5 from x -18 to 18, the sides
    * go down to y 1, and the lowest point is (0, -20).
    */
   private void drawRailing(double rampartThickness, double bastionDepth, double parapetGap, double parapetHeight,
         ContourMesh.Contour profile) {
      profile.lineTo(rampartThickness, bastionDepth - parapetGap, null);
      profile.lineTo(-rampartThickness, bastionDepth - parapetGap, null);
      profile.lineTo(-rampartThickness, -bastionDepth + parapetHeight, null);
      profile.curveTo(-rampartThickness + 4, -bastionDepth + parapetHeight, -5, -bastionDepth, 0, -bastionDepth, 0.25, null);
      profile.curveTo(5, -bastionDepth, rampartThickness - 4, -bastionDepth + parapetHeight, rampartThickness,
            -bastionDepth + parapetHeight, 0.25, null);
      profile.linkEnds();
   }

   /**
    * Traces an inverted U: an outer box from -rampartThickness to rampartThickness, running from
    * the base up to bastionDepth, with a notch cut up from the base between two legs that are
    * bastionWidth wide, leaving a top band parapetGap thick. Example (20, 20, 4, 3, 16): base -4,
    * legs at x -20 to -16 and 16 to 20, notch top 17.
    */
   private void drawCrenel(double rampartThickness, double bastionDepth, double bastionWidth, double parapetGap,
         double parapetHeight, ContourMesh.Contour profile) {
      // The parapetOpening points (a fifth of bastionWidth in from a leg corner), the baseStep,
      // topStep and parapetStep points, and the points one unit from a corner all lie on straight
      // edges, so they add vertices without changing the outline.
      double parapetOpening = bastionWidth * 0.2;
      double bastionBase = -bastionDepth + parapetHeight;
      profile.lineTo(rampartThickness - parapetOpening, bastionBase, null);
      profile.lineTo(rampartThickness, bastionBase, null);
      double baseStep = bastionBase + 1;
      profile.lineTo(rampartThickness, baseStep, null);
      double topStep = bastionDepth - 1;
      profile.lineTo(rampartThickness, topStep, null);
      profile.lineTo(rampartThickness, bastionDepth, null);
      profile.lineTo(rampartThickness - 1, bastionDepth, null);
      double outerLeft = -rampartThickness;
      profile.lineTo(outerLeft + 1, bastionDepth, null);
      profile.lineTo(outerLeft, bastionDepth, null);
      profile.lineTo(outerLeft, topStep, null);
      profile.lineTo(outerLeft, baseStep, null);
      profile.lineTo(outerLeft, bastionBase, null);
      profile.lineTo(outerLeft + parapetOpening, bastionBase, null);
      // The notch sits between the legs only while rampartThickness exceeds bastionWidth and
      // parapetTop stays above bastionBase.
      double innerLeft = outerLeft + bastionWidth;
      profile.lineTo(innerLeft - parapetOpening, bastionBase, null);
      profile.lineTo(innerLeft, bastionBase, null);
      profile.lineTo(innerLeft, baseStep, null);
      double parapetTop = bastionDepth - parapetGap;
      double parapetStep = parapetTop - 1;
      profile.lineTo(innerLeft, parapetStep, null);
      profile.lineTo(innerLeft, parapetTop, null);
      profile.lineTo(innerLeft + 1, parapetTop, null);
      double innerRight = rampartThickness - bastionWidth;
      profile.lineTo(innerRight - 1, parapetTop, null);
      profile.lineTo(innerRight, parapetTop, null);
      profile.lineTo(innerRight, parapetStep, null);
      profile.lineTo(innerRight, baseStep, null);
      profile.lineTo(innerRight, bastionBase, null);
      profile.lineTo(innerRight + parapetOpening, bastionBase, null);
      profile.linkEnds();
   }
}
