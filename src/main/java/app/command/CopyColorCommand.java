/*
 * Copies the colors, and an integer value where both sides have one, from a source item onto other
 * plan items. Hovering over an item applies the source format, and hovering over it again restores
 * the original. The snapshots map records each changed target's state before the change, so it can
 * be restored. The hit placed by execute can apply the source style, or copy the format across the
 * whole level through applyToAll. colorKey pairs source and target color slots by key, and
 * applyColors fills unmatched slots only on hover.
 */
package app.command;

import java.util.HashMap;
import java.util.Map;

import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.chart.shape.SymbolGroup;
import app.drawing.ColorPalette;
import app.drawing.MapRenderer;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IntProperty;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

public final class CopyColorCommand extends BaseCommand {
    private final PlanHit sourceItem;
    private final Editable2 sourceTarget;
    private final Editable2 placeholder = new BaseHandler() {};
    /**
     * Pre-change state of each target that is showing the copied format; a target is present only
     * after a change was actually made.
     */
    private final Map<Editable2, PlanSnapshot> snapshots = new HashMap<>();

    public CopyColorCommand(final PlanHit sourceItem) {
        this.sourceItem = sourceItem;
        sourceTarget = sourceItem.owner;
    }

    @Override
    public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer renderer, final PlanHit[] hits) {
        // Each run starts with no pending targets, so hovers from an earlier run cannot be
        // restored.
        snapshots.clear();
        // The first action applies the source item's style; the second action's prepare step
        // copies the format to the whole level.
        hits[0] = PlanHit.create(PlanHit.HitType.COPY_FORMAT, new BaseHandler(), new NoCommand() {
                    @Override
                    public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer renderer,
                                           final PlanHit[] hits) {
                        controller.applyStyle(sourceItem, false);
                        return true;
                    }
                }, new NoCommand() {

                    @Override
                    public boolean prepare(final PlanController controller, final PlanHit[] hits) {
                        applyToAll(level);
                        renderer.invalidate(false);
                        return false;
                    }

                    @Override
                    public int getLabel() {
                        return R.string.command_copyColor_all;
                    }

                    @Override
                    public int getIcon() {
                        return R.drawable.ic_action_select_add;
                    }
                });
        renderer.invalidate(false);
        return false;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public int getLabel() {
        return R.string.command_copyColor;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_format_paint;
    }

    @Override
    public void finish(final Level level, final PlanController controller) {
        snapshots.clear();
    }

    @Override
    public Tool.Outcome onPointerMove(final Plan plan, final Level level, final MapRenderer renderer, final PlanController controller, final PlanHit hit) {
        // Background line items are treated like empty space.
        Editable2 item = hit != null ? hit.owner : null;
        if (item instanceof LineItem) {
            final LineItem line = (LineItem) item;
            if (line.isBackground()) {
                item = null;
            }
        }
        // hovering toggles between applied and original colors
        if (item != null && item != sourceTarget) {
            // A second hover over the same target restores it and drops its snapshot, so a third
            // hover applies the format again; hovering over the source changes nothing.
            if (snapshots.containsKey(item)) {
                restoreColors(item);
            } else {
                applyColors(item, true);
            }
        }
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    // key used to pair up color slots between source and target
    private static String colorKey(final Editable2 item, final int index) {
        // A null key never matches. Furniture with more than one slot adds the slot index to its
        // key, and openings always add it, with a W or D prefix by window type.
        if (item instanceof SymbolGroup) {
            return ((SymbolGroup) item).getNote(index);
        }
        if (item instanceof Furniture) {
            final Furniture furniture = (Furniture) item;
            final String size = furniture.getCount2() != 1 ? String.valueOf(index) : null;
            return SymbolGroup.joinLabel(furniture.getDisplayName(null, null), item.getName(index), size);
        }
        if (item instanceof Opening) {
            return SymbolGroup.joinLabel(((Opening) item).getType().isWindow ? "W" : "D", item.getName(index), String.valueOf(index));
        }
        return item.getName(index);
    }

    private void applyColors(final Editable2 target, final boolean allowOriginalFill) {
        final boolean sourceColors = (sourceTarget.getCount2() > 0);
        final boolean sourceValue = sourceTarget instanceof IntProperty;
        final boolean targetColors = ColorTool.countSelected(target) > 0;
        final boolean targetValue = target instanceof IntProperty;
        // A snapshot is taken only when both sides have colors or both carry an IntProperty value;
        // otherwise nothing can be copied and the target is left untouched.
        final PlanSnapshot before = sourceColors && targetColors ? new PlanSnapshot(target) : (sourceValue && targetValue) ? new PlanSnapshot(target) : null;
        if (before == null) {
            return;
        }
        boolean changed = false;
        if (sourceColors && targetColors) {
            final int targetCount = target.getCount2();
            final int[] sourceIndex = new int[targetCount];
            final Map<String, Integer> sourceKeys = new HashMap<>();
            final int sourceCount = sourceTarget.getCount2();
            final boolean[] usedSource = new boolean[sourceCount];
            // When several source slots share a key, the lowest index is kept because later ones
            // are not put.
            for (int i = 0; i < sourceTarget.getCount2(); i++) {
                final String key = colorKey(sourceTarget, i);
                if (key != null && !sourceKeys.containsKey(key)) {
                    sourceKeys.put(key, i);
                }
            }
            for (int i2 = 0; i2 < targetCount; i2++) {
                final String key2 = colorKey(target, i2);
                final Integer index = key2 == null ? null : sourceKeys.get(key2);
                sourceIndex[i2] = index != null ? index : -1;
                if (index != null) {
                    usedSource[index] = true;
                }
            }
            // unmatched target slots take the next unused source slots in order
            if (allowOriginalFill) {
                // Source keys A, B, C and target keys B, X, Y: B matches slot 1, then X takes 0
                // and Y takes 2. With only A and B in the source, Y stays at -1 and is skipped
                // below.
                int targetIndex = 0;
                for (int targetIndex2 = 0; targetIndex2 < targetCount; ++targetIndex2) {
                    if (sourceIndex[targetIndex2] < 0) {
                        while (targetIndex < sourceCount && usedSource[targetIndex]) {
                            ++targetIndex;
                        }
                        if (targetIndex < sourceCount) {
                            sourceIndex[targetIndex2] = targetIndex++;
                        } else {
                            sourceIndex[targetIndex2] = -1;
                        }
                    }
                }
            }
            for (int i3 = 0; i3 < targetCount; i3++) {
                // Disabled target slots and slots with no paired source are left as they are.
                if (target.isEnabled(i3) && sourceIndex[i3] != -1) {
                    final int color = sourceTarget.getColor(sourceIndex[i3]);
                    final ColorPalette palette = target.getItem(i3);
                    if (!palette.bounded) {
                        // only colors offered by the target's palette can be applied
                        boolean found = false;
                        // A color missing from the list leaves the slot unchanged and does not
                        // mark the target as changed.
                        for (final int availableColor : palette.colors) {
                            if (availableColor == color) {
                                target.setColor(i3, color);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    } else {
                        // special color codes are replaced by concrete RGB values
                        int resolvedColor = color;
                        // -1, -2 and -3 are each replaced by the fixed value set below; any other
                        // color passes through unchanged.
                        if (resolvedColor == -1) {
                            resolvedColor = 16777215;
                        }
                        if (resolvedColor == -2) {
                            resolvedColor = 0;
                        }
                        if (resolvedColor == -3) {
                            resolvedColor = 16776960;
                        }
                        target.setColor(i3, resolvedColor);
                    }
                    changed = true;
                }
            }
        }
        boolean valueChanged = false;
        if (sourceValue && targetValue) {
            final int usedValue = ((IntProperty) sourceTarget).getValue();
            ((IntProperty) target).setValue(usedValue);
            valueChanged = true;
        }
        // The snapshot is stored only after a real change, so restoreColors is reached only for
        // targets that were modified.
        if (changed || valueChanged) {
            snapshots.put(target, before);
        }
    }

    private void restoreColors(final Editable2 target) {
        // Writes back every recorded color slot, and the value unless it was recorded as -1, then
        // forgets the target so it counts as original again.
        final PlanSnapshot before = snapshots.get(target);
        if (before.colors != null) {
            for (int i = 0; i < before.colors.length; ++i) {
                target.setColor(i, before.colors[i]);
            }
        }
        if (before.background != -1) {
            ((IntProperty) target).setValue(before.background);
        }
        snapshots.remove(target);
    }

    /**
     * Chooses which collection to walk from the source's type, testing Room, Edge, Wall,
     * StyledLabel, Furniture, DimensionLine and Opening in that order; only the first matching
     * branch runs, and any other type changes nothing.
     */
    private void applyToAll(final Level level) {
        final Editable2 source = sourceTarget;
        if (source instanceof Room) {
            for (final Room room : level.rooms) {
                // Passing false turns off the fill step, so copying across the level touches only
                // slots whose keys match.
                applyColors(room, false);
            }
        } else if (source instanceof Edge) {
            for (final Room room : level.rooms) {
                for (final Edge edge : room.edges) {
                    applyColors(edge, false);
                }
            }
        } else if (source instanceof Wall) {
            for (final Room room : level.rooms) {
                for (final Wall wall : room.walls) {
                    applyColors(wall, false);
                }
            }
        } else if (source instanceof StyledLabel) {
            // Labels are gathered from every room, from the level itself and from each piece of
            // furniture.
            for (final Room room : level.rooms) {
                for (final StyledLabel label : room.labels) {
                    applyColors(label, false);
                }
            }
            for (final StyledLabel label : level.labels.getFeatures()) {
                applyColors(label, false);
            }
            for (final Furniture furniture : level.furniture.items()) {
                for (final StyledLabel label : furniture.getFeatures()) {
                    applyColors(label, false);
                }
            }
        } else if (source instanceof Furniture) {
            for (final Furniture furniture : level.furniture.items()) {
                if (furniture != sourceTarget) {
                    applyColors(furniture, false);
                }
            }
        } else if (source instanceof DimensionLine) {
            for (final DimensionLine line : level.dimensions) {
                applyColors(line, false);
            }
        } else if (source instanceof Opening) {
            for (final Opening opening : level.walls.list()) {
                applyColors(opening, false);
            }
        }
    }

    /**
     * State of one target before the change: every color slot and, for IntProperty targets, the
     * value, with -1 standing for no value.
     */
    private static final class PlanSnapshot {
        final int[] colors;
        final int background;

        private PlanSnapshot(final Editable2 target) {
            colors = new int[target.getCount2()];
            for (int i = 0; i < target.getCount2(); ++i) {
                colors[i] = target.getColor(i);
            }
            if (target instanceof IntProperty) {
                background = ((IntProperty) target).getValue();
            } else {
                background = -1;
            }
        }
    }
}
