/*
 * Holds a shape's size, origin and axis vectors, and turns relative anchor positions into plan
 * coordinates for the drawing helpers. Subclasses implement buildElements, which calls the helpers
 * to fill a cached list of exportable elements. Straight segments go into one shared line batch.
 * Path calls extend a single pending path, which is flushed into the list whenever a new one
 * starts. Markers, images, dashes and labels are added directly. getElements rebuilds the cache
 * under the object's lock when it is empty, out of view or the canvas changes, then renders it on
 * the given canvas.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.export.dxf.DashCommand;
import app.export.dxf.DxfWriter;
import app.export.dxf.Exportable;
import app.export.dxf.ImageCommand;
import app.export.dxf.LabelCommand;
import app.export.dxf.LineBatch;
import app.export.dxf.PathCommand;
import app.export.dxf.SymbolCommand;
import app.export.dxf.SymbolDrawable;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.PlanHit;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.render.Canvas2;
import lib.collections.CoordinateList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base class for renderable furniture and symbol shapes built from anchor
 * points. It keeps the shape's geometry state and caches the drawable
 * elements built from it.
 */
public abstract class ShapePlot extends XmlElement implements RoomGeometry {
    /**
     * These are debug switches shared by all shapes. When debugMode is on, getElements records the
     * shape name and title of the Furniture being rebuilt. It also records a code for the element
     * being rendered: SymbolDrawable 0, LineBatch 1, PathCommand 2, SymbolCommand 3, LabelCommand
     * 4, ImageCommand 5, anything else 6.
     */
    public static boolean debugMode = false;
    public static String debugLabel;
    public static String debugTag;
    public static int debugKind = 0;

    /**
     * The canvas the cached elements were last built for. New path commands are created against
     * it, and getElements compares its platform to decide whether to rebuild.
     */
    protected Canvas2 renderContext;
    /**
     * The line scale of the style at the last rebuild, passed to every path segment call.
     */
    private double strokeScale;
    /**
     * The one path currently being built, or null when none is open. The path-extending helpers
     * dereference it, so they must follow a start call.
     */
    private PathCommand pendingShape;
    /**
     * LabelCommand objects reused by index across rebuilds; entries may be null.
     */
    private List<LabelCommand> textItems;
    protected double width;
    protected double height;
    protected double baseSize;
    protected Vector2 xAxis;
    protected Vector2 yAxis;
    /**
     * The palette indexed by the colorIndex arguments of the drawing helpers.
     */
    protected int[] colors;
    /**
     * At 0 the shape draws opaque; getElements sets the canvas alpha to 1 minus this value.
     */
    protected double transparency;
    /**
     * These are initialised by calling the abstract defaultTop and defaultBottom during
     * construction, before subclass fields are set, so overrides must not rely on subclass state.
     */
    private double top = defaultTop();
    private double bottom = defaultBottom();
    private double offsetX;
    private double offsetY;
    private final List<StyledLabel> labels = new ArrayList<>();

    /**
     * Scratch anchors for setPoint. The two endpoints of one segment need different anchors,
     * because setPoint returns the same object it mutates.
     */
    protected final Anchor tempPoint = new Anchor();
    protected final Anchor tempPoint2 = new Anchor();
    protected final Anchor tempPoint3 = new Anchor();
    protected final Anchor tempPoint4 = new Anchor();
    /**
     * A scratch anchor for the offset corner points in addQuadFull and addQuadFlagged.
     */
    final Anchor workPoint = new Anchor();

    /**
     * Collects every straight segment and is appended last to the element list on each rebuild.
     */
    private LineBatch lineElement = new LineBatch(MapRenderer.MapPaint.SHAPE);
    private List<Exportable> elements = new ArrayList<>();

    /**
     * A position expressed relative to the shape's size. Along the x axis it is x + (width + y) *
     * scale, and along the y axis offset + (height + shift) * angle. So scale and angle act as
     * fractions of width and height, and the other fields act as fixed offsets. Each anchor reuses
     * one Vector3, so a returned point changes on the next resolve of the same anchor.
     */
    public final class Anchor extends BaseHandler {
        double x;
        double y;
        double scale;
        double offset;
        double shift;
        double angle;
        private final Vector3 point = new Vector3(0, 0);

