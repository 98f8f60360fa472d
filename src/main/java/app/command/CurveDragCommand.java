/*
 * Base for drag gestures that tell a press apart from a real drag. onPress marks the drag as
 * started and switches the renderer to map mode. onDrag then ignores moves until the pointer
 * leaves the threshold or a second has passed; at that point it moves the start to the current
 * pointer and calls onDragBegin once. Every later move goes to onDragMoved with the offset from
 * start to target. setStart, setEnd and resetThreshold turn the threshold off, so the next move
 * begins the drag at once.
 */
package app.command;

import app.core.Geometry;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;

public abstract class CurveDragCommand extends NoOpBaseCommand {
   /**
    * Set by the field initializer, so the one-second window counts from when the command is
    * constructed, not from the press.
    */
   private final long startTime = System.currentTimeMillis();
   private double x;
   private double y;
   private double targetX;
   private double targetY;
   /**
    * A negative value means the drag has begun or the threshold was switched off; a non-negative
    * value means moves are still compared against it.
    */
   private double dragThreshold;
   private boolean dragStarted = false;

   protected CurveDragCommand(double dx, double dy) {
      this(dx, dy, 0.0D, 0.0D);
   }

   protected CurveDragCommand(double x, double y, double targetX, double targetY) {
      this.x = x;
      this.y = y;
      this.targetX = targetX;
      this.targetY = targetY;
      this.dragThreshold = 2.0D * Plan.defaultZoom;
   }

   protected CurveDragCommand(Vector3 point, double targetX, double targetY) {
      this(point.originX, point.originY, targetX, targetY);
   }

   @Override
   public final boolean onPress(PlanController controller, Plan plan, Level level, MapRenderer renderer, double x, double y) {
      this.dragStarted = true;
      renderer.setMapMode(true);
      // onDragStart is called only when the threshold is not positive, for example after
      // resetThreshold set it to -1; otherwise true is returned without calling it.
      return this.dragThreshold > 0.0D || this.onDragStart(controller, plan, level, renderer);
   }

   protected abstract boolean onDragStart(PlanController controller, Plan plan, Level level, MapRenderer renderer);

   protected void setStart(double x, double y) {
      this.x = x;
      this.y = y;
      this.resetThreshold();
   }

   protected void setEnd(double x, double y) {
      this.targetX = x;
      this.targetY = y;
      this.resetThreshold();
   }

   protected CurveDragCommand resetThreshold() {
      this.dragThreshold = -1.0D;
      return this;
   }

   protected double getX() {
      return this.x;
   }

   protected double getY() {
      return this.y;
   }

   protected void onDragBegin(MapRenderer renderer) {
   }

   protected void onDragUpdate(Plan plan, Level level, MapRenderer renderer, double x, double y) {
   }

   /**
    * With start (2, 3) and target (5, 7), a move to (10, 10) gives offset (3, 4), so onDragUpdate
    * receives (13, 14).
    */
   protected void onDragMoved(Plan plan, Level level, MapRenderer renderer, double x, double y, double offsetX, double offsetY) {
      this.onDragUpdate(plan, level, renderer, offsetX + x, offsetY + y);
   }

   protected boolean drawPreview(Canvas2 canvas, Viewport viewport, RenderStyle style) {
      return true;
   }

   @Override
   public final boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int screenX, int screenY) {
      if (this.dragThreshold >= 0.0D) {
         double dx = x - this.x;
         double dy = y - this.y;
         // small, quick movements do not start a drag yet
         if (Geometry.lengthSquared(dx, dy) < this.dragThreshold && System.currentTimeMillis() - this.startTime < 1000L) {
            return false;
         }

         this.dragThreshold = -1.0D;
         this.x = x;
         this.y = y;
         this.onDragBegin(renderer);
      }

      this.onDragMoved(plan, level, renderer, x, y, this.targetX - this.x, this.targetY - this.y);
      return false;
   }

   @Override
   public final boolean drawOverlay(Canvas2 canvas, Viewport viewport, RenderStyle style) {
      // Once a press has happened the preview is no longer drawn and true is returned.
      return this.dragStarted ? true : this.drawPreview(canvas, viewport, style);
   }

   @Override
   public boolean isUndoable(Tool.Trigger trigger) {
      return super.isUndoable(trigger);
   }
}
