/*
 * Draws dimension-style marks between two screen points: setup stores the start point, the edge
 * vector, its normal and its angle, and paint then strokes a set of segments beside the edge and
 * places a label at their midpoint. setup has to run before paint or getLength, since both read
 * the vectors it stores.
 */
package app.drawing;

import app.floorplan.edge.Vector2;
import app.render.Canvas2;

/**
 * Shared rendering logic for item painters.
 */
public abstract class ItemPainter {
    /**
     * Each row is one endpoint: along-edge position is row[0] + row[1]*start + row[2]*end, and
     * offset from the edge is row[3] + margin. The five segments are a perpendicular at start and
     * at end from offset 0 to 30, a line at offset 25 overrunning both ends by 5, and a slanted
     * tick crossing that line at each end.
     */
    private static final double[][][] PATTERNS = new double[][][]{
            new double[][]{{0.0, 1.0, 0.0, 0.0}, {0.0, 1.0, 0.0, 30.0}},
            new double[][]{{0.0, 0.0, 1.0, 0.0}, {0.0, 0.0, 1.0, 30.0}},
            new double[][]{{-5.0, 1.0, 0.0, 25.0}, {5.0, 0.0, 1.0, 25.0}},
            new double[][]{{-5.0, 1.0, 0.0, 30.0}, {5.0, 1.0, 0.0, 20.0}},
            new double[][]{{-5.0, 0.0, 1.0, 30.0}, {5.0, 0.0, 1.0, 20.0}}
    };
    /**
     * Same layout as a pattern row: midway between start and end, 30 beyond the margin; e.g. start
     * 0 and end 200 put the label at 100.
     */
    private static final double[] ARROW = new double[]{0.0, 0.5, 0.5, 30.0};

    private double margin;
    private float offsetX;
    private float offsetY;
    private Vector2 direction;
    private Vector2 normal;
    private double angle;
    private boolean flipped;

    private void drawPatterns(Canvas2 canvas, double start, double end) {
        for (double[][] pattern : PATTERNS) {
            double x1 = pattern[0][0] + pattern[0][1] * start + pattern[0][2] * end;
            double y1 = direction.unitY * x1 + normal.unitY * (pattern[0][3] + margin);
            x1 = direction.unitX * x1 + normal.unitX * (pattern[0][3] + margin);

            double x2 = pattern[1][0] + pattern[1][1] * start + pattern[1][2] * end;
            double y2 = direction.unitY * x2 + normal.unitY * (pattern[1][3] + margin);
            x2 = direction.unitX * x2 + normal.unitX * (pattern[1][3] + margin);

            canvas.drawLine(x1 + (double) offsetX, y1 + (double) offsetY, x2 + (double) offsetX, y2 + (double) offsetY);
        }
    }

    double getLength() {
        return direction.length;
    }

    protected void setup(double margin, float startX, float startY, float endX, float endY) {
        this.margin = margin;
        this.offsetX = startX;
        this.offsetY = startY;
        this.direction = new Vector2(endX - startX, endY - startY);
        this.normal = this.direction.perpendicular();
        this.angle = this.direction.angle();
        // Angles from 90 up to 270 degrees would put the text upside down; paint turns it by half
        // a turn instead, so vertical edges read bottom to top whichever way they run.
        this.flipped = angle >= Math.PI / 2.0 && angle < 3.0 * Math.PI / 2.0;
    }

    public void paint(Canvas2 canvas, RenderStyle style, TextLabel label, double start, double end) {
        // Clamping lets callers pass Double.MAX_VALUE to span the whole edge.
        if (end > direction.length) {
            end = direction.length;
        }

        if (style.isLight()) {
            canvas.setColor(0);
            drawPatterns(canvas, start, end);
        } else {
            // Non-light styles draw each segment twice, a 3-wide band and then a 1-wide white line
            // on top, so the wide pass must come first.
            canvas.setScaledStroke(3.0f, true, true);
            canvas.setColor(RenderDefaults.altColor);
            drawPatterns(canvas, start, end);

            canvas.setScaledStroke(1.0f, true, true);
            canvas.setColor(0xFFFFFF);
            drawPatterns(canvas, start, end);
        }

        double arrowBase = ARROW[0] + ARROW[1] * start + ARROW[2] * end;
        double arrowX = direction.unitX * arrowBase + normal.unitX * (ARROW[3] + margin) + (double) offsetX;
        double arrowY = direction.unitY * arrowBase + normal.unitY * (ARROW[3] + margin) + (double) offsetY;

        canvas.save();
        canvas.translate(arrowX, arrowY);
        canvas.rotate(angle + (flipped ? Math.PI : 0.0));
        // When flipped, the label is moved by its own measured height along the rotated y axis.
        canvas.translate(0.0, flipped ? (double) label.measureHeight(canvas) : 0.0);
        if (style.isFilled()) {
            label.drawGlyph(canvas);
        }

        label.setColor(RenderDefaults.defaultColor);
        label.draw(canvas, style, true);
        canvas.restore();
    }

    public abstract void paintItem(Canvas2 canvas, RenderStyle style, Viewport viewport, MapRenderer renderer);
}
