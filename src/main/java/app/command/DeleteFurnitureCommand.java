/*
 * Deletes one furniture item. The static helper repaints the area the item covered, takes it out
 * of its room and then updates it, passing the DELETE_FURNITURE action to both calls. execute runs
 * that helper, rebuilds the level's room data when the item carried a tag, and then clears the
 * controller's style and the renderer's layer.
 */
package app.command;

import app.chart.shape.Furniture;
import app.drawing.MapRenderer;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class DeleteFurnitureCommand extends EmptyCommand {
    private final Furniture furniture;

    public DeleteFurnitureCommand(Furniture furniture) {
        this.furniture = furniture;
    }

    public static void deleteFurniture(Furniture furniture, Level level) {
        Editable2.EditAction action = Editable2.EditAction.DELETE_FURNITURE;
        // paintOver runs while the item is still attached to its room; removal and the final
        // update follow in that order.
        furniture.paintOver(level, action);
        furniture.getRoom().removeItem(furniture);
        furniture.update(level, action);
    }

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // The tag is read before deletion so that the check sees the item as it was while still in
        // its room.
        boolean shouldCleanupTags = furniture.hasTag();
        deleteFurniture(furniture, level);

        if(shouldCleanupTags) {
            level.roomManager.invalidate();
        }

        controller.applyStyle(null, false);
        renderer.switchLayer(null, false);
        return true;
    }


    @Override
    public int getIcon() {
        return R.drawable.ic_action_delete;
    }

    @Override
    public int getLabel() {
        return R.string.command_stuff_delete;
    }


}
