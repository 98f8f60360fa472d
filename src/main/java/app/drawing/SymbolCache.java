/*
 * Renders small preview bitmaps of drawing items (a curve, a dimension line, door types, framed
 * text, line styles and patterns, furniture) and keeps them in one memory-bounded LRU cache keyed
 * by strings. Most image methods look up their key and, on a miss, configure one of the shared
 * static renderers, pass it to renderToImage and store the result; createSymbol and parseImage
 * always render and overwrite their key. renderToImage asks a Renderer for bounding points, pads
 * them, sizes a bitmap from size and paints into it. setUnit must run before drawnImage, because
 * the text renderer is created there.
 */
package app.drawing;

import androidx.collection.LruCache;
import app.command.PlanController;
import app.editor.snap.Modifier;
import ui.renderer.BoardView;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.PatternHost;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.measure.label.StyledLabel;
import app.overlay.path.DefaultScale;
import app.overlay.path.DimensionLine;
import app.chart.shape.CurveShape;
import app.chart.shape.Fence;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.render.AppServices;
import app.render.Canvas2;

public final class SymbolCache {

    /**
     * Shared owner room for the preview items; each method that creates an item on it clears its
     * feature list first.
     */
    private static final Room model = new Room(0, 0.0, 0.0, 0, null);
    private static final ElementRenderer builder = new ElementRenderer();
    /**
     * Shared text label: setUnit sets its text and handle, and drawnImage switches its frame type
     * before each render.
     */
    private static final StyledLabel painter = new StyledLabel(new Level.LabelSet(), false, false, false);
    /**
     * Capacity is one sixteenth of the maximum heap in KB, and sizeOf charges each bitmap 4 bytes
     * per pixel in whole KB, so a 200 by 100 bitmap costs 78 units. Every family of previews
     * shares this cache, so their keys must not collide.
     */
    private static LruCache<String, Canvas2.Bitmap2> cache = new LruCache<String, Canvas2.Bitmap2>((int) (
            (Runtime.getRuntime().maxMemory() / 1024L) / 16L)) {
        @Override
        protected int sizeOf(String str, Canvas2.Bitmap2 bitmap) {
            return (bitmap.getWidth() * bitmap.getHeight()) * 4 / 1024;
        }
    };
    private static DoorRenderer doorRenderer = new DoorRenderer(model);
    private static DimensionRenderer gridRenderer = new DimensionRenderer();
    private static PlotRenderer curveRenderer = new PlotRenderer();
    /**
     * Rendering of text block as symbol
     */
    private static TileRenderer renderer;
    /**
     * Pixel length of the longer side of each non-full-page bitmap; it stays 0 until setUnit runs.
     */
    public static int size;

    private static Canvas2.Bitmap2 renderToImage(Renderer painter, Canvas2 canvas2) {
        BoundingBox earthBox = new BoundingBox();
        // Points are collected with a null canvas, so each Renderer has to work without one here.
        painter.collectPoints(null, earthBox);
        // Pads by a fifth of the longer side; e.g. a 200 by 40 box expands by 40.
        earthBox.expand(Math.max(earthBox.getWidth(), earthBox.getHeight()) / 5.0);
        int width;
        int height;
        // Full-page renderers get a square of 1.4 times size, e.g. 140 by 140 for size 100;
        // otherwise the longer box side gets size pixels and the other side follows the box's
        // aspect ratio, taken after ensureNonDegenerate.
        if (painter.isFullPage()) {
            width = (int) (size * 1.4);
            height = width;
        } else if (earthBox.getWidth() > earthBox.getHeight()) {
            width = size;
            height = (int) (width / earthBox.ensureNonDegenerate().getAspectRatio());
        } else {
            height = size;
            width = (int) (height * earthBox.ensureNonDegenerate().getAspectRatio());
        }
        RenderStyle.FitStyle renderStyle = new RenderStyle.FitStyle();
        Viewport viewport = new Viewport(renderStyle, width, height, earthBox);
        Canvas2.Bitmap2 bitmap = canvas2.createAlphaBitmap(width, height);
        Canvas2 canvas = bitmap.getGraphics();
        // Without a graphics context the blank bitmap is still returned, and callers cache it as
        // is.
        if (canvas == null) {
            return bitmap;
        }
        canvas.setZoom(1.0);
        canvas.setAntiAlias(true);
        // Maps the padded box into the bitmap by shifting to the pan, scaling, then moving the box
        // origin, in that order; full-page renderers skip this and paint through their own map
        // renderer in bitmap pixels.
        if (!painter.isFullPage()) {
            canvas.translate(viewport.panX, viewport.panY);
            canvas.scale(viewport.scale);
            canvas.translate(-viewport.originX, -viewport.originY);
        }
        canvas.setStroke(1.0f, true);
        painter.paint(canvas, renderStyle, viewport);
        return bitmap;
    }

