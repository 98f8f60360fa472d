/*
 * Implements a plan text label tied to a container geometry. Its position is an offset (originX,
 * originY) from the anchor point the container writes through getCorners, and an optional handle
 * tip is a further offset from that origin. Before text is measured or drawn, it is rebuilt from
 * the formatter's template for the current level and unit. Bounds, hit tests and corner export
 * rely on the size cached by TextLabel, so they return nothing until a draw or measure has filled
 * that cache. FrameType decides the frame painting, whether there is a handle, the DXF outline,
 * the palettes and the numbering on copy. Attributes round-trip between readAttributes and the map
 * constructor.
 */
package app.measure.label;

import app.chart.shape.Furniture;
import app.chart.shape.ShapePlot;
import app.command.RotateTool;
import app.command.Settings2;
import app.command.Tool;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.TextLabel;
import app.drawing.Viewport;
import app.export.dxf.DxfWriter;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.DimTextSettings;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.IntProperty;
import app.floorplan.edge.Level;
import app.floorplan.edge.LevelDimSettings;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Renderable;
import app.floorplan.edge.Room;
import app.floorplan.edge.StringProperty;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import app.render.AppServices;
import app.render.Canvas2;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import lib.collections.CoordinateList;
import pl.logic.houseplancreator.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StyledLabel extends XmlElement implements Editable2, Renderable, DimTextSettings, StringProperty, LevelDimSettings, IntProperty {

    /**
     * Two-slot scratch buffer shared by nearly every method. It first holds the text width and
     * height from peekSize, and getCorners then overwrites it with the anchor. getPosition and
     * getHandlePosition return this same array, so a caller must copy the values before the next
     * call, as drawTextWithFrame does with x and y.
     */
    private final double[] tmpArr = new double[2];

    private RoomGeometry container;
    private FrameType frameType = FrameType.HANDLE;

    private final TextLabel textBox;

    private final LabelFormatter textModel;

    private int frameColor;

    private boolean primary;
    private boolean locked;
    private boolean lockMove;
    private boolean lockRotate;

    /**
     * Offset from the container anchor. The absolute label position is the anchor plus this
     * offset.
     */
    private double originX;
    private double originY;

    /**
     * Handle tip offset measured from the label origin, not from the anchor. The absolute tip is
     * anchor + origin + handle.
     */
    private double handleX;
    private double handleY;

    private double angle;

    /**
     * Exposes the handle tip as its own draggable point. Being an inner class, it reads and writes
     * this label's offsets and shares its scratch buffer.
     */
    public final LabelDragHandler dragHandler = new LabelDragHandler();

    private final BoundingBox bounds = new BoundingBox();
    private final RotatedBounds renderer = new RotatedBounds(this);


    /**
     * An id is drawn from the default generator only when trackId is set, otherwise it is 0.
     * frameType starts as HANDLE without going through setFrameType, so the handle offsets stay at
     * zero until a frame type is set or the handle is dragged.
     */
    public StyledLabel(RoomGeometry container, boolean allowAutoNumbering, boolean scaleAware, boolean trackId) {
        super(trackId ? IdGenerator.DEFAULT.next() : 0);
        this.container = container;
        textBox = new TextLabel(scaleAware);
        textBox.setFontSize(20);
        textModel = allowAutoNumbering ? new LabelFormatter(LabelFormatter.MeasureKind.values()) : new LabelFormatter();
    }

    /**
     * Rebuilds a label from attributes written by readAttributes. Flags are true only for the
     * exact string "1". An unknown or absent "bg" tag falls back to TRANSPARENT, and labels inside
     * a Level.LabelSet are never loaded as locked.
     */
    public StyledLabel(RoomGeometry container, Map<String, String> xml, IdGenerator ids) {
        super(parseId(xml, ids));
        this.container = container;
        textModel = new LabelFormatter(LabelFormatter.MeasureKind.values());
        // Only textModel has to exist here, because setText2 writes just the template, so textBox
        // can still be created afterwards.
        setText2(xml.get("text"));
        textBox = new TextLabel(true);
        textBox.setFontSize(Geometry.parseInt(xml.get("height")));
        textBox.setColor(Geometry.parseColor(xml.get("color"), 0));

        originX = Geometry.parseDouble(xml.get("x"));
        originY = Geometry.parseDouble(xml.get("y"));
        handleX = Geometry.parseDouble(xml.get("hx"));
        handleY = Geometry.parseDouble(xml.get("hy"));
        frameType = FrameType.fromTag(xml.get("bg"));
        primary = "1".equals(xml.get("primary"));
        locked = container instanceof Level.LabelSet ? false : "1".equals(xml.get("locked"));
        lockMove = "1".equals(xml.get("lockMove"));
        lockRotate = "1".equals(xml.get("lockRotate"));
        // A stored angle close to a snap value is snapped when loaded.
        angle = RotateTool.snapIfClose(Geometry.parseDouble(xml.get("angle")));
        frameColor = Geometry.parseColor(xml.get("frameColor"), 0);
    }

    /**
     * Copy constructor that always takes a fresh id. The text passes through the source frame
     * type's formatText, so a BC2E copy gets the next free number.
     */
    public StyledLabel(RoomGeometry container, StyledLabel src, Plan plan, IdGenerator ids) {
        super(ids.next());
        this.container = container;
        textModel = new LabelFormatter(LabelFormatter.MeasureKind.values());
        String text = src.frameType.formatText(src.textModel.getTemplate(), plan);
        setText2(text);
        textBox = new TextLabel(true);
        textBox.setFontSize(src.textBox.getFontSize());
        textBox.setColor(src.textBox.getColor());
        originX = src.originX;
        originY = src.originY;
        handleX = src.handleX;
        handleY = src.handleY;
        frameType = src.frameType;
        // A copy placed in the same container as its source is never primary, so the source stays
        // that container's only primary label.
        primary = container != src.container && src.primary;
        locked = src.locked;
        lockMove = src.lockMove;
        lockRotate = src.lockRotate;
        angle = src.angle;
        frameColor = src.frameColor;
    }

    /**
     * Widens area by the rotated text rectangle. An estimated size is used when nothing has been
     * measured yet, so a label that was never drawn still adds to the bounds.
     */
    public void paintText(BoundingBox area, Plan.LengthUnit code, Level level) {
        textBox.setText(getDisplayText(code, level));
        if (!textBox.peekSize(tmpArr)) {
            textBox.estimateSize(tmpArr);
        }
        double w = tmpArr[0];
        double h = tmpArr[1];
        // This overwrites the size slots, so width and height were saved to locals first.
        container.getCorners(tmpArr);
        // 将旋转后的文字区域合并到area
        renderer.extendBounds(tmpArr[0] + originX, tmpArr[1] + originY, w, h, area);
    }

    public PlanHit getContainerBounds() {
        return container.getStyle();
    }

    /**
     * Moves the point into coordinates relative to the label origin and lets the renderer handle
     * rotation and scale. It is false with no container or before the first measurement.
     */
    public boolean hitTestText(double wx, double wy, double scale) {
        if (container == null) {
            return false;
        }
        if (!textBox.peekSize(tmpArr)) {
            return false;
        }
        double w = tmpArr[0];
        double h = tmpArr[1];
        container.getCorners(tmpArr);
        return renderer.contains(wx - tmpArr[0] - originX, wy - tmpArr[1] - originY, w, h, scale);
    }

    /**
     * Appends the rotated text-box corners to out, or nothing without a container or a measured
     * size.
     */
    @Override
    public void apply(Plan plan, Level level, Viewport viewport, CoordinateList out) {
        if (container == null) {
            return;
        }
        if (!textBox.peekSize(tmpArr)) {
            return;
        }
        double w = tmpArr[0];
        double h = tmpArr[1];
        container.getCorners(tmpArr);
        renderer.appendCorners(tmpArr[0] + originX, tmpArr[1] + originY, w, h, out);
    }


    //绘制标签
    public void drawLabel(Canvas2 canvas, RenderStyle style, boolean enabled, Plan.LengthUnit unit, Level level) {
        // The frame is drawn after translating to the origin but before rotating, so frame types
        // draw in origin-relative coordinates. Text is drawn after the rotation, shifted by half
        // its height. Every transform is undone in reverse order, and skipping one would offset
        // everything painted after it on this canvas.
        if (container == null) {
            return;
        }
        // 获取展示的文字信息
        textBox.setText(getDisplayText(unit, level));
        // The display text was set above, so the following measurements use the current text.
        container.getCorners(tmpArr);
        // 测量文字宽度 文字高度
        double textWidth = textBox.measureWidth(canvas);
        double textHeight = textBox.measureHeight(canvas);
        double halfH = textHeight / 2;
        // 标签原点坐标
        double absX = tmpArr[0] + originX;
        double absY = tmpArr[1] + originY;

        // 平移到标签原点
        canvas.translate(absX, absY);

        //绘制边框
        frameType.drawFrame(canvas, textWidth, textHeight, this);

        //旋转一定角度后 在画文本
        canvas.rotate(angle);
        canvas.translate(0, halfH);
        textBox.draw(canvas, style, enabled);
        canvas.translate(0, -halfH);
        // 再给带回正
        canvas.rotate(-angle);
        canvas.translate(-absX, -absY);
    }


    /**
     * Writes the text and its frame to DXF and always returns true. A null display text writes
     * nothing. The size is scaled from the font size by scalePercent only for hiDpi text, so font
     * 20 at 100 percent gives about 14. The superscript two is written as a plain '2'.
     */
    public boolean drawTextWithFrame(DxfWriter canvas, Plan.LengthUnit unit, Level level) throws IOException {
        String text = getDisplayText(unit, level);
        if (text == null) {
            return true;
        }
        double size = getValue() * (textBox.hiDpi ? RenderDefaults.scalePercent : 100) / 100 * 142 / 200;
        // pos is the shared buffer, so x and y are copied before getHandlePosition overwrites it.
        double[] pos = getPosition();
        double x = pos[0];
        double y = pos[1];
        final BoundingBox bbox = canvas.writeText(text.replace('\u00B2', '2'), pos[0], pos[1], angle, size, true);
        double x1 = bbox.getMinX();
        double y1 = bbox.getMinY();
        double x2 = x1 + bbox.getWidth();
        double y2 = y1 + bbox.getHeight();
        double[] handle = getHandlePosition();
        // The handle tip is rotated by minus angle into the text's unrotated frame, so it can meet
        // the axis-aligned box from writeText. The meeting point is then rotated back by angle.
        Geometry.rotate(handle, x, y, -angle);
        // HANDLE has no break: after the leader line it carries on into FRAME and also writes the
        // four box edges. TRANSPARENT, DOTTED_FRAME and BC2E match no case and write only the
        // text.
        switch (getFrameType()) {
            case HANDLE:
                final double[] p1 = bbox.findEdgeIntersections(bbox.getCenterX(), bbox.getCenterY(), handle[0], handle[1]);
                if (p1 != null) {
                    // Fetched again because handle was rotated in place in the shared buffer. This
                    // call restores the unrotated absolute tip.
                    final double[] p2 = getHandlePosition();
                    Geometry.rotate(p1, x, y, angle);
                    canvas.writeLine(Canvas2.DrawMode.TEXT, p1[0], p1[1], p2[0], p2[1]);
                }
            case FRAME:
                // t and b take turns as the moving endpoint, so each edge shares a corner with the
                // previous one: bottom, right, top, then left, each corner rotated about the label
                // position.
                final double[] t = {x1, y1};
                final double[] b = {x2, y1};
                Geometry.rotate(t, x, y, angle);
                Geometry.rotate(b, x, y, angle);
                canvas.writeLine(Canvas2.DrawMode.TEXT, t[0], t[1], b[0], b[1]);
                t[0] = x2;
                t[1] = y2;
                Geometry.rotate(t, x, y, angle);
                canvas.writeLine(Canvas2.DrawMode.TEXT, t[0], t[1], b[0], b[1]);
                b[0] = x1;
                b[1] = y2;
                Geometry.rotate(b, x, y, angle);
                canvas.writeLine(Canvas2.DrawMode.TEXT, t[0], t[1], b[0], b[1]);
                t[0] = x1;
                t[1] = y1;
                Geometry.rotate(t, x, y, angle);
                canvas.writeLine(Canvas2.DrawMode.TEXT, t[0], t[1], b[0], b[1]);
                break;
        }
        return true;
    }


    //计算标签控制杆的长度
    private double computeHandleDistance(double scale) {
        // Both halves use integer division of the font size, so font 21 gives 10 + 10, and with
        // scale 1.5 the result is 26. The sign becomes negative for handle frames whose handle
        // points to positive y, which puts the rotation marker on the opposite side of the origin
        // from the handle.
        double distance = getValue() / 2 + getHalfHeight();
        distance += 4 * scale;
        return frameType.hasHandle && handleY > 0 ? -distance : distance;
    }

    public double getAngle() {
        return angle;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public double[] getPosition() {
        container.getCorners(tmpArr);
        tmpArr[0] += originX;
        tmpArr[1] += originY;
        return tmpArr;
    }

    public String getText2() {
        return textModel.getTemplate();
    }

    /**
     * Returns a new four-value array, or null before the text has been measured.
     */
    public double[] getTextCorners() {
        if (!textBox.peekSize(tmpArr)) {
            return null;
        }
        double[] points = new double[4];
        renderer.getCorners(points, tmpArr[0], tmpArr[1]);
        return points;
    }

    /**
     * Renders the text with null unit and level before measuring. The result is the shared buffer.
     */
    public double[] measureText(Canvas2 canvas) {
        textBox.setText(getDisplayText(null, null));
        textBox.measure(canvas, tmpArr);
        return tmpArr;
    }

    public double[] getHandlePosition() {
        container.getCorners(tmpArr);
        tmpArr[0] += originX + handleX;
        tmpArr[1] += originY + handleY;
        return tmpArr;
    }

    /**
     * With no container it returns the empty bounds, but when the text is unmeasured it returns
     * null, so callers must handle both. Handle frames also take in the handle tip.
     */
    public BoundingBox getTextArea(Plan plan) {
        bounds.reset();

        if (container == null) {
            return bounds;
        }
        if (!textBox.peekSize(tmpArr)) {
            return null;
        }
        double w = tmpArr[0];
        double h = tmpArr[1];
        container.getCorners(tmpArr);
        if (frameType.hasHandle) {
            bounds.extend(tmpArr[0] + originX + handleX, tmpArr[1] + originY + handleY);
        }
        renderer.extendBounds(tmpArr[0] + originX, tmpArr[1] + originY, w, h, bounds);
        return bounds;
    }

    public String getDisplayText(Plan.LengthUnit unit, Level level) {
        return textModel.render(container, level, unit);
    }

    /**
     * Integer division, so font 21 gives 10.
     */
    public int getHalfHeight() {
        return textBox.getFontSize() / 2;
    }

    public void setFrameType(FrameType type) {
        frameType = type;
        // A default handle of (font, -2*font) is set only when both offsets are zero, so font 20
        // gives (20, -40). Switching between frame types keeps a handle that was already placed.
        if (type.hasHandle && handleX == 0 && handleY == 0) {
            handleX = textBox.getFontSize();
            handleY = -textBox.getFontSize() * 2;
        }
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setText2(String text) {
        textModel.setTemplate(text);
    }

    public void setOrigin(double originX, double originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setPrimary(boolean value) {
        // First clears the flag on every label in the container, this one included when it is
        // listed. It then sets its own flag, so at most one label there ends up primary. The
        // nested calls pass false, so they do no further clearing.
        if (value && container != null) {
            for (StyledLabel label : container.getFeatures()) {
                label.setPrimary(false);
            }
        }
        primary = value;
    }

    public boolean isPrimary() {
        return primary;
    }

    //判断点是否在控制杆端点附近
    public boolean isHandleHit(double wx, double wy, double scale) {
        // Tests the rotation marker point, not the handle tip. That point sits straight along y
        // from the origin at computeHandleDistance, and the test passes when it lies strictly
        // within scale units. For scale 2, a point 1.5 away is a hit.
        container.getCorners(tmpArr);
        double delta = computeHandleDistance(scale);
        double hx = tmpArr[0] + getOriginX();
        double hy = tmpArr[1] + getOriginY() + delta;
        double dx = hx - wx;
        double dy = hy - wy;
        return dx * dx + dy * dy < scale * scale;
    }

    public void resetLayout() {
        textBox.invalidate();
    }

    /**
     * 非主标签且所在房间有多个标签
     */
    public boolean isPrimaryInGroup() {
        // True only when this label is not primary, sits in a Room or ShapePlot, and that
        // container holds more than one label.
        return !primary
                && container != null
                && (container instanceof Room || container instanceof ShapePlot)
                && container.getFeatures().size() > 1;
    }

    public boolean isEmpty() {
        return Geometry.isBlank(getText2());
    }

    public boolean isAttachedToRoom() {
        return container instanceof Room || container instanceof ShapePlot;
    }

    public void setContainer(RoomGeometry container) {
        // Moving to another container keeps the label's absolute position by recomputing the
        // origin against the new anchor. For example, old anchor (100,50) with origin (10,5) sits
        // at (110,55); with a new anchor (80,40) the origin becomes (30,15). Passing null only
        // detaches the label, and drawing then does nothing.
        if (container == this.container) {
            return;
        }
        // A label that has no container yet has nothing to be removed from.
        if (this.container != null) {
            this.container.getFeatures().remove(this);
        }
        if (container != null) {
            if (this.container != null) {
                // This must run before this.container is replaced, because getPosition reads the
                // old anchor.
                double[] position = getPosition();
                double x = position[0];
                double y = position[1];
                container.getCorners(tmpArr);
                originX = x - tmpArr[0];
                originY = y - tmpArr[1];
            }
            // Cleared so that joining a container never yields a second primary label there.
            primary = false;
            container.getFeatures().add(this);
        }
        this.container = container;
    }

    @Override
    public Renderable.Target createTarget(Plan plan, Settings2 root, int flags) {
        return null;
    }

    @Override
    public int getCount2() {
        return frameType.layerCount;
    }

    @Override
    public PlanHit getPaint() {
        return null;
    }

    @Override
    public Renderable.Status getState(int flags) {
        return null;
    }

    @Override
    public Tool findMatch(Renderable renderable, int flags) {
        return null;
    }

    @Override
    public List<Painter> getDimensions(Plan plan, Level level, double scale) {
        List<Painter> output = new ArrayList<>(2);
        if (container == null) {
            return output;
        }
        if (!lockRotate) {
            container.getCorners(tmpArr);
            double fromX = tmpArr[0] + getOriginX();
            double fromY = tmpArr[1] + getOriginY();
            double toX = tmpArr[0] + getOriginX();
            double toY = tmpArr[1] + getOriginY() + computeHandleDistance(scale);
            MarkerPainter markerPainter = new MarkerPainter(toX, toY, fromX, fromY);
            output.add(markerPainter);
        }
        if (frameType.hasHandle) {
            output.addAll(dragHandler.getDimensions(plan, level, scale));
        }
        return output;
    }

    @Override
    public DimensionLine[] getWalls(Plan plan, Level level) {
        return null;
    }

    @Override
    public boolean isSizeLocked() {
        return false;
    }

    @Override
    public boolean isEnabled2() {
        return true;
    }

    @Override
    public boolean isEnabled(int index) {
        return true;
    }

    @Override
    public boolean isCompatibleWith(Editable2 editable) {
        return false;
    }

    @Override
    public ItemPainter[] getCatalog() {
        return null;
    }

    @Override
    public void setSizeLocked(boolean flag) {

    }

    @Override
    public void update(Level level, Editable2.EditAction action) {

    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getName(int index) {
        // Only index 0 has a name, the text color label.
        return index == 0 ? AppServices.Labels.getString(R.string.props_label_color_text) : null;
    }

    @Override
    public int getSize() {
        return -1;
    }

    @Override
    public ColorPalette getItem(int paletteIndex) {
        // Palette 0 is the frame type's paint kind, and any other index is its font kind. setColor
        // and getColor split the same way, with 0 for the text color and anything else for the
        // frame color.
        return paletteIndex == 0 ? frameType.getPaintKind() : frameType.getFontKind();
    }

    @Override
    public void setColor(int index, int value) {
        if (index == 0) {
            textBox.setColor(value);
        } else {
            frameColor = value;
        }
    }

    @Override
    public Plan.LengthUnit getStatus(int mode) {
        return null;
    }

    @Override
    public double getProgress(int mode) {
        return 0;
    }

    @Override
    public boolean isMoveLocked() {
        return lockMove;
    }

    @Override
    public boolean isRotateLocked() {
        return lockRotate;
    }

    @Override
    public boolean isLocked(int mode) {
        return false;
    }

    @Override
    public void setMoveLocked(boolean flag) {
        lockMove = flag;
    }

    @Override
    public void setRotateLocked(boolean flag) {
        lockRotate = flag;
    }

    @Override
    public int getFontSizeIndex() {
        return Geometry.indexOf(DimOption.FONT_SIZE.values, textBox.getFontSize());
    }

    @Override
    public String[] getFontSizeLabels() {
        return DimOption.FONT_SIZE.getLabels();
    }

    @Override
    public void applyFontSize(int index, Settings2 settings) {
        textBox.setFontSize(DimOption.FONT_SIZE.values[index]);
        settings.putInt("defLabelFont", DimOption.FONT_SIZE.values[index]);
    }

    @Override
    public int getColor(int flags) {
        return flags == 0 ? textBox.getColor() : frameColor;
    }

    @Override
    public void setText(String text) {
        setText2(text);
    }

    @Override
    public String getText() {
        return getText2();
    }

    @Override
    public int getHeightLabelRes() {
        return R.string.property_custom_setHeight;
    }

    @Override
    public void readAttributes(Map<String, String> attrs) {
        attrs.put("name", "styledLabel");
        attrs.put("text", textModel.getTemplate());
        attrs.put("height", Geometry.formatInt(textBox.getFontSize()));
        attrs.put("color", Geometry.formatColor(textBox.getColor()));

        attrs.put("x", Geometry.formatDouble(originX));
        attrs.put("y", Geometry.formatDouble(originY));
        attrs.put("hx", Geometry.formatDouble(handleX));
        attrs.put("hy", Geometry.formatDouble(handleY));
        attrs.put("bg", frameType.tag);
        attrs.put("primary", primary ? "1" : "");
        attrs.put("locked", locked ? "1" : "");
        attrs.put("lockMove", lockMove ? "1" : "");
        attrs.put("lockRotate", lockRotate ? "1" : "");
        attrs.put("angle", Geometry.formatDouble(angle));
        attrs.put("frameColor", frameColor != 0 ? Geometry.formatColor(frameColor) : "");
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> results) {
    }

    @Override
    public int getValue() {
        return textBox.getFontSize();
    }

    @Override
    public void setValue(int value) {
        textBox.setFontSize(value);
    }


    public class LabelDragHandler extends BaseHandler {

        @Override
        public void apply(Plan plan, Level level, Viewport viewport, CoordinateList out) {

            container.getCorners(tmpArr);

            // Absolute handle tip: anchor + origin + handle.
            out.add(tmpArr[0] + originX + handleX);
            out.add(tmpArr[1] + originY + handleY);
        }

        @Override
        public boolean isCompatibleWith(Editable2 editable) {
            return editable == StyledLabel.this;
        }

        @Override
        public List<Painter> getDimensions(Plan plan, Level level, double scale) {
            List<Painter> out = new ArrayList<>();
            if (container == null) {
                return out;
            }
            container.getCorners(tmpArr);
            out.add(new MarkerPainter(tmpArr[0] + originX + handleX, tmpArr[1] + originY + handleY));
            return out;
        }

        public double distanceToHandle(double wx, double wy) {
            // Frames without a handle report the largest distance, so their handle never wins a
            // nearest-point search.
            if (!frameType.hasHandle) {
                return Double.MAX_VALUE;
            }
            container.getCorners(tmpArr);
            return Geometry.distance(wx, wy, tmpArr[0] + originX + handleX, tmpArr[1] + originY + handleY);
        }

        public double getHandleY() {
            return handleY;
        }

        public double getHandleX() {
            return handleX;
        }

        private double clampToRange(double limit, double value) {
            // Pushes any value inside (-limit, limit) out to the nearest bound, with 0 going to
            // +limit. For limit 30, 10 becomes 30, -10 becomes -30, and 45 is unchanged.
            if (value >= 0 && value < limit) {
                value = limit;
            }
            if (value < 0 && value > -limit) {
                value = -limit;
            }
            return value;
        }

        public void dragHandle(double wx, double wy) {
            // wx and wy are origin-relative handle offsets and are stored directly. The handle is
            // kept outside a zone of font size plus half the text size on each axis; for font 20
            // and text 100 by 20 that is 70 by 30. The axis closer to its zone edge is clamped
            // first. Because the bounds are strict, the clamped value then fails the second check,
            // so usually only one axis moves. For example, (10, -20) becomes (10, -30).
            textBox.peekSize(tmpArr);
            int fontSize = textBox.getFontSize();
            double w = fontSize + tmpArr[0] / 2;
            double h = fontSize + tmpArr[1] / 2;
            if (Math.abs(Math.abs(wx) - w) < Math.abs(Math.abs(wy) - h)) {
                if (wy < h && wy > -h) {
                    wx = clampToRange(w, wx);
                }
                if (wx < w && wx > -w) {
                    wy = clampToRange(h, wy);
                }
            } else {
                if (wx < w && wx > -w) {
                    wy = clampToRange(h, wy);
                }
                if (wy < h && wy > -h) {
                    wx = clampToRange(w, wx);
                }
            }
            handleX = wx;
            handleY = wy;
        }

        public StyledLabel getOwner() {
            return StyledLabel.this;
        }
    }

    /**
     * Each constant gives its frame tag, whether it has a handle, and a layer count reported by
     * getCount2.
     */
    public enum FrameType {
        TRANSPARENT(false, "tr", 1) {
            @Override
            protected void drawFrame(Canvas2 canvas, double width, double height, StyledLabel item) {
            }
        },
        FRAME(false, "fr", 1) {
            @Override
            protected void drawFrame(Canvas2 canvas, double width, double height, StyledLabel item) {
                canvas.setColor(0);
                canvas.setStroke(1.0f, true);
                canvas.setColor(14540253);
                item.renderer.draw(canvas, width, height, true);
                canvas.setColor(0);
                item.renderer.draw(canvas, width, height, false);
                canvas.setColor(14540253);
            }
        },
        /**
         * Not selectable, and it supplies its own default text.
         */
        DOTTED_FRAME(false, "dotfr", 1) {
            @Override
            public String getDefaultText() {
                return "Lux reading";
            }

            @Override
            public boolean isSelectable() {
                return false;
            }

            @Override
            protected void drawFrame(Canvas2 canvas, double width, double height, StyledLabel item) {
                // Opaque background with outline
                canvas.setScaledStroke(3, false, true);
                canvas.setColor(16777215);
                item.renderer.draw(canvas, width, height, false);
                item.renderer.draw(canvas, width, height, true);
                canvas.setColor(0);

                // Dotted outline
                canvas.setScaledStroke(3, false, true, 7, 7);
                item.renderer.draw(canvas, width, height, false);

                // Reset the color
                canvas.setColor(14540253);
            }
        },
        HANDLE(true, "ha", 1) {
            @Override
            protected void drawFrame(Canvas2 canvas, double width, double height, StyledLabel item) {
                // Offsets are origin-relative because drawLabel has already translated to the
                // origin. A wide dark line and an open ellipse are drawn first, then a thinner
                // light line and a filled ellipse on top, leaving an outlined leader. halfHeight/5
                // is integer division, so font 20 gives a radius of at most 2.
                double handleX = item.handleX;
                double handleY = item.handleY;
                double relScale = canvas.getZoom() / canvas.getZoom();

                double radius = Math.min(2.5 * relScale, item.getHalfHeight() / 5);
                canvas.setColor(0);
                canvas.setStroke(3.0f, true);
                float pathWidth = (float) (radius / 1.5 / relScale);
                canvas.drawEllipse(handleX, handleY, radius, radius, false);
                canvas.setStroke(pathWidth + 2.0f, true);
                canvas.drawLine(0, 0, handleX, handleY);
                canvas.setStroke(1.0f, true);
                canvas.setColor(14540253);
                item.renderer.draw(canvas, width, height, true);
                canvas.setColor(0);
                item.renderer.draw(canvas, width, height, false);

                canvas.setStroke(pathWidth, true);
                canvas.setColor(14540253);
                canvas.drawLine(0, 0, handleX, handleY);
                canvas.setStroke(1.0f, true);
                canvas.drawEllipse(handleX, handleY, radius, radius, true);
            }
        },
        /**
         * Two layers and its own palettes. It draws an arrowhead whose tip is at the handle and
         * whose base lies 1.5 times the half height back toward the origin. For font 20 the caret
         * is 15 long and 9.375 wide, and a line joins the origin to the caret base.
         */
        BC2E(true, "bc2e", 2) {
            @Override
            public ColorPalette getPaintKind() {
                return ColorPalette.BC2E;
            }

            @Override
            public ColorPalette getFontKind() {
                return ColorPalette.BC2E;
            }

            @Override
            protected void drawFrame(Canvas2 canvas, double width, double height, StyledLabel item) {
                double handleX = item.handleX;
                double handleY = item.handleY;
                double caretSize = item.getHalfHeight() * 1.5;
                double handleDist = Geometry.length(handleX, handleY);
                double normX = -handleX / handleDist;
                double normY = -handleY / handleDist;
                Canvas2.PathBuilder pathBuilder = canvas.createPath();
                double caretX = handleX + normX * caretSize;
                double caretY = handleY + normY * caretSize;
                double caretWidth = caretSize / 1.6;
                double tempX = caretWidth * normY / 2;
                double tempY = caretWidth * normX / 2;
                pathBuilder.moveTo(caretX + tempX, caretY - tempY);
                pathBuilder.lineTo(handleX, handleY);
                pathBuilder.lineTo(caretX - tempX, caretY + tempY);
                pathBuilder.close();

                canvas.setColor(item.frameColor);
                canvas.fillPath(pathBuilder);

                canvas.setStroke(2.0f, true);
                canvas.drawLine(0, 0, caretX, caretY);

                canvas.setColor(16777215);
                item.renderer.draw(canvas, width, height, true);
                canvas.setColor(item.frameColor);
                item.renderer.draw(canvas, width, height, false);
            }

            @Override
            String formatText(String text, Plan plan) {
                // Text made of non-digits followed by optional digits gets that prefix plus the
                // next free number, so "Lamp3" becomes "Lamp" plus a padded number. Text that does
                // not match, such as all digits, is returned unchanged.
                Matcher matcher = Pattern.compile("^(\\D+)\\d*$", Pattern.CASE_INSENSITIVE).matcher(text);
                return matcher.matches() ? matcher.group(1) + nextNumberedName(plan, matcher.group(1)) : text;
            }

            private String nextNumberedName(Plan plan, String prefix) {
                // The prefix is quoted in the pattern, so it is matched as literal text.
                Pattern pattern = Pattern.compile("^" + Pattern.quote(prefix) + "(\\d+)$", Pattern.CASE_INSENSITIVE);
                Level activeLevel = plan.getSelectedLevel();
                int highest = 0;
                // Scans the selected level only: its own labels, each room with that room's
                // furniture, and the level's furniture list.
                int temp = findMaxSuffix(activeLevel.labels, pattern);
                highest = temp > highest ? temp : highest;
                for (Room room : activeLevel.rooms) {
                    temp = findMaxSuffix(room, pattern);
                    highest = temp > highest ? temp : highest;
                    for (Furniture furniture : room.furniture) {
                        temp = findMaxSuffix(furniture, pattern);
                        highest = temp > highest ? temp : highest;
                    }
                }
                for (Furniture furniture : activeLevel.furnitureList.furniture) {
                    temp = findMaxSuffix(furniture, pattern);
                    highest = temp > highest ? temp : highest;
                }
                // Zero-padded to at least two digits: a highest number of 4 gives "05", and 99
                // gives "100".
                String next = String.format("%02d", highest + 1);
                return next;
            }

            private int findMaxSuffix(RoomGeometry container, Pattern pattern) {
                int max = 0;
                // Labels with null text or a non-matching text are skipped, so with no matches the
                // result stays 0.
                for (StyledLabel feature : container.getFeatures()) {
                    String str = feature.getText2();
                    if (str == null) {
                        continue;
                    }
                    Matcher matcher = pattern.matcher(str);
                    if (!matcher.matches()) {
                        continue;
                    }
                    int num = Integer.valueOf(matcher.group(1));
                    if (num > max) {
                        max = num;
                    }
                }
                return max;
            }

            @Override
            public void applyDefaults(StyledLabel item, Settings2 root) {
                // These settings fall back to the given default color when absent.
                item.frameColor = root.getInt("defBc2eFrame", 45056);
                item.textBox.setColor(root.getInt("defBc2eText", 45056));
            }
        };


        public final String tag;
        public final boolean hasHandle;
        private final int layerCount;

        FrameType(boolean hasHandle, String tag, int layerCount) {
            this.hasHandle = hasHandle;
            this.tag = tag;
            this.layerCount = layerCount;

        }

        static FrameType fromTag(String tag) {
            // Unknown or null tags fall back to TRANSPARENT, because equals with null is false.
            for (FrameType value : values()) {
                if (value.tag.equals(tag)) {
                    return value;
                }
            }
            return TRANSPARENT;
        }

        public ColorPalette getPaintKind() {
            return ColorPalette.LABEL;
        }

        public ColorPalette getFontKind() {
            return ColorPalette.NONE;
        }

        public String getDefaultText() {
            return "label";
        }

        public void applyDefaults(StyledLabel item, Settings2 root) {
        }

        public boolean isSelectable() {
            return true;
        }

        /**
         * By default the text is returned unchanged. Only BC2E renumbers it.
         */
        String formatText(String text, Plan plan) {
            return text;
        }

        protected abstract void drawFrame(Canvas2 canvas, double width, double height, StyledLabel item);
    }
}
