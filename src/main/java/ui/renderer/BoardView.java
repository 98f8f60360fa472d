/*
 * Draws the selected level of a Plan onto a Canvas2 and turns pointer positions into PlanHit
 * results for it. hitTest maps a pixel into world space through the viewport and asks PlanHit
 * first, testing the wall manager's dimension lines only when nothing else was hit. buildPath
 * returns the box used for camera framing, and listHotspots delegates to whatever layout
 * updateLayout last stored, so updateLayout must run before it. draw paints in a fixed
 * back-to-front order and reuses two per-view lists that each call clears and refills.
 */
package ui.renderer;

import app.chart.shape.Furniture;
import app.chart.shape.Mountable;
import app.chart.shape.ShapePlot;
import app.chart.shape.TransparentItem;
import app.command.PlanController;
import app.command.VisibilityTool;
import app.core.PolygonUtils;
import app.drawing.BoundingBox;
import app.drawing.ItemPainter;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.export.dxf.Exportable;
import app.export.dxf.PathCommand;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Marking;
import app.floorplan.edge.Opening;
import app.floorplan.edge.PatternHost;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.StyleListener;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import app.render.Canvas2;
import app.render.layout.paint.Painter;
import de.lighti.clipper.Paths;

import java.util.ArrayList;
import java.util.List;

public class BoardView extends AnimatedView {
    /**
     * Openings whose geometry is non-empty and intersects the viewport, gathered at the start of
     * each draw; used for the window fills and for the furniture/opening merge.
     */
    private final List<Opening> visibleSprites = new ArrayList<>(20);

    /**
     * Furniture with priority 2, held back during the furniture pass and painted after the
     * markings so it lands above them; cleared at the start of each pass.
     */
    private final List<Furniture> dirtyItems = new ArrayList<>(20);
    /** The model being drawn. */
    private final Plan model;

    /** The plan renderer. */
    private final MapRenderer board;

    /** Visual preferences that drive rendering decisions for this view. */
    private final RenderStyle camera;

    /** The viewport of this view. */
    private final Viewport viewport;

    /**
     * Set only by updateLayout and null until then; listHotspots dereferences it, so calling that
     * first throws a NullPointerException.
     */
    private Editable2 layout;

    public BoardView(MapRenderer board, Plan model, RenderStyle camera) {
        super(camera);
        this.model = model;
        this.board = board;
        this.camera = camera;
        Level level = model.getSelectedLevel();
        final boolean needsBackground = RenderDefaults.needsBackground(camera, model);
        final BoundingBox levelArea = level.getLevelArea(RenderDefaults.showAxes,
                needsBackground, RenderDefaults.showLabels, RenderDefaults.drawMode);
        // An empty area is widened to the square from (0,0) to (400,400) so it has a non-zero
        // extent.
        if (levelArea.isEmpty()) {
            levelArea.extend(0, 0);
            levelArea.extend(400, 400);
        }
        viewport = new Viewport();
    }

    @Override public boolean updateLayout(Editable2 layout) {
        // Compares references, not contents: a different but equal layout still reports a change,
        // and passing the same object twice returns false the second time.
        boolean changed = this.layout != layout; // decide before assignment
        this.layout = layout;
        return changed;
    }