    /**
     * Cached under "curve"; on a miss a new curve shape is created on the cleared shared room and
     * rendered.
     */
    public static Canvas2.Bitmap2 curveImage() {
        Canvas2.Bitmap2 bitmap = cache.get("curve");
        if (bitmap == null) {
            model.getFeatures().clear();
            LruCache<String, Canvas2.Bitmap2> lruCache = cache;
            ElementRenderer elementRenderer = builder;
            bitmap = renderToImage(elementRenderer.attach(new CurveShape(0, model), null), AppServices.renderer);
            lruCache.put("curve", bitmap);
        }
        return bitmap;
    }

    /**
     * The dimension preview has no inputs, so it is rendered once under "dim" and again only after
     * eviction.
     */
    public static Canvas2.Bitmap2 dimImage() {
        Canvas2.Bitmap2 bitmap = cache.get("dim");
        if (bitmap == null) {
            LruCache<String, Canvas2.Bitmap2> cache2 = cache;
            bitmap = renderToImage(gridRenderer, AppServices.renderer);
            cache2.put("dim", bitmap);
        }
        return bitmap;
    }

    /**
     * Keyed by the enum name; DoorRenderer sets the height and a new opening on its wall for the
     * type before rendering.
     */
    public static Canvas2.Bitmap2 doorImage(Opening.DoorType doorType) {
        String tag = doorType.name();
        Canvas2.Bitmap2 bitmap = cache.get(tag);
        if (bitmap == null) {
            LruCache<String, Canvas2.Bitmap2> lruCache = cache;
            bitmap = renderToImage(doorRenderer.configureDoor(doorType), AppServices.renderer);
            lruCache.put(tag, bitmap);
        }
        return bitmap;
    }

    /**
     * Keyed by the frame type's tag; this reconfigures the shared label and relies on renderer,
     * which setUnit creates.
     */
    public static Canvas2.Bitmap2 drawnImage(StyledLabel.FrameType frameType) {
        String tag = frameType.tag;
        Canvas2.Bitmap2 symbol = cache.get(tag);
        if (symbol == null) {
            painter.setFrameType(frameType);
            LruCache<String, Canvas2.Bitmap2> lruCache = cache;
            TileRenderer textPainter2 = renderer;
            symbol = renderToImage(textPainter2.attachTo(painter), AppServices.renderer);
            lruCache.put(tag, symbol);
        }
        return symbol;
    }

    /**
     * The "lss" prefix keeps line-style keys apart from the "lst" pattern keys in the shared
     * cache.
     */
    public static Canvas2.Bitmap2 linearImage(LineItem.Style style) {
        Canvas2.Bitmap2 bitmap;
        StringBuilder sb = new StringBuilder();
        sb.append("lss");
        sb.append(style.key);
        String sb2 = sb.toString();
        bitmap = cache.get(sb2);
        if (bitmap == null) {
            model.getFeatures().clear();
            LruCache<String, Canvas2.Bitmap2> lruCache = cache;
            ElementRenderer elementRenderer = builder;
            bitmap = renderToImage(elementRenderer.attach(new LineItem(0, model, 5.0, style), null), AppServices.renderer);
            lruCache.put(sb2, bitmap);
        }
        return bitmap;
    }

    public static Canvas2.Bitmap2 sectionImage(LineItem.Pattern section) {
        Canvas2.Bitmap2 image;
        StringBuilder sb = new StringBuilder();
        sb.append("lst");
        sb.append(section.key);
        String sb2 = sb.toString();
        image = cache.get(sb2);
        if (image == null) {
            model.getFeatures().clear();
            LruCache<String, Canvas2.Bitmap2> lruCache = cache;
            image = renderToImage(builder.attach(new LineItem(0, model, section), null), AppServices.renderer);
            lruCache.put(sb2, image);
        }
        return image;
    }

