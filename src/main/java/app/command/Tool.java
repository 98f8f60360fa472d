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
   /** Whether this tool already edits dimension index of the selection. */
   boolean isSelectable(int index);

   /** Busy: hides the selection hotspots and keeps a stylus press from starting another tool. */
   boolean isRepeatable();

   /** Leaves the room bounds alone, so the view keeps the bounds cached when the tool started. */
   boolean isExclusive();

   /** Pending: a selection change ends it. */
   boolean isPersistent();

   /** Counts as an active mode even when it records no undo step. */
   boolean isInstant();

   /** The negation of isRepeatable. */
   boolean isIdle();

   /** Shown selected in the toolbar. */
   boolean isChecked();

   boolean isSelectable();

   /** Keeps the current selection when the tool starts. */
   boolean canRepeat();

   int getLabel();

   int getIcon();

   PlanHit.HitType[] getFilter();

   PlanHit.HitFilter getHitFilter();

   Response getResponse();

   boolean prepare(PlanController controller, PlanHit[] hits);

   boolean keepsMapMode();

   /** Keeps the colour picker open when the tool starts. */
   boolean keepsFrame();

   boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int index, int count);

   /** Pointer down while the tool is active. */
   boolean onPress(Plan plan, Level level, MapRenderer renderer, double x, double y, int index, int count);

   /** Cancel (back); true when consumed. */
   boolean onTap(PlanController controller);

   boolean isAvailable(PlanController controller, Plan plan, Level level, MapRenderer renderer);

   boolean update(Plan plan, Level level, MapRenderer renderer, PlanController controller, double value);

   /** Pointer up (tap). */
   boolean onPress(PlanController controller, Plan plan, Level level, MapRenderer renderer, double x, double y);

   boolean isUndoable(Trigger trigger);

   Outcome onPointerMove(Plan plan, Level level, MapRenderer renderer, PlanController controller, PlanHit hit);

   boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits);

   void finish(Level level, PlanController controller);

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
