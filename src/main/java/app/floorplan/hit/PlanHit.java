/*
 * Finds the single best target under a pointer on a floor plan's selected level and bundles it
 * with the tools the editor may run on it. hitTest works through dimension lines, label handles,
 * door leaves, room corners, a room's rotate handle, doors, door handles, walls, edges, furniture
 * handles, labels, furniture and rooms, in that order. Each section hands its candidates to offer,
 * which keeps one winner in static fields that are reset at the start of every call and read at
 * its end. The forX factories build the richer tool sets used when the action is a click.
 * HitFilter decides which furniture counts as the target when it sits in a group.
 */
package app.floorplan.hit;

import app.chart.shape.AbstractFurniture;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.chart.shape.MeasurementPoint;
import app.chart.shape.ShapePlot;
import app.chart.shape.SymbolGroup;
import app.command.AddLevelCommand;
import app.command.AddOpeningCommand;
import app.command.BackgroundPositionCommand2;
import app.command.CloneCommand;
import app.command.CloneCommand2;
import app.command.CloneDoorCommand;
import app.command.CloneFurnitureCommand;
import app.command.CloneStuffCommand;
import app.command.CloneTool;
import app.command.CloneTool2;
import app.command.CopyCommand;
import app.command.DeleteCommand;
import app.command.DeleteCornerCommand;
import app.command.DeleteDimensionCommand;
import app.command.DeleteDoorCommand;
import app.command.DeleteEdgeCommand;
import app.command.DeleteFurnitureCommand;
import app.command.DeleteLevelCommand;
import app.command.DeleteRoomCommand;
import app.command.DeleteWallCommand;
import app.command.DimensionCommand;
import app.command.DimensionCommand3;
import app.command.DimensionTool2;
import app.command.CurveDragCommand;
import app.command.DrawRoomCommand;
import app.command.EdgeMoveTool;
import app.command.FurniturePlacementCommand;
import app.command.GroupCommand;
import app.command.ItemDragTool;
import app.command.ItemEditTool;
import app.command.LabelTool;
import app.command.LevelCommand;
import app.command.LevelMoveCommand;
import app.command.LinePatternCommand;
import app.command.LockCommand;
import app.command.LockCommand2;
import app.command.MeasureRoomCommand;
import app.command.MirrorCommand;
import app.command.MirrorCommand2;
import app.command.MirrorRoomCommand;
import app.command.MoveDimAreaTool;
import app.command.NorthArrowCommand;
import app.command.OpeningFlipTool;
import app.command.PlaceObjectCommand;
import app.command.PlanController;
import app.command.PropertyEditCommand;
import app.command.ReshapeTool;
import app.command.ResizeTool;
import app.command.RotateTool;
import app.command.RoomCutTool;
import app.command.SetPatternCommand;
import app.command.SetPrimaryCommand;
import app.command.SetTitleCommand;
import app.command.SplitCommand;
import app.command.TextEditCommand;
import app.command.ToggleBalconyCommand;
import app.command.Tool;
import app.command.UngroupCommand;
import app.command.UnlockLabelsCommand;
import app.command.VisibilityTool;
import app.command.WallMoveTool;
import app.core.Geometry;
import app.core.Visitable;
import app.drawing.BoundingBox;
import app.drawing.PointSource;
import app.drawing.RenderDefaults;
import app.drawing.Viewport;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.StringProperty;
import app.floorplan.edge.Toggleable;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.measure.label.RenameLabel;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.overlay.path.ControlPoint;
import app.overlay.path.DimensionLine;
import app.overlay.path.PathTarget;

import java.util.ArrayList;

import pl.logic.houseplancreator.R;

/**
 * One hit result: what was hit, its kind, a ranking distance and the tools that apply to it.
 * Results are built only during a hitTest call or by the public factories. The static fields below
 * are shared scratch and best-so-far state, so one hitTest call must finish before another starts.
 */
public final class PlanHit {
    /**
     * Used by hitTest whenever the caller passes a null HitFilter.
     */
    private static final HitFilter defaultFilter;
    /**
     * One-slot output array; dimension and furniture hit tests write into it the priority that
     * hitTest then passes to offer.
     */
    private static final double[] labelDistances;
    /**
     * One-slot output array; dimension label hit tests write the ranking distance of their hit
     * into it.
     */
    private static final double[] labelOffsets;
    /**
     * Scratch buffer for Furniture.Handle.trySnap; hitTest reads the snapped point back from slots
     * 0 and 1.
     */
    private static final double[] segmentScratch;
    /**
     * Best hit offered so far in the running hitTest call; cleared at its start.
     */
    private static PlanHit bestHit;
    /**
     * Despite the name, holds the priority of bestHit, not a distance; offer compares new
     * priorities against it.
     */
    private static double bestDistance;
    /**
     * Element the hit refers to; matchesOwner and the tool constructors are given this object.
     */
    public final Editable2 owner;
    public final HitType type;
    /**
     * Set only for label hits on plan tool lines when the action is a click; every other
     * constructor call passes false.
     */
    public final boolean forced;
    /**
     * Ranking value that breaks ties between hits of equal priority, smaller winning. It is a
     * squared pointer distance for most hits, the floor area for rooms and zero for walls and
     * labels.
     */
    private final double distance;
    /**
     * Optional point source: the drag path from Furniture.createPath or the split line built for
     * an edge click; null otherwise.
     */
    public final PointSource anchor;
    /**
     * Tools offered for the hit. Slots may hold null where a factory leaves a command out, so
     * readers must skip nulls.
     */
    public final Tool[] commands;

    /**
     * Private shortcut that leaves anchor null but lets the caller choose forced.
     */
    private PlanHit(final double distance, final HitType type, final Editable2 owner, final boolean forced, final Tool... tools) {
        this(distance, type, null, owner, forced, tools);
    }

    /**
     * Public shortcut with no anchor and forced false, the form most hits in hitTest use.
     */
    public PlanHit(final double distance, final HitType type, final Editable2 owner, final Tool... array) {
        this(distance, type, null, owner, false, array);
    }

    /**
     * Stores the varargs array as given, so a caller that keeps a reference to it shares it with
     * this hit.
     */
    public PlanHit(final double distance, final HitType type, final PointSource anchor, final Editable2 owner, final boolean forced, final Tool... commands) {
        this.distance = distance;
        this.type = type;
        this.anchor = anchor;
        this.owner = owner;
        this.forced = forced;
        this.commands = commands;
    }

    /**
     * Builds a hit with distance zero, so on equal priority any hit with a positive distance loses
     * to it in offer.
     */
    public static PlanHit create(final HitType type, Editable2 visitable, Tool... array) {
        return new PlanHit(0, type, visitable, array);
    }

    /**
     * The delete tool is offered only while the sheet has more than three corners; with exactly
     * three the slot holds null, so the corner cannot be deleted.
     */
    public static PlanHit forCorner(final Joint joint, final double distance) {
        return new PlanHit(distance, HitType.CORNER, joint, new Tool[]{(joint.getSheet().corners.size() > 3) ? new DeleteCornerCommand(joint) : null});
    }

