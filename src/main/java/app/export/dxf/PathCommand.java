/*
 * Records one path twice: as a canvas path for drawing, and as a flat list of coordinates for DXF
 * polylines. The add methods pass coordinates to a PointBuffer with this object as listener, and
 * the listener callbacks forward segments to the canvas path when one exists. Closing marks a
 * segment end in the buffer only when there is no canvas path. Before reuse, matches checks
 * whether the recorded path still fits a canvas and rebuilds otherwise. render fills or strokes
 * the canvas path, and prepare writes the points out unless the command is a fill.
 */
package app.export.dxf;

import app.core.BoundedPath;
import app.drawing.RenderStyle;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan.LengthUnit;
import app.render.Canvas2;
import lib.collections.CoordinateList;
import lib.collections.IntList;

import java.io.IOException;

/**
 * Records path commands into a canvas path, for rendering, and into a point
 * list that is written out as DXF polylines.
 */
public final class PathCommand implements Exportable, BoundedPath.CurveListener {

    private final Canvas2.DrawMode mode;

    private final PointBuffer builder = new PointBuffer();

    /** Canvas path; null without a canvas. */
    public Canvas2.PathBuilder path;

    public boolean fill;

    private int level;
    private DxfWriter.LineType lineState;
    private String label, key;
    private double offset;
    private HatchPattern markStyle;

    /**
     * dirty stays true until the first moveTo callback, so matches rejects a path that has had
     * nothing recorded since setup or clear. atStart makes the next moveTo callback begin a new
     * subpath.
     */
    private boolean dirty = true, atStart = true;

    public PathCommand(Canvas2 canvas, int level, boolean fill, Canvas2.DrawMode mode) {
        this.mode = mode;
        this.fill = fill;
        setup(canvas, level);
    }

    /**
     * An index past the last segment gives Integer.MAX_VALUE, which never equals a point index or
     * its negation, so the loop in drawSegments stops looking for ends.
     */
    private int pointAt(int seg) {
        return seg >= builder.segments.size() ? Integer.MAX_VALUE : builder.segments.get(seg);
    }

    /**
     * The canvas path is kept and reset only when the canvas reports the same platform string as
     * when it was made. A different canvas gets a new path, and no canvas drops it. Segment ends
     * are always cleared and the command is marked dirty and at start.
     */
    private void setup(Canvas2 canvas, int rendering) {
        if (path != null && canvas != null && canvas.getPlatform().equals(key)) {
            path.reset();
        } else if (path == null && canvas == null) {
            builder.points.clear();
        } else if (canvas != null) {
            path = canvas.createPath();
            builder.points.clear();
            key = canvas.getPlatform();
        } else {
            path = null;
            builder.points.clear();
            key = null;
        }

        builder.segments.clear();
        level = rendering;
        dirty = true;
        atStart = true;
    }

    @Override
    public boolean moveTo(double x, double y) {
        // The first point after setup, clear or close starts a subpath, and later points extend it
        // with straight lines.
        if (atStart) {
            if (path != null) {
                path.moveTo(x, y);
            }

            atStart = false;
        } else if (path != null) {
            path.lineTo(x, y);
        }

        dirty = false;
        // The return value tells the caller whether a canvas path is being built.
        return path != null;
    }

    @Override
    public boolean curveTo(double x, double y, double x1, double y1) {
        if (path != null) {
            path.quadTo(x, y, x1, y1);
        }

        return path != null;
    }

    @Override
    public boolean renderCurve(double x, double y, double x1, double y1, double x2, double y2) {
        if (path != null) {
            path.cubicTo(x, y, x1, y1, x2, y2);
        }

        return path != null;
    }

    @Override
    public void render(Canvas2 canvas, RenderStyle style) {
        // The level given at construction or setup is used as the colour.
        canvas.setColor(level);
        if (fill) {
            // A hatch style takes precedence over a label. A style that is not filled draws
            // nothing at all, not even a stroke.
            if (markStyle != null) {
                if (markStyle.filled) {
                    if (markStyle.hatched) {
                        canvas.setPattern(canvas.loadTexture(markStyle.imageFile, level), offset);

                        canvas.fillPath(path);

                        // The pattern is cleared after the fill so that later fills on the canvas
                        // are plain.
                        canvas.setPattern(null, 1.0);
                    } else {
                        canvas.fillPath(path);
                    }
                }
            } else if (label != null) {
                canvas.setPattern(canvas.loadPattern(label), 1.0);

                canvas.fillPath(path);

                canvas.setPattern(null, 1.0);
            } else {
                canvas.fillPath(path);
            }
        } else {
            canvas.strokePath(path);
        }
    }