    /**
     * Renders unconditionally and overwrites the entry under the caller's key, using the caller's
     * canvas to create the bitmap. The modifier changes the new item before attach positions and
     * recolours it, and the renderer keeps it to draw and bound the item.
     */
    public static Canvas2.Bitmap2 createSymbol(Furniture.FurnitureType type, Modifier modifier, Canvas2 canvas2, String str) {
        model.getFeatures().clear();
        Furniture furniture = type.createAt(0, model, null, 0.0, 0.0);
        if (modifier != null) {
            modifier.apply(furniture);
        }
        Canvas2.Bitmap2 bitmap = renderToImage(builder.attach(furniture, modifier), canvas2);
        cache.put(str, bitmap);
        return bitmap;
    }

    /**
     * Works like createSymbol, but the item is of PARSED type built from the given string.
     */
    public static Canvas2.Bitmap2 parseImage(String str, Modifier modifier, Canvas2 canvas2, String str2) {
        model.getFeatures().clear();
        Furniture furniture = Furniture.FurnitureType.PARSED.createAt(0, model, str, 0.0, 0.0);
        if (modifier != null) {
            modifier.apply(furniture);
        }
        Canvas2.Bitmap2 symbol = renderToImage(builder.attach(furniture, modifier), canvas2);
        cache.put(str2, symbol);
        return symbol;
    }

    /**
     * Returns null when the key was never stored or has been evicted.
     */
    public static Canvas2.Bitmap2 getCached(String str) {
        return cache.get(str);
    }

    /**
     * Rebuilds the text renderer with padding size/8 and puts the label handle at (size/4,
     * -size/4) using integer division; e.g. 64 gives padding 8 and handle (16, -16). Bitmaps
     * already in the cache keep their old size.
     */
    public static void setUnit(int i) {
        size = i;
        renderer = new TileRenderer(i / 8);
        painter.setText2("Abc");
        painter.dragHandler.dragHandle((double) (i / 4), (double) ((-i) / 4));
    }

    /**
     * Contract for renderToImage: collectPoints grows the box and must accept a null canvas,
     * isFullPage picks a square bitmap with no viewport transform, and paint draws.
     */
    private interface Renderer {
        void paint(Canvas2 canvas, RenderStyle renderStyle, Viewport viewport);

        boolean isFullPage();

        void collectPoints(Canvas2 canvas2, BoundingBox boundingBox);
    }

    private static class TileRenderer
            implements Renderer {

        private StyledLabel painter;
        private final int padding;

        public TileRenderer(int i) {
            padding = i;
        }

        /**
         * Binds the label, stores the padding in it as its value and returns this, so the call can
         * feed renderToImage directly.
         */
        private TileRenderer attachTo(StyledLabel label) {
            painter = label;
            label.setValue(padding);
            return this;
        }

        @Override
        public void paint(Canvas2 canvas, RenderStyle renderStyle, Viewport viewport) {
            painter.drawLabel(canvas, renderStyle, true, null, null);
        }

        @Override
        public boolean isFullPage() {
            return false;
        }

        @Override
        public void collectPoints(Canvas2 canvas2, BoundingBox box) {
            // With no canvas given, a renderer created with the padding is used only to measure
            // the text.
            Canvas2 canvas = canvas2 == null ? AppServices.createRenderer(padding) : canvas2;
            double[] dim = painter.measureText(canvas);
            // Half extents are half the text size plus halfHeight, added vertically only for a
            // visible frame; text 60 by 20 with halfHeight 5 gives ±35, ±15, or ±35, ±10 when
            // transparent.
            int halfHeight = painter.getHalfHeight();
            int width = painter.getFrameType() == StyledLabel.FrameType.TRANSPARENT ? 0 : halfHeight;
            double d2 = (dim[0] / 2.0) + halfHeight;
            double d3 = (dim[1] / 2.0) + width;
            box.extend(-d2, -d3);
            box.extend(d2, d3);
            // Measuring also moves the handle that paint later draws, to (width/2, -1.5 × height),
            // e.g. (30, -30) for the text above, and then includes it in the box.
            if (painter.getFrameType().hasHandle) {
                painter.dragHandler.dragHandle(dim[0] / 2.0, (-dim[1]) * 1.5);
                box.extend(painter.dragHandler.getHandleX(), painter.dragHandler.getHandleY());
            }
        }
    }