    /**
     * Full tool set for a clicked dimension line, used by every dimension click except label
     * clicks, whatever part was touched; the two VisibilityTool entries toggle structure and door
     * visibility.
     */
    public static PlanHit forDim(final DimensionLine dimensionLine, final double distance) {
        return new PlanHit(distance, HitType.DIM, dimensionLine, new DeleteDimensionCommand(dimensionLine), new CloneStuffCommand(dimensionLine), new MoveDimAreaTool(dimensionLine), new VisibilityTool(dimensionLine, VisibilityTool.ToggleKind.STRUCTURE), new VisibilityTool(dimensionLine, VisibilityTool.ToggleKind.DOORS));
    }

    /**
     * Both the add-door tool and the pattern tool appear only when the opening is of type HOLE;
     * for any other type those two slots are null.
     */
    public static PlanHit forDoor(final Opening opening, final double n) {
        return new PlanHit(n, HitType.DOOR, opening, new DeleteDoorCommand(opening), new CloneDoorCommand(opening), new LockCommand(opening, LockCommand.LockType.MOVE), new LockCommand(opening, LockCommand.LockType.SIZE), (opening.getType() == Opening.DoorType.HOLE) ? new AddOpeningCommand(opening, Opening.DoorType.DOOR) : null, (opening.getType() == Opening.DoorType.HOLE) ? new SetPatternCommand(opening) : null);
    }

    /**
     * Click hit without a pointer position, so forFurnitureDrag creates no drag path.
     */
    public static PlanHit forFurniture(final Furniture furniture, final double n) {
        return forFurnitureDrag(furniture, n, null, 0);
    }

    /**
     * Assembles the tool list in a fixed order: delete and clone first, then tools chosen by the
     * item's type and flags, then group, ungroup, unlock and copy last. The path is built only
     * when a pointer position is given; n2 is the squared pointer radius passed on to createPath.
     */
    private static PlanHit forFurnitureDrag(final Furniture o, final double n, final Vector3 vector3, final double n2) {
        final ArrayList<Tool> list = new ArrayList<>();
        list.add(new DeleteFurnitureCommand(o));
        list.add(new CloneTool(o));
        PointSource path = null;
        if (vector3 != null && o != null) {
            // The list is handed to createPath before the type-specific tools are added, so
            // anything it appends lands after delete and clone.
            path = o.createPath(vector3.originX, vector3.originY, n2, list);
        }
        if (o instanceof LineItem) {
            list.add(LinePatternCommand.create((LineItem) o));
        }
        if (o instanceof MeasurementPoint) {
            final MeasurementPoint measurementPoint = (MeasurementPoint) o;
            // Two LevelMoveCommands are added for measurement points, one with true and one with
            // false.
            list.add(new LevelMoveCommand(measurementPoint, true));
            list.add(new LevelMoveCommand(measurementPoint, false));
        }
        // The mirror tool with true needs hasChildren; the one with false needs isTextured.
        if (o.hasChildren()) {
            list.add(new MirrorCommand(o, true));
        }
        if (o.isTextured()) {
            list.add(new MirrorCommand(o, false));
        }
        list.add(new LockCommand(o, LockCommand.LockType.MOVE));
        if (o.hasCounterpart()) {
            list.add(new LockCommand(o, LockCommand.LockType.SIZE));
        }
        if (o.isSnappable()) {
            list.add(new LockCommand(o, LockCommand.LockType.ROTATE));
        }
        // The pattern tool appears only for items that implement Toggleable and are currently
        // enabled.
        if (o instanceof Toggleable && ((Toggleable) o).isEnabled()) {
            list.add(new SetPatternCommand((Toggleable) o));
        }
        list.add(new GroupCommand(o));
        if (o instanceof SymbolGroup) {
            list.add(new UngroupCommand((SymbolGroup) o));
        }
        if (o.hasSelectedLabel()) {
            list.add(new UnlockLabelsCommand(o));
        }
        list.add(new CopyCommand(o));
        // list.toArray with a presized array yields exactly the tools collected, in order.
        return new PlanHit(n, HitType.FURNITURE, path, o, false, list.toArray(new Tool[list.size()]));
    }

    /**
     * Click hit for a label. The rename command uses the room-name list, and its listener clears a
     * label whose new name is blank. The title tool appears only in interactive drawing when the
     * label's displayed text differs from the plan title. LockCommand2 appears only for a label
     * attached to a room that is not locked.
     */
    public static PlanHit forLabel(final StyledLabel styledLabel, final Level level) {
        final TextEditCommand textEditCommand = new TextEditCommand(styledLabel, "renameLabel", R.string.command_renameLabel, R.array.room_names, true, new TextEditCommand.TextEditListener() {
            @Override
            public void onCancel(final PlanController planController) {
            }

            @Override
            public void onText(final String s, final PlanController planController) {
                // A blank name removes the label.
                if (Geometry.isBlank(s)) {
                    // Detaching the label from its container removes it from the plan;
                    // applyStyle(null, false) then refreshes the controller.
                    styledLabel.setContainer(null);
                    planController.applyStyle(null, false);
                }
            }
        }, RenameLabel.LABELS);
        // The set-primary slot is null unless isPrimaryInGroup is true.
        return new PlanHit(0, HitType.LABEL, styledLabel, new DeleteCommand(styledLabel), new CloneTool2(styledLabel), textEditCommand, styledLabel.isPrimaryInGroup() ? new SetPrimaryCommand(styledLabel) : null, (!RenderDefaults.interactive || Geometry.sameText(styledLabel.getDisplayText(RenderDefaults.drawMode, level), level.plan.getTitle())) ? null : new SetTitleCommand(styledLabel), new LockCommand(styledLabel, LockCommand.LockType.MOVE), new LockCommand(styledLabel, LockCommand.LockType.ROTATE), (!styledLabel.isAttachedToRoom() || styledLabel.isLocked()) ? null : new LockCommand2(styledLabel), new CopyCommand(styledLabel));
    }

    /**
     * Click hit for the whole level. The owner is a LevelAdapter wrapping it, and the -1 arguments
     * to the level commands are passed as given.
     */
    public static PlanHit forLevel(final Level level) {
        return new PlanHit(0, HitType.LEVEL, new Level.LevelAdapter(level), new AddLevelCommand(), new DeleteLevelCommand(-1), new TextEditCommand(null, "level", R.string.command_renameLevel, R.array.level_names, true) {
            // Lets the rename be repeated.
            @Override
            public boolean canRepeat() {
                return true;
            }

            @Override
            public StringProperty getTarget(final PlanController planController, final Plan plan, final Level level) {
                return level;
            }
        }, new CloneCommand(null), new LevelCommand(-1, true), new LevelCommand(-1, false), new BackgroundPositionCommand2(), new MirrorCommand2(), new CopyCommand(null));
    }

