/*
 * Represents a straight line between two handles. It is built from saved attributes, from the
 * user's default width and colour plus a style, or from a fixed pattern that also supplies the
 * width and colour, and readAttributes writes the same keys back. drawShape reads the handles from
 * coords as x1, y1, x2, y2. It then draws either two parallel thin lines for the double pattern,
 * or one stroked segment plus arrow heads. Dash lengths come from Style.dashPattern, scaled by
 * DASH_SCALE and the width. Hit testing measures the distance to the segment between the two
 * handle positions.
 */
package app.chart.shape;

import app.command.Settings2;
import app.core.Geometry;
import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;
import app.floorplan.tools.VisibilityCalculator;
import pl.logic.houseplancreator.R;

import java.util.Map;

/**
 * Straight line between two handles (the "lineshape" element). It is drawn in a dash style, with
 * arrow heads for the arrow styles, or in the fixed look of a pattern.
 */
public class LineItem extends CoordStructure {

    /**
     * Multiplier on every dash length before width scaling; for example DASHED {4, 2} at width 2
     * becomes {24, 12}.
     */
    private static final double DASH_SCALE = 3.0;

    /**
     * The code is what readAttributes saves under "style" and Style.of reads back, so codes must
     * stay unique and unchanged; strokeType and the dash array feed the stroke in drawSegment.
     */
    public enum Style {
        SOLID(0, "lineshape_solid", DxfWriter.LineType.SOLID, null),
        DASHED(1, "lineshape_dashed", DxfWriter.LineType.DASHED, new float[] {4, 2}),
        DOTTED(2, "lineshape_dotted", DxfWriter.LineType.DOTTED, new float[] {1, 1}),
        DASH_DOT(3, "lineshape_dashDot", DxfWriter.LineType.DASHDOT, new float[] {4, 1, 1, 1}),
        ARROW(4, "lineshape_arrow", DxfWriter.LineType.SOLID, null),
        DOUBLE_ARROW(5, "lineshape_doubleArrow", DxfWriter.LineType.SOLID, null);

        public final int code;
        public final String key;
        public final DxfWriter.LineType strokeType;
        public final boolean skip = false;
        private final float[] dashes;

        Style(int code, String key, DxfWriter.LineType strokeType, float[] dashes) {
            this.code = code;
            this.key = key;
            this.strokeType = strokeType;
            this.dashes = dashes;
        }

        /**
         * Dash lengths grow with the scale and with line widths above 1; solid styles give null.
         */
        public float[] dashPattern(double scale, double width) {
            // Solid and arrow styles carry no dash array, so the stroke stays continuous.
            if (dashes == null) {
                return null;
            }
            float[] result = new float[dashes.length];
            for (int i = 0; i < dashes.length; i++) {
                // Widths below 1 count as 1, so a hairline keeps the base dashes: DOTTED {1, 1} at
                // scale 3 gives {3, 3}.
                result[i] = (float) (dashes[i] * scale * Math.max(width, 1));
            }
            return result;
        }

        /** The style with the given code; unknown codes give SOLID. */
        public static Style of(int code) {
            for (Style style : values()) {
                if (style.code == code) {
                    return style;
                }
            }
            return SOLID;
        }

        /** The style after current in the cycle, wrapping to the first. */
        public static Style next(Style current, Style[] cycle) {
            // With cycle {SOLID, DASHED, DOTTED} and current DOTTED, i is 2 and (2 + 1) % 3 picks
            // SOLID; a style missing from the cycle restarts at its first entry, so the cycle must
            // not be empty.
            for (int i = 0; i < cycle.length; i++) {
                if (cycle[i] == current) {
                    return cycle[(i + 1) % cycle.length];
                }
            }
            return cycle[0];
        }
    }

    /**
     * Lines with a fixed look: a double line, or the coloured lines of the Helitech palette.
     */
    public enum Pattern {
        /**
         * Each pattern fixes the style, colour and width that the pattern constructor applies, and
         * key is what is saved under "pattern"; for DOUBLE the width is the spacing between its
         * two lines in drawShape, not a stroke thickness.
         */
        DOUBLE(R.string.lineshape_double, "double", Style.SOLID, 0x000000, 10),
        HELITECH_WR(R.string.lineshape_helitech_wr, "helitechWR", Style.DASHED, 0x1dafec, 2),
        HELITECH_HW_W(R.string.lineshape_helitech_hw_w, "helitechHWW", Style.DASH_DOT, 0x1dafec, 2),
        HELITECH_SPD(R.string.lineshape_helitech_spd, "helitechSPD", Style.SOLID, 0x009900, 2),
        HELITECH_HW(R.string.lineshape_helitech_hw, "helitechHW", Style.DOTTED, 0x1dafec, 2),
        HELITECH_GE(R.string.lineshape_helitech_ge, "helitechGE", Style.DASHED, 0xde2830, 2);

