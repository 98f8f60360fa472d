/*
 * A terrace item, one of whose corners is a movable point kept in coords. drawShape makes the plan
 * outline with a band marker and ranged inner edges, and writeStyle builds a layered 3D mesh from
 * contours. Both collect anchor corners into a flat x, y list with appendCorner, offset it with
 * PolylineOffset and start tracing at the midpoint of the longest offset edge. setCoordinate
 * limits where the point may move before the base class stores it. createPainter exposes the two
 * edges from the left anchor for visibility checks.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.ItemPainter;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.tools.VisibilityCalculator;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import lib.collections.CoordinateList;
import java.util.Arrays;
import plan.export.PolylineOffset;

/**
 * Creates "Tarrace" item
 */
public class Terrace extends PolygonFurniture {
    // reused as output buffer for closestPoint
    private static final Vector3 ORIGIN = new Vector3(0, 0);

    public Terrace(int id_draw) {
        super(id_draw, true);
    }

    /**
     * A point within 0.01 of the last point added is skipped. With avoidOverlap, a point that
     * repeats the first one is also skipped, so the closed outline gets no zero-length edge.
     */
    private static void appendCorner(ShapePlot.Anchor sal, CoordinateList array, boolean avoidOverlap) {
        Vector3 targetPoint = sal.getPoint();

        if (!array.isEmpty() && Geometry.distance(targetPoint.originX, targetPoint.originY, array.get(array.size() - 2), array.get(array.size() - 1)) < 0.01) {
            return;
        }

        if (avoidOverlap && Geometry.distance(targetPoint.originX, targetPoint.originY, array.get(0), array.get(1)) < 0.01) {
            return;
        }

        array.add(targetPoint.originX);
        array.add(targetPoint.originY);
    }

    private void strokeOffsetPath(CoordinateList points, double offset, double layerHeight, ContourMesh.Contour strip, double cx, double cy) {
        // The offset sign flips for mirrored items. The strip starts at the longest edge's
        // midpoint, shifted by cx, cy into writeStyle's centered frame.
        CoordinateList bps = PolylineOffset.offsetPolyline(points, isReversedX() ? -offset : offset);
        int n = bps.size() / 2;

        int start = findLongestEdge(bps);

        int p2 = start + 1;
        if (p2 >= n) p2 = 0;
        double[] li = toLocal((bps.get(start * 2) + bps.get(p2 * 2)) / 2, (bps.get(start * 2 + 1) + bps.get(p2 * 2 + 1)) / 2);
        strip.lineTo(li[0] - cx, li[1] - cy, null);

        // The loop walks n edges from the far end of the longest edge, passing each edge's two
        // ends to arcTo. The last edge walked is the longest one itself, and linkEnds then closes
        // the strip.
        start = p2;
        int m = n;
        do {
            li = toLocal(bps.get(start * 2), bps.get(start * 2 + 1));
            if (++p2 >= n) p2 = 0;
            double xx = li[0], yy = li[1];
            li = toLocal(bps.get(p2 * 2), bps.get(p2 * 2 + 1));
            strip.arcTo(xx - cx, yy - cy, li[0] - cx, li[1] - cy, layerHeight, 0.3, null);
            if ((start = p2) >= n) start = 0;
        } while (--m > 0);
        strip.linkEnds();
    }

    private int findLongestEdge(CoordinateList bps) {
        // Each edge runs from the previous point, with the last point wrapping to the first. The
        // result is the index of the point where the longest edge begins. Example: with four
        // points, if the edge from point 3 to point 0 is longest, it returns 3. If all edges have
        // length 0, it returns 0.
        int sl = bps.size() - 2;
        double maxLen = 0;
        int start = 0;
        for (int i = 0; i < bps.size(); i += 2) {
            double len = Geometry.length(bps.get(i) - bps.get(sl), bps.get(i + 1) - bps.get(sl + 1));
            if (len > maxLen) {
                maxLen = len;
                start = sl;
            }
            sl = i;
        }
        return start / 2;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 50;
    }