    private static class PlotRenderer
            implements Renderer {

        private Plan style;
        private BoundingBox canvasFactory;
        private final Canvas2.Host blankRenderer = new BlankRenderer();

        @Override
        public void paint(Canvas2 canvas2, RenderStyle renderStyle, Viewport viewport) {
            // The style size is a tenth of the larger box side; the map renderer draws through a
            // board view as strategy and a plan controller as data source, both built on the stub
            // host.
            RenderStyle.SizedStyle from = new RenderStyle.SizedStyle(Math.max(canvasFactory.getWidth(), canvasFactory.getHeight()) / 10.0);
            MapRenderer mapRenderer = new MapRenderer(blankRenderer, style, from);
            BoardView boardView = new BoardView(mapRenderer, style, from);
            PlanController controller = new PlanController(null, style, blankRenderer, null, null);
            mapRenderer.setStrategy(boardView);
            mapRenderer.setDataSource(controller);
            mapRenderer.paint(canvas2);
        }

        @Override
        public boolean isFullPage() {
            // Being full page, it gets a size*1.4 square bitmap, which matches BlankRenderer's
            // reported size, and no transform.
            return true;
        }

        @Override
        public void collectPoints(Canvas2 canvas2, BoundingBox box) {
            box.includeBox(canvasFactory);
        }
    }

    private static class ElementRenderer
            implements Renderer {

        private Furniture element;
        private Modifier labeller;

        /**
         * Places the item at half its width and height, matching the (0,0) to (width, height)
         * bounds that collectPoints reports; e.g. an 80 by 40 item sits at (40, 20).
         */
        private ElementRenderer attach(Furniture item, Modifier labeller) {
            element = item;
            this.labeller = labeller;
            item.setPosition(item.getWidth2() / 2.0, item.getHeight3() / 2.0);
            boolean hatches = item.getHatches() != null;
            // Items with hatches and a nonzero colour count get black as their first colour, and
            // hatched items always get the cross pattern.
            if (hatches && item.getCount2() > 0) {
                item.setColor(0, 0);
            }
            if (hatches) {
                item.setHatch(HatchPattern.CROSS);
            }
            return this;
        }

        @Override
        public void paint(Canvas2 canvas2, RenderStyle renderStyle, Viewport viewport) {
            // The modifier draws first so the element paints over it; pattern hosts then get their
            // resolved pattern path stroked in a fixed colour.
            if (labeller != null) {
                labeller.draw(element, canvas2, renderStyle, viewport);
            }

            element.getElements(canvas2, renderStyle, viewport);
            if (element instanceof PatternHost) {
                canvas2.setColor(-12303292);
                canvas2.strokePath(((PatternHost) element).resolvePattern(canvas2).path);
            }
        }

        @Override
        public boolean isFullPage() {
            return false;
        }

        @Override
        public void collectPoints(Canvas2 canvas2, BoundingBox box) {
            // A labeller that does not accept the element leaves the element's bounds out of the
            // box; accepts also receives the box.
            if (labeller == null || labeller.accepts(element, box)) {
                box.extend(0.0, 0.0);
                box.extend(element.getWidth2(), element.getHeight3());
                element.drawDecor(box);
            }
        }
    }

    private static class DimensionRenderer
            implements Renderer {

        /**
         * This DimensionLine is the one imported from app.overlay.path, not the same-named class
         * in this package.
         */
        private final DimensionLine canvas = new DimensionLine(0, 0.0, 0.0, 200.0, 0.0, null, null, DefaultScale.DEFAULT, DimensionLine.Mode.DIMENSION, 25);

        public DimensionRenderer() {
            canvas.handleStart.moveTo(null, 0.0, -40.0);
        }

        @Override
        public void paint(Canvas2 canvas2, RenderStyle renderStyle, Viewport viewport) {
            canvas.draw(canvas2, renderStyle, null, null);
        }

        @Override
        public boolean isFullPage() {
            return false;
        }

        @Override
        public void collectPoints(Canvas2 canvas2, BoundingBox box) {
            // Fixed bounds, x -10 to 210 and y -80 to 10, that do not depend on what draw paints.
            box.extend(-10.0, 10.0);
            box.extend(210.0, -80.0);
        }
    }

