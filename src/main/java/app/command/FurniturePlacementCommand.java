package app.command;

import app.chart.shape.Furniture;
import app.chart.shape.Furniture.FurnitureType;
import app.chart.shape.LineItem;
import app.chart.shape.MeasurementPoint;
import app.chart.shape.SymbolShape;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.editor.snap.Modifier;
import app.editor.snap.RouteRenderer;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Editable2;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import java.util.Collections;
import java.util.Set;

/**
 * Command that creates a furniture piece, or takes an existing one, and lets the user drag it into
 * place on a level.
 */
public final class FurniturePlacementCommand extends CurveDragCommand {
    private final FurnitureType factory;
    private final String       symbolName;
    private final Modifier     listener;
    private final LineItem.Style      template;
    private final LineItem.Pattern        template2;
    private final boolean            autoRelease;

    private Furniture  target;
    private RouteRenderer drawer;

    /**
     * Creates a new piece on first execute. Exactly one source is used, checked in order: style
     * template, kind template, factory, otherwise a measurement point.
     */
    public FurniturePlacementCommand(
            FurnitureType kind, Modifier listener,
            String name, LineItem.Style template,
            LineItem.Pattern template2,
            double x, double y) {
        super(x, y, x, y);
        target    = null;
        this.factory  = kind;
        this.listener = listener;
        this.symbolName = name;
        this.template = template;
        this.template2 = template2;
        autoRelease   = true;
    }

    public FurniturePlacementCommand(
            FurnitureType factory, String name, LineItem.Style template,
            LineItem.Pattern form, double x, double y) {
        this(factory, null, name, template, form, x, y);
    }

    /**
     * Moves an existing piece. The drag anchor starts at the piece's current offset inside its
     * container.
     */
    public FurniturePlacementCommand(Furniture piece, double x, double y, boolean single) {
        super(x, y, piece.getOffsetX(), piece.getOffsetY());
        target = piece;
        factory  = null;
        listener = null;
        symbolName   = null;
        template    = null;
        template2    = null;
        autoRelease = single;
    }

    public FurniturePlacementCommand(Furniture piece, Vector3 v) {
        this(piece, v.originX, v.originY, false);
    }

    /**
     * Moves the furniture into another container, keeping its absolute position.
     */
    public static void snapTo(Furniture piece, Canvas2 dst) {
        Canvas2 src = piece.getRoom();
        if (dst == src) return;

        // Read from the old container before replaceRoom, otherwise the offset would be rebased
        // against the wrong origin.
        double originX = piece.getRoom().getStartX() + piece.getOffsetX();
        double originY = piece.getRoom().getStartY() + piece.getOffsetY();

        piece.setPosition(originX - dst.getStartX(), originY - dst.getStartY());
        piece.replaceRoom(dst);
    }

    public static FurniturePlacementCommand at(double x, double y) {
        return new FurniturePlacementCommand(null, null, null, null, null, x, y);
    }

    public static void placeAt(Furniture target, Level level) {
        placeAvoiding(target, level, Collections.emptySet());
    }

    /**
     * Only pieces that are not background and are resizable may go into a room. All others stay in
     * the level's furniture list. The first room in list order that contains the point wins.
     */
    public static void placeAvoiding(Furniture piece, Level level, Set<Room> excluded) {
        double x = piece.getRoom().getStartX() + piece.getOffsetX();
        double y = piece.getRoom().getStartY() + piece.getOffsetY();

        Canvas2 dst = level.furnitureList;

        if (!piece.isBackground() && piece.isResizable()) {
            for (Room room : level.rooms) {
                if (!excluded.contains(room) && room.containsPointInside(x, y)) {
                    dst = room;
                    break;
                }
            }
        }

        snapTo(piece, dst);
    }

    @Override
    public boolean execute(
            PlanController ctx, Plan store,
            Level level, MapRenderer sink,
            PlanHit[] hits) {
        // Creation runs only once. A repeated execute reuses the piece already built.
        if (target == null) {
            if (template != null) {
                target = new LineItem(level.furnitureList, ctx.document, template);
            } else if (template2 != null) {
                target = new LineItem(level.furnitureList, template2);
            } else if (factory != null) {
                target = factory.createAtCenter(level.furnitureList, symbolName, 0, 0);
            } else {
                target = new MeasurementPoint(level.furnitureList, ctx.document);
            }
            // Geometry must be refreshed after positioning so that layout and size defaults work
            // on the current outline.
            target.setPosition(getX(), getY());
            target.updateGeometry();

            // Apply the stored default size for this symbol, if there is one.
            String key = target.getSymbolKey();
            if (key != null) {
                double w = ctx.document.getFloat("defSymbolWidth:"  + key, -1);
                double h = ctx.document.getFloat("defSymbolHeight:" + key, -1);
                // A missing setting reads as -1, so a default is applied only when both stored
                // dimensions are positive.
                if (w > 0 && h > 0) {
                    target.setSize(w, h);
                    target.invalidate();
                    target.updateGeometry();
                }
            }

            target.applyLayout(ctx.document, level);

            // The modifier runs last so its changes override the layout and size defaults.
            Modifier listener = this.listener;
            if (listener != null) {
                listener.apply(target);
                target.updateGeometry();
            }
        }
        if (autoRelease) {
            resetThreshold();
        }
        // A new grip is built on every execute. The drag callbacks rely on it being set here.
        drawer = target.createGrip();
        drawer.build(store, level);
        return false;
    }

    @Override
    public boolean onDragStart(
            PlanController ctx, Plan store,
            Level level, MapRenderer sink) {
        Furniture result = target;

        // The piece is assigned to the container under its current point before the move state is
        // applied.
        placeAt(target, level);

        target.update(level, Editable2.EditAction.MOVE_FURNITURE);

        // In auto-release mode the piece is selected and the command lets go of it, so a later
        // execute creates a fresh piece.
        boolean releaseHeld = autoRelease;
        if (releaseHeld) {
            ctx.applyStyle(PlanHit.forFurniture(result, 0), false);
            // After this, target is null, so onDragMoved and isFinished must not run for this
            // command until execute runs again.
            target = null;
        }

        drawer.prepare(level);
        if (result instanceof SymbolShape && factory != null && RenderDefaults.debugMode ) {
            ctx.setMode(PropertiesCommand.forFurniture(result));
        }

        sink.invalidate(true);
        return true;
    }

    @Override
    public void onDragMoved(
            Plan store, Level level, MapRenderer sink,
            double startX, double startY,
            double deltaX, double deltaY) {
        // The overlay is computed from the current pointer (start plus delta), not from the delta
        // alone.
        sink.setOverlay(drawer.resolve(startX + deltaX, startY + deltaY, startX, startY, level, store, sink.scratchTrail));
        target.updateGeometry();
        // Dimension lines touching the moved outline are refreshed on every move step.
        for (DimensionLine line : level.dimensions) {
            line.refreshIfTouched(target.outline, target);
        }
        sink.invalidate(false);
    }

    @Override
    public boolean isExclusive() {
        return target != null && target.isEnabled2();
    }
}
