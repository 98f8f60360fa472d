/*
 * Searches the titles of furniture and openings on every level for a lowercase substring, zooms to
 * a match and offers hints to step to the previous or next match. Without a tag, execute asks for
 * one in a dialog and restarts with a fresh command. consider keeps a three-slot window (previous,
 * current, next) over matches in scan order, with the level of each. The scan stops once current
 * sits in the right place relative to the anchor. The EMPTY sentinel is pushed after the scan to
 * slide the window past the last match.
 */
package app.command;

import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Labelled;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.render.Actions;
import app.render.AppServices;
import app.chart.shape.Furniture;
import app.core.Geometry;
import java.util.ArrayList;
import java.util.List;
import pl.logic.houseplancreator.R;

public class FindByTagCommand extends EmptyCommand {
    /**
     * Match the search steps away from; null on the first search started from the dialog.
     */
    private final Labelled anchor;
    /**
     * True selects the next match and the forward icon; false selects the previous match.
     */
    private final boolean reverse;
    private String tag;
    private Level lastLevel;
    private Level level;
    /**
     * Sentinel that always passes the title filter in consider. When it reaches current, it means
     * there is no match.
     */
    private static final Labelled EMPTY = new Labelled() {
        @Override
        public String getTitle() {
            return "";
        }
    };
    private Labelled next;
    private Labelled current;
    private Labelled previous;

    /**
     * The tag must already be lowercase, because only the titles are lowercased before the
     * substring test.
     */
    public FindByTagCommand(Labelled current, boolean reverse, String tag /* lowercase */) {
        this.anchor = current;
        this.reverse = reverse;
        this.tag = tag;
    }

    @Override
    public boolean isUndoable(Tool.Trigger fromKeyboard) {
        return false;
    }

    @Override
    public int getIcon() {
        return reverse ? R.drawable.ic_action_navigation_forward : R.drawable.ic_action_navigation_back;
    }

    @Override
    public int getLabel() {
        return reverse ? R.string.command_find_bytag_next : R.string.command_find_bytag_prev;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    private boolean consider(Labelled item, Level level) {
        String terms = item.getTitle();
        // Items with a null title or no match leave the window unchanged.
        if (item != EMPTY && (terms == null || terms.toLowerCase().indexOf(tag) == -1))
            return false;
        /* tag matches */
        previous = current;
        current = next;
        next = item;
        // lastLevel takes the level of the item that has just become current.
        lastLevel = this.level;
        this.level = level;

        if (anchor == null)
            return reverse ? current != null && item != null : previous != null && current != null;
        // Forward stops one step after the anchor reaches previous, so current is the match after
        // the anchor. Backward stops when the anchor enters next, so current is the match before
        // it. With matches A, B, C, D and anchor B, forward ends with current=C and backward with
        // current=A.
        return reverse ? previous == anchor : item == anchor;
    }

    @Override
    public boolean execute(final PlanController controller, Plan plan, Level level, final MapRenderer renderer, PlanHit[] hitBuffer) {
        if (tag == null) {
            AppServices.codec.showNewNameDialog("find_bytag", null, 0, null, new Actions.Callback<String>() {
                @Override
                public void onCancel() {
                    controller.tap(0, 0);
                }

                @Override
                public void onResult(String contents) {
                    if (Geometry.isBlank(contents)) {
                        onCancel();
                    } else {
                        // Each new search starts with no anchor in the forward direction.
                        controller.setMode(new FindByTagCommand(null, true, contents.toLowerCase()));
                    }
                }
            }, false);
            return false;
        }
        boolean found = false;
        // The window and its levels reset on every run, because consider shifts them in place.
        next = current = previous = null;
        this.level = lastLevel = null;
        for (Level k : plan.getLevels()) {
            for (Furniture room : k.furniture.items()) {
                // Each level scans its furniture before its openings, and the first true result
                // breaks both loops.
                if (found |= consider(room, k))
                    break;
            }
            if (found)
                break;
            for (Opening door : k.walls.list()) {
                if (found |= consider(door, k))
                    break;
            }
            if (found)
                break;
        }
        if (!found) {
            // If the scan ends without stopping, EMPTY is pushed up to twice to slide the last
            // matches forward. For example, going forward from the last match C, the first push
            // makes C current but fails the anchor test. The second push makes EMPTY current,
            // which leads to the nothing-found message.
            found |= consider(EMPTY, null);
            if (!found) {
                consider(EMPTY, null);
            }
        }

        if (current != null && current != EMPTY) {
            // lastLevel is the level of current here. The view switches only when the match is on
            // a level other than the one shown.
            if (lastLevel != level) {
                renderer.setSession(plan.selectLevel(lastLevel.getId()), false);
            }

            BoundingBox bounds = new BoundingBox();
            if (current instanceof Furniture) {
                bounds.includeBox(((Furniture) current).outline);
            } else if (current instanceof Opening) {
                bounds.includeBox(((Opening) current).resolve(plan, lastLevel));
            }
            renderer.zoomToTrail(bounds, 1.5);

            // A backward hint appears only if a real match precedes current, and a forward hint
            // only if one follows it. Both hints are anchored on current.
            List<Tool> hints = new ArrayList<Tool>(2);
            if (previous != null && previous != EMPTY) {
                hints.add(new FindByTagCommand(current, false, tag));
            }
            if (next != null && next != EMPTY) {
                hints.add(new FindByTagCommand(current, true, tag));
            }

            controller.showMessage(R.string.command_find_bytag_found, false, current.getTitle());
            // With no neighbouring matches, the item is highlighted at once. Otherwise, the first
            // tool in the hint list highlights the item and the navigation tools follow it.
            if (hints.isEmpty()) {
                controller.applyStyle(buildHighlight(), true);
            } else {
                renderer.switchLayer((Editable2) current, false);
                hints.add(0, new NoCommand() {
                    @Override
                    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hitBuffer) {
                        controller.applyStyle(buildHighlight(), true);
                        return true;
                    }
                });
                hitBuffer[0] = PlanHit.create(PlanHit.HitType.NOTHING, new BaseHandler(), hints.toArray(new Tool[hints.size()]));
                renderer.invalidate(true);
            }
        } else {
            controller.showMessage(R.string.command_find_bytag_nothing, false);
        }

        return true;
    }

    /**
     * Returns null for any Labelled that is neither Furniture nor an Opening.
     */
    private PlanHit buildHighlight() {
        if (current instanceof Furniture) {
            return PlanHit.forFurniture((Furniture) current, 0);
        } else if (current instanceof Opening) {
            return PlanHit.forDoor((Opening) current, 0);
        }
        return null;
    }
}