    /**
     * Uses the floor area as ranking distance, so among overlapping rooms at equal priority the
     * smaller one wins. The balcony tool is built with the flag inverted, so a click switches the
     * current state; unlocking labels is offered only while the room has an active label.
     */
    public static PlanHit forRoom(final Room room) {
        return new PlanHit(room.getFloorArea(), HitType.ROOM, room, new DeleteRoomCommand(room), new CloneFurnitureCommand(room), new MirrorRoomCommand(room), new LockCommand(room, LockCommand.LockType.MOVE), new LockCommand(room, LockCommand.LockType.ROTATE), new MeasureRoomCommand(room), new ToggleBalconyCommand(room, !room.isBalcony()), room.hasActiveLabel() ? new UnlockLabelsCommand(room) : null, new CopyCommand(room));
    }

    /**
     * Wall click hit with distance zero; lock tools cover move, length and rotation.
     */
    public static PlanHit forWall(final Wall wall) {
        return new PlanHit(0, PlanHit.HitType.WALL, wall, new DeleteWallCommand(wall), new CloneCommand2(wall), new LockCommand(wall, LockCommand.LockType.MOVE), new LockCommand(wall, LockCommand.LockType.LENGTH), new LockCommand(wall, LockCommand.LockType.ROTATE));
    }

