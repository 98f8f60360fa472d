package app.render.layout.paint;

import app.drawing.IconCache;
import app.drawing.MapRenderer;
import app.drawing.Viewport;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.chart.shape.Furniture;
import app.render.Canvas2;

/**
 * Paints a marker icon and, optionally, a line to an end point.
 */
public class MarkerPainter implements Painter {
    private final Canvas2.Bitmap2 icon;
    private final double anchorX, anchorY, radius, angleOffset;
    private final boolean useViewport;

    /** Point marker at a model-space anchor. */
    public MarkerPainter(final double anchorX, final double anchorY) {
        // Double.MAX_VALUE as the end point means no line is drawn.
        this(anchorX, anchorY, IconCache.buildAngled(false),
                Double.MAX_VALUE, 0., true);
    }

    /**
     * Constructor for an angle marker at a model-space anchor.
     */
    public MarkerPainter(final double anchorX, final double anchorY, double angle) {

        // The angle is reduced modulo pi, so opposite directions give the same marker.
        this(anchorX, anchorY, IconCache.build(angle % Math.PI,
                false, 0, Math.PI), Double.MAX_VALUE, 0., true);
    }

    /**
     * Marker at a model-space anchor with a line to a model-space end point.
     */
    public MarkerPainter(final double anchorX, final double anchorY,
                         final double radius, final double angleOffset) {
        this(anchorX, anchorY,
                IconCache.buildRotated(false),
                radius, angleOffset, true);
    }

    private MarkerPainter(final double anchorX, final double anchorY, final Canvas2.Bitmap2 icon,
                          final double radius, final double angleOffset,
                          final boolean useViewport) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.icon = icon;
        this.radius = radius;
        this.angleOffset = angleOffset;
        this.useViewport = useViewport;
    }

    /**
     * Constructor for {@link Joint} vertex.
     */
    public MarkerPainter(final Joint vertex) {
        this(vertex.posX, vertex.posY);
    }

    /**
     * Constructor for door-leaf marker using model-space coordinates.
     */
    public MarkerPainter(final Opening.Leaf leaf) {
        // Assigns the fields directly because it needs local values before they can be passed to
        // the private constructor.
        final double[] center = leaf.getCenter();
        anchorX = center[0];
        anchorY = center[1];
        icon = IconCache.build(leaf.getWallOfLeaf().getBounds().angle() % Math.PI, false,
                Math.PI / 2, 3 * Math.PI / 2);
        useViewport = true;
        radius = Double.MAX_VALUE;
        angleOffset = 0;
    }

    /**
     * Constructor for an edge marker at the edge's midpoint.
     */
    public MarkerPainter(final Edge edge) {
        this((edge.start.posX + edge.end.posX) / 2,
                (edge.start.posY + edge.end.posY) / 2,
                IconCache.build(new Vector2(edge).angle()
                                % Math.PI, false, 0, Math.PI),
                Double.MAX_VALUE, 0, true);
    }

    /**
     * Constructor for WallEnd marker using model-space coordinates.
     */
    public MarkerPainter(final Wall.WallEnd wallEnd) {
        this(wallEnd.getX(), wallEnd.getY());
    }

    /**
     * Constructor for a furniture handle using model-space coordinates.
     */
    public MarkerPainter(final Furniture.Handle handle,
                         final double gridStep) {
        // trySnap fills anchor x and y, line end x and y, and the marker angle, in that order.
        double[] result = new double[5];
        handle.trySnap(result,
                gridStep, true);
        anchorX = result[0];
        anchorY = result[1];
        this.radius = result[2];
        this.angleOffset = result[3];
        this.icon = IconCache.build(result[4], false, 0, Math.PI);
        useViewport = true;
    }

    // ================================================================ HELPER METHODS

    /**
     * Draws a marker icon centred on the anchor and, when an end point is given, a line to it.
     *
     * @param useViewport whether the coordinates are converted to screen space first
     * @param x, y anchor position
     * @param endX, endY line end point, or {@code Double.MAX_VALUE} for no line
     */
    public static void drawMarker(final Canvas2 canvas,
                                  final Viewport projection, final boolean useViewport,
                                  double x, double y, double endX, double endY,
                                  final Canvas2.Bitmap2 icon) {
        if (useViewport) {
            // toScreenCopy returns a shared vector, so its values are copied out before the next
            // call overwrites them.
            Vector3 point = projection.toScreenCopy(x, y);
            x = point.originX;
            y = point.originY;
            if (endX != Double.MAX_VALUE) {
                point = projection.toScreenCopy(endX, endY);
                endX = point.originX;
                endY = point.originY;
            }
        }
        // The int casts centre the icon on whole pixels, e.g. a 16-pixel icon at x 100.7 is drawn
        // from 92.
        if (icon != null)
            canvas.drawBitmap(icon,
                    (int) x - (icon.getWidth() / 2),
                    (int) y - (icon.getHeight() / 2));

        if (endX != Double.MAX_VALUE) {
            // Dashed line, 5 on and 5 off, one pixel wide.
            canvas.setStroke(1f, true, 5f, 5f);
            canvas.setColor(0
            );
            canvas.drawLine(x, y, endX, endY);
        }
    }

    @Override
    public void paint(final Canvas2 canvas, final MapRenderer app) {
        // The fields radius and angleOffset are passed as the line end point x and y.
        drawMarker(canvas, app.getProjection(), useViewport,
                anchorX, anchorY, radius, angleOffset, icon);
    }
}