        @Override
        public void apply(Plan plan, Level level, Viewport viewport, CoordinateList coords) {
            // Appends the resolved plan point to the coordinate list as an x, y pair.
            Vector3 pt = this.getPoint();
            coords.add(pt.originX);
            coords.add(pt.originY);
        }

        public double getX() {
            return x + (ShapePlot.this.width + y) * scale;
        }

        public double getY() {
            return offset + (ShapePlot.this.height + shift) * angle;
        }

        /**
         * Starts from the shape origin and adds dx along xAxis and dy along yAxis. A reversed axis
         * mirrors the distance: with width 100, a dx of 10 becomes 90. On y the mirror length
         * comes from getInnerHeight.
         */
        public Vector3 getPoint() {
            point.originX = offsetX;
            point.originY = offsetY;
            double dx = x + (ShapePlot.this.width + y) * scale;
            point.addScaled(ShapePlot.this.xAxis, ShapePlot.this.isReversedX() ? ShapePlot.this.width - dx : dx);
            double dy = offset + (ShapePlot.this.height + shift) * angle;
            point.addScaled(ShapePlot.this.yAxis, ShapePlot.this.isReversedY() ? ShapePlot.this.getInnerHeight() - dy : dy);
            return point;
        }

        /**
         * Works like getPoint, but takes the reversal flags as arguments, and a reversed y negates
         * dy instead of mirroring it.
         */
        Vector3 computePoint(boolean reverseX, boolean reverseY) {
            point.originX = offsetX;
            point.originY = offsetY;
            double dx = x + (y + ShapePlot.this.width) * scale;
            point.addScaled(ShapePlot.this.xAxis, reverseX ? ShapePlot.this.width - dx : dx);
            double dy = offset + (ShapePlot.this.height + shift) * angle;
            point.addScaled(ShapePlot.this.yAxis, reverseY ? -dy : dy);
            return point;
        }

        /**
         * An anchor accepts only its owning shape.
         */
        @Override
        public boolean isCompatibleWith(Editable2 item) {
            return item == ShapePlot.this;
        }
    }

    public ShapePlot(int layer) {
        super(layer);
    }

    /**
     * Overwrites all six anchor fields and returns the same anchor, so calls can be nested as
     * arguments.
     */
    Anchor setPoint(Anchor anchor, double x, double y, double scale, double offset, double shift, double angle) {
        anchor.x = x;
        anchor.y = y;
        anchor.scale = scale;
        anchor.offset = offset;
        anchor.shift = shift;
        anchor.angle = angle;
        return anchor;
    }

    /**
     * Moves the pending path into the element list, so paths keep the order in which they were
     * started.
     */
    private void flushPending() {
        PathCommand shape = this.pendingShape;
        if (shape != null) {
            this.elements.add(shape);
            this.pendingShape = null;
        }
    }

    public void setLayout(double w, double h, double ox, double oy, Vector2 ax, Vector2 ay) {
        this.setSize(w, h);
        this.setOffsets(ox, oy, ax, ay);
    }

    public void setSize(double w, double h) {
        this.width = w;
        this.height = h;
    }

    /**
     * Clears the inherited needsUpdate flag once the position is known.
     */
    public void setOffsets(double ox, double oy, Vector2 ax, Vector2 ay) {
        this.offsetX = ox;
        this.offsetY = oy;
        this.xAxis = ax;
        this.yAxis = ay;
        this.needsUpdate = false;
    }

    /**
     * Bottom becomes top minus value; for example, top 200 and value 50 give bottom 150.
     */
    public void setBottomOffset(double value) {
        this.setBottom(this.getTop() - value);
    }

    @Override
    public void invalidate() {
        // Emptying the cache makes the next getElements call rebuild.
        super.invalidate();
        this.elements.clear();
    }

    @Override
    public void getCorners(double[] corners) {
        // Only the first two entries are written, and they hold the shape origin.
        corners[0] = this.offsetX;
        corners[1] = this.offsetY;
    }

    public double getSpacing() {
        return 0.0;
    }

    @Override
    public PlanHit getStyle() {
        throw new IllegalStateException();
    }

    @Override
    public List<StyledLabel> getFeatures() {
        return this.labels;
    }

    public double getDepth() {
        return this.height;
    }

    public abstract boolean isReversedX();

    public abstract boolean isReversedY();

