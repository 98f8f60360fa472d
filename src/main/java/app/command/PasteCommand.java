package app.command;

import app.chart.shape.Furniture;
import app.drawing.MapRenderer;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import app.overlay.path.DimensionLine;
import app.render.AppServices;
import java.util.Iterator;
import pl.logic.houseplancreator.R;

public class PasteCommand extends EmptyCommand {
   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      // The screen centre is turned into world coordinates so pasted content lands in the middle
      // of the current view.
      Vector3 center = renderer.getProjection().toWorldScratch(renderer.canvas.getWidth() / 2, renderer.canvas.getHeight() / 2);
      double x = center.originX;
      double y = center.originY;
      // A remapping id generator gives pasted items fresh ids, so a paste never reuses the ids of
      // the copied source.
      XmlElement pasted = AppServices.documents.createDocument(plan, new IdGenerator.RemappingIdGenerator());
      if (pasted instanceof StyledLabel) {
         StyledLabel label = (StyledLabel)pasted;
         label.setOrigin(x, y);
         LabelTool.snapTo(label, level, renderer.getScale());
         controller.applyStyle(PlanHit.forLabel(label, level), false);
      } else if (pasted instanceof Furniture) {
         Furniture furniture = (Furniture)pasted;
         furniture.setPosition(x, y);
         furniture.updateGeometry();
         FurniturePlacementCommand.placeAt(furniture, level);
         furniture.update(level, Editable2.EditAction.CLONE_FURNITURE);
         // Tagged totals only need rebuilding when the pasted item carries a tag.
         if (furniture.hasTag()) {
            level.roomManager.recalculate();
         }

         renderer.zoomToTrail(furniture.outline, 2.0D);
         controller.applyStyle(PlanHit.forFurniture(furniture, 0.0D), false);
      } else if (pasted instanceof Room) {
         Room room = (Room)pasted;
         Iterator furnitureIterator = room.furniture.iterator();

         while(furnitureIterator.hasNext()) {
            Furniture item = (Furniture)furnitureIterator.next();
            item.update(level, Editable2.EditAction.CLONE_FURNITURE);
            if (item.hasTag()) {
               level.roomManager.recalculate();
            }
         }

         // The offset moves the room from its copied position so its origin lands at the view
         // centre.
         CloneFurnitureCommand.placeClone(room, plan, level, renderer, x - room.getX(), y - room.getY());
         renderer.zoomToTrail(room.resolve(plan, level), 0.5D);
         controller.applyStyle(PlanHit.forRoom(room), false);
      } else if (pasted instanceof Level) {
         Level pastedLevel = (Level)pasted;
         // Integer.MAX_VALUE places the pasted level after every existing level.
         pastedLevel.setIndex(Integer.MAX_VALUE);
         Iterator dimensionIterator = pastedLevel.dimensions.iterator();

         // Dimension lines are refreshed before the level is added so they match its geometry.
         while(dimensionIterator.hasNext()) {
            ((DimensionLine)dimensionIterator.next()).refresh();
         }

         // The view switches to the newly added level.
         renderer.setSession(plan.addLevel(pastedLevel, true), true);
         controller.setChanged(true);
         controller.finishEdit();
      }

      renderer.invalidate(true);
      return true;
   }

   @Override
   public boolean isAvailable(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
      return AppServices.documents.hasDocument();
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_content_paste;
   }

   @Override
   public int getLabel() {
      return R.string.clip_paste;
   }
}
