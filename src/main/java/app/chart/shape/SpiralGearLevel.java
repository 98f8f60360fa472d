/*
 * Draws a square item whose one stored coordinate sets a diagonal cut across a corner. setWidth
 * and setHeight each set both sides, so width and height stay equal within 70 to 400. toLocalX
 * turns the coordinate into the offset used by the plan drawing (drawShape, drawSpokes) and by the
 * contour mesh (writeStyle, drawRoundedFrame). setCoordinate clamps a dragged point onto a
 * diagonal segment before storing it.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.ItemPainter;
import app.drawing.RenderStyle;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.floorplan.edge.Vector3;

public class SpiralGearLevel extends PolygonFurniture
{

   public SpiralGearLevel(int type)
   {
      super(type, true);
   }

   /**
    * Traces one closed outline: three corners are rounded with addCurve, and two arcTo calls
    * follow the cut edge, where depth is the cut offset. tanHalf is tan(22.5°) times outerRadius,
    * about 6.098 for 14.722094.
    */
   protected void drawRoundedFrame(app.core.BoundedPath contour, double halfWidth, double halfHeight, double outerRadius, double innerRadius, double depth) {
      double tanHalf = Math.tan(Math.toRadians(22.5D)) * outerRadius;
      double left = -halfWidth + outerRadius;
      double top = -halfHeight + outerRadius;
      double ringTop = top + innerRadius;
      double ringLeft = left + innerRadius;
      double right = halfWidth - outerRadius;
      double depthRight = -halfWidth + depth - tanHalf;
      double bottom = halfHeight - outerRadius;
      contour.lineTo(left, ringTop, null);
      contour.addCurve(left, top, ringLeft, top, 0.333D, null);
      contour.lineTo(right - innerRadius, top, null);
      contour.addCurve(right, top, right, ringTop, 0.333D, null);
      contour.arcTo(right, -halfHeight + depth - tanHalf, depthRight, bottom, innerRadius, 0.333D, null);
      contour.arcTo(depthRight, bottom, left, bottom, innerRadius, 0.333D, null);
      contour.lineTo(ringLeft, bottom, null);
      contour.addCurve(left, bottom, left, bottom - innerRadius, 0.333D, null);
      contour.linkEnds();
   }

   /**
    * For a width of 100, a value of 40 gives 2*61.5781-100 = 23.1562, and a value of 10 gives
    * -36.8438.
    */
   protected double toLocalX(double value) {
      return 2.0D * (value + 21.5781D) - this.width;
   }

   /**
    * With getHalfHeight this gives the segment setCoordinate clamps onto: for width 100, from
    * (50,50) to (70,70).
    */
   protected double getInnerLimit()
   {
      return this.width - 30.0D;
   }

   @Override
   public double defaultBottom()
   {
      return 0.0D;
   }

   protected double getHalfHeight()
   {
      return 0.5D * this.width;
   }

   @Override
   public double defaultTop()
   {
      return 50.0D;
   }

   /**
    * Both calls here pass reverseDir false, so startPoint rather than startShape begins the
    * figure. The lines draw legs innerRadius from the centre, and the two addRange calls meet at
    * offset minus cornerInset.
    */
   protected void drawSpokes(double innerRadius, double outerRadius, double offset, boolean reverseDir) {
      if (reverseDir) {
         startShape(this.setPoint(this.tempPoint, innerRadius, 0.0D, 0.0D, -innerRadius - outerRadius, 0.0D, 1.0D), true);
      } else {
         this.startPoint(this.setPoint(this.tempPoint, innerRadius, 0.0D, 0.0D, -innerRadius - outerRadius, 0.0D, 1.0D));
      }

      this.moveTo(this.setPoint(this.tempPoint, innerRadius, 0.0D, 0.0D, innerRadius + outerRadius, 0.0D, 0.0D));
      this.addLineTo(this.setPoint(this.tempPoint, innerRadius, 0.0D, 0.0D, innerRadius, 0.0D, 0.0D), this.setPoint(this.tempPoint2, innerRadius + outerRadius, 0.0D, 0.0D, innerRadius, 0.0D, 0.0D));
      this.moveTo(this.setPoint(this.tempPoint, -innerRadius - outerRadius, 0.0D, 1.0D, innerRadius, 0.0D, 0.0D));
      this.addLineTo(this.setPoint(this.tempPoint, -innerRadius, 0.0D, 1.0D, innerRadius, 0.0D, 0.0D), this.setPoint(this.tempPoint2, -innerRadius, 0.0D, 1.0D, innerRadius + outerRadius, 0.0D, 0.0D));
      // About 6.098 for an innerRadius of 14.722094 and 9.131 for 22.043898.
      double cornerInset = Math.tan(Math.toRadians(22.5D)) * innerRadius;
      this.addRange(this.setPoint(this.tempPoint, -innerRadius, 0.0D, 1.0D, offset - cornerInset, 0.0D, 0.0D), this.setPoint(this.tempPoint2, offset - cornerInset, 0.0D, 0.0D, -innerRadius, 0.0D, 1.0D), outerRadius);
      this.addRange(this.setPoint(this.tempPoint, offset - cornerInset, 0.0D, 0.0D, -innerRadius, 0.0D, 1.0D), this.setPoint(this.tempPoint2, innerRadius, 0.0D, 0.0D, -innerRadius, 0.0D, 1.0D), outerRadius);
      this.moveTo(this.setPoint(this.tempPoint, innerRadius + outerRadius, 0.0D, 0.0D, -innerRadius, 0.0D, 1.0D));
      this.addLineTo(this.setPoint(this.tempPoint, innerRadius, 0.0D, 0.0D, -innerRadius, 0.0D, 1.0D), this.setPoint(this.tempPoint2, innerRadius, 0.0D, 0.0D, -innerRadius - outerRadius, 0.0D, 1.0D));
   }

   @Override
   public void writeStyle(ShadingRenderer shading, MatrixStack matrices, double thickness) {
      ContourMesh.Contour contour;
      matrices.setShape(shading.contourStack);
      double halfWidth = this.width / 2.0D;
      double halfHeight = this.height / 2.0D;
      double cutOffset = this.toLocalX(this.coords.get(0));
      ContourMesh.Contour layerStart = shading.contourStack.addContour(-thickness / 2.0D, 0, 0);
      // layerStart and the last contour are single points at a quarter of each half size, capping
      // the stack at both ends.
      layerStart.lineTo(-halfWidth / 4.0D, -halfHeight / 4.0D, null);
      // The outline is the square minus the cut corner: three corners, then the point cutOffset
      // along the right edge and along the bottom edge.
      contour = shading.contourStack.addContour(-thickness / 2.0D, 10, 20);
      contour.lineTo(-halfWidth, halfHeight, null);
      // The front outline advances the layer after each edge and the back outline the group,
      // giving each edge its own layer or group.
      contour.incrementLayer();
      contour.lineTo(-halfWidth, -halfHeight, null);
      contour.incrementLayer();
      contour.lineTo(halfWidth, -halfHeight, null);
      contour.incrementLayer();
      contour.lineTo(halfWidth, -halfHeight + cutOffset, null);
      contour.incrementLayer();
      contour.lineTo(-halfWidth + cutOffset, halfHeight, null);
      contour.linkEnds();
      contour = shading.contourStack.addContour(thickness / 2.0D, 20, 30);
      contour.lineTo(-halfWidth, halfHeight, null);
      contour.incrementGroup();
      contour.lineTo(-halfWidth, -halfHeight, null);
      contour.incrementGroup();
      contour.lineTo(halfWidth, -halfHeight, null);
      contour.incrementGroup();
      contour.lineTo(halfWidth, -halfHeight + cutOffset, null);
      contour.incrementGroup();
      contour.lineTo(-halfWidth + cutOffset, halfHeight, null);
      contour.linkEnds();
      // Each radius pair sums to 24.882094 (14.722094+10.16 and 22.043898+2.838196), so the frames
      // keep the same outer size with different corner rounding.
      this.drawRoundedFrame(shading.contourStack.addContour(thickness / 2.0D, 30, 30), halfWidth, halfHeight, 14.722094D, 10.16D, cutOffset);
      this.drawRoundedFrame(shading.contourStack.addContour(-thickness / 2.0D + 10.0D, 30, 30), halfWidth, halfHeight, 14.722094D, 10.16D, cutOffset);
      this.drawRoundedFrame(shading.contourStack.addContour(-thickness / 2.0D + 10.0D, 30, 30), halfWidth, halfHeight, 22.043898D, 2.838196D, cutOffset);
      shading.contourStack.addContour(-thickness / 2.0D + 10.0D, 30, 30).lineTo(-halfWidth / 4.0D, -halfHeight / 4.0D, null);
      shading.contourStack.drawMesh(matrices.duplicate());
   }

   @Override
   public double computeExtent()
   {
      return 30.0D;
   }

   @Override
   protected void drawShape(RenderStyle style)
   {
      double origin = this.coords.get(0);
      double localX = this.toLocalX(origin);
      // The same five points are drawn twice: first as a shape with colour index 0, then as a
      // plain polyline.
      this.startShapeWithColor(this.rightPoint, true, 0);
      this.moveTo(this.setPoint(this.tempPoint, localX, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D));
      this.moveTo(this.setPoint(this.tempPoint, 0.0D, 0.0D, 1.0D, localX, 0.0D, 0.0D));
      this.moveTo(this.leftPoint);
      this.moveTo(this.topPoint);
      this.finishAll();
      this.startPoint(this.rightPoint);
      this.moveTo(this.setPoint(this.tempPoint, localX, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D));
      this.moveTo(this.setPoint(this.tempPoint, 0.0D, 0.0D, 1.0D, localX, 0.0D, 0.0D));
      this.moveTo(this.leftPoint);
      this.moveTo(this.topPoint);
      this.finishAll();
      // The band is centred at (origin, origin), using the raw coordinate rather than localX.
      this.addBand(this.setPoint(this.tempPoint, origin, 0.0D, 0.0D, origin, 0.0D, 0.0D), 3.595D, false);
      // Both spoke sets use the same radius pairs as the rounded frames in writeStyle, keeping
      // plan and 3D outlines aligned.
      this.drawSpokes(14.722094D, 10.16D, localX, false);
      this.drawSpokes(22.043898D, 2.838196D, localX, false);
   }

   @Override
   protected void setHeight(double value)
   {
      super.setHeight(value);
      super.setWidth(value);
   }

   @Override
   protected void rotateBy(double angle)
   {
      // The angle argument is ignored; the current angle is mirrored about π/2, so 0.3 becomes
      // about 1.2708, and a second call restores 0.3.
      this.setAngle(Math.PI / 2 - this.getAngle());
   }

   @Override
   protected void setWidth(double value)
   {
      super.setWidth(value);
      super.setHeight(value);
   }

   @Override
   public double getMaxHeight()
   {
      return 400.0D;
   }

   @Override
   public double getMaxWidth()
   {
      return 400.0D;
   }

   @Override
   public double getMinHeight()
   {
      return 70.0D;
   }

   @Override
   public ItemPainter[] getConnectors(CoordStructure.PointHandle handle)
   {
      // The passed handle is ignored; a single dimension drawer is built on handle 1.
      return new ItemPainter[]{new PolygonFurniture.DimensionDrawer(this.handles.get(1), false, 0)};
   }

   @Override
   public double getMinWidth()
   {
      return 70.0D;
   }

   @Override
   public int getCount2()
   {
      return 1;
   }

   @Override
   public void setCoordinate(int index, double x, double y)
   {
      // Before clamping, start and end both lie on the diagonal x equals y.
      double startX = this.getHalfHeight();
      double startY = this.getHalfHeight();
      double endX = this.getInnerLimit();
      double endY = this.getInnerLimit();
      // clamp the point onto the segment between start and end
      Vector3 projection = Geometry.projectOntoSegment(x, y, startX, startY, endX, endY, false);
      double position = projection.weight;
      // A weight below 0 keeps the start point, above 1 takes the end, and otherwise the
      // projection is used. For width 100, a point at (90,60) gives weight 1.25 and is stored as
      // (70,70).
      if (!(position < 0.0D)) {
         if (position > 1.0D) {
            startX = endX;
            startY = endY;
         } else {
            startX = projection.originX;
            startY = projection.originY;
         }
      }

      super.setCoordinate(index, startX, startY);
   }
}