        public final int labelResId;
        public final String key;
        public final Style style;
        private final int color;
        private final double width;

        Pattern(int labelResId, String key, Style style, int color, double width) {
            this.labelResId = labelResId;
            this.key = key;
            this.style = style;
            this.color = color;
            this.width = width;
        }

        /**
         * A missing or unknown key, including null, yields null, which marks a plain line.
         */
        static Pattern fromKey(String key) {
            for (Pattern pattern : values()) {
                if (pattern.key.equals(key)) {
                    return pattern;
                }
            }
            return null;
        }
    }

    private Style style;
    /**
     * Null for plain lines; when set, drawShape and supportsPatterns follow it rather than the
     * style alone.
     */
    private Pattern pattern;
    private double lineWidth;

    public LineItem(Canvas2 container, Map<String, String> attributes, IdGenerator ids) {
        // Reads back exactly the colour, width, style and pattern keys written by readAttributes;
        // a line saved without a pattern gets null here.
        super(XmlElement.parseId(attributes, ids), container, 1, attributes);
        colors[0] = Geometry.parseColor(attributes.get("color"), 0);
        lineWidth = Geometry.parseDouble(attributes.get("width"));
        style = Style.of(Geometry.parseInt(attributes.get("style")));
        pattern = Pattern.fromKey(attributes.get("pattern"));
    }

    /**
     * A new line in the given style, with the width and colour last used for lines.
     */
    public LineItem(Canvas2 container, Settings2 settings, Style style) {
        // The width comes from settings with 1 as fallback, and the colour is set afterwards
        // because the delegated constructor leaves colors alone.
        this(IdGenerator.DEFAULT.next(), container, settings.getFloat("defLineThickness", 1), style);
        colors[0] = settings.getInt("defLineColor", 0);
    }

    public LineItem(Canvas2 container, Pattern pattern) {
        this(IdGenerator.DEFAULT.next(), container, pattern);
    }

    public LineItem(int id, Canvas2 container, double lineWidth, Style style) {
        super(id, container, 1, 0, 0, 100, 0);
        // No pattern is assigned here, so lines built through this constructor are plain.
        this.lineWidth = lineWidth;
        this.style = style;
    }

    public LineItem(int id, Canvas2 container, Pattern pattern) {
        // Width and style come from the pattern, and its colour replaces whatever the base
        // constructor left in colors[0].
        this(id, container, pattern.width, pattern.style);
        this.pattern = pattern;
        colors[0] = pattern.color;
    }

    private LineItem(int id, Canvas2 container, LineItem source, double offsetX, double offsetY) {
        super(id, source, container);
        // The base copy constructor does not know these fields, so they are copied by hand.
        style = source.style;
        pattern = source.pattern;
        lineWidth = source.lineWidth;
        // The copy is shifted by the requested offset, then its cached drawing is dropped and its
        // geometry recomputed so it is drawn at the new place.
        offsetX3 += offsetX;
        offsetY3 += offsetY;
        invalidate();
        updateGeometry();
    }

    @Override
    protected Furniture createCopy(Canvas2 container, double offsetX, double offsetY, IdGenerator ids) {
        return new LineItem(ids.next(), container, this, offsetX, offsetY);
    }

    public Style getLineStyle() {
        return style;
    }

    public void setLineStyle(Style style) {
        // Invalidating makes the next draw pick up the new dashes or arrow heads.
        this.style = style;
        invalidate();
    }

    /** Pattern lines keep their look, so only plain lines cycle through the styles. */
    public boolean supportsPatterns() {
        return pattern == null;
    }

    public double getLineWidth() {
        return lineWidth;
    }

    /** Moves the whole line so that its position is at x, y. */
    public void moveTo(Void target, double x, double y) {
        // Subtracts the container's start, so x and y are taken in absolute coordinates and stored
        // relative to room.
        setPosition(x - room.getStartX(), y - room.getStartY());
        updateGeometry();
    }

    public boolean isAngleLocked() {
        return isRotateLocked();
    }

    /** Direction of the line from its first handle to its second. */
    public double getLockedAngle() {
        // coords holds x1, y1, x2, y2 in that order, so the arguments are the line's dx and dy.
        return Geometry.angleOf(coords.get(2) - coords.get(0), coords.get(3) - coords.get(1));
    }

    /** A single arrow points one way, so a route for it may not run backwards. */
    public boolean hasDirectionConstraint() {
        return style == Style.ARROW;
    }