    @Override
    public void writeStyle(ShadingRenderer renderer, MatrixStack system, double zSize) {
        final double coord_x = coords.get(0);
        final double coord_y = coords.get(1);
        final double w2 = getWidth2() / 2;
        final double h2 = getHeight3() / 2;

        // Points subtract w2 and h2, so the outline runs from the -w2, -h2 corner through the
        // coords point to the w2, h2 and -w2, h2 corners.
        ContourMesh.Contour cont1 = renderer.contourStack.addContour(-zSize / 2, 0, 0);
        cont1.lineTo(w2 / 2, h2 / 2, null);
        ContourMesh.Contour cont = renderer.contourStack.addContour(-zSize / 2, 0, 10);
        cont.lineTo(-w2, -h2, null);
        cont.incrementLayer();
        cont.lineTo(coord_x - w2, coord_y - h2, null);
        cont.incrementLayer();
        cont.lineTo(w2, h2, null);
        cont.incrementLayer();
        cont.lineTo(-w2, h2, null);
        cont.linkEnds();

        cont = renderer.contourStack.addContour(+zSize / 2, 10, 20);
        cont.lineTo(-w2, -h2, null);
        cont.incrementGroup();
        cont.lineTo(coord_x - w2, coord_y - h2, null);
        cont.incrementGroup();
        cont.lineTo(w2, h2, null);
        cont.incrementGroup();
        cont.lineTo(-w2, h2, null);
        cont.linkEnds();

        setPoint(this.tempPoint, coords.get(0), 0.0, 0.0, coords.get(1), 0.0, 0.0);
        CoordinateList array = new CoordinateList(8);

        // The list starts at topPoint, the reverse of drawShape's order. The last corner is
        // dropped if it repeats the first.
        appendCorner(topPoint, array, false);
        appendCorner(tempPoint, array, false);
        appendCorner(bottomPoint, array, false);
        appendCorner(rightPoint, array, true);

        // Three offset strips are made: at 5 units on the +zSize / 2 and -zSize / 2 + 10 levels,
        // and a second strip at 6 units on the lower level.
        strokeOffsetPath(array, 5, 5, renderer.contourStack.addContour(zSize / 2, 20, 20), w2, h2);
        strokeOffsetPath(array, 5, 5, renderer.contourStack.addContour(-zSize / 2 + 10, 20, 20), w2, h2);
        strokeOffsetPath(array, 6, 5, renderer.contourStack.addContour(-zSize / 2 + 10, 20, 20), w2, h2);
        cont = renderer.contourStack.addContour(-zSize / 2 + 10, 0, 0);
        cont.lineTo(w2 / 2, h2 / 2, null);

        renderer.contourStack.drawMesh(system.duplicate());
    }

    @Override
    public double computeExtent() {
        return 30;
    }

    @Override
    protected void drawShape(RenderStyle buffer) {
        final double c_x = coords.get(0);
        final double c_y = coords.get(1);

        startShape(this.rightPoint, true);
        moveTo(this.bottomPoint);
        moveTo(setPoint(this.tempPoint, c_x, 0.0, 0.0, c_y, 0.0, 0.0));
        moveTo(this.topPoint);
        finishAll();
        startShape(this.rightPoint, false);
        moveTo(this.bottomPoint);
        moveTo(setPoint(this.tempPoint, c_x, 0.0, 0.0, c_y, 0.0, 0.0));
        moveTo(this.topPoint);
        finishAll();

        // The band marker sits 10 units to the side of the midpoint between the origin and the
        // coords point. l is a tenth of that distance, so (-c_y, c_x) / l always has length 10.
        // Example: coords (100, 0) gives l = 10 and the point (50, 10). The marker is drawn only
        // if it stays right of x = 10 and below height - 10.
        double l = Geometry.length(c_x, c_y);
        l /= 5;
        l /= 2;
        double coord_x = c_x / 2 - c_y / l;
        double coord_y = c_y / 2 + c_x / l;
        if (coord_x > 10 && coord_y < this.height - 5 - 5) {
            setPoint(this.tempPoint2, coord_x, 0.0, 0.0, coord_y, 0.0, 0.0);
            addBand(this.tempPoint2, 2.5, false);
        }

        CoordinateList array = new CoordinateList(8);

        appendCorner(rightPoint, array, false);
        appendCorner(bottomPoint, array, false);
        appendCorner(tempPoint, array, false);
        appendCorner(topPoint, array, true);

        array = PolylineOffset.offsetPolyline(array, isReversedX() ? 5.0 : -5.0);

        int n = array.size() / 2;
        boolean[] mask = new boolean[n];
        Arrays.fill(mask, true);
        double maxLen = 0;
        int longest = 0;
        int sl = n - 1;
        // The loop records the index where the longest edge starts, and the closing edge counts as
        // starting at n - 1.
        for (int i = 0; i < n; i++) {
            double len = Geometry.length(array.get(i * 2) - array.get(sl * 2), array.get(i * 2 + 1) - array.get(sl * 2 + 1));
            if (len < 100) mask[i] = mask[sl] = false;
            if (len > maxLen) {
                // remember low index
                maxLen = len;
                longest = sl;
            }
            sl = i;
        }
        // The mask is reset so that only the edges starting at points 0 to 3 use addRange, and any
        // further points are joined with moveTo.
        Arrays.fill(mask, false);
        mask[0] = mask[1] = mask[2] = mask[3] = true;

        int i = longest + 1;
        if (i >= n) i = 0;
        double[] li = toLocal((array.get(longest * 2) + array.get(i * 2)) / 2, (array.get(longest * 2 + 1) + array.get(i * 2 + 1)) / 2);
        startPoint(setPoint(this.tempPoint, li[0], 0.0, 0.0, li[1], 0.0, 0.0));
        for (int j = 0; j < n; j++) {
            // The values are cloned so that the toLocal call for the next point leaves them
            // intact.
            li = toLocal(array.get(i * 2), array.get(i * 2 + 1)).clone();
            if (mask[i]) {
                int p2 = i + 1;
                if (p2 >= n) p2 = 0;
                final double[] li2 = toLocal(array.get(p2 * 2), array.get(p2 * 2 + 1));
                addRange(setPoint(this.tempPoint2, li[0], 0.0, 0.0, li[1], 0.0, 0.0),
                        setPoint(this.tempPoint3, li2[0], 0.0, 0.0, li2[1], 0.0, 0.0), 5.0);
            } else {
                moveTo(setPoint(this.tempPoint2, li[0], 0.0, 0.0, li[1], 0.0, 0.0));
            }
            if (++i >= n) i = 0;
        }
        finishAll();
    }

