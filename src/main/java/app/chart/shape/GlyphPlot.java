/*
 * Draws an opening as a plan symbol and adds its 3D sill and handle details. buildShape lays out
 * three chains of four spans in a TrailSegments. buildElements fills the 2D line batch from the
 * context's outer and inner coordinates and, for large enough openings, from a set of parallel and
 * cross lines. drawOverlay asks the wall renderer for corners with an optional inner sill, then
 * places a handle mesh on the chosen side. The frame is null, the shape reports itself not
 * visible, and the default top and bottom are both 0.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.floorplan.edge.Opening;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshModel;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;
import ui.renderer.TrailSegments;

/**
 * Opening shape drawn as a frame outline in plan; in 3D it adds a
 * window handle model when the opening has one.
 */
public final class GlyphPlot extends AbstractFurniture {
   public GlyphPlot(Opening family, Opening.Geometry source) {
      super(family, source);
   }

   @Override
   public void buildShape(TrailSegments result) {
      // Each chain starts with addPoint and then alternates addY and addX, joining each new vertex
      // to the previous one with drawSpan. The later two chains repeat this pattern with nonzero
      // offsets.
      int start = result.addPoint(0.0, 0.0, 0.0, 0.0);
      int v0 = result.addY(0.0, 1.0);
      result.drawSpan(start, v0);
      int v1 = result.addX(0.0, 1.0);
      result.drawSpan(v0, v1);
      int v2 = result.addY(0.0, 0.0);
      result.drawSpan(v1, v2);
      result.drawSpan(v2, result.addX(0.0, 0.0));
      int v3 = result.addPoint(4.0, 0.0, 4.0, 0.0);
      int v4 = result.addY(-4.0, 1.0);
      result.drawSpan(v3, v4);
      int v5 = result.addX(-2.0, 0.5);
      result.drawSpan(v4, v5);
      int v6 = result.addY(4.0, 0.0);
      result.drawSpan(v5, v6);
      result.drawSpan(v6, result.addX(4.0, 0.0));
      int v7 = result.addPoint(2.0, 0.5, 4.0, 0.0);
      int v8 = result.addY(-4.0, 1.0);
      result.drawSpan(v7, v8);
      int v9 = result.addX(-4.0, 1.0);
      result.drawSpan(v8, v9);
      int v10 = result.addY(4.0, 0.0);
      result.drawSpan(v9, v10);
      result.drawSpan(v10, result.addX(2.0, 0.5));
   }

   @Override
   protected void buildElements(RenderStyle style) {
      this.addPolyline(this.context.outerCoords);
      this.addPolyline(this.context.innerCoords);
      // The extra lines are drawn only when width is at least 20 and height at least 10. For
      // example, an opening 15 wide gets just the two polylines.
      if (!(this.width < 20.0) && !(this.height < 10.0)) {
         // In local axis units with width w, these lines run from (0,5) to (w,5) and from (0,-5)
         // to (w,-5). Cross ticks at x=10 and x=w-10 span y -5 to 5, and a centre line runs from
         // (10,0) to (w-10,0).
         this.addLineSegment(this.setPoint(this.tempPoint, 0.0, 0.0, 0.0, 5.0, 0.0, 0.0), this.setPoint(this.tempPoint2, 0.0, 0.0, 1.0, 5.0, 0.0, 0.0));
         this.addLineSegment(this.setPoint(this.tempPoint, 0.0, 0.0, 0.0, -5.0, 0.0, 0.0), this.setPoint(this.tempPoint2, 0.0, 0.0, 1.0, -5.0, 0.0, 0.0));
         this.addLineSegment(this.setPoint(this.tempPoint, 10.0, 0.0, 0.0, -5.0, 0.0, 0.0), this.setPoint(this.tempPoint2, 10.0, 0.0, 0.0, 5.0, 0.0, 0.0));
         this.addLineSegment(this.setPoint(this.tempPoint, -10.0, 0.0, 1.0, -5.0, 0.0, 0.0), this.setPoint(this.tempPoint2, -10.0, 0.0, 1.0, 5.0, 0.0, 0.0));
         this.addLineSegment(this.setPoint(this.tempPoint, 10.0, 0.0, 0.0, 0.0, 0.0, 0.0), this.setPoint(this.tempPoint2, -10.0, 0.0, 1.0, 0.0, 0.0, 0.0));
      }
   }

   @Override
   protected ShapePlot.Anchor computeFrame() {
      return null;
   }

   @Override
   public boolean isVisible() {
      return false;
   }

   @Override
   public double defaultBottom() {
      return 0.0;
   }

   @Override
   public double defaultTop() {
      return 0.0;
   }

   @Override
   public void drawOverlay(ShadingRenderer family, MatrixStack renderState, WallRenderer ctx2) {
      int drawFlag;
      // A sill-in setting of 1 forces the inner sill and 2 suppresses it. Any other value enables
      // it only when the bottom lies strictly between 40 and 150, so a bottom of 90 gives 1 and a
      // bottom of 40 gives 0.
      switch (drawFlag = this.model.getSillIn()) {
         case 1:
            drawFlag = 1;
            break;
         case 2:
            drawFlag = 0;
            break;
         default:
            drawFlag = this.getBottom() > 40.0 && this.getBottom() < 150.0 ? 1 : 0;
      }

      ctx2.drawCorners(true, this.getHeight3(), 5.0, true, drawFlag != 0, this.model.getSillInDepth(), this.model.isSillOut());
      // A handle location of 0 means no handle mesh is drawn.
      if (this.model.getHandleLocation() != 0) {
         renderState.setShape(family.hullStack);
         // The named mesh is scaled uniformly by 14.5 and coloured from model colour slot 2 before
         // placement.
         family.hullStack.setData(AppServices.dialogs.load("WindowHandle"));
         family.hullStack.scaleUniform(14.5);
         family.hullStack.setIndex(this.model.getColor(2), 0);
         renderState.duplicate();
         // Half the clamped height, added to half the mesh depth, sets how far the handle is
         // pushed along the third axis.
         double halfLength = ctx2.clampLength(this.getHeight3()) / 2.0;
         // Location 3 aligns the handle to the top and rotates it 90 degrees about Z. Location 2
         // aligns it right, and every other nonzero value aligns it left. Both unrotated cases
         // lower the handle by a quarter of its height.
         if (this.model.getHandleLocation() == 3) {
            MeshModel shape = family.hullStack;
            shape.draw(renderState.alignTop(2.5 - shape.getHeight() / 2.0)
               .translate(family.hullStack.getHeight() * 0.25, 0.0, family.hullStack.getDepth() / 2.0 + halfLength)
               .rotateAroundZ(90.0, 0.0, 0.0));
         } else if (this.model.getHandleLocation() == 2) {
            MeshModel shape = family.hullStack;
            shape.draw(renderState.alignRight(2.5 - shape.getWidth() / 2.0)
               .translate(0.0, -family.hullStack.getHeight() / 4.0, family.hullStack.getDepth() / 2.0 + halfLength));
         } else {
            MeshModel shape = family.hullStack;
            shape.draw(renderState.alignLeft(2.5 - shape.getWidth() / 2.0)
               .translate(0.0, -family.hullStack.getHeight() / 4.0, family.hullStack.getDepth() / 2.0 + halfLength));
         }
      }
   }
}