    public boolean allowsDirection(double dx, double dy) {
        // Dot product of the move with the line direction: for a line from 0,0 to 10,0, dx = -1
        // gives -10 and is refused; perpendicular moves give 0 and are refused too.
        return dx * (coords.get(2) - coords.get(0)) + dy * (coords.get(3) - coords.get(1)) > 0;
    }

    @Override
    public double hitTest(double x, double y, double[] coeff) {
        // Writes a fixed value into coeff[0] for the caller; the returned value is the distance
        // from x, y to the segment between the two handle positions.
        coeff[0] = 20000;
        double[] start = getHandlePosition(0);
        double x1 = start[0];
        double y1 = start[1];
        double[] end = getHandlePosition(1);
        return Geometry.distanceToSegment(x, y, x1, y1, end[0], end[1]);
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        double x1 = coords.get(0);
        double y1 = coords.get(1);
        double x2 = coords.get(2);
        double y2 = coords.get(3);
        if (pattern == Pattern.DOUBLE) {
            // Two thin lines, one on each side of the axis.
            double length = Geometry.length(x2 - x1, y2 - y1);
            // Unit normal scaled by half the width: a line from 0,0 to 10,0 with width 10 gives nx
            // = 0, ny = 5, so the two lines run at y = 5 and y = -5.
            double nx = -(y2 - y1) / length * lineWidth / 2;
            double ny = (x2 - x1) / length * lineWidth / 2;
            // Width 0 draws each side as a hairline.
            drawSegment(x1 + nx, y1 + ny, x2 + nx, y2 + ny, 0);
            drawSegment(x1 - nx, y1 - ny, x2 - nx, y2 - ny, 0);
            return;
        }
        drawSegment(x1, y1, x2, y2, lineWidth);
        // The tip is placed at the second handle; DOUBLE_ARROW swaps the ends to add a second tip
        // at the first handle.
        if (style == Style.ARROW || style == Style.DOUBLE_ARROW) {
            drawArrowHead(x1, y1, x2, y2);
        }
        if (style == Style.DOUBLE_ARROW) {
            drawArrowHead(x2, y2, x1, y1);
        }
    }

    private void drawSegment(double x1, double y1, double x2, double y2, double width) {
        startShapeFlagged(offsetTransform(tempPoint, x1, y1), false, true, 0);
        // A width of 0 is a hairline: stroke thickness 1 with the zero flag passed on.
        boolean w0 = width == 0;
        addGradientFill(w0, w0 ? 1 : (float) width, style.strokeType, style.dashPattern(DASH_SCALE, width));
        finishPoint(offsetTransform(tempPoint, x2, y2));
        closePending();
    }

    /** Filled triangle with its tip at the end point x2, y2. */
    private void drawArrowHead(double x1, double y1, double x2, double y2) {
        double length = Geometry.length(x2 - x1, y2 - y1);
        // Arrow size grows with the width: width 2 gives a head 9 units long.
        double size = 5 + 2 * lineWidth;
        double ux = (x2 - x1) / length;
        double uy = (y2 - y1) / length;
        // The base centre lies size back from the tip, and the two corners sit size / 2 to each
        // side; for a line from 0,0 to 10,0 at width 0 the corners are 5,2.5 and 5,-2.5.
        double bx = x2 - ux * size;
        double by = y2 - uy * size;
        startShapeWithColor(offsetTransform(tempPoint, x2, y2), true, 0);
        moveTo(offsetTransform(tempPoint2, bx - uy * size / 2, by + ux * size / 2));
        moveTo(offsetTransform(tempPoint3, bx + uy * size / 2, by - ux * size / 2));
        finishAll();
    }

    @Override
    public double defaultBottom() {
        return 300;
    }

    @Override
    public double defaultTop() {
        return 300;
    }

    @Override
    public String getShapeName() {
        return "lineshape";
    }

    @Override
    public VisibilityCalculator createPainter(Plan plan, Level level, PointHandle handle) {
        // The arguments are not used; every call returns a fresh calculator.
        return new VisibilityCalculator();
    }

    @Override
    protected boolean hasBounds() {
        return true;
    }

    @Override
    public void readAttributes(Map<String, String> attributes) {
        super.readAttributes(attributes);
        // Despite the name, this writes the line's state into the map after the base keys; pattern
        // is written only when set, so a plain line reloads with no pattern.
        attributes.put("name", "lineshape");
        attributes.put("width", Geometry.formatDouble(lineWidth));
        attributes.put("style", Geometry.formatInt(style.code));
        attributes.put("color", Geometry.formatColor(colors[0]));
        if (pattern != null) {
            attributes.put("pattern", pattern.key);
        }
    }
}