    @Override
    public double getMaxHeight() {
        return 500;
    }

    @Override
    public double getMaxWidth() {
        return 500;
    }

    @Override
    public double getMinHeight() {
        return 40;
    }

    @Override
    public ItemPainter[] getConnectors(CoordStructure.PointHandle point) {
        return new ItemPainter[]{
                new DimensionDrawer(handles.get(1), isReversedX(), 0),
                new DimensionDrawer(handles.get(2), !isReversedX(), 1)
        };
    }

    @Override
    public double getMinWidth() {
        return 40;
    }

    @Override
    public int getCount2() {
        return 1;
    }

    @Override
    public VisibilityCalculator createPainter(Plan plan, Level level, CoordStructure.PointHandle handle) {
        final Vector3 o = leftPoint.getPoint();
        final Vector3 top = topPoint.getPoint();
        final Vector3 bottom = bottomPoint.getPoint();

        return new VisibilityCalculator() {
            Segment[] segments = new Segment[2];

            {
                // Both segments start at the left anchor, one ending at the top anchor and one at
                // the bottom anchor, and are visited in that order.
                segments[0] = VisibilityCalculator.segmentFromSize(o.originX, o.originY, top.originX - o.originX, top.originY - o.originY, true, 0);
                segments[1] = VisibilityCalculator.segmentFromSize(o.originX, o.originY, bottom.originX - o.originX, bottom.originY - o.originY, true, 0);
            }

            @Override
            public void useSegmentHandler(SegmentVisitor visitor) {
                for (Segment d : segments) {
                    visitor.visit(d);
                }

            }
        };
    }

    @Override
    public void setCoordinate(int index, double x, double y) {
        // The point is clamped to x 10..width and y 0..height - 10. Example: width 200, height 100
        // and point (5, 95) give (10, 90).
        x = x < 10 ? 10 : x;
        y = y < 0 ? 0 : y;
        x = x > this.width ? this.width : x;
        y = y + 10 > this.height ? this.height - 10 : y;

        // If isInRange accepts the point for the box from (10, 0) to (width, height - 10), the
        // point is projected onto the segment between those corners. The projection is read back
        // from the shared ORIGIN buffer at once.
        if (Geometry.isInRange(10, 0, this.width, this.height - 10, x, y)) {
            Vector3 out = ORIGIN;
            Geometry.projectOntoSegment(x, y, 10, 0, this.width, this.height - 10, 0, false, out);
            x = out.originX;
            y = out.originY;
        }

        super.setCoordinate(index, x, y);
    }


}
