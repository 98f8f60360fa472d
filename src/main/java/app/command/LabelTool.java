/*
 * Places a new free-standing label or drags an existing one. In style mode, the first execute
 * creates a label at the tool's point with document defaults. The other mode moves the label it
 * was given. execute builds a path finder over five offsets (the label origin plus four text
 * corners) that moves the label origin; onDragUpdate runs each pointer position through it.
 * onDragStart does its work only once: it reattaches the label and, for a new label, clears its
 * text and opens a text editor. The static snapTo helper, which picks a label's container, is also
 * called by other tools.
 */
package app.command;

import java.util.Collections;
import java.util.Set;

import app.core.Geometry;
import app.floorplan.tools.LayerFactory;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.PathFinder;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.measure.label.RenameLabel;
import app.measure.label.StyledLabel;
import app.chart.shape.Furniture;
import pl.logic.houseplancreator.R;

/**
 * Allows free-standing labels to be placed directly in the plan.
 */
public final class LabelTool extends CurveDragCommand {

    /**
     * True only for the frame-type constructor; it makes execute create the label and makes
     * onDragStart open the text editor.
     */
    private final boolean isStyleBased;
    /**
     * Guards onDragStart so snapping and text editing run once per tool; later drag starts return
     * true at once.
     */
    private boolean renamed = false;
    private StyledLabel label;
    private PathFinder<Void> labelDrag;
    /**
     * Null in the existing-label mode; execute dereferences it only when label is null, which
     * happens only in style mode.
     */
    private final StyledLabel.FrameType labelStyle;

    public LabelTool(StyledLabel.FrameType pattern, double dragX, double dragY) {
        super( dragX, dragY, dragX, dragY);
        this.labelStyle = pattern;
        this.isStyleBased = true;
    }

    public LabelTool(StyledLabel label, Vector3 origin) {
        super(origin, label.getOriginX(), label.getOriginY());
        this.label = label;
        this.labelStyle = null;
        this.isStyleBased = false;
    }

    /**
     * Attaches a label to the first shape near its anchor; failing that, to the first room
     * containing the anchor; failing that, to the level's labels.
     *
     * @param label the label to attach.
     * @param model the level to search.
     * @param tolerance graphical tolerance.
     */
    public static void snapTo(StyledLabel label, Level model, double tolerance) {
        snapTo(label, model, tolerance, Collections.<Room>emptySet());
    }

    /**
     * Furniture is tested before rooms and always wins; the avoid set filters rooms only. Only the
     * final fallback to the level's label list also unlocks the label.
     */
    public static void snapTo(StyledLabel label, Level model, double tolerance, Set<Room> avoid) {

        // Squared before it is handed to containsPoint; for example, a view scale of 3 becomes a
        // tolerance of 9.
        tolerance *= tolerance;

        // Frame types with a handle are placed by where the handle points rather than by the
        // label's position.
        double[] anchor = label.getFrameType().hasHandle? label.getHandlePosition(): label.getPosition();

        for (Furniture page : model.furniture.items()) {

            // Background furniture is skipped, so a label over it falls through to the room test.
            if (!page.isBackground() && page.containsPoint(anchor[0], anchor[1], tolerance)) {

                label.setContainer(page);
                return;
            }
        }

        for (Room room : model.rooms) {

            if (!avoid.contains(room) && room.containsPointInside(anchor[0], anchor[1])) {

                label.setContainer(room);
                return;
            }
        }

        label.setContainer(model.labels);
        label.setLocked(false);
    }

