/*
 * Flips one of three display switches on a Home. Each ToggleKind pairs an icon and a label with a
 * getter and a setter for its switch. execute passes the current on-state as alreadyVisible, the
 * kind writes its negation together with the document settings, and then the view is redrawn.
 * isChecked reports the switch as off, so the command shows as checked while those elements are
 * hidden.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

/**
 * Command: toggle visibility of a kind of plan element via a {@link ToggleKind}.
 */
public final class VisibilityTool extends EmptyCommand {

    /**
     * The visibility switches this command reads and changes.
     */
    public interface Home {
        boolean isStructureShown();

        void setStructureShown(boolean show, Settings2 settings);

        boolean isDoorsShown();

        void setDoorsShown(boolean show, Settings2 settings);

        boolean isSpacesShown();

        void setSpacesShown(boolean show, Settings2 settings);
    }

    public enum ToggleKind {
        STRUCTURE(R.drawable.ic_action_wall, R.string.command_setDimParam_structure) {
            @Override
            public boolean isOff(Home home) {
                return !home.isStructureShown();
            }

            @Override
            public void applyState(Home home, boolean alreadyVisible, Settings2 settings) {
                home.setStructureShown(!alreadyVisible, settings);
            }
        },
        DOORS(R.drawable.ic_window, R.string.command_setDimParam_openings) {
            @Override
            public boolean isOff(Home home) {
                return !home.isDoorsShown();
            }

            @Override
            public void applyState(Home home, boolean alreadyVisible, Settings2 settings) {
                home.setDoorsShown(!alreadyVisible, settings);
            }
        },
        SPACES(R.drawable.ic_action_space, R.string.command_setDimParam_spaces) {
            @Override
            public boolean isOff(Home home) {
                return !home.isSpacesShown();
            }

            @Override
            public void applyState(Home home, boolean alreadyVisible, Settings2 settings) {
                home.setSpacesShown(!alreadyVisible, settings);
            }
        },
        ;

        private final int titleRes;
        private final int iconRes;

        /**
         * Arguments arrive as icon first and title second, the reverse of the field declaration
         * order.
         */
        ToggleKind(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        /**
         * True when this kind's elements are currently hidden.
         */
        abstract boolean isOff(Home home);

        /**
         * Every kind stores !alreadyVisible, so passing the current state toggles it.
         */
        abstract void applyState(Home home, boolean alreadyVisible, Settings2 settings);
    }

    private final Home target;
    private final ToggleKind kind;

    public VisibilityTool(Home target, ToggleKind kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public int getIcon() {
        return kind.iconRes;
    }

    @Override
    public int getLabel() {
        return kind.titleRes;
    }

    @Override
    public boolean execute(PlanController gc, Plan plan, Level level, MapRenderer renderer, PlanHit[] hitOutput) {
        // Example: with doors shown, isOff is false, so alreadyVisible is true and
        // setDoorsShown(false, settings) hides them.
        kind.applyState(target, !kind.isOff(target), gc.document);
        renderer.invalidate(true);
        return true;
    }

    @Override
    public boolean isChecked() {
        // Checked means hidden for this kind, not shown.
        return kind.isOff(target);
    }
}