    @Override
    public boolean prepare(DxfWriter dxf, LengthUnit unit, Level sx) throws IOException {
        // The line type set through setState is used.
        return drawSegments(dxf, lineState);
    }


    public void move(double x, double y) {
        builder.lineTo(x, y, this);
    }

    public final void addQuad(double x, double y, double x1, double y1) {
        builder.addQuad(x, y, x1, y1, this);
    }

    public final void addCurve(double x, double y, double x1, double y1, double x2) {
        builder.addCurve(x, y, x1, y1, x2, this);
    }

    public final void addCubic(double x, double y, double x1, double y1, double x2, double y2) {
        builder.arcTo(x, y, x1, y1, x2, y2, this);
    }

    public void clear() {
        if (path != null) {
            path.reset();
        }
        builder.points.clear();
        builder.segments.clear();

        dirty = true;
        atStart = true;
    }

    public void close() {
        if (path != null) {
            path.close();
        } else {
            builder.markClosed();
        }

        atStart = true;
    }

    public void lineTo(double x, double y) {
        builder.closeCurve(x, this);
    }

    public void arcTo(double cx, double cy, double rx, double ry, double s, double e, double a) {
        builder.curveTo(cx, cy, rx, ry, s, e, a, this);
    }

    public void horizontalTo(double x) {
        builder.flatten(x, this);
    }

    /** Writes the recorded points as polylines, closing those marked by {@link #close()}. */
    public boolean drawSegments(DxfWriter dxf, DxfWriter.LineType lineType) throws IOException {
        // Filled paths write no polylines and still report true.
        if (fill) {
            return true;
        }

        // next holds the current segment entry. Negative entries mark the x index of the last
        // point of a closed segment.
        int next = pointAt(0), seg = 1;

        CoordinateList pts = new CoordinateList();
        for (int i = 0; i < builder.points.size(); i += 2) {
            pts.add(builder.points.get(i));
            pts.add(builder.points.get(i + 1));

            // For example, three points at indices 0, 2 and 4 followed by close give the entry -4,
            // so at i = 4 a closed polyline of the three points is written and the list starts
            // over.
            if (-next == i) {
                // close the origin seg
                dxf.writePolyline(mode, pts, true, -1, lineType);
                pts.clear();
            }

            if (next == i || -next == i) {
                next = pointAt(seg++);
            }
        }

        // Points after the last closed segment are written as one open polyline.
        if (!pts.isEmpty()) {
            dxf.writePolyline(mode, pts, false, -1, lineType);
        }

        return true;
    }

    /** Returns whether the recorded path can be kept for the canvas; starts a new one otherwise. */
    public boolean matches(Canvas2 canvas) {
        // The path can be kept only when something was recorded and the canvas situation is
        // unchanged: either no canvas and no path, or a canvas on the same platform as the path.
        boolean exists = !dirty && (path == null && canvas == null || path != null && canvas != null && canvas.getPlatform().equals(key));
        if (!exists) {
            setup(canvas, level);
        }

        return exists;
    }


    public void setState(DxfWriter.LineType lineState) {
        this.lineState = lineState;
    }

    public void setMark(HatchPattern line, double offset) {
        this.markStyle = line;
        this.offset = offset;
    }

    public void setLabel(String name) {
        this.label = name;
    }

    public void addPoint(double x, double y) {
        // Unlike move, this call passes no listener to the buffer.
        builder.lineTo(x, y);
    }


    /** Keeps the recorded points and the ends of their segments. */
    private static final class PointBuffer extends BoundedPath {

        private final CoordinateList points = new CoordinateList();
        private final IntList segments = new IntList();


        private void markClosed() {
            // The stored value is the x index of the last point. For example, with six coordinates
            // it stores -4.
            segments.add(-(points.size() - 2)); // a negative index marks the end of a closed segment
        }

        @Override
        protected double lastX() {
            // This needs at least one recorded point.
            return points.get(points.size() - 2);
        }

        @Override
        protected double lastY() {
            return points.get(points.size() - 1);
        }

        @Override
        protected void append(double x, double y) {
            points.add(x);
            points.add(y);
        }

    }

}