    @Override
    public boolean execute(PlanController owner, final Plan model, final Level data, final MapRenderer view, PlanHit[] result) {

        if (label == null) {

            label = new StyledLabel(data.labels, true, true, true);
            // The font value falls back to the new label's own value, and the colour falls back to
            // 0xFFFFFFFF, when the document holds no saved default.
            label.setValue(owner.document.getInt("defLabelFont", label.getValue()));
            label.setFrameType(labelStyle);
            label.setText2("Abc");
            label.setColor(0, owner.document.getInt("defLabelColor", 0xFFFFFFFF));
            // Runs after the explicit font, frame, text and colour settings above.
            labelStyle.applyDefaults(label, owner.document);

            data.labels.getFeatures().add(label);
            label.setOrigin(getX(), getY());
            resetThreshold();
        }

        // Corners and position are captured once per execute, so the drag nodes keep the label's
        // shape from that moment.
        final double[] corners = label.getTextCorners();
        final double[] position = label.getPosition();

        // Offset from the label origin to its position, or 0 with no position. For example,
        // position (110, 50) and origin (100, 50) give baseX 10 and baseY 0.
        final double baseX = position != null? position[0] - label.getOriginX(): 0.0;
        final double baseY = position != null? position[1] - label.getOriginY(): 0.0;

        // The handle layer is passed only while the grid is shown; otherwise the path finder gets
        // null.
        labelDrag = new PathFinder<Void>(null, model.isShowGrid() ? LayerFactory.createHandleLayer(data, label): null) {
            @Override
            public int nodeCount() {
                // With no text corners, only one node remains, at offset (0, 0).
                return corners == null? 1: 5;
            }

            @Override
            public double offsetX(int i) {
                if (corners == null) {
                    return 0.0;
                }
                // Node 0 is the base offset. Nodes 1 and 2 use the two stored corners, and nodes 3
                // and 4 are those corners mirrored through the origin. For example, with corners
                // (-20, 5, 20, 5) and baseX 0, node 1 has x -20 and node 3 has x 20.
                switch (i) {
                    case 1:
                        return corners[0] + baseX;
                    case 2:
                        return corners[2] + baseX;
                    case 3:
                        return -corners[0] + baseX;
                    case 4:
                        return -corners[2] + baseX;
                    default:
                        return baseX;
                }
            }

            @Override
            public double offsetY(int i) {
                if (corners == null) {
                    return 0.0;
                }
                switch (i) {
                    case 1:
                        return corners[1] + baseY;
                    case 2:
                        return corners[3] + baseY;
                    case 3:
                        return -corners[1] + baseY;
                    case 4:
                        return -corners[3] + baseY;
                    default:
                        return baseY;
                }
            }

            @Override
            protected void moveTo(Void coefficients, double x, double y) {
                // Whatever point the path finder settles on becomes the new label origin.
                label.setOrigin(x, y);
            }
        };
        return false;
    }

    @Override
    public boolean onDragStart(PlanController owner, final Plan model, final Level data, final MapRenderer view)  {

        if (renamed) {
            return true;
        }
        renamed = true;
        snapTo(label, data, view.getScale());

        if (isStyleBased) {
            // The placeholder "Abc" is cleared so the text editor opens empty.
            label.setText2("");

            // Launch text edit.
            TextEditCommand command = new TextEditCommand(
                    label, "renameLabel", 0, R.array.room_names, false,
                    new TextEditCommand.TextEditListener() {
                        @Override
                        public void onText(String text, PlanController owner) {

                            // Blank text detaches the label by clearing its container, as
                            // cancelling does; non-blank text selects it.
                            if (Geometry.isBlank(text)) {

                                label.setContainer(null);
                                view.invalidate(true);

                            } else {

                                owner.applyStyle(PlanHit.forLabel(label, data), false);
                            }
                        }

                        @Override
                        public void onCancel(PlanController owner) {

                            label.setContainer(null);
                            owner.applyStyle(null, false);
                            view.invalidate(true);
                        }
                    },
                    RenameLabel.LABELS
            );
            command.execute(owner, model, data, view, null);
            // Returns false in style mode, while the editor is open, instead of the true returned
            // on the other paths.
            return false;

        } else if (label != view.getLayer()) {

            owner.applyStyle(PlanHit.forLabel(label, data), false);
        }
        view.invalidate(true);
        return true;
    }

    /**
     * Moves the label with the drag.
     */
    @Override
    public void onDragUpdate(Plan model, Level data, MapRenderer view, double x, double y) {
        // labelDrag is created in execute, so execute must run before any drag update.
        view.setOverlay(labelDrag.hitTest(x, y, view.scratchTrail));
        view.invalidate(false);
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
