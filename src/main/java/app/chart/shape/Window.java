/*
 * Window furniture whose style field picks between a two-panel form (0) and a one-panel form (1).
 * The style is read from and written to the attribute map under "style", copied by onCopied and
 * set by setStyle. drawShape and writeStyle branch on it, and hasChildren is true only for style
 * 1. writeStyle builds the 3D frame from boxes on the shared frontStack and capStack.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import java.util.Map;

// Window furniture drawn in one of two styles.
public final class Window extends Furniture {
   /**
    * Only 0 and 1 draw extra parts; any other value leaves just the common outline and frame.
    */
   private int style;

   public Window(int k) {
      super(k);
   }

   @Override
   public boolean hasChildren() {
      return this.style == 1;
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
   protected void readProperties(Map<String, String> map) {
      this.style = Geometry.parseInt(map.get("style"));
   }

   public void setStyle(int style) {
      this.style = style;
   }

   /**
    * Adds the style after the superclass entries, under the same key that readProperties reads
    * back.
    */
   @Override
   public void readAttributes(Map<String, String> map) {
      super.readAttributes(map);
      map.put("style", Geometry.formatInt(this.style));
   }

   @Override
   public double computeExtent() {
      return 30.0D;
   }

   @Override
   protected void drawShape(RenderStyle renderStyle) {
      // The outline through the four corner points is added twice, first opened with startShape
      // and then with startPoint, and each pass is closed by finishAll.
      super.startShape(super.rightPoint, true);
      super.moveTo(super.bottomPoint);
      super.moveTo(super.leftPoint);
      super.moveTo(super.topPoint);
      super.finishAll();
      super.startPoint(super.rightPoint);
      super.moveTo(super.bottomPoint);
      super.moveTo(super.leftPoint);
      super.moveTo(super.topPoint);
      super.finishAll();
      super.startPoint(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.0D, -2.0D, 0.0D, 1.0D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 1.0D, -2.0D, 0.0D, 1.0D));
      switch(this.style) {
         case 0:
            // Style 0 adds a middle divider at 0.5 running from offset -2 to 0, plus two hooks
            // mirrored in the first value (+2 to +5 and -2 to -5). Style 1 adds only the +2 to +5
            // hook at the start edge.
            super.startPoint(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.5D, -2.0D, 0.0D, 1.0D));
            super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 1.0D));
            super.startPoint(super.setPoint(super.tempPoint, 2.0D, 0.0D, 0.5D, 0.0D, 0.0D, 1.0D));
            super.moveTo(super.setPoint(super.tempPoint, 2.0D, 0.0D, 0.5D, 2.0D, 0.0D, 1.0D));
            super.moveTo(super.setPoint(super.tempPoint, 5.0D, 0.0D, 0.5D, 2.0D, 0.0D, 1.0D));
            super.startPoint(super.setPoint(super.tempPoint, -2.0D, 0.0D, 0.5D, 0.0D, 0.0D, 1.0D));
            super.moveTo(super.setPoint(super.tempPoint, -2.0D, 0.0D, 0.5D, 2.0D, 0.0D, 1.0D));
            super.moveTo(super.setPoint(super.tempPoint, -5.0D, 0.0D, 0.5D, 2.0D, 0.0D, 1.0D));
            break;
         case 1:
            super.startPoint(super.setPoint(super.tempPoint, 2.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D));
            super.moveTo(super.setPoint(super.tempPoint, 2.0D, 0.0D, 0.0D, 2.0D, 0.0D, 1.0D));
            super.moveTo(super.setPoint(super.tempPoint, 5.0D, 0.0D, 0.0D, 2.0D, 0.0D, 1.0D));
      }
   }

   @Override
   public void writeStyle(ShadingRenderer shadingRenderer, MatrixStack matrixStack, double totalHeight) {
      // A sill is drawn only when the window sits at floor level.
      double sillHeight;
      if (this.getBottom() > 1.0D) {
         sillHeight = 0.0D;
      } else {
         sillHeight = 10.0D;
      }

      // The inner width leaves 2 for each side jamb, so width 100 gives 96. The sill is 10
      // shallower than the full depth.
      shadingRenderer.frontStack.setWidth(this.getWidth2() - 2.0D - 2.0D);
      shadingRenderer.frontStack.setDepth(this.getHeight3() - 10.0D);
      shadingRenderer.frontStack.setHeight(sillHeight);
      shadingRenderer.frontStack.setFlags(true, true, false, true, false, false);
      shadingRenderer.frontStack.render(matrixStack.duplicate().alignTopBack(0.0D, 0.0D));
      // The back panel is the total height less the two 2-high bars and the sill, e.g. 120 - 4 -
      // 10 = 106.
      shadingRenderer.frontStack.setHeight(totalHeight - 2.0D - 2.0D - sillHeight);
      shadingRenderer.frontStack.setDepth(0.5D);
      shadingRenderer.frontStack.setPairFlags(true, false, false);
      shadingRenderer.frontStack.render(matrixStack.duplicate().alignBack(0.0D).alignBottom(2.0D));
      shadingRenderer.frontStack.setHeight(2.0D);
      shadingRenderer.frontStack.setDepth(this.getHeight3());
      shadingRenderer.frontStack.setPairFlags(true, true, false);
      // The bottom bar is centred at -totalHeight/2 + 1 + sillHeight: with 120 and a sill of 10
      // that is -49. The cap sits at +59.
      shadingRenderer.frontStack.render(matrixStack.duplicate().translate(0.0D, -totalHeight / 2.0D + 1.0D + sillHeight, 0.0D));
      shadingRenderer.capStack.setWidth(this.getWidth2() - 2.0D - 2.0D);
      shadingRenderer.capStack.setDepth(this.getHeight3());
      shadingRenderer.capStack.setHeight(2.0D);
      // The cap uses capStack, so the matrix stack's shape is switched to it and then back to
      // frontStack.
      matrixStack.setShape(shadingRenderer.capStack);
      shadingRenderer.capStack.render(matrixStack.duplicate().translate(0.0D, totalHeight / 2.0D - 1.0D, 0.0D));
      matrixStack.setShape(shadingRenderer.frontStack);
      shadingRenderer.frontStack.setHeight(totalHeight);
      shadingRenderer.frontStack.setWidth(2.0D);
      shadingRenderer.frontStack.setDepth(this.getHeight3());
      shadingRenderer.frontStack.setPairFlags(true, true, true);
      // Jambs are 2 wide and sit at plus and minus (width/2 - 1), which is 49 either way for width
      // 100.
      shadingRenderer.frontStack.render(matrixStack.duplicate().translate(-this.getWidth2() / 2.0D + 1.0D, 0.0D, 0.0D));
      shadingRenderer.frontStack.render(matrixStack.duplicate().translate(this.getWidth2() / 2.0D - 1.0D, 0.0D, 0.0D));
      switch(this.style) {
         case 0:
            shadingRenderer.frontStack.setHeight(totalHeight - 2.0D - 0.2D - 0.2D - 2.0D - sillHeight);
            // Each panel is (width - 4.4)/2 - 0.1 wide. Width 100 gives 47.7, and 2.2 + 47.7 + 0.2
            // + 47.7 + 2.2 = 100, which leaves a 0.2 gap between the panels.
            shadingRenderer.frontStack.setWidth((this.getWidth2() - 2.0D - 2.0D - 0.2D - 0.2D) / 2.0D - 0.1D);
            shadingRenderer.frontStack.setDepth(2.0D);
            shadingRenderer.frontStack.render(matrixStack.duplicate().alignLeft(2.0D + 0.2D).alignBottom(2.0D + 0.2D).alignFront(0.0D));
            shadingRenderer.frontStack.render(matrixStack.duplicate().alignRight(2.0D + 0.2D).alignBottom(2.0D + 0.2D).alignFront(0.0D));
            shadingRenderer.frontStack.setWidth(0.5D);
            shadingRenderer.frontStack.setHeight(10.0D);
            shadingRenderer.frontStack.setDepth(2.0D);
            // Handles are 0.5 by 10 by 2 boxes in a fixed packed colour with face 1 hidden. They
            // sit 5 either side of centre, at half the depth plus 1.
            shadingRenderer.frontStack.setPackedColor(8947848);
            shadingRenderer.frontStack.setFaceVisible(false, 1);
            shadingRenderer.frontStack.render(matrixStack.duplicate().translate(-5.0D, 0.0D, this.getHeight3() / 2.0D + 1.0D));
            shadingRenderer.frontStack.render(matrixStack.duplicate().translate(5.0D, 0.0D, this.getHeight3() / 2.0D + 1.0D));
            break;
         case 1:
            shadingRenderer.frontStack.setHeight(totalHeight - 2.0D - 0.2D - 0.2D - 2.0D - sillHeight);
            // A single panel spans the inner width less the 0.2 margins, 95.6 for width 100. It
            // gets one handle, placed 6.2 from the left.
            shadingRenderer.frontStack.setWidth(this.getWidth2() - 2.0D - 2.0D - 0.2D - 0.2D);
            shadingRenderer.frontStack.setDepth(2.0D);
            shadingRenderer.frontStack.render(matrixStack.duplicate().alignLeft(2.0D + 0.2D).alignBottom(2.0D + 0.2D).alignFront(0.0D));
            shadingRenderer.frontStack.setWidth(0.5D);
            shadingRenderer.frontStack.setHeight(10.0D);
            shadingRenderer.frontStack.setDepth(2.0D);
            shadingRenderer.frontStack.setPackedColor(8947848);
            shadingRenderer.frontStack.setFaceVisible(false, 1);
            shadingRenderer.frontStack.render(matrixStack.duplicate().alignLeft(6.2D).alignFront(-2.0D));
      }
   }

   @Override
   protected void onCopied(Furniture s) {
      if (s instanceof Window) {
         this.style = ((Window)s).style;
      }
   }
}