    @Override public PlanHit hitTest(int x, int y, PlanHit.PointerAction pointerAction, PlanController ctrl, Editable2 dim) {
        if (viewport == null) return null;
        // Converts pixel coordinates to world coordinates, so both the general hit test and the
        // guide distances below work in plan units.
        Vector3 p = viewport.toWorld(x, y);
        PlanHit hit = PlanHit.hitTest(model, p, board.getScale(), viewport,
                pointerAction, RenderDefaults.showLabels, RenderDefaults.visibleOnly, dim,
                board.lineLayer.setTypes(ctrl.getFilters()), ctrl.getEditFilter());
        // A hit from the general test wins; dimension lines are tried only when it finds nothing.
        if (hit != null) return hit;
        // The fallback applies only when axes are shown and the line layer, whose types were just
        // set from the controller's filters, accepts level dimension hits.
        if (RenderDefaults.showAxes && board.lineLayer.accepts(PlanHit.HitType.DIM_LEVEL)) {
            // The pick radius grows with the square of the board scale: scale 2 gives a radius of
            // 4 and scale 3 a radius of 9.
            double r = Math.pow(board.getScale(), 2);
            for (DimensionLine dimensionLine : model.getSelectedLevel().wallManager.getDimensionLines()) {
                // A line is hit when the point lies within the radius of either guide, or of the
                // start handle by either of its two distance measures.
                if (dimensionLine.leftGuide.distanceTo(p) < r
                        || dimensionLine.rightGuide.distanceTo(p) < r
                        || dimensionLine.handleStart.distanceToPoint(p) < r
                        || dimensionLine.handleStart.minDistance(p) < r) {
                    // MOVE yields a plain hit on the wall manager, and CLICK adds two visibility
                    // toggles, one for structure and one for spaces. Any other action leaves the
                    // switch and moves on to the next line, so it ends in null.
                    switch (pointerAction) {
                        case MOVE: return new PlanHit(0, PlanHit.HitType.DIM_LEVEL,
                                model.getSelectedLevel().wallManager);
                        case CLICK: return new PlanHit(0, PlanHit.HitType.DIM_LEVEL, model.getSelectedLevel().wallManager,
                                new VisibilityTool(model.getSelectedLevel().wallManager, VisibilityTool.ToggleKind.STRUCTURE),
                                new VisibilityTool(model.getSelectedLevel().wallManager, VisibilityTool.ToggleKind.SPACES));
                    }
                }
            }
        }
        // Reached when nothing matched, including when the fallback is switched off.
        return null;
    }

    @Override public BoundingBox buildPath(boolean enlarged) {
        // For a filled style without enlargement the camera frames the rooms only; every other
        // case frames the whole level area.
        if (!enlarged && camera.isFilled()) {
            final BoundingBox bbox = model.getSelectedLevel().getRoomBounds();
            // A level without room bounds gives no framing box.
            if (bbox == null) return null;
            if (RenderDefaults.showAxes) {
                // The dimension lines are fetched before applyTo widens the box to take them in;
                // without axes the box gets the style's padding instead.
                model.getSelectedLevel().wallManager.getDimensionLines();
                model.getSelectedLevel().wallManager.applyTo(bbox);
            } else bbox.expand(camera.getPadding());
            return bbox;
        }
        // The level area includes axes when enlarged, or when the style is visible and axes are
        // on; in either case it is padded by the style's padding.
        final BoundingBox levelArea = model.getSelectedLevel().getLevelArea(enlarged ||
                (camera.isVisible() && RenderDefaults.showAxes), RenderDefaults.needsBackground(camera, model),
                RenderDefaults.showLabels, RenderDefaults.drawMode);
        levelArea.expand(camera.getPadding());
        return levelArea;
    }

    @Override public List<Painter> listHotspots() {
        // Hotspots come from the stored layout, measured against the selected level at the board's
        // current scale.
        return layout.getDimensions(model, model.getSelectedLevel(), board.getScale());
    }

    @Override public Editable2 getLayout() { return layout; }

    @Override public Viewport getState() { return viewport; }

    @Override public int getLayer() { return -1; }

    @Override public boolean acceptsInput(boolean enableHandleGrip) {
        // Handle dragging is accepted exactly when the caller enables handle grip.
        return enableHandleGrip;
    }

