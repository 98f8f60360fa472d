package app.command;

import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.Canvas2;

/**
 * A command or interaction mode driven by the controller, covering its flags, pointer events,
 * selection and overlay drawing.
 */
public interface Tool {
   boolean matchesIndex(int index);

   boolean isRepeatable();

   boolean isDraggable();

   boolean isPersistent();

   boolean isTransient();

   boolean isVisible();

   boolean isToggleable();

   boolean isSelectable();

   boolean canRepeat();

   int getLabel();

   int getIcon();

   PlanHit.HitType[] getFilter();

   PlanHit.HitFilter getHandleType();

   Response getResponse();

   boolean acceptHits(Controller controller, PlanHit[] hits);

   boolean canRepeat2();

   boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int index, int count);

   boolean onMove(Plan plan, Level level, MapRenderer renderer, double x, double y, int index, int count);

   boolean canStart(Controller controller);

   boolean isEnabled(Controller controller, Plan plan, Level level, MapRenderer renderer);

   boolean onPointerMove(Plan plan, Level level, MapRenderer renderer, Controller controller, double value);

   boolean onPress(Controller controller, Plan plan, Level level, MapRenderer renderer, double x, double y);

   boolean isUndoable(Trigger trigger);

   Outcome onSelect(Plan plan, Level level, MapRenderer renderer, Controller controller, PlanHit hit);

   boolean execute(Controller controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits);

   void finish(Level level, Controller controller);

   boolean drawOverlay(Canvas2 canvas, Viewport viewport, RenderStyle style);

   /**
    * Pairs whether the tool is done with whether the event was consumed.
    */
   public static enum Outcome {
      FINISHED_HANDLED(true, true),
      FINISHED_NOTHANDLED(true, false),
      NOTFINISHED_HANDLED(false, true),
      NOTFINISHED_NOTHANDLED(false, false);

      public final boolean finished;
      public final boolean handled;

      private Outcome(boolean finished, boolean handled) {
         this.finished = finished;
         this.handled = handled;
      }
   }

   /**
    * Kinds of input that can cause an undoable step.
    */
   public static enum Trigger {
      ANY,
      PRESS,
      RELEASE,
      DRAG,
      VALUE
   }

   /**
    * Possible answers to a tool's response query; DOOR is a third option beside yes and no.
    */
   public static enum Response {
      NO,
      YES,
      DOOR
   }
}
