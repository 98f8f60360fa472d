/*
 * Wall clock furniture with three colour slots. drawShape builds its plan symbol from fractional
 * outline points, two joining segments and two small rectangles. writeStyle draws a face mesh plus
 * hour and minute hand meshes turned to the current local time. The three slots named by getName
 * are read back through getColor 0, 1 and 2 in the same order.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.ShadingRenderer;
import java.util.Date;
import pl.logic.houseplancreator.R;

public class Clock extends Furniture {
   public Clock(int k) {
      super(k);
   }

   @Override
   public int getCount2() {
      return 3;
   }

   /**
    * Options 0 to 2 match getCount2; any other value, including a negative one, throws
    * IllegalArgumentException.
    */
   @Override
   public String getName(int option) {
      switch (option) {
         case 0:
            return AppServices.Labels.getString(R.string.command_stuff_general_clock_color_face);
         case 1:
            return AppServices.Labels.getString(R.string.command_stuff_general_clock_color_hour);
         case 2:
            return AppServices.Labels.getString(R.string.command_stuff_general_clock_color_minute);
         default:
            throw new IllegalArgumentException();
      }
   }

   @Override
   public double computeExtent() {
      return 5.0D;
   }

   @Override
   public double defaultBottom() {
      return 150.0D;
   }

   @Override
   public double defaultTop() {
      return 210.0D;
   }

   @Override
   public double getMinWidth() {
      return 5.0D;
   }

   @Override
   public double getMinHeight() {
      return 2.0D;
   }

   @Override
   public double getMaxHeight() {
      return 2.0D;
   }

   @Override
   protected void drawShape(RenderStyle renderStyle) {
      super.startShape(super.topPoint, true);
      super.moveTo(super.leftPoint);
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.2D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.566D, 0.0D, 0.0D, 0.2D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.561D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.505D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.505D, 0.0D, 0.0D, 1.0D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.495D, 0.0D, 0.0D, 1.0D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.495D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.439D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.434D, 0.0D, 0.0D, 0.2D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.2D));
      super.finishAll();
      // This pass writes three corners into tempPoint2 (0.566, 0.2), tempPoint4 (0.505, 0.44) and
      // tempPoint3 (0.434, 0.2), while every other step uses tempPoint, so those three keep their
      // values for the segments after finishAll.
      super.startPoint(super.topPoint);
      super.moveTo(super.leftPoint);
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.2D));
      super.moveTo(super.setPoint(super.tempPoint2, 0.0D, 0.0D, 0.566D, 0.0D, 0.0D, 0.2D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.561D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint4, 0.0D, 0.0D, 0.505D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.505D, 0.0D, 0.0D, 1.0D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.495D, 0.0D, 0.0D, 1.0D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.495D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.439D, 0.0D, 0.0D, 0.44D));
      super.moveTo(super.setPoint(super.tempPoint3, 0.0D, 0.0D, 0.434D, 0.0D, 0.0D, 0.2D));
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.2D));
      super.finishAll();
      // Joins the kept corners. This must run before addBeam, which overwrites all four temp
      // points.
      super.startPoint(super.tempPoint2);
      super.moveTo(super.tempPoint3);
      super.startPoint(super.tempPoint4);
      super.moveTo(super.setPoint(super.tempPoint, 0.0D, 0.0D, 0.495D, 0.0D, 0.0D, 0.44D));
      // Rectangle from 0.3 to 0.52 in the third value and 0.56 to 0.64 in the sixth, styled with
      // index 1; the second one below spans 0.4 to 0.8 and 0.75 to 0.83 with index 2.
      this.addBeam(0.3D, 0.56D, 0.52D);
      super.addSquareStyled(super.tempPoint, super.tempPoint2, super.tempPoint3, super.tempPoint4, 0.0D, true, 1);
      super.addSquare(super.tempPoint, super.tempPoint2, super.tempPoint3, super.tempPoint4, 0.0D, false);
      super.finishAll();
      this.addBeam(0.4D, 0.75D, 0.8D);
      super.addSquareStyled(super.tempPoint, super.tempPoint2, super.tempPoint3, super.tempPoint4, 0.0D, true, 2);
      super.addSquare(super.tempPoint, super.tempPoint2, super.tempPoint3, super.tempPoint4, 0.0D, false);
      super.finishAll();
   }

   /**
    * Sets the four temp points to a band from start to end and from level to level plus 0.08,
    * listed in order around it.
    */
   private void addBeam(double start, double level, double end) {
      super.setPoint(super.tempPoint, 0.0D, 0.0D, start, 0.0D, 0.0D, level);
      super.setPoint(super.tempPoint2, 0.0D, 0.0D, end, 0.0D, 0.0D, level);
      super.setPoint(super.tempPoint3, 0.0D, 0.0D, end, 0.0D, 0.0D, level + 0.08D);
      super.setPoint(super.tempPoint4, 0.0D, 0.0D, start, 0.0D, 0.0D, level + 0.08D);
   }

   @Override
   public void writeStyle(ShadingRenderer renderer, MatrixStack matrixStack, double totalHeight) {
      matrixStack.setShape(renderer.hullStack);
      renderer.hullStack.reset();
      MeshData faceMesh = AppServices.dialogs.load("ClockFace");
      MeshData hourMesh = AppServices.dialogs.load("ClockHour");
      MeshData minuteMesh = AppServices.dialogs.load("ClockMinute");
      renderer.hullStack.setData(faceMesh);
      renderer.hullStack.setWidth(this.getWidth2());
      renderer.hullStack.setDepth(this.getHeight3());
      renderer.hullStack.setHeight(totalHeight);
      renderer.hullStack.setIndex(this.getColor(0), 0);
      renderer.hullStack.draw(matrixStack.duplicate());
      // Hands scale with the smaller of height and width: 40 wide and 60 tall gives 40, so the
      // hour hand scales by 9.2 and the minute hand by 16.
      double minimum = Math.min(totalHeight, this.getWidth2());
      // Hands follow the current local time.
      Date date = new Date();
      // A new Date is read on every call, so the hands show the time of this draw; 30 min 30 s
      // gives 30.5 minutes.
      double minutes = (double)date.getMinutes();
      double seconds = (double)date.getSeconds();
      minutes += seconds / 60.0D;
      double hours = (double)date.getHours();
      renderer.hullStack.setData(hourMesh);
      renderer.hullStack.scaleUniform(minimum * 0.23D);
      renderer.hullStack.setDepth(0.2D);
      renderer.hullStack.setIndex(this.getColor(1), 0);
      // The hour angle is (hours + minutes/60) times -30 degrees, so 3:30 gives -105, and 15:30
      // gives -465, which points the same way. The hand is shifted up 0.436 of its height and
      // turned about that same point.
      renderer
         .hullStack
         .draw(
            matrixStack.duplicate().alignFront(0.6D).translate(0.0D, renderer.hullStack.getHeight() * 0.436D, 0.0D).rotateAroundZ((hours + minutes / 60.0D) * -360.0D / 12.0D, 0.0D, renderer.hullStack.getHeight() * 0.436D)
         );
      renderer.hullStack.setData(minuteMesh);
      renderer.hullStack.scaleUniform(minimum * 0.4D);
      renderer.hullStack.setDepth(0.2D);
      renderer.hullStack.setIndex(this.getColor(2), 0);
      // The minute angle is minutes times -6 degrees, so 30.5 gives -183; the hand pivots at 0.2
      // of its height.
      renderer
         .hullStack
         .draw(matrixStack.duplicate().alignFront(0.2D).translate(0.0D, renderer.hullStack.getHeight() * 0.2D, 0.0D).rotateAroundZ(minutes * -360.0D / 60.0D, 0.0D, renderer.hullStack.getHeight() * 0.2D));
   }
}