    /**
     * Host stub for off-screen map rendering: its callbacks do nothing, it reports rendering as
     * active, it has no canvas, and it gives the full-page bitmap size.
     */
    private static class BlankRenderer
            implements Canvas2.Host {

        @Override
        public void setCacheMode(boolean z) {
        }

        @Override
        public void showToast(int i, boolean z, String... strArr) {
        }

        @Override
        public void startScribble() {
        }

        @Override
        public boolean isRendering() {
            return true;
        }

        @Override
        public void onSelectionChanged(Editable2 item, boolean z) {
        }

        @Override
        public void showColorPicker(boolean z, int[] iArr, int i, PlanController controller) {
        }

        @Override
        public MapRenderer getCanvas() {
            return null;
        }

        @Override
        public int getHeight() {
            return (int) (size * 1.4);
        }

        @Override
        public int getWidth() {
            return (int) (size * 1.4);
        }

        @Override
        public void setKeepScreenOn(boolean z) {
        }
    }

    private static class DoorRenderer implements Renderer {

        private static final Plan dashStyle = new Plan(0);
        private Opening.DoorType doorType;
        private Opening doorElement;
        private double doorHeight;
        private Wall drawing;

        /**
         * The wall stays fixed; each configureDoor clears the wall's owner and places a new
         * opening on it.
         */
        public DoorRenderer(Room room) {
            drawing = new Wall(0, room, 0.0, 0.0, 0.0, 250.0, 12.0, 0.0);

            drawing.setThickness(25.0);
        }

        private DoorRenderer configureDoor(Opening.DoorType doorType) {
            // Garage doors get height 250 and every other type 100; paint and collectPoints both
            // read this value.
            switch (doorType) {
                case GARAGE_DOOR:
                    doorHeight = 250.0;
                    break;
                default:
                    doorHeight = 100.0;
                    break;
            }
            this.doorType = doorType;
            drawing.getOwner().clear();
            doorElement = new Opening(0, doorType, drawing, doorHeight, 0.0, doorType.defaultWidth, doorType.defaultWidth - doorType.defaultHeight, 0);
            doorElement.setMirror(false, doorType != Opening.DoorType.GARAGE_DOOR);
            return this;
        }

