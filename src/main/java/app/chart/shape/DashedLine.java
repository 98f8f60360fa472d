/*
 * Opening that adds only plan lines: it reports itself as not visible, draws no overlay, has no
 * frame, and has a default bottom and top of zero. buildElements chooses solid or dashed lines
 * from model.cycle.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.floorplan.edge.Opening;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.WallRenderer;

// Opening drawn only as two plan lines, solid or dashed depending on the model.
public final class DashedLine extends AbstractFurniture {
   // Shared dash pattern reused for every generated line.
   private static final float[] DASH_PATTERN = {10.0F, 10.0F};

   public DashedLine(Opening barrier, Opening.Geometry geometry) {
      super(barrier, geometry);
   }

   @Override
   public boolean isVisible() {
      return false;
   }

   @Override
   public void drawOverlay(ShadingRenderer shadingRenderer, MatrixStack matrixStack, WallRenderer wallRenderer) {
   }

   @Override
   protected ShapePlot.Anchor computeFrame() {
      return null;
   }

   @Override
   public double defaultBottom() {
      return 0.0D;
   }

   @Override
   public double defaultTop() {
      return 0.0D;
   }

   @Override
   protected void buildElements(RenderStyle renderStyle) {
      // Both lines sit half the height to either side of the centre line, so a height of 20 puts
      // them at +10 and -10; the second line runs from 1 back to 0.
      double halfHeight = this.height / 2.0D;
      switch(super.model.cycle) {
         case 0:
            this.addLineSegment(
               super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.0D, halfHeight, 0.0D, 0.0D), super.setPoint(super.tempPoint2, 0.0D, 0.0D, 1.0D, halfHeight, 0.0D, 0.0D)
            );
            this.addLineSegment(
               super.setPoint(super.tempPoint, 0.0D, 0.0D, 1.0D, -halfHeight, 0.0D, 0.0D), super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.0D, -halfHeight, 0.0D, 0.0D)
            );
            break;
         // Draws the same two lines as case 0, through addPolygon with the shared dash pattern and
         // the DXF DASHED line type. Any cycle other than 0 or 1 adds no lines.
         case 1:
            this.addPolygon(
               super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.0D, halfHeight, 0.0D, 0.0D),
               super.setPoint(super.tempPoint2, 0.0D, 0.0D, 1.0D, halfHeight, 0.0D, 0.0D),
               -1.0D,
               DASH_PATTERN,
               DxfWriter.LineType.DASHED,
               0
            );
            this.addPolygon(
               super.setPoint(super.tempPoint, 0.0D, 0.0D, 1.0D, -halfHeight, 0.0D, 0.0D),
               super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.0D, -halfHeight, 0.0D, 0.0D),
               -1.0D,
               DASH_PATTERN,
               DxfWriter.LineType.DASHED,
               0
            );
      }
   }
}
