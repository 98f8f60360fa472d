/*
 * Turns Canvas2 calls into text for one output format. Every shape becomes a Path spelled by the
 * subclass's appendOp and is handed to writePath with the current transform; text goes to
 * writeText at the current size and colour. translate, rotate and scale update one
 * TransformBuilder and the zoom. Stroke widths and dashes are divided by that zoom so they keep
 * their screen size. Colours are flattened onto white in rgb, and bitmaps, patterns and
 * anti-aliasing are ignored.
 */
package app.render;

import app.core.Geometry;
import app.drawing.EdgeSegment;

import java.util.LinkedList;

/**
 * A canvas that writes the drawing as vector text, PDF content operators or SVG elements; each
 * shape is written with the whole current transform, so save and restore only keep state here.
 */
public abstract class VectorCanvas implements Canvas2 {
    private final TransformBuilder.OutputFormat format;
    private TransformBuilder transform;
    /**
     * Parallel stacks: save pushes onto both and restore pops both, so entry n of each belongs to
     * the same save. LinkedList.pop throws NoSuchElementException when a restore has no matching
     * save.
     */
    private final LinkedList<TransformBuilder> transforms = new LinkedList<>();
    private final LinkedList<Double> zooms = new LinkedList<>();
    private final int fontSize;
    private int textSize;
    /**
     * Product of the scale factors since the last setZoom; stroke widths and dashes are divided by
     * it.
     */
    private double zoom = 1;
    private int color;
    /**
     * Used only when the colour's alpha byte is 0, so a colour given as plain 0xRRGGBB takes this
     * value.
     */
    private float alpha = 1;
    protected double strokeWidth = 1;
    protected float[] dashes;

    protected VectorCanvas(TransformBuilder.OutputFormat format, String fontSizeName) {
        this.format = format;
        this.transform = new TransformBuilder(format);
        // the sizes of the font_l, font_m and font_s dimensions at one pixel per dp
        this.fontSize = "l".equals(fontSizeName) ? 20 : "m".equals(fontSizeName) ? 16 : 12;
        this.textSize = fontSize;
    }

    /** Appends one path operation, M, L, C or Z, in this format's path syntax. */
    protected abstract void appendOp(StringBuilder path, char op, double... xy);

    protected abstract void writePath(String path, boolean fill);

    protected abstract void writeText(String text, double x, double y, int size, int rgb);

    protected String transform() {
        return transform.toString();
    }

    protected static String num(double value) {
        return Geometry.formatBounded(value, true, 1e3);
    }