        @Override
        public void paint(Canvas2 canvas2, RenderStyle renderStyle, Viewport viewport) {
            // The lower wall block is 25 long, or 125 for a sliding hung door of height 100.
            double lineWidth = 25.0 + (doorType == Opening.DoorType.SLIDING_HUNG_DOOR ? doorHeight : 0.0d);
            canvas2.setColor(MapRenderer.MapPaint.WALLFILL.color);
            // Wall blocks 25 wide from x -12 sit above the opening, y -25 to 0, and below it from
            // doorHeight. Pocket types split a block into two side pieces of (25 -
            // clampOffset(25))/2 with a gap of the clamped width between them: only the lower
            // block for POCKET, both blocks for DOUBLE_POCKET.
            if (doorType == Opening.DoorType.POCKET) {
                double clamped = Fence.clampOffset(25.0);
                double side = (25.0 - clamped) / 2.0;
                canvas2.drawRect(-12.0, -25.0, 25.0, 25.0, true);
                canvas2.drawRect(-12.0, doorHeight, side, lineWidth, true);
                canvas2.drawRect(side + -12.0 + clamped, doorHeight, side, lineWidth, true);
            } else if (doorType == Opening.DoorType.DOUBLE_POCKET) {
                double clamped = Fence.clampOffset(25.0);
                double side = (25.0 - clamped) / 2.0;
                canvas2.drawRect(-12.0, -25.0, side, 25.0, true);
                canvas2.drawRect(-12.0, doorHeight, side, lineWidth, true);
                canvas2.drawRect(side + -12.0 + clamped, -25.0, side, 25.0, true);
                canvas2.drawRect(side + -12.0 + clamped, doorHeight, side, lineWidth, true);
            } else {
                canvas2.drawRect(-12.0, -25.0, 25.0, 25.0, true);
                canvas2.drawRect(-12.0, doorHeight, 25.0, lineWidth, true);
                if (doorType == Opening.DoorType.WINDOW) {
                    canvas2.setColor(MapRenderer.MapPaint.WINDOWFILL.color);
                    canvas2.drawRect(-12.0, 0.0, 25.0, doorHeight, true);
                }
            }
            // Outlines are drawn in colour 0 at stroke 2: first the outer jamb edges, then the
            // block ends facing the opening, split around the pocket gaps.
            canvas2.setColor(0);
            canvas2.setStroke(2.0f, true);
            canvas2.drawLine(-12.0, -25.0, -12.0, 0.0);
            canvas2.drawLine(12.0, 0.0, 12.0, -25.0);
            canvas2.drawLine(-12.0, doorHeight + lineWidth, -12.0, doorHeight);
            canvas2.drawLine(12.0, doorHeight, 12.0, doorHeight + lineWidth);
            double side;
            if (doorType == Opening.DoorType.POCKET) {
                canvas2.drawLine(-12.0, 0.0, 12.0, 0.0);
                side = (25.0 - Fence.clampOffset(25.0)) / 2.0;
                canvas2.drawLine(-12.0, doorHeight, side + -12.0, doorHeight);
                canvas2.drawLine(side + -12.0, doorHeight, side + -12.0, doorHeight + lineWidth);
                canvas2.drawLine(12.0 - side, doorHeight, 12.0 - side, doorHeight + lineWidth);
                canvas2.drawLine(12.0 - side, doorHeight, 12.0, doorHeight);
            } else if (doorType == Opening.DoorType.DOUBLE_POCKET) {
                side = (25.0 - Fence.clampOffset(25.0)) / 2.0;
                canvas2.drawLine(-12.0, doorHeight, side + -12.0, doorHeight);
                canvas2.drawLine(side + -12.0, doorHeight, side + -12.0, doorHeight + lineWidth);
                canvas2.drawLine(12.0 - side, doorHeight, 12.0 - side, doorHeight + lineWidth);
                canvas2.drawLine(12.0 - side, doorHeight, 12.0, doorHeight);
                canvas2.drawLine(-12.0, 0.0, side + -12.0, 0.0);
                canvas2.drawLine(side + -12.0, 0.0, side + -12.0, -25.0);
                canvas2.drawLine(12.0 - side, 0.0, 12.0 - side, -25.0);
                canvas2.drawLine(12.0 - side, 0.0, 12.0, 0.0);
            } else {
                canvas2.drawLine(-12.0, 0.0, 12.0, 0.0);
                canvas2.drawLine(-12.0, doorHeight, 12.0, doorHeight);
            }
            // The opening's own symbol is drawn last, at stroke 1, from its geometry computed
            // against the fixed dashStyle plan.
            canvas2.setStroke(1.0f, false);
            doorElement.getGeometry(dashStyle, null).furniture.getElements(canvas2, renderStyle, viewport);
        }

        @Override
        public boolean isFullPage() {
            return false;
        }

        @Override
        public void collectPoints(Canvas2 canvas2, BoundingBox box) {
            // Bounds start with the jambs and opening, x -12 to 12 and y 0 to doorHeight, and most
            // types add one more point; e.g. a plain door with height 100 extends the box to x
            // -100.
            box.extend(-12.0, -0.0);
            box.extend(12.0, doorHeight + 0.0);
            switch (doorType) {
                case GARAGE_DOOR:
                    box.extend(-doorType.defaultWidth, 0.0);
                    return;
                case ROLLER_DOOR:
                    box.extend(50.0, 0.0);
                    return;
                case DOOR:
                    box.extend(-doorHeight, 0.0);
                    return;
                case DOUBLE_DOOR:
                    box.extend(-doorHeight / 2.0, 0.0);
                    return;
                case SLIDING_HUNG_DOOR:
                    box.extend(-24.0, doorHeight * 2.0);
                    return;
                case FOLDING_DOOR:
                case DOUBLE_FOLDING_DOOR:
                    box.extend(-doorHeight / 5.0, 0.0);
                    return;
                default:
                    return;
            }
        }
    }
}
