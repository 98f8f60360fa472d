/*
 * Drags an opening leaf, with the drag starting at the leaf's centre. execute makes a fresh change
 * set and begins a door-drag tool from the default factory; each drag update builds the overlay
 * shape at the pointer, applies the collected changes to the plan and redraws. tool and changes
 * are null until execute runs, so it has to come before any drag update.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;

public final class ItemDragTool extends CurveDragCommand {
   private PlanTool tool;
   private PlanTool.ChangeSet changes;
   private final Opening.Leaf item;

   public ItemDragTool(Opening.Leaf item, Vector3 o) {
      super(o, item.getCenter()[0], item.getCenter()[1]);
      this.item = item;
   }

   @Override
   public boolean isRepeatable() {
      return false;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer view, PlanHit[] line_y) {
      this.changes = new PlanTool.ChangeSet();
      PlanTool dragTool = ToolFactory.defaultFactory.createDoorDrag(this.item, null, null);
      this.tool = dragTool.begin(plan, this.changes, controller.document);
      return false;
   }

   @Override
   public boolean onDragStart(PlanController controller, Plan plan, Level level, MapRenderer view) {
      view.invalidate(true);
      return true;
   }

   @Override
   public void onDragUpdate(Plan plan, Level level, MapRenderer view, double x, double y) {
      view.setOverlay(this.tool.buildShape(x, y, view.scratchTrail));
      // Changes are applied on every update, right after the tool has built the shape for the new
      // pointer position.
      this.changes.apply(plan, level);
      view.invalidate(false);
   }
}
