/*
 * Duplicates a furniture item onto the current level or onto a chosen one. If the plan has more
 * than one level and no target was given, execute only opens a level chooser. The chooser's
 * callback installs a new instance that carries the picked level as the controller's mode. That
 * instance then makes the copy, places it, records a clone edit and applies style to a hit for the
 * copy. When the copy went to a different level, it also switches the renderer to that level.
 */
package app.command;

import app.chart.shape.Furniture;
import app.drawing.MapRenderer;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.render.Actions;
import app.render.AppServices;
import pl.logic.houseplancreator.R;

public class CloneTool extends EmptyCommand {

    private final Furniture project;
    private final Level targetWorld;

    public CloneTool(Furniture project) {
        this(project, null);
    }

    public CloneTool(Furniture project, Level targetWorld) {
        this.project = project;
        this.targetWorld = targetWorld;
    }

    @Override
    public boolean execute(final PlanController gc, Plan plan, Level level, MapRenderer renderer, PlanHit[] h) {
        if (plan.getLevelCount() > 1 && targetWorld == null) {
            AppServices.codec.showCloneDialog(plan, new Actions.LevelCallback() {
                @Override
                public void onLevelSelected(Level world) {
                    gc.setMode(new CloneTool(project, world));
                }
            });
            return true;
        }
        // A target equal to the current level counts as no target, so crossLevel comes out false
        // and the copy stays on this level.
        final Level targetWorld2 = (targetWorld != null && targetWorld != level) ? targetWorld : level;
        final boolean crossLevel = targetWorld2 != level;
        // The second argument is 1 for a copy on the same level and 0 for a copy to another level.
        Furniture m = project.duplicate(targetWorld2, !crossLevel ? 1 : 0);
        FurniturePlacementCommand.placeAt(m, targetWorld2);
        m.update(targetWorld2, Editable2.EditAction.CLONE_FURNITURE);
        gc.applyStyle(PlanHit.forFurniture(m, 0), false);
        // Only a cross-level copy changes the renderer's session to the target level.
        if (crossLevel) {
            renderer.setSession(plan.selectLevel(targetWorld2.getId()), false);
        }
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_clone;
    }

    @Override
    public int getLabel() {
        return R.string.command_stuff_clone;
    }
}
