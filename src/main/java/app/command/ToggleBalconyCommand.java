/*
 * Switches a room between balcony and ordinary room, setting the balcony and ignore-area flags
 * together. The balcony field holds the state the next run applies and flips after each run.
 * Repeated runs therefore alternate, and getIcon shows the next state.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import pl.logic.houseplancreator.R;

public final class ToggleBalconyCommand extends EmptyCommand {

    private boolean balcony;
    private final Room roomType;

    public ToggleBalconyCommand(Room roomType, boolean balcony) {
        this.roomType = roomType;
        this.balcony = balcony;
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        // A message appears only when the ignore-area flag actually changes, e.g. when a room that
        // counts its area is turned into a balcony.
        if (balcony && !roomType.isIgnoreArea()) {
            controller.showMessage(R.string.command_roomType_balcony_area_toBalcony, false);
        } else if (!balcony && roomType.isIgnoreArea()) {
            controller.showMessage(R.string.command_roomType_balcony_area_toRoom, false);
        }
        roomType.setBalcony(balcony);
        roomType.setIgnoreArea(balcony);
        balcony = !balcony;
        renderer.invalidate(true);
        return true;
    }

    @Override
    public int getIcon() {
        return balcony ? R.drawable.ic_action_balcony : R.drawable.ic_action_wall;
    }

    @Override
    public int getLabel() {
        return R.string.command_roomType_balcony;
    }
}