    /**
     * Returns the best hit at vector3 or null. n is the pointer radius in plan units; most checks
     * use its square n2. pointerAction picks the tools: MOVE gives bare hover hits, PRESS gives
     * one drag tool and CLICK gives the full factory sets. b enables label text hits, b2 enables
     * dimension hits. A non-null editable2 limits matches to that element or compatible ones.
     * Sections that run later only replace an earlier hit with a higher priority or a strictly
     * smaller distance at the same priority.
     */
    public static PlanHit hitTest(final Plan plan, final Vector3 vector3, final double n, final Viewport viewport, final PointerAction pointerAction, final boolean b, final boolean b2, final Editable2 editable2, final LayerFilter layerFilter, final HitFilter hitFilter) {
        final Level selectedLevel = plan.getSelectedLevel();
        // Without a selected level nothing can be hit, and the static best-hit state is left as it
        // was.
        if (selectedLevel == null) {
            return null;
        }
        final HitFilter filter;
        if (hitFilter == null) {
            filter = PlanHit.defaultFilter;
        } else {
            filter = hitFilter;
        }
        // Reset here so no winner from a previous call leaks into this one.
        PlanHit.bestHit = null;
        // Distances below are squared, so comparing them with n squared avoids square roots; for
        // example n = 3 accepts any squared distance under 9.
        final double n2 = n * n;
        // The dimension block runs only when b2 is set and at least one of DIM, DIM_SCOPE,
        // DIM_POINT or DIM_LABEL is accepted; inside it each part checks its own type again.
        if (b2 && (layerFilter.accepts(HitType.DIM) || layerFilter.accepts(HitType.DIM_SCOPE) || layerFilter.accepts(HitType.DIM_POINT) || layerFilter.accepts(HitType.DIM_LABEL))) {
            for (final DimensionLine dimensionLine : selectedLevel.dimensions) {
                // With an element being edited, only that dimension line is tested; otherwise all
                // of them are.
                if (editable2 == null || dimensionLine == editable2) {
                    if (layerFilter.accepts(HitType.DIM_POINT)) {
                        // Both guide ends are tested on their own, and either can win at priority
                        // 30000, above the line body at 20000.
                        final double leftDistance = dimensionLine.leftGuide.distanceTo(vector3);
                        if (leftDistance < n2) {
                            switch (pointerAction) {
                                case MOVE: {
                                    offer(30000.0, new PlanHit(leftDistance, HitType.DIM_POINT, dimensionLine.leftGuide));
                                    break;
                                }
                                case PRESS: {
                                    // A press attaches a PlaceObjectCommand starting at the
                                    // pointer, so dragging moves that guide end.
                                    offer(30000.0, new PlanHit(leftDistance, HitType.DIM_POINT, dimensionLine.leftGuide, new PlaceObjectCommand(dimensionLine.leftGuide, vector3)));
                                    break;
                                }
                                case CLICK: {
                                    offer(30000.0, forDim(dimensionLine, leftDistance));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        final double rightDistance = dimensionLine.rightGuide.distanceTo(vector3);
                        if (rightDistance < n2) {
                            switch (pointerAction) {
                                case MOVE: {
                                    offer(30000.0, new PlanHit(rightDistance, HitType.DIM_POINT, dimensionLine.rightGuide));
                                    break;
                                }
                                case PRESS: {
                                    offer(30000.0, new PlanHit(rightDistance, HitType.DIM_POINT, dimensionLine.rightGuide, new PlaceObjectCommand(dimensionLine.rightGuide, vector3)));
                                    break;
                                }
                                case CLICK: {
                                    offer(30000.0, forDim(dimensionLine, rightDistance));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    if (layerFilter.accepts(HitType.DIM_LINE)) {
                        // The line body is tested through handleStart.distanceToPoint, while the
                        // DIM_LINE_POINT check further down uses minDistance on the same handle.
                        final double distanceToPoint = dimensionLine.handleStart.distanceToPoint(vector3);
                        if (distanceToPoint < n2) {
                            switch (pointerAction) {
                                case MOVE: {
                                    offer(20000.0, new PlanHit(distanceToPoint, HitType.DIM, dimensionLine));
                                    break;
                                }
                                case PRESS: {
                                    offer(20000.0, new PlanHit(distanceToPoint, HitType.DIM, dimensionLine, new DimensionTool2(dimensionLine, vector3)));
                                    break;
                                }
                                case CLICK: {
                                    offer(20000.0, forDim(dimensionLine, distanceToPoint));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // The scope handle also needs the filter's acceptsAll, which the default
                    // HitFilter always grants; a click gets no case here, so it yields no hit.
                    if (layerFilter.accepts(HitType.DIM_SCOPE) && filter.acceptsAll(dimensionLine.handleMid)) {
                        final double distanceToPoint2 = dimensionLine.handleMid.distanceToPoint(vector3);
                        if (distanceToPoint2 < n2) {
                            switch (pointerAction) {
                                case MOVE: {
                                    offer(20000.0, new PlanHit(distanceToPoint2, HitType.DIM_SCOPE, dimensionLine.handleMid));
                                    break;
                                }
                                case PRESS: {
                                    offer(20000.0, new PlanHit(distanceToPoint2, HitType.DIM_SCOPE, dimensionLine.handleMid));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    if (layerFilter.accepts(HitType.DIM_LINE_POINT)) {
                        // This end point ranks at 30000, so it beats the line body it sits on.
                        final double minDistance = dimensionLine.handleStart.minDistance(vector3);
                        if (minDistance < n2) {
                            switch (pointerAction) {
                                case MOVE: {
                                    offer(30000.0, new PlanHit(minDistance, HitType.DIM_LINE_POINT, dimensionLine.handleStart));
                                    break;
                                }
                                case PRESS: {
                                    offer(30000.0, new PlanHit(minDistance, HitType.DIM_LINE_POINT, dimensionLine.handleStart, new DimensionCommand(dimensionLine.handleStart, vector3)));
                                    break;
                                }
                                case CLICK: {
                                    offer(30000.0, forDim(dimensionLine, minDistance));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    if (layerFilter.accepts(HitType.DIM_LABEL)) {
                        // hitTest writes the priority into labelDistances[0] and the ranking
                        // distance into labelOffsets[0]; both are read at once, before the next
                        // call overwrites them.
                        final PathTarget labelTarget = dimensionLine.hitTest(vector3, PlanHit.labelDistances, PlanHit.labelOffsets, n2, false);
                        if (labelTarget != null) {
                            switch (pointerAction) {
                                case MOVE: {
                                    offer(PlanHit.labelDistances[0], new PlanHit(PlanHit.labelOffsets[0], HitType.DIM_LABEL, labelTarget));
                                    break;
                                }
                                case CLICK: {
                                    offer(PlanHit.labelDistances[0], new PlanHit(PlanHit.labelOffsets[0], HitType.DIM_LABEL, labelTarget));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Label hits on the plan's tool lines are checked whenever DIM_LABEL is accepted, whatever
        // b2 and editable2 are. A click gives a forced hit with an empty tool array.
        if (plan.getTools() != null && layerFilter.accepts(HitType.DIM_LABEL)) {
            for (final DimensionLine dimensionLine : plan.getTools()) {
                final PathTarget labelTarget = dimensionLine.hitTest(vector3, PlanHit.labelDistances, PlanHit.labelOffsets, n2, false);
                if (labelTarget != null) {
                    switch (pointerAction) {
                        case MOVE: {
                            offer(PlanHit.labelDistances[0], new PlanHit(PlanHit.labelOffsets[0], HitType.DIM_LABEL, labelTarget));
                            break;
                        }
                        case CLICK: {
                            offer(PlanHit.labelDistances[0], new PlanHit(PlanHit.labelOffsets[0], HitType.DIM_LABEL, labelTarget, true, new Tool[0]));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        // Label drag handles of rooms, furniture and the level's own labels all rank at 30000;
        // hitLabelHandle is given the squared radius n2.
        if (layerFilter.accepts(HitType.LABEL_HANDLE)) {
            for (final Room room : selectedLevel.rooms) {
                final PlanHit hitLabelHandle = hitLabelHandle(room, vector3, n2, pointerAction, editable2, selectedLevel);
                if (hitLabelHandle != null) {
                    offer(30000.0, hitLabelHandle);
                }
            }
            for (final Furniture furniture : selectedLevel.furniture.items()) {
                final PlanHit hitLabelHandle = hitLabelHandle(furniture, vector3, n2, pointerAction, editable2, selectedLevel);
                if (hitLabelHandle != null) {
                    offer(30000.0, hitLabelHandle);
                }
            }
            final PlanHit hitLabelHandle = hitLabelHandle(selectedLevel.labels, vector3, n2, pointerAction, editable2, selectedLevel);
            if (hitLabelHandle != null) {
                offer(30000.0, hitLabelHandle);
            }
        }
        if (layerFilter.accepts(HitType.DOOREDGE)) {
            // Visits each opening through the level's wallFilter. matches always returns false and
            // records hits through offer, not through its return value.
            new Visitable<Opening>() {
                @Override
                public boolean matches(final Opening opening) {
                    final Opening.Geometry geometry = opening.getGeometry(plan, selectedLevel);
                    if (!viewport.intersects(geometry.bounds)) {
                        return false;
                    }
                    // Starts the search radius at n2, so a leaf only counts if it is inside the
                    // pointer radius.
                    double nearest = n2;
                    Opening.Leaf nearestLeaf = null;
                    final Opening.Leaf primaryLeafOf = geometry.getPrimaryLeafOf();
                    final double distanceTo = primaryLeafOf.distanceTo(vector3);
                    if (distanceTo < nearest) {
                        nearestLeaf = primaryLeafOf;
                        nearest = distanceTo;
                    }
                    // Takes the secondary leaf only if it is nearer than the best so far;
                    // otherwise falls back to the primary leaf or to null. For example, with n2
                    // 16, primary 4 and secondary 9, the primary leaf wins with distance 4.
                    Opening.Leaf leaf = geometry.getSecondaryLeafOf();
                    double leafDistance = leaf.distanceTo(vector3);
                    if (!(leafDistance < nearest)) {
                        leaf = nearestLeaf;
                        leafDistance = nearest;
                    }
                    if (leaf != null && matchesOwner(leaf, editable2)) {
                        switch (pointerAction) {
                            case MOVE: {
                                offer(20002.0, new PlanHit(leafDistance, HitType.DOOREDGE, leaf));
                                break;
                            }
                            case PRESS: {
                                // A press on a door edge yields a drag tool only when the
                                // opening's size is not locked; otherwise no hit is offered at
                                // all.
                                if (!opening.isSizeLocked()) {
                                    offer(20002.0, new PlanHit(leafDistance, HitType.DOOREDGE, leaf, new ItemDragTool(leaf, vector3)));
                                }
                                break;
                            }
                            case CLICK: {
                                offer(20002.0, forDoor(opening, leafDistance));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return false;
                }
            }.accept(selectedLevel.wallFilter);
        }
        if (layerFilter.accepts(HitType.CORNER)) {
            for (final Room room : selectedLevel.rooms) {
                // Corners of rooms outside the viewport are skipped. Each edge adds its end joint,
                // so a closed outline has each corner tested once.
                if (viewport.intersects(room.resolve(plan, selectedLevel))) {
                    for (final Edge edge : room.edges) {
                        final Joint corner = edge.end;
                        final double distanceBetween = Geometry.distanceSquared(vector3.originX, vector3.originY, corner.posX, corner.posY);
                        if (distanceBetween < n2) {
                            final Joint end = edge.end;
                            if (matchesOwner(end, editable2)) {
                                switch (pointerAction) {
                                    case MOVE: {
                                        offer(30000.0, new PlanHit(distanceBetween, HitType.CORNER, end));
                                        break;
                                    }
                                    case PRESS: {
                                        // Fixed corners give no press hit, so they cannot be
                                        // dragged.
                                        if (!end.isFixed()) {
                                            offer(30000.0, new PlanHit(distanceBetween, HitType.CORNER, end, new DimensionCommand3(end, vector3)));
                                        }
                                        break;
                                    }
                                    case CLICK: {
                                        offer(30000.0, forCorner(end, distanceBetween));
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The rotate handle is checked only on a press while a room is the element being edited
        // and its rotation is not locked.
        if (editable2 != null && editable2 instanceof Room && pointerAction == PointerAction.PRESS) {
            final Room room2 = (Room) editable2;
            if (!room2.isRotateLocked()) {
                final BoundingBox bounds = room2.resolve(plan, selectedLevel);
                final double n4 = bounds.getCenterX() - vector3.originX;
                // The handle sits below the room's bounding box centre by half the height plus
                // four pointer radii. For example, centre (100, 50), height 40 and n 2 place it at
                // (100, 78).
                final double n5 = bounds.getCenterY() + bounds.getHeight() / 2.0 + n * 4.0 - vector3.originY;
                // n6 is the squared distance to that handle, matching the squared radius n2.
                final double n6 = n4 * n4 + n5 * n5;
                if (n6 < n2) {
                    offer(30000.0, new PlanHit(n6, PlanHit.HitType.ROOMROTATE, room2, new NorthArrowCommand(room2, vector3)));
                }
            }
        }
        if (layerFilter.accepts(HitType.DOOR)) {
            new Visitable<Opening>() {
                @Override
                public boolean matches(final Opening opening) {
                    if (!matchesOwner(opening, editable2)) {
                        return false;
                    }
                    final Opening.Geometry geometry = opening.getGeometry(plan, selectedLevel);
                    if (!viewport.intersects(geometry.bounds)) {
                        return false;
                    }
                    // getHitDistance receives n2 and yields the ranking distance for the door.
                    final double hitDistance = geometry.getHitDistance(vector3, n2);
                    // a zero distance means the point lies inside the opening
                    int priority;
                    // A point inside the opening ranks at 10002, below the 20000 mark, so the
                    // final radius check does not drop it. A point near the outline ranks at
                    // 20001, just above wall hits. The offer still requires hitDistance below n2,
                    // so with n zero even an inside hit is rejected.
                    if (hitDistance > 0.0) {
                        priority = 20001;
                    } else {
                        priority = 10002;
                    }
                    if (hitDistance < n2) {
                        switch (pointerAction) {
                            case MOVE: {
                                offer(priority, new PlanHit(hitDistance, HitType.DOOR, opening));
                                break;
                            }
                            case PRESS: {
                                // A press on a move-locked opening offers nothing.
                                if (!opening.isMoveLocked()) {
                                    offer(priority, new PlanHit(hitDistance, HitType.DOOR, opening, new WallMoveTool(opening, vector3)));
                                }
                                break;
                            }
                            case CLICK: {
                                offer(priority, forDoor(opening, hitDistance));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return false;
                }
            }.accept(selectedLevel.wallFilter);
        }
        if (layerFilter.accepts(HitType.DOORHANDLE)) {
            // Only the nearest visible door handle over all openings is considered; the fields
            // keep the running minimum across matches calls.
            new Visitable<Opening>() {
                Opening nearestOpening = null;
                AbstractFurniture.FurnitureRenderer nearestRenderer = null;
                double nearestDist = Double.MAX_VALUE;

                @Override
                public boolean matches(final Opening opening) {
                    final Opening.Geometry geometry = opening.getGeometry(plan, selectedLevel);
                    // Openings with empty geometry or a hidden handle are skipped.
                    if (!geometry.isEmpty() && geometry.furniture.isVisible()) {
                        final double distanceBetween = Geometry.distanceSquared(geometry.furniture.currentFrame(), vector3);
                        if (distanceBetween < this.nearestDist) {
                            this.nearestOpening = opening;
                            this.nearestRenderer = geometry.furniture.renderer;
                            this.nearestDist = distanceBetween;
                        }
                    }
                    return false;
                }

                @Override
                public void onStart() {
                    // onStart offers the nearest handle recorded by matches, so it yields a hit
                    // only if the visits have run before it; the handle must also lie within the
                    // squared radius.
                    if (this.nearestDist < n2 && this.nearestOpening != null && matchesOwner(this.nearestRenderer, editable2)) {
                        switch (pointerAction) {
                            case MOVE: {
                                offer(30000.0, new PlanHit(this.nearestDist, PlanHit.HitType.DOORHANDLE, this.nearestRenderer));
                                break;
                            }
                            case PRESS: {
                                offer(30000.0, new PlanHit(this.nearestDist, PlanHit.HitType.DOORHANDLE, this.nearestRenderer, new OpeningFlipTool(this.nearestOpening, vector3)));
                                break;
                            }
                            case CLICK: {
                                offer(30000.0, forDoor(this.nearestOpening, this.nearestDist));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }.accept(selectedLevel.wallFilter);
        }
        // Wall corners and wall bodies share one pass over each room's walls, limited to walls
        // that intersect the viewport.
        if (layerFilter.accepts(HitType.WALL) || layerFilter.accepts(HitType.WALL_CORNER)) {
            for (final Room room : selectedLevel.rooms) {
                for (final Wall wall : room.walls) {
                    if (viewport.intersects(wall.resolve(plan, selectedLevel))) {
                        // Corner handles are tested only while the wall's size or its rotation can
                        // still change.
                        if (layerFilter.accepts(HitType.WALL_CORNER) && (!wall.isSizeLocked() || !wall.isRotateLocked())) {
                            for (final Wall.WallEnd wallEnd : wall.corners) {
                                final double distanceBetween2 = Geometry.distanceSquared(vector3.originX, vector3.originY, wallEnd.getX(), wallEnd.getY());
                                if (distanceBetween2 < n2 && matchesOwner(wallEnd, editable2)) {
                                    switch (pointerAction) {
                                        case MOVE: {
                                            offer(30000.0, new PlanHit(distanceBetween2, HitType.WALL_CORNER, wallEnd));
                                            break;
                                        }
                                        case PRESS: {
                                            offer(30000.0, new PlanHit(distanceBetween2, HitType.WALL_CORNER, wallEnd, new PropertyEditCommand(wall, wallEnd, vector3)));
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Walls are hit either near their outline (20000) or inside it (10001);
                        // priority 0 marks no hit.
                        if (layerFilter.accepts(HitType.WALL)) {
                            final Wall.WallEnd[] corners = wall.corners;
                            // previous starts at the last index so the first segment closes the
                            // outline. With four corners the segments tested are 3 to 0, 0 to 1, 1
                            // to 2 and 2 to 3.
                            int previous = corners.length - 1;
                            int index = 0;
                            int priority;
                            while (true) {
                                if (index >= corners.length) {
                                    priority = 0;
                                    break;
                                }
                                if (Geometry.distanceToSegmentSquared(vector3.originX, vector3.originY, corners[previous].getX(), corners[previous].getY(), corners[index].getX(), corners[index].getY()) < n2) {
                                    priority = 20000;
                                    break;
                                }
                                // Moves to the next segment: previous takes the old index before
                                // index is incremented.
                                previous = index++;
                            }
                            // The inside test runs only when no outline segment was near, since an
                            // outline hit already ranks higher.
                            if (priority == 0 && wall.containsPoint(vector3.originX, vector3.originY)) {
                                priority = 10001;
                            }
                            if (priority != 0 && matchesOwner(wall, editable2)) {
                                switch (pointerAction) {
                                    case MOVE: {
                                        // Wall hits carry distance zero, so between two walls at
                                        // the same priority the one offered first stays.
                                        offer(priority, new PlanHit(0, HitType.WALL, wall));
                                        break;
                                    }
                                    case PRESS: {
                                        if (!wall.isMoveLocked()) {
                                            offer(priority, new PlanHit(0, HitType.WALL, wall, new DrawRoomCommand(wall, vector3)));
                                        }
                                        break;
                                    }
                                    case CLICK: {
                                        offer(priority, forWall(wall));
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // originZ starts at the largest double so the first resolved edge within range replaces
        // it; resolve appears to return the closest point with its squared distance in originZ.
        Vector3 w = new Vector3(0.0, 0.0, Double.MAX_VALUE);
        Edge edge2;
        if (layerFilter.accepts(HitType.EDGE)) {
            edge2 = null;
            for (final Edge edge3 : selectedLevel.getRoomWalls()) {
                final Vector3 resolve = edge3.resolve(vector3, true);
                if (resolve != null) {
                    final double resolvedDistance = resolve.originZ;
                    // Keeps the nearest edge across all room walls; only it is offered below.
                    if (resolvedDistance < w.originZ && resolvedDistance < n2) {
                        edge2 = edge3;
                        w = resolve;
                    }
                }
                // Separately, while editing a compatible, unlocked edge, a press near its chain
                // gives a 30000 hit whose EdgeMoveTool gets true, outranking the plain 20000 edge
                // press below, which passes false.
                if (editable2 != null && !edge3.isMoveLocked() && matchesOwner(edge3, editable2) && pointerAction == PointerAction.PRESS) {
                    final double distanceTo = edge3.chain.distanceTo(vector3);
                    if (distanceTo < n2) {
                        offer(30000.0, new PlanHit(distanceTo, HitType.EDGE, edge3, new EdgeMoveTool(edge3, true, vector3)));
                    }
                }
            }
        } else {
            edge2 = null;
        }
        if (edge2 != null && matchesOwner(edge2, editable2)) {
            switch (pointerAction) {
                case MOVE: {
                    offer(20000.0, new PlanHit(w.originZ, HitType.EDGE, edge2));
                    break;
                }
                case PRESS: {
                    if (!edge2.isMoveLocked()) {
                        offer(20000.0, new PlanHit(w.originZ, HitType.EDGE, edge2, new EdgeMoveTool(edge2, false, vector3)));
                    }
                    break;
                }
                case CLICK: {
                    // Builds a line through the resolved point; it serves as the hit's anchor and
                    // as the split position for SplitCommand.
                    final PointSource line = edge2.newLine(w);
                    offer(20000.0, new PlanHit(w.originZ, HitType.EDGE, line, edge2, false, new DeleteEdgeCommand(edge2), new SplitCommand(edge2, line), new LockCommand(edge2, LockCommand.LockType.LENGTH), new LockCommand(edge2, LockCommand.LockType.MOVE)));
                    break;
                }
                default:
                    break;
            }
        }
        // Furniture handles are tested for items whose outline, widened by five pointer radii,
        // contains the pointer, and that are neither background nor of priority 0.
        for (final Furniture furniture : selectedLevel.furniture.items()) {
            if (furniture.outline.containsWithMargin(vector3, n * 5.0) && !furniture.isBackground() && furniture.getPriority(plan) != 0) {
                final PlanHit resolveHit = furniture.computeBounds(pointerAction, vector3.originX, vector3.originY, n2, layerFilter, n);
                if (resolveHit != null && matchesOwner(resolveHit.owner, editable2)) {
                    // computeBounds returns its own hit, ranked by the item's maximum area.
                    offer(furniture.getMaxArea(), resolveHit);
                }
                if (furniture.hasHandles()) {
                    // resolve2 is the item that acts as the target: the group's container for
                    // grouped furniture, the item itself otherwise.
                    final Furniture resolve2 = filter.resolve(furniture);
                    int priority;
                    // The edge hits further down rank at 30000 when the pointer is within range of
                    // any matching corner anchor, and at 20000 otherwise.
                    if (layerFilter.accepts(HitType.FURNITURE_CORNER)) {
                        priority = 20000;
                        for (final ShapePlot.Anchor anchor : furniture.corners) {
                            if (matchesOwner(anchor, editable2) && Geometry.distanceSquared(vector3, anchor.getPoint()) < n2) {
                                priority = 30000;
                            }
                        }
                    } else {
                        priority = 20000;
                    }
                    // The rotate handle exists only with FURNITURE_CORNER accepted, for ungrouped
                    // items whose target is snappable and not rotation-locked, and it only reacts
                    // to a press.
                    if (layerFilter.accepts(HitType.FURNITURE_CORNER) && !furniture.isInGroup() && resolve2.isSnappable() && !resolve2.isRotateLocked()) {
                        final double n11 = furniture.getAbsoluteX();
                        // Placed below the item's absolute position by half the outline height
                        // plus four pointer radii, as for the room rotate handle.
                        final double n12 = furniture.getAbsoluteY() + furniture.outline.getHeight() / 2.0 + n * 4.0;
                        final double distanceBetween3 = Geometry.distanceSquared(vector3.originX, vector3.originY, n11, n12);
                        if (distanceBetween3 < n2 && matchesOwner(furniture, editable2)) {
                            switch (pointerAction) {
                                case PRESS: {
                                    offer(30000.0, new PlanHit(distanceBetween3, PlanHit.HitType.FURNITURE_CORNER, furniture, new RotateTool(furniture, vector3)));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Chooses between resizing through a handle and moving the whole item by
                    // dragging near an edge; both distances start at n2, so only handles inside
                    // the pointer radius can win.
                    if (layerFilter.accepts(HitType.FURNITURE_EDGE)) {
                        // Resizing needs a counterpart on the target and no size lock.
                        final boolean resizable = resolve2.hasCounterpart() && !resolve2.isSizeLocked();
                        Furniture.Handle resizeHandle = null;
                        Furniture.Handle edgeHandle = null;
                        double resizeDistance = n2;
                        double edgeDistance = resizeDistance;
                        for (final Furniture.Handle handle : furniture.handles) {
                            if (matchesOwner(handle, editable2)) {
                                final double distanceToSegment = Geometry.distanceToSegmentSquared(vector3.originX, vector3.originY, handle.getX1(), handle.getY1(), handle.getX2(), handle.getY2());
                                double candidate;
                                // When editing and trySnap returns false, the snapped point in
                                // segmentScratch is measured instead of the segment. If it beats
                                // the best resize distance, the handle is kept, but only for
                                // ungrouped items, and the handle is removed from the edge race.
                                if (resizable && editable2 != null && !handle.trySnap(PlanHit.segmentScratch, n, false)) {
                                    final double snapDistance = Geometry.distanceSquared(PlanHit.segmentScratch[0], PlanHit.segmentScratch[1], vector3.originX, vector3.originY);
                                    if (snapDistance < resizeDistance) {
                                        if (resolve2 == furniture) {
                                            resizeHandle = handle;
                                        }
                                        resizeDistance = snapDistance;
                                        candidate = Double.MAX_VALUE;
                                    } else {
                                        candidate = distanceToSegment;
                                    }
                                } else if (resizable && distanceToSegment < resizeDistance && resolve2 == furniture) {
                                    resizeDistance = distanceToSegment;
                                    resizeHandle = handle;
                                    candidate = Double.MAX_VALUE;
                                } else {
                                    candidate = distanceToSegment;
                                }
                                // Edge candidates count only if the target is not move-locked.
                                if (candidate < edgeDistance && !resolve2.isMoveLocked()) {
                                    edgeHandle = handle;
                                    edgeDistance = candidate;
                                }
                            }
                        }
                        // Ranks by whichever of the two was nearer. For example, resize 4 and edge
                        // 2 give 2, yet a resize handle found still takes precedence as the anchor
                        // and in the chosen tool.
                        final double min7 = Math.min(resizeDistance, edgeDistance);
                        if (resizeHandle != null) {
                            edgeHandle = resizeHandle;
                        }
                        if (min7 < n2) {
                            switch (pointerAction) {
                                case MOVE: {
                                    // Ungrouped items anchor the hit on the chosen handle; grouped
                                    // ones anchor it on the group target.
                                    offer(priority, new PlanHit(min7, HitType.FURNITURE_EDGE, resolve2 == furniture ? edgeHandle : resolve2));
                                    break;
                                }
                                case PRESS: {
                                    // Resizes through ItemEditTool when a resize handle was found,
                                    // and otherwise moves the target with
                                    // FurniturePlacementCommand.
                                    final CurveDragCommand tool = resizeHandle == null ? new FurniturePlacementCommand(resolve2, vector3) : new ItemEditTool(resizeHandle, vector3);
                                    offer(priority, new PlanHit(min7, HitType.FURNITURE_EDGE, resolve2 == furniture ? edgeHandle : resolve2, new Tool[]{tool}));
                                    break;
                                }
                                case CLICK: {
                                    offer(priority, forFurniture(filter.resolve(furniture), min7));
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // Label text is tested only when b is set; hitLabels receives the plain radius n, not its
        // square.
        if (b && layerFilter.accepts(HitType.LABEL)) {
            for (final Room room : selectedLevel.rooms) {
                hitLabels(room, vector3, n, pointerAction, editable2, selectedLevel);
            }
            for (final Furniture furniture2 : selectedLevel.furniture.items()) {
                // Furniture with priority 0 contributes no labels.
                if (furniture2.getPriority(plan) != 0) {
                    hitLabels(furniture2, vector3, n, pointerAction, editable2, selectedLevel);
                }
            }
            hitLabels(selectedLevel.labels, vector3, n, pointerAction, editable2, selectedLevel);
        }
        if (layerFilter.accepts(HitType.FURNITURE)) {
            for (final Furniture furniture3 : selectedLevel.furniture.items()) {
                // Grouped symbol sets are excluded by the default filter's acceptsFurniture; the
                // pointer is tested against the item itself, but the hit goes to its resolved
                // target.
                if (furniture3.isInView(viewport) && !furniture3.isBackground() && furniture3.getPriority(plan) != 0 && filter.acceptsFurniture(furniture3) && matchesOwner(furniture3, editable2)) {
                    // hitTest returns the distance and writes the priority into labelDistances[0].
                    // For example, priority 15000 accepts any finite distance, while priority
                    // 25000 with n2 9 needs a distance under 9.
                    final double hitTest2 = furniture3.hitTest(vector3.originX, vector3.originY, PlanHit.labelDistances);
                    // low priorities only need any hit, the others must lie within the pointer radius
                    if (PlanHit.labelDistances[0] < 20000.0 ? hitTest2 == Double.MAX_VALUE : hitTest2 >= n2) {
                        continue;
                    }
                    final Furniture resolve3 = filter.resolve(furniture3);
                    switch (pointerAction) {
                        case MOVE: {
                            offer(PlanHit.labelDistances[0], new PlanHit(hitTest2, HitType.FURNITURE, resolve3));
                            break;
                        }
                        case PRESS: {
                            // Moving furniture on a press requires plan.isRemovable(1); a
                            // move-locked target gets a null tool slot, but the hit is still
                            // offered.
                            if (plan.isRemovable(1)) {
                                final double n14 = PlanHit.labelDistances[0];
                                offer(n14, new PlanHit(hitTest2, HitType.FURNITURE, resolve3, new Tool[]{resolve3.isMoveLocked() ? null : new FurniturePlacementCommand(resolve3, vector3)}));
                            }
                            break;
                        }
                        case CLICK: {
                            // A click passes the pointer position, so the factory also builds a
                            // drag path for the item.
                            offer(PlanHit.labelDistances[0], forFurnitureDrag(resolve3, hitTest2, vector3, n2));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        if (layerFilter.accepts(HitType.ROOM)) {
            for (final Room room4 : selectedLevel.rooms) {
                // The cheap bounding box test runs before the exact outline test.
                if (room4.resolve(plan, selectedLevel).containsPoint(vector3) && room4.containsPoint(vector3.originX, vector3.originY) && matchesOwner(room4, editable2)) {
                    switch (pointerAction) {
                        case MOVE: {
                            // Rooms rank lowest at 10000 with their floor area as distance, so any
                            // other hit wins, and among rooms the smallest wins.
                            offer(10000.0, new PlanHit(room4.getFloorArea(), HitType.ROOM, room4));
                            continue;
                        }
                        case PRESS: {
                            // The cut tool needs an unlocked room, plan.isRemovable(0) and
                            // RoomCutTool.anyEdgeMatches on the viewport.
                            if (!room4.isMoveLocked() && plan.isRemovable(0) && RoomCutTool.anyEdgeMatches(room4, viewport)) {
                                offer(10000.0, new PlanHit(room4.getFloorArea(), HitType.ROOM, room4, new RoomCutTool(room4, vector3)));
                            }
                            continue;
                        }
                        case CLICK: {
                            offer(10000.0, forRoom(room4));
                            continue;
                        }
                        default:
                            continue;
                    }
                }
            }
        }
        // Read before returning; bestHit is left set until the next call resets it.
        final PlanHit result = PlanHit.bestHit;
        // hits from priority 20000 up must also lie within the pointer radius
        return result != null && (PlanHit.bestDistance < 20000.0 || result.distance < n2) ? result : null;
    }

    /**
     * Offers a hit for the first label of roomGeometry under the pointer and then stops; n is the
     * unsquared radius used by the label's own hit tests. Empty or locked labels are skipped.
     */
    private static void hitLabels(final RoomGeometry roomGeometry, final Vector3 vector3, final double n, final PointerAction pointerAction, final Editable2 editable2, final Level level) {
        for (final StyledLabel styledLabel : roomGeometry.getFeatures()) {
            if (!styledLabel.isEmpty()) {
                if (styledLabel.isLocked()) {
                    continue;
                }
                // Only the label being edited, with rotation not locked, has a resize handle; a
                // press on it ranks at 30000 and ends the scan.
                if (editable2 != null && editable2 == styledLabel && !styledLabel.isRotateLocked() && styledLabel.isHandleHit(vector3.originX, vector3.originY, n)) {
                    switch (pointerAction) {
                        case PRESS: {
                            offer(30000.0, new PlanHit(0, HitType.LABEL, styledLabel, new ResizeTool(styledLabel, vector3)));
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Labels whose text is not under the pointer are passed over.
                if (!styledLabel.hitTestText(vector3.originX, vector3.originY, n)) {
                    continue;
                }
                if (!matchesOwner(styledLabel, editable2)) {
                    continue;
                }
                // MOVE, PRESS and CLICK each end the scan at the first label hit, at priority
                // 11000; any other action keeps looking.
                switch (pointerAction) {
                    default: {
                        continue;
                    }
                    case MOVE: {
                        offer(11000.0, new PlanHit(0, HitType.LABEL, styledLabel));
                        return;
                    }
                    case PRESS:
                        // A press on a move-locked label ends the scan without offering anything,
                        // so labels behind it are not tried.
                        if (styledLabel.isMoveLocked()) {
                            return;
                        }
                        offer(11000.0, new PlanHit(0, HitType.LABEL, styledLabel, new LabelTool(styledLabel, vector3)));
                        return;
                    case CLICK: {
                        offer(11000.0, forLabel(styledLabel, level));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the hit for the first label whose drag handle lies within range, or null; n is the
     * squared radius n2 and is compared against distanceToHandle directly.
     */
    private static PlanHit hitLabelHandle(final RoomGeometry roomGeometry, final Vector3 vector3, final double n, final PointerAction pointerAction, final Editable2 editable2, final Level level) {
        for (final StyledLabel styledLabel : roomGeometry.getFeatures()) {
            if (!styledLabel.isEmpty() && !styledLabel.isLocked()) {
                final double distanceToHandle = styledLabel.dragHandler.distanceToHandle(vector3.originX, vector3.originY);
                if (distanceToHandle >= n) {
                    continue;
                }
                // The handle object itself, not the label, is checked against the element being
                // edited.
                if (!matchesOwner(styledLabel.dragHandler, editable2)) {
                    continue;
                }
                switch (pointerAction) {
                    default: {
                        continue;
                    }
                    case MOVE: {
                        return new PlanHit(distanceToHandle, HitType.LABEL_HANDLE, styledLabel.dragHandler);
                    }
                    case PRESS: {
                        PlanHit planHit;
                        // A press on a move-locked label returns null, which also stops the search
                        // before later labels are checked.
                        if (styledLabel.isMoveLocked()) {
                            planHit = null;
                        }
                        else {
                            planHit = new PlanHit(distanceToHandle, HitType.LABEL_HANDLE, styledLabel.dragHandler, new ReshapeTool(styledLabel.dragHandler, vector3));
                        }
                        return planHit;
                    }
                    case CLICK: {
                        // A click on a handle gives the same full label hit as a click on the
                        // label text.
                        return forLabel(styledLabel, level);
                    }
                }
            }
        }
        // Reached when no label of this geometry has its handle in range, or the action is one the
        // switch skips.
        return null;
    }

    /**
     * True when no element is being edited, when both are the same element, or when the candidate
     * reports itself compatible with the edited one. editable2 must be non-null whenever editable3
     * is non-null and different.
     */
    private static boolean matchesOwner(final Editable2 editable2, final Editable2 editable3) {
        return (editable2 == editable3) || (editable3 == null || editable2.isCompatibleWith(editable3));
    }

    // keeps the hit with the highest priority, the nearer one on equal priority
    private static void offer(final double n, final PlanHit bestHit) {
        // Keeps the current best when the new priority is not higher, unless the priorities are
        // equal per Geometry.isZero and the new distance is strictly smaller. For example, with a
        // best of priority 20000 and distance 5, a new 20000 hit at 3 replaces it, one at 5 does
        // not, one at 10000 does not, and one at 30000 always does.
        if (PlanHit.bestHit != null && !(n > PlanHit.bestDistance) && (!Geometry.isZero(n - PlanHit.bestDistance) || !(bestHit.distance < PlanHit.bestHit.distance))) {
            return;
        }
        PlanHit.bestHit = bestHit;
        PlanHit.bestDistance = n;
    }

    static {
        // Each scratch array is sized for the slots read in hitTest: one for each label output and
        // four for the snap buffer.
        defaultFilter = new HitFilter();
        labelDistances = new double[1];
        labelOffsets = new double[1];
        segmentScratch = new double[4];
    }

    /**
     * Each hit carries one of these; hitTest asks layerFilter.accepts about them to switch whole
     * sections on or off.
     */
    public enum HitType {
        NOTHING,
        CORNER,
        EDGE,
        DOOR,
        DOOREDGE,
        DOORHANDLE,
        ROOM,
        ROOMROTATE,
        LABEL,
        FURNITURE,
        FURNITURE_CORNER,
        FURNITURE_EDGE,
        FURNITURE_HANDLE,
        WALL,
        WALL_CORNER,
        LABEL_HANDLE,
        GROUPING,
        COPY_FORMAT,
        DRAWING,
        DRAWING_ANNOTATION,
        DRAWING_DIM,
        BACKGROUND,
        LEVEL,
        DRAWING_TRANSIT,
        DRAWING_POLYTHENE,
        DRAWING_DUCTING,
        MEASURING,
        DIM,
        DIM_POINT,
        DIM_LINE,
        DIM_LINE_POINT,
        DIM_SCOPE,
        DIM_BASE,
        DIM_LABEL,
        DIM_LEVEL,
        VERIFY_TAGS,
        ONLY_TOOLBAR
    }

    /**
     * Each switch in this class gives PRESS_CTRL and PRESS_SHIFT its default branch, so those
     * sections offer nothing for them.
     */
    public enum PointerAction {
        MOVE,
        PRESS,
        PRESS_CTRL,
        PRESS_SHIFT,
        CLICK
    }

    /**
     * Default hit policy; its methods are not final, so a caller can pass a subclass to hitTest to
     * change how furniture is resolved and filtered.
     */
    public static class HitFilter {
        /**
         * Grouped furniture resolves to the object returned by getRoom, cast to Furniture, so
         * tools act on the group as a whole; ungrouped furniture resolves to itself.
         */
        public Furniture resolve(final Furniture furniture) {
            Furniture room = furniture;
            if (furniture.isInGroup()) {
                room = (Furniture) furniture.getRoom();
            }
            return room;
        }

        /**
         * Accepts every control point; hitTest asks it only about a dimension line's scope handle.
         */
        public boolean acceptsAll(final ControlPoint controlPoint) {
            return true;
        }

        /**
         * Rejects symbol groups, so plain furniture hit tests never select a group directly.
         */
        boolean acceptsFurniture(final Furniture furniture) {
            return !(furniture instanceof SymbolGroup);
        }
    }
}