    @Override public void draw(Canvas2 canvas) {
        final Level level = model.getSelectedLevel();
        final List<Furniture> items = level.furniture.items();
        // Tracks whether the background still has to be painted; each step that paints it clears
        // the flag so that later steps skip it.
        boolean needsBackground = RenderDefaults.needsBackground(camera, model);

        // In relative or inverted-colour mode the background goes down first, under everything
        // else, with the item locked for the duration of the call.
        if ((camera.isRelative() || RenderDefaults.invertColors) && needsBackground) {
            final Furniture selected = level.furniture.background;
            if (selected != null) {
                // The cast requires the background item to be a TransparentItem.
                TransparentItem si = (TransparentItem) selected;
                si.setLocked(true);
                si.getElements(canvas, camera, viewport);
                si.setLocked(false);
                needsBackground = false;
            }
        }
        // Cleared each frame because the list is a reused field.
        visibleSprites.clear();
        for (Opening wall : level.walls.list()) {
            Opening.Geometry g = wall.getGeometry(model, level);
            if (!g.isEmpty() && viewport.intersects(g.bounds))
                visibleSprites.add(wall);
        }
        final int baseColor = camera.getWallColor(model);
        canvas.setColor(baseColor);
        // Translucent branch: a non-zero rotation angle with a relative style or inverted colours
        // paints floors with holes cut for walls and patterns; otherwise the opaque branch below
        // is used.
        if (RenderDefaults.rotationAngle != 0 && (camera.isRelative() || RenderDefaults.invertColors)) {
            // Alpha falls linearly with the angle: 25 gives 0.75, and 100 gives 0.
            canvas.setAlpha(1 - (float) RenderDefaults.rotationAngle / 100);
            canvas.fillPath(level.getOutline().getPaint(canvas).path);
            // The walls of all rooms are collected once, so each room can test them against its
            // own bounds.
            List<Wall> walls = new java.util.ArrayList<>();
            for (Room room : level.rooms)
                walls.addAll(room.walls);
            final Paths windows = new Paths();
            for (Room room : level.rooms) {
                if (viewport.intersects(room.getWallBounds())) {
                    BoundingBox areaBounds = room.resolve(model, level);
                    // The reused hole list is emptied for each room, so it holds only the walls
                    // and patterns that touch that room.
                    windows.clear();
                    for (Wall wall : walls)
                        if (wall.resolve(model, level).intersects(areaBounds))
                            windows.addAll(wall.outline());
                    for (PatternHost pattern : level.furniture.patterns)
                        if (pattern.accepts(areaBounds))
                            windows.add(pattern.getGeometry());
                    canvas.setColor(camera.getFloorColor(room));
                    // With no holes the room path is filled as it is; otherwise the holes are
                    // subtracted from the room path with the clipper and the remainder is filled.
                    if (windows.isEmpty()) {
                        canvas.fillPath(room.wallLayer.getCommand(canvas).path);
                    } else {
                        final Paths union = new Paths();
                        union.add(room.wallLayer.getPath());
                        final PathCommand path = new PathCommand(canvas, 0, false, Canvas2.DrawMode.WALLS);
                        PolygonUtils.drawPolygons(path, PolygonUtils.subtractIfNonEmpty(union, windows));
                        canvas.fillPath(path.path);
                    }
                }
            }
            // Window openings are filled in the background colour over the floors.
            canvas.setColor(camera.getBackgroundColor());
            for (Opening wall : visibleSprites)
                if (wall.getType() == Opening.DoorType.WINDOW)
                    canvas.fillPath(wall.getGeometry(model, level).getLabel(canvas).path);
            // Restores full opacity before the outline and the later layers.
            canvas.setAlpha(1);
        } else {
            // Opaque branch: the canvas colour is still the wall colour, so non-balcony room
            // outlines are filled with it before the floors go on top.
            for (Room room : level.rooms)
                if (!room.isBalcony() && viewport.intersects(room.getPathBounds()))
                    canvas.fillPath(room.getWallOutline(canvas).path);
            for (Room room : level.rooms)
                if (viewport.intersects(room.getWallBounds())) {
                    canvas.setColor(camera.getFloorColor(room));
                    canvas.fillPath(room.wallLayer.getCommand(canvas).path);
                }
            // Patterns go over the floors in the wall colour, then windows in the background
            // colour, then each room wall with a 3-unit stroke.
            if (!level.furniture.patterns.isEmpty()) {
                canvas.setColor(baseColor);
                for (PatternHost pattern : level.furniture.patterns)
                    canvas.fillPath(pattern.resolvePattern(canvas).path);
            }
            canvas.setColor(camera.getBackgroundColor());
            for (Opening wall : visibleSprites)
                if (wall.getType() == Opening.DoorType.WINDOW) {
                    canvas.fillPath(wall.getGeometry(model, level).getLabel(canvas).path);
                }
            canvas.setStroke(3, true);
            canvas.setColor(baseColor);
            for (Room room : level.rooms) {
                for (Wall wall : room.walls)
                    canvas.fillPath(wall.getRenderer(canvas).path);
            }
        }
        // The level outline is stroked after floors and walls, so it sits above them.
        if (camera.isOutline()) {
            canvas.setStroke(3, true);
            canvas.setColor(camera.getOutlineColor());
            canvas.strokePath(level.getOutline().getPaint(canvas).path);
        }
        if (!camera.isRelative()) { // small square at each sharply bent or short wall start
            canvas.setColor(0xFF000000);
            for (Edge wall : level.getRoomWalls()) {
                if (wall.start.bendAngle() < -.996 || wall.isShort()) {
                    final double offsetX = wall.start.posX;
                    final double offsetY = wall.start.posY;
                    final double patternScale = viewport.scale;
                    // Size and offset are divided by the viewport scale, so the square is 8/scale
                    // wide and centred on the start point: at scale 2 it spans 4 units, starting 2
                    // units before the point.
                    canvas.drawRect(offsetX - 4 / patternScale, offsetY - 4 / patternScale,
                            8 / patternScale, 8 / patternScale, true);
                }
            }
        }
        // Mounted items in the board's session are stroked with a solid line first, then their
        // colour schemes are rendered with a dashed 5-on, 5-off stroke.
        if (RenderDefaults.showSymbols && board.session != null) {
            canvas.setStroke(1, true);
            canvas.setColor(0);
            for (Furniture wm : board.session.furniture.items())
                if (wm instanceof Mountable && ((Mountable) wm).isMounted()) canvas.strokePath(((Mountable) wm).getOutline().getCommand(canvas).path);
            canvas.setStroke(1, true, 5f, 5f);
            for (Furniture wm : board.session.furniture.items()) {
                if (!(wm instanceof Mountable)) continue;
                final Mountable furniture = (Mountable) wm;
                if (!furniture.isMounted()) continue;
                final Exportable shape = furniture.getColorScheme();
                if (shape != null) shape.render(canvas, camera);
            }
        }
        // Resets the stroke to the 1-unit solid setting that the later steps start from.
        canvas.setStroke(1, true);

        dirtyItems.clear();
        if (needsBackground) {
            final Furniture selected = level.furniture.background;
            if (selected != null) {
                TransparentItem si = (TransparentItem) selected;
                // Only a fully opaque background is painted here; a translucent one leaves the
                // flag set and is handled by the furniture pass or by the last step further down.
                if (si.getAlpha() == 1) {
                    if (si.isInView(viewport))
                        si.getElements(canvas, camera, viewport);
                    // The flag is cleared even when the background is out of view, so it is not
                    // tried again this frame.
                    needsBackground = false;
                }
            }
        }

        // The labelled block lets the merge loop leave both nested loops at once with break
        // furniture.
        furniture: {
            // Without visible openings no interleaving is needed, and each eligible item is drawn
            // or deferred in list order.
            if (this.visibleSprites.isEmpty()) {
                if (RenderDefaults.showSymbols)
                    for (Furniture item : items) {
                        if (!needsBackground && item.isBackground()) continue;
                        // Eligible means dirty or in view, and background items are skipped once
                        // the background has been handled. Priority 1 draws now, priority 2 is
                        // deferred, and anything else is skipped.
                        if (item.isDirty() || item.isInView(viewport)) {
                            int depth = item.getPriority(model);
                            if (depth == 1) {
                                item.getElements(canvas, camera, viewport);
                                canvas.setStroke(1, true);
                            } else if (depth == 2)
                                dirtyItems.add(item);
                        }
                    }
            } else {
                if (RenderDefaults.showSymbols) {
                    Furniture furniture = null;
                    Opening opening = null;
                    int furnitureIndex = 0, openingIndex = 0;
                    // Each round first advances the furniture to the next eligible priority-1
                    // item, deferring priority-2 items and skipping the rest. It then takes the
                    // next visible opening and draws whichever of the two has the lower top.
                    while (true) {
                        while (furnitureIndex < items.size() && furniture == null) {
                            furniture = items.get(furnitureIndex);
                            if (!needsBackground && furniture.isBackground()) {
                                ++furnitureIndex;
                                furniture = null;
                            } else if (!furniture.isDirty() && !furniture.isInView(viewport)) {
                                ++furnitureIndex;
                                furniture = null;
                            } else {
                                switch (furniture.getPriority(model)) {
                                    default: {
                                        ++furnitureIndex;
                                        furniture = null;
                                        break;
                                    }
                                    case 1: {
                                        break;
                                    }
                                    case 2: {
                                        this.dirtyItems.add(furniture);
                                        ++furnitureIndex;
                                        furniture = null;
                                    }
                                }
                            }
                        }
                        if (openingIndex < this.visibleSprites.size() && opening == null)
                            opening = this.visibleSprites.get(openingIndex);
                        // Once both sources are exhausted, the whole labelled block is left.
                        if (furniture == null && opening == null) break furniture;
                        // Ties go to the furniture: tops of 100 and 100 draw the furniture first,
                        // while an opening at 90 against furniture at 100 is drawn first.
                        if (furniture != null && (opening == null ||
                                furniture.getTop() <= opening.getTop())) {
                            furniture.getElements(canvas, camera, viewport);
                            ++furnitureIndex;
                            furniture = null;
                        } else if (furniture == null ||
                                opening.getTop() < furniture.getTop()) {
                            opening.getGeometry(model, level).furniture.getElements(canvas, camera, viewport);
                            ++openingIndex;
                            opening = null;
                        }
                        // The stroke is reset after every drawn element so each one starts from
                        // the same stroke.
                        canvas.setStroke(1, true);
                    }
                }
                // When symbols are hidden the merge above does not run, so every visible opening
                // is drawn here instead.
                if (!RenderDefaults.showSymbols)
                    for (Opening wall : this.visibleSprites) {
                        wall.getGeometry(model, level).furniture.getElements(canvas, camera, viewport);
                        canvas.setStroke(1, true);
                    }
            }
        }
        // Room markings are filled with 0x80000000 ORed into their colour, which sets the top
        // alpha bit: a colour with no alpha bits of its own comes out half opaque.
        for (Room room : level.rooms) {
            if (viewport.intersects(room.getWallBounds())) {
                List<Marking> drawables = room.collectEdges(false);
                if (drawables != null)
                    for (Marking spot : drawables) {
                        canvas.setColor(0x80000000 | spot.color);
                        canvas.fillPath(spot.getRenderer(canvas).path);
                    }
            }
        }
        // Selected items apply their own style on a 5-unit stroke.
        if (!level.selectedItems.isEmpty()) {
            canvas.setStroke(5, false);
            for (StyleListener style : level.selectedItems) {
                style.applyStyle(canvas);
            }
        }
        final List<Marking> drawables = level.collectEdges(false);
        if (drawables != null)
            for (Marking spot : drawables) {
                canvas.setColor(0x80000000 | spot.color);
                canvas.fillPath(spot.getRenderer(canvas).path);
            }
        // Deferred priority-2 items are painted here, above the markings and the selection
        // styling.
        for (Furniture item : this.dirtyItems) {
            item.getElements(canvas, camera, viewport);
            canvas.setStroke(1, true);
        }
        // Last place the background can be painted, and only when symbols are hidden and no
        // earlier step drew it.
        if (!RenderDefaults.showSymbols && needsBackground) {
            ShapePlot shapel = level.furniture.background;
            if (shapel != null)
                shapel.getElements(canvas, camera, viewport);
        }
        canvas.setAlpha(1);
        // Furniture labels are drawn only for items whose priority is not 0.
        if (RenderDefaults.showLabels) {
            for (Room room : level.rooms)
                MapRenderer.drawRoomLabels(room, canvas, camera, level);
            for (Furniture item : level.furniture.items())
                if (item.getPriority(model) != 0)
                    MapRenderer.drawRoomLabels(item, canvas, camera, level);
            MapRenderer.drawRoomLabels(level.labels, canvas, camera, level);
        }
        // On multi-level plans the board's mode path is stroked dashed in colour 0.
        if (model.isMultiLevel() && board.mode != null && camera.isVisible()) {
            canvas.setStroke(1, true, 5f, 5f);
            canvas.setColor(0);
            canvas.strokePath(board.mode.getPaint(canvas).path);
        }
        // Dimension lines come from three sources, each behind its own switch: the level's own,
        // the plan's tools when the style is filled, and the wall manager's when axes are on and
        // the style is visible.
        if (RenderDefaults.visibleOnly) {
            for (DimensionLine dimensionLine : level.dimensions)
                dimensionLine.draw(canvas, camera, viewport, board.scratchTrail);
        }
        if (model.getTools() != null && camera.isFilled())
            for (DimensionLine dimensionLine : model.getTools())
                dimensionLine.draw(canvas, camera, viewport, board.scratchTrail);
        if (RenderDefaults.showAxes && camera.isVisible())
            for (DimensionLine dimensionLine : level.wallManager.getDimensionLines())
                dimensionLine.draw(canvas, camera, viewport, board.scratchTrail);
        canvas.restore();
        // Selected features are painted after canvas.restore(), last of all, and each painter also
        // receives the board.
        if (board.selectedFeatures != null) {
            canvas.setStroke(1, false);
            for (ItemPainter instr : board.selectedFeatures)
                instr.paintItem(canvas, camera, viewport, board);
        }
    }
}