    /** The colour with its alpha laid over white paper. */
    protected int rgb() {
        // Example: colour 0xFF0000 with alpha 0.5 has alpha byte 0, so f is 0.5. Red gives 255 *
        // 0.5 + 127.5 = 255, green and blue give 127, and the result is 0xFF7F7F. The result never
        // has an alpha byte.
        int a = color >>> 24;
        float f = a != 0 ? a / 255f : alpha;
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = (color >> shift) & 0xFF;
            result |= ((int) (c * f + 255 * (1 - f))) << shift;
        }
        return result;
    }

    @Override
    public void setColor(int c) {
        color = c;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setAntiAlias(boolean enable) {
    }

    @Override
    public void setStroke(float width, boolean miter, float... dashes) {
        setScaledStroke(width, miter, true, dashes);
    }

    @Override
    public void setScaledStroke(float width, boolean miter, boolean scaled, float... dashes) {
        // Example: width 2 at zoom 4 becomes 0.5 in drawing units, which a transform scaled by 4
        // brings back to 2 in the output.
        strokeWidth = scaled ? width / zoom : width;
        this.dashes = DashArrays.scale(dashes, scaled ? (float) zoom : 1);
    }

    @Override
    public void setFont(String family, boolean isBold, int size) {
        textSize = size;
    }

    @Override
    public void setPattern(Texture texture, double scale) {
    }

    @Override
    public void setZoom(double zoom) {
        // Replaces the zoom without touching the transform, and also puts text size and alpha back
        // to their defaults, so setFont and setAlpha must come after it.
        this.zoom = zoom;
        textSize = fontSize;
        alpha = 1;
    }

    @Override
    public double getZoom() {
        return zoom;
    }

    @Override
    public double getPixelSize() {
        return 1;
    }

    @Override
    public int getDip100() {
        return 100;
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public String getPlatform() {
        return format.name();
    }

    @Override
    public double measureText(String text, int height) {
        // An estimate with no font metrics: each character takes 0.55 of the height, so "Room" at
        // height 10 measures 22.
        return text.length() * height * 0.55;
    }

    @Override
    public void translate(double x, double y) {
        transform.translate(x, y);
    }

    @Override
    public void rotate(double angleInRadians) {
        transform.rotate(angleInRadians);
    }

    @Override
    public void scale(double scale) {
        transform.scaleBy(scale);
        zoom *= scale;
    }

    @Override
    public void save() {
        // Only the transform and the zoom are saved; colour, alpha, stroke and font keep their
        // values across restore.
        transforms.push(new TransformBuilder(transform));
        zooms.push(zoom);
    }

    @Override
    public void restore() {
        transform = transforms.pop();
        zoom = zooms.pop();
    }

    @Override
    public void drawLine(double x0, double y0, double x1, double y1) {
        PathBuilder path = createPath();
        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        strokePath(path);
    }

    @Override
    public void drawRect(double leftX, double topY, double width, double height, boolean fill) {
        PathBuilder path = createPath();
        path.moveTo(leftX, topY);
        path.lineTo(leftX + width, topY);
        path.lineTo(leftX + width, topY + height);
        path.lineTo(leftX, topY + height);
        path.close();
        draw(path, fill);
    }

    @Override
    public void drawEllipse(double centerX, double centerY, double radiusX, double radiusY, boolean fill) {
        PathBuilder path = createPath();
        // A full circle of 360 degrees becomes 36 straight segments of 10 degrees each.
        arc(path, centerX, centerY, radiusX, radiusY, 0, 360);
        path.close();
        draw(path, fill);
    }

    @Override
    public void drawArc(EdgeSegment segment, double radius) {
        // counter-clockwise from the start angle to the end angle, in degrees, y pointing down
        double start = normalizeAngle(segment.startAngle);
        // normalizeAngle adds 360 once to a negative angle. Example: a start of -90 becomes 270,
        // and an end of 0 gives 0 - 270 = -270, which becomes a sweep of 90.
        double sweep = normalizeAngle(normalizeAngle(segment.endAngle) - start);
        PathBuilder path = createPath();
        arc(path, segment.x1, segment.y1, radius, radius, start, sweep);
        strokePath(path);
    }

    private static double normalizeAngle(double a) {
        return a < 0 ? 360 + a : a;
    }

    private static void arc(PathBuilder path, double cx, double cy, double rx, double ry, double start, double sweep) {
        // Each segment covers at most 10 degrees, with at least one segment. A sweep of 90 gives 9
        // segments and 10 points; a sweep of 0 gives two equal points.
        int steps = Math.max(1, (int) Math.ceil(sweep / 10));
        for (int i = 0; i <= steps; i++) {
            double a = Math.toRadians(start + sweep * i / steps);
            // Subtracting the sine turns positive angles counter-clockwise on a y-down page.
            double x = cx + rx * Math.cos(a), y = cy - ry * Math.sin(a);
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
    }

    @Override
    public void drawGrid(double clipRight, double clipBottom, double clipLeft, double clipTop, double gridStep,
            double viewWidth, double viewHeight) {
        // the lines AndroidGraphics draws: offset by the view origin, one unit short of the clip edge
        PathBuilder path = createPath();
        // gridStep must be positive, or these loops never end.
        for (double y = clipTop; y <= clipBottom; y += gridStep) {
            path.moveTo(viewWidth, y + viewHeight);
            path.lineTo(clipRight + viewWidth - 1, y + viewHeight);
        }
        for (double x = clipLeft; x <= clipRight; x += gridStep) {
            path.moveTo(x + viewWidth, viewHeight);
            path.lineTo(x + viewWidth, clipBottom + viewHeight - 1);
        }
        strokePath(path);
    }

    @Override
    public void drawString(String text, double x, double y) {
        // Uses textSize, not fontSize, so a setFont call made since the last setZoom applies.
        writeText(text, x, y, textSize, rgb());
    }

    @Override
    public void drawPenLine(double x0, double y0, double x1, double y1, StrokePen pen) {
        int c = color;
        double w = strokeWidth;
        float[] d = dashes;
        // The pen's colour gets an alpha byte of 255, so rgb ignores the alpha field. The width is
        // divided by the zoom as for scaled strokes, and dashes are dropped for a solid line.
        color = 0xFF000000 | ((Pen) pen).color;
        strokeWidth = ((Pen) pen).width / zoom;
        dashes = null;
        drawLine(x0, y0, x1, y1);
        color = c;
        strokeWidth = w;
        dashes = d;
    }

    @Override
    public PathBuilder createPath() {
        return new Path();
    }

    private void draw(PathBuilder path, boolean fill) {
        // Only paths from this canvas's createPath work; any other PathBuilder throws
        // ClassCastException here.
        writePath(((Path) path).data.toString(), fill);
    }

    @Override
    public void fillPath(PathBuilder path) {
        draw(path, true);
    }

    @Override
    public void strokePath(PathBuilder path) {
        draw(path, false);
    }

    @Override
    public TextLayout createTextLayout(String text, int size) {
        // A size of 0 or less falls back to the current text size.
        return new Text(text, size > 0 ? size : textSize);
    }

    @Override
    public void drawTextAsOutlineShapes(TextLayout layout, int rgbColor, boolean anchorLeft) {
        // Lines stack upward from the origin as AndroidGraphics lays them out; the outlined
        // styles (negative colours) print as black text.
        Text t = (Text) layout;
        if (t.lines == null)
            return;
        for (int i = 0; i < t.lines.length; i++) {
            double lineWidth = measureText(t.lines[i], t.size);
            double x = (anchorLeft ? -lineWidth : t.width - lineWidth) / 2;
            double y = -(t.lines.length - 1 - i) * t.size * Text.LINE - t.size * Text.DESCENT / 2;
            writeText(t.lines[i], x, y, t.size, rgbColor < 0 ? 0 : rgbColor & 0xFFFFFF);
        }
    }

    @Override
    public void drawBitmap(Bitmap2 bitmap, double x, double y) {
    }

    @Override
    public void drawScaledBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean forceFilter,
            boolean mirror) {
    }

    @Override
    public Bitmap2 createAlphaBitmap(int width, int height) {
        // Bitmaps can be made through AppServices.renderer, but drawBitmap and drawScaledBitmap
        // write nothing for them.
        return AppServices.renderer.createAlphaBitmap(width, height);
    }

    @Override
    public Bitmap2 createBitmap(int resId, int height) {
        return AppServices.renderer.createBitmap(resId, height);
    }

    @Override
    public Bitmap2 loadBitmap(String filePath) {
        return AppServices.renderer.loadBitmap(filePath);
    }

    @Override
    public Texture loadTexture(String assetName, int bgr) {
        return null;
    }

    @Override
    public Texture loadPattern(String assetName) {
        return null;
    }

    @Override
    public StrokePen createStrokePen() {
        return new Pen();
    }

    private final class Path implements PathBuilder {
        final StringBuilder data = new StringBuilder();
        /**
         * The current point, kept so quadTo can derive its cubic control points.
         */
        private double x, y;

        @Override
        public void moveTo(double x, double y) {
            appendOp(data, 'M', this.x = x, this.y = y);
        }

        @Override
        public void lineTo(double x, double y) {
            appendOp(data, 'L', this.x = x, this.y = y);
        }

        @Override
        public void quadTo(double x1, double y1, double x2, double y2) {
            // the same curve as a cubic, whose control points lie two thirds towards (x1, y1)
            cubicTo(x + (x1 - x) * 2 / 3, y + (y1 - y) * 2 / 3, x2 + (x1 - x2) * 2 / 3, y2 + (y1 - y2) * 2 / 3, x2, y2);
        }

        @Override
        public void cubicTo(double x1, double y1, double x2, double y2, double x3, double y3) {
            appendOp(data, 'C', x1, y1, x2, y2, this.x = x3, this.y = y3);
        }

        @Override
        public void close() {
            // Closing leaves the current point at the last point, not at the start of the subpath.
            appendOp(data, 'Z');
        }

        @Override
        public void reset() {
            data.setLength(0);
        }
    }

    /** Text lines measured with average Helvetica widths. */
    private final class Text implements TextLayout {
        static final double LINE = 1.15, DESCENT = 0.22;
        final String[] lines;
        final int size;
        final float width;

        Text(String text, int size) {
            this.size = size;
            // Null text gives no lines, zero width and zero height, while empty or blank text
            // gives one empty line. Lines split on \n or \r\n after trimming.
            lines = text == null ? null : text.trim().split("\\r?\\n");
            double max = 0;
            if (lines != null)
                for (String line : lines)
                    max = Math.max(max, measureText(line, size));
            width = (float) max;
        }

        @Override
        public float getWidth() {
            return width;
        }

        @Override
        public float getHeight() {
            // Example: two lines at size 10 are 10 * (2.3 - 0.22) = 20.8 high.
            return lines == null ? 0 : (float) (size * (LINE * lines.length - DESCENT));
        }
    }

    private static final class Pen implements StrokePen {
        int color;
        float width;

        @Override
        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public void setWidth(float width) {
            this.width = width;
        }
    }
}