    @Override
    public void clearCache() {
        for (StyledLabel label : this.labels) {
            label.setLocked(false);
        }
    }

    @Override
    public RoomMetrics getMetrics() {
        return null;
    }

    public boolean hasSelectedLabel() {
        for (StyledLabel label : this.labels) {
            if (label.isLocked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets label layouts and clears the reusable label commands without removing them from the
     * list. It then invalidates, so the next getElements call rebuilds.
     */
    public void disposeAll() {
        for (StyledLabel label : this.labels) {
            label.resetLayout();
        }
        if (this.textItems != null) {
            for (LabelCommand label : this.textItems) {
                if (label != null) {
                    label.clear();
                }
            }
        }
        this.invalidate();
    }

    /**
     * By default every viewport counts as covering the shape. An override that returns false
     * forces a rebuild on every getElements call.
     */
    public boolean isInView(Viewport viewport) {
        return true;
    }

    public final List<Exportable> getElements(Canvas2 renderContext, RenderStyle style, Viewport viewport) {
        // Serialises rebuilds and renders of this shape's cache. Alpha is set on every call; a
        // transparency of 0.25 gives 0.75.
        synchronized (this) {
            if (renderContext != null) {
                renderContext.setAlpha(1.0F - (float) this.transparency);
            }
            // rebuild when nothing is cached, the shape lies outside the viewport, or the canvas changed
            if (this.elements.isEmpty()
                || !this.isInView(viewport)
                || (renderContext != null || this.renderContext != null)
                    && (renderContext == null || this.renderContext == null || !renderContext.getPlatform().equals(this.renderContext.getPlatform()))) {
                // The canvas test fires when exactly one of the old and new canvases is null, or
                // when both exist on different platforms. Two null canvases never fire it. The
                // line batch is always appended, so the list is non-empty after any rebuild, and
                // later calls reuse it until invalidate.
                this.renderContext = renderContext;
                this.strokeScale = style.getLineScale();
                this.elements.clear();
                // The line batch is reused, so its old points are dropped before buildElements
                // adds new ones.
                this.lineElement.clearPoints();
                this.buildElements(style);
                // A path still open after buildElements is kept only if it is an outline; an
                // unclosed filled path is discarded.
                if (this.pendingShape != null && !this.pendingShape.fill) {
                    this.elements.add(this.pendingShape);
                }
                this.pendingShape = null;
                // Appended last so that straight segments render after all other elements.
                this.elements.add(this.lineElement);
                if (debugMode && this instanceof Furniture) {
                    debugLabel = ((Furniture) this).getShapeName();
                    debugTag = ((Furniture) this).getTitle();
                }
                // Without a canvas the elements are rebuilt but not rendered.
                if (renderContext != null) {
                    for (Exportable e : this.elements) {
                        if (debugMode) {
                            if (e instanceof SymbolDrawable) {
                                debugKind = 0;
                            } else if (e instanceof LineBatch) {
                                debugKind = 1;
                            } else if (e instanceof PathCommand) {
                                debugKind = 2;
                            } else if (e instanceof SymbolCommand) {
                                debugKind = 3;
                            } else if (e instanceof LabelCommand) {
                                debugKind = 4;
                            } else if (e instanceof ImageCommand) {
                                debugKind = 5;
                            } else {
                                debugKind = 6;
                            }
                        }
                        e.render(renderContext, style);
                    }
                }
                this.needsUpdate = false;
            } else if (renderContext != null) {
                for (Exportable e : this.elements) {
                    e.render(renderContext, style);
                }
            }
            return this.elements;
        }
    }

    /**
     * Coordinates are copied into locals before the second getPoint call, because an anchor reuses
     * its Vector3.
     */
    void addLineSegment(Anchor p1, Anchor p2) {
        Vector3 pt1 = p1.getPoint();
        double x1 = pt1.originX;
        double y1 = pt1.originY;
        Vector3 pt2 = p2.getPoint();
        double x2 = pt2.originX;
        double y2 = pt2.originY;
        this.lineElement.addLine(x1, y1, x2, y2);
    }

    /**
     * Uses only the first four values, as one segment from (line[0], line[1]) to (line[2],
     * line[3]), so the array needs at least four entries.
     */
    void addPolyline(double[] line) {
        this.lineElement.addLine(line[0], line[1], line[2], line[3]);
    }

    /**
     * Needs an open pending path, as do the path-extending helpers that follow.
     */
    void moveTo(Anchor anchor) {
        Vector3 pt = anchor.getPoint();
        this.pendingShape.move(pt.originX, pt.originY);
    }

    void addLineTo(Anchor p1, Anchor p2) {
        Vector3 pt1 = p1.getPoint();
        double x1 = pt1.originX;
        double y1 = pt1.originY;
        Vector3 pt2 = p2.getPoint();
        double x2 = pt2.originX;
        double y2 = pt2.originY;
        this.pendingShape.addCurve(x1, y1, x2, y2, this.strokeScale);
    }

    void addRange(Anchor p1, Anchor p2, double amount) {
        Vector3 pt1 = p1.getPoint();
        double x1 = pt1.originX;
        double y1 = pt1.originY;
        Vector3 pt2 = p2.getPoint();
        double x2 = pt2.originX;
        double y2 = pt2.originY;
        this.pendingShape.addCubic(x1, y1, x2, y2, amount, this.strokeScale);
    }

    void addArc(Anchor anchor, double amount) {
        Vector3 pt = anchor.getPoint();
        this.pendingShape.addQuad(pt.originX, pt.originY, amount, this.strokeScale);
    }

    /**
     * Ends the pending path with lineTo and moves it to the element list, so the next
     * path-extending call needs a new start.
     */
    void closeLine(double amount) {
        this.pendingShape.lineTo(this.strokeScale, amount);
        this.flushPending();
    }

    void finishAll() {
        this.finishElement(true);
    }

    /**
     * Closes the path. With false it stays pending, so it is flushed only when the next path
     * starts or at the end of a rebuild.
     */
    void finishElement(boolean flushPending) {
        this.pendingShape.close();
        if (flushPending) {
            this.flushPending();
        }
    }

    void finishPoint(Anchor anchor) {
        Vector3 pt = anchor.getPoint();
        this.pendingShape.addPoint(pt.originX, pt.originY);
    }

    void addTriangle(Anchor p1, Anchor p2, Anchor p3) {
        Vector3 pt1 = p1.getPoint();
        double x1 = pt1.originX;
        double y1 = pt1.originY;
        Vector3 pt2 = p2.getPoint();
        double x2 = pt2.originX;
        double y2 = pt2.originY;
        Vector3 pt3 = p3.getPoint();
        double x3 = pt3.originX;
        double y3 = pt3.originY;
        this.pendingShape.arcTo(x1, y1, x2, y2, x3, y3, this.strokeScale);
    }

    void closePending() {
        this.pendingShape.horizontalTo(this.strokeScale);
    }

    void startPoint(Anchor anchor) {
        this.startShape(anchor, false);
    }

    void startShape(Anchor anchor, boolean fill) {
        this.startShapeWithColor(anchor, fill, 0);
    }

    /**
     * Flushes any previous path first. A filled path with a non-negative colorIndex uses the
     * palette colour; an outline or a negative index uses the default shape paint.
     */
    void startShapeWithColor(Anchor anchor, boolean fill, int colorIndex) {
        this.flushPending();
        this.pendingShape = new PathCommand(this.renderContext, fill && colorIndex >= 0 ? this.colors[colorIndex] : MapRenderer.MapPaint.SHAPE.color, fill, Canvas2.DrawMode.SYMBOLS);
        this.moveTo(anchor);
    }

    /**
     * The flag alone picks the palette colour, regardless of fill, so colorIndex must be in range
     * whenever flag is true.
     */
    void startShapeFlagged(Anchor anchor, boolean fill, boolean flag, int colorIndex) {
        this.flushPending();
        this.pendingShape = new PathCommand(this.renderContext, flag ? this.colors[colorIndex] : MapRenderer.MapPaint.SHAPE.color, fill, Canvas2.DrawMode.SYMBOLS);
        this.moveTo(anchor);
    }

    /**
     * Text paths are created filled, with colour 0, and carry the label.
     */
    void addText(Anchor anchor, String text) {
        this.flushPending();
        this.pendingShape = new PathCommand(this.renderContext, 0, true, Canvas2.DrawMode.SYMBOLS);
        this.pendingShape.setLabel(text);
        this.moveTo(anchor);
    }

    /**
     * Fill follows the hatch pattern's filled flag.
     */
    void addSymbol(Anchor anchor, HatchPattern style, double scale, int colorIndex) {
        this.flushPending();
        this.pendingShape = new PathCommand(this.renderContext, style.filled && colorIndex >= 0 ? this.colors[colorIndex] : MapRenderer.MapPaint.SHAPE.color, style.filled, Canvas2.DrawMode.SYMBOLS);
        this.pendingShape.setMark(style, scale);
        this.moveTo(anchor);
    }

    /**
     * Added straight to the list without flushing, so it lands before any path that is still
     * pending.
     */
    void addBar(Anchor anchor, String label, float size, boolean highlight, boolean flag) {
        Vector3 pt = anchor.getPoint();
        ImageCommand item = new ImageCommand(label, pt.originX, pt.originY, this.baseSize, this.width, this.height, size, highlight, flag);
        this.elements.add(item);
    }

    void addBand(Anchor anchor, double length, boolean solid) {
        this.addShapeElement(anchor, length, solid, 0, null);
    }

    /**
     * Placed like addBar, so the marker comes before any pending path. The palette colour is used
     * only for a solid marker with a non-negative index.
     */
    void addShapeElement(Anchor anchor, double length, boolean solid, int colorIndex, HatchPattern style) {
        Vector3 pt = anchor.getPoint();
        SymbolDrawable marker = new SymbolDrawable(solid && colorIndex >= 0 ? this.colors[colorIndex] : MapRenderer.MapPaint.SHAPE.color, pt.originX, pt.originY, length, solid);
        marker.setStyle(style);
        this.elements.add(marker);
    }

    void addShapeFlag(Anchor anchor, double length, boolean solid, boolean flag, int colorIndex, HatchPattern style) {
        Vector3 pt = anchor.getPoint();
        SymbolDrawable marker = new SymbolDrawable(flag ? this.colors[colorIndex] : MapRenderer.MapPaint.SHAPE.color, pt.originX, pt.originY, length, solid);
        marker.setStyle(style);
        this.elements.add(marker);
    }

    /**
     * The marker length is the plan distance between the two anchors.
     */
    void addShapeAuto(Anchor start, Anchor end, boolean solid, int colorIndex, HatchPattern style) {
        double length = Geometry.distance(start.getPoint(), end.getPoint());
        this.addShapeElement(start, length, solid, colorIndex, style);
    }

    void addShapeAutoFlag(Anchor start, Anchor end, boolean solid, boolean flag, int colorIndex, HatchPattern style) {
        double length = Geometry.distance(start.getPoint(), end.getPoint());
        this.addShapeFlag(start, length, solid, flag, colorIndex, style);
    }

    /**
     * Unlike the marker helpers, this flushes first, so the polygon comes after the finished path.
     */
    void addPolygon(Anchor anchor, Anchor direction, double radius, float[] angles, DxfWriter.LineType dxfType, int colorIndex) {
        this.flushPending();
        Vector3 pt = anchor.getPoint();
        double originX = pt.originX;
        double originY = pt.originY;
        Vector3 ptDir = direction.getPoint();
        SymbolCommand polygon = new SymbolCommand(originX, originY, ptDir.originX, ptDir.originY, radius, angles, colorIndex, dxfType);
        this.elements.add(polygon);
    }

    /**
     * The dash element is appended directly, and the line type is applied to the pending path only
     * if one is open.
     */
    void addGradientFill(boolean fill, float size, DxfWriter.LineType color, float ... points) {
        this.elements.add(new DashCommand(fill, size, points));
        if (this.pendingShape != null) {
            this.pendingShape.setState(color);
        }
    }

    /**
     * Uses the same inset on all four corners.
     */
    void addSquare(Anchor p1, Anchor p2, Anchor p3, Anchor p4, double inset, boolean closed) {
        this.addSquareStyled(p1, p2, p3, p4, inset, closed, 0);
    }

    void addSquareStyled(Anchor p1, Anchor p2, Anchor p3, Anchor p4, double inset, boolean closed, int colorIndex) {
        this.addQuadStyled(p1, inset, p2, inset, p3, inset, p4, inset, closed, colorIndex);
    }

    void addQuad(Anchor p0, double radius, Anchor p2, double size, Anchor p3, double length, Anchor p4, double side, boolean filled) {
        this.addQuadStyled(p0, radius, p2, size, p3, length, p4, side, filled, 0);
    }

    void addQuadStyled(Anchor p0, double radiusTL, Anchor p2, double radiusTR, Anchor p3, double radiusBR, Anchor p4, double radiusBL, boolean filled, int colorIndex) {
        this.addQuadFull(p0, radiusTL, p2, radiusTR, p3, radiusBR, p4, radiusBL, filled, colorIndex, null, null, 1.0);
    }

    /**
     * Traces a four-corner outline from p0 round to p4, with a radius for each corner. The start
     * is moved from p0 by radiusTL on the offset term. Each nonzero radius adds a curve from the
     * corner to a point moved along the other term; a zero radius leaves a sharp vertex. For
     * example, radiusTL 5 with p0.offset 0 starts at offset -5 and curves from p0 to x + 5. Only
     * filled shapes are closed and flushed here; outlines stay pending.
     */
    void addQuadFull(Anchor p0, double radiusTL, Anchor p2, double radiusTR, Anchor p3, double radiusBR, Anchor p4, double radiusBL, boolean filled, int colorIndex, String texture, HatchPattern style, double scale) {
        // A filled shape with a hatch starts as a symbol path, a texture name starts a text path,
        // and anything else starts a plain path.
        if (filled && style != null) {
            this.addSymbol(this.setPoint(this.workPoint, p0.x, p0.y, p0.scale, p0.offset - radiusTL, p0.shift, p0.angle), style, scale, colorIndex);
        } else if (texture != null) {
            this.addText(this.setPoint(this.workPoint, p0.x, p0.y, p0.scale, p0.offset - radiusTL, p0.shift, p0.angle), texture);
        } else {
            this.startShapeWithColor(this.setPoint(this.workPoint, p0.x, p0.y, p0.scale, p0.offset - radiusTL, p0.shift, p0.angle), filled, colorIndex);
        }
        if (radiusTL != 0.0) {
            this.addLineTo(p0, this.setPoint(this.workPoint, p0.x + radiusTL, p0.y, p0.scale, p0.offset, p0.shift, p0.angle));
        }
        this.moveTo(this.setPoint(this.workPoint, p2.x - radiusTR, p2.y, p2.scale, p2.offset, p2.shift, p2.angle));
        if (radiusTR != 0.0) {
            this.addLineTo(p2, this.setPoint(this.workPoint, p2.x, p2.y, p2.scale, p2.offset - radiusTR, p2.shift, p2.angle));
        }
        this.moveTo(this.setPoint(this.workPoint, p3.x, p3.y, p3.scale, p3.offset + radiusBR, p3.shift, p3.angle));
        if (radiusBR != 0.0) {
            this.addLineTo(p3, this.setPoint(this.workPoint, p3.x - radiusBR, p3.y, p3.scale, p3.offset, p3.shift, p3.angle));
        }
        this.moveTo(this.setPoint(this.workPoint, p4.x + radiusBL, p4.y, p4.scale, p4.offset, p4.shift, p4.angle));
        if (radiusBL != 0.0) {
            this.addLineTo(p4, this.setPoint(this.workPoint, p4.x, p4.y, p4.scale, p4.offset + radiusBL, p4.shift, p4.angle));
        }
        if (filled) {
            this.finishAll();
        }
    }

    /**
     * Mirrors addQuadFull, except that the colour is chosen by flag through startShapeFlagged.
     */
    void addQuadFlagged(Anchor p0, double radiusTL, Anchor p2, double radiusTR, Anchor p3, double radiusBR, Anchor p4, double radiusBL, boolean filled, boolean flag, int colorIndex, String texture, HatchPattern style, double scale) {
        if (filled && style != null) {
            this.addSymbol(this.setPoint(this.workPoint, p0.x, p0.y, p0.scale, p0.offset - radiusTL, p0.shift, p0.angle), style, scale, colorIndex);
        } else if (texture != null) {
            this.addText(this.setPoint(this.workPoint, p0.x, p0.y, p0.scale, p0.offset - radiusTL, p0.shift, p0.angle), texture);
        } else {
            this.startShapeFlagged(this.setPoint(this.workPoint, p0.x, p0.y, p0.scale, p0.offset - radiusTL, p0.shift, p0.angle), filled, flag, colorIndex);
        }
        if (radiusTL != 0.0) {
            this.addLineTo(p0, this.setPoint(this.workPoint, p0.x + radiusTL, p0.y, p0.scale, p0.offset, p0.shift, p0.angle));
        }
        this.moveTo(this.setPoint(this.workPoint, p2.x - radiusTR, p2.y, p2.scale, p2.offset, p2.shift, p2.angle));
        if (radiusTR != 0.0) {
            this.addLineTo(p2, this.setPoint(this.workPoint, p2.x, p2.y, p2.scale, p2.offset - radiusTR, p2.shift, p2.angle));
        }
        this.moveTo(this.setPoint(this.workPoint, p3.x, p3.y, p3.scale, p3.offset + radiusBR, p3.shift, p3.angle));
        if (radiusBR != 0.0) {
            this.addLineTo(p3, this.setPoint(this.workPoint, p3.x - radiusBR, p3.y, p3.scale, p3.offset, p3.shift, p3.angle));
        }
        this.moveTo(this.setPoint(this.workPoint, p4.x + radiusBL, p4.y, p4.scale, p4.offset, p4.shift, p4.angle));
        if (radiusBL != 0.0) {
            this.addLineTo(p4, this.setPoint(this.workPoint, p4.x, p4.y, p4.scale, p4.offset + radiusBL, p4.shift, p4.angle));
        }
        if (filled) {
            this.finishAll();
        }
    }

    /**
     * x and y are fractions of width and height: the anchor resolves to x times width along xAxis
     * and y times height along yAxis. For example, 0.5 and 0.5 on an 80 by 40 shape give (40, 20)
     * from the origin before reversal.
     */
    protected void addTextAt(String text, double angle, double scale, double x, double y, int color, int index) {
        if (this.textItems == null) {
            this.textItems = new ArrayList<>(3);
        }
        // Pads the list with nulls so that index is valid; index 4 on an empty list adds five
        // entries.
        while (index >= this.textItems.size()) {
            this.textItems.add(null);
        }
        LabelCommand item = this.textItems.get(index);
        if (item == null) {
            item = new LabelCommand();
            this.textItems.set(index, item);
        }
        this.setPoint(this.tempPoint, 0.0, 0.0, x, 0.0, 0.0, y);
        Vector3 pt = this.tempPoint.getPoint();
        item.setText(text, pt.originX, pt.originY, scale, angle, color);
        // The reused label is added to the rebuilt list on each call.
        this.elements.add(item);
    }

    /**
     * There is no limit by default.
     */
    public double getLimitX() {
        return Double.MAX_VALUE;
    }

    public double getLimitY() {
        return Double.MAX_VALUE;
    }

    public abstract double defaultBottom();

    public abstract double defaultTop();

    public double getBottom() {
        return this.bottom;
    }

    public double getTop() {
        return this.top;
    }

    public final double getHeight3() {
        return this.height;
    }

    public final double getWidth2() {
        return this.width;
    }

    public void setTop(double value) {
        this.top = value;
    }

    public void setBottom(double value) {
        this.bottom = value;
    }

    protected abstract void buildElements(RenderStyle style);

    /**
     * The mirror length used for a reversed y axis in getPoint; it defaults to the full height.
     */
    protected double getInnerHeight() {
        return this.height;
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> map) {
        // Labels are exposed as the child collection named labels.
        map.put("labels", this.labels);
    }

    @Override
    public void readAttributes(Map<String, String> map) {
        // Colours are written only when there is more than one, or a single one other than
        // 16777215. For example, {16777215, 0} writes colors=2, c0 and c1.
        if (this.colors != null && (this.colors.length > 1 || this.colors.length == 1 && this.colors[0] != 16777215)) {
            map.put("colors", String.valueOf(this.colors.length));
            for (int i = 0; i < this.colors.length; i++) {
                map.put("c" + i, Geometry.formatColor(this.colors[i]));
            }
        }
        // Top, bottom and transparency are always written.
        map.put("top", Geometry.formatDouble(this.getTop()));
        map.put("bottom", Geometry.formatDouble(this.getBottom()));
        map.put("transp", Geometry.formatDouble(this.transparency));
    }
}
