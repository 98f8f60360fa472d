/*
 * Models a spiral staircase as a furniture item: it reads and writes its settings as string
 * attributes, shows them as form fields, and draws a 2D plan shape, a symbol outline, a
 * walking-line batch and a 3D mesh. The geometry comes from the width. The tread width comes from
 * getTreadWidth, the mid radius lies halfway between that and half the width, the walking length
 * is the mid radius times rotation, and the step count is that length divided by treadLength (at
 * least 1). buildStepAngles feeds both the symbol outline and getColorScheme, while drawShape
 * builds its own direction array. The two caches are cleared by invalidate, setTop and setBottom,
 * and collectMarkers calls invalidate after applying edits.
 */
package app.chart.shape;

import app.command.PlanController;
import app.core.Geometry;
import app.core.PolygonUtils;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.CachedLayer;
import app.drawing.RenderStyle;
import app.export.dxf.LineBatch;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.WallIntersector;
import app.render.Canvas2;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.AppServices.Labels;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import lib.collections.CoordinateList;
import de.lighti.clipper.Path;
import pl.logic.houseplancreator.R;

final class CircularStairs extends Furniture implements Mountable
{
    /**
     * Walking-line batch built lazily by getColorScheme; null means it must be rebuilt on next
     * request.
     */
    private LineBatch cachedPath;
    /**
     * Used as the tread width unless the width is too small for it; readProperties turns a stored
     * 0 into 10.
     */
    private double columnRadius = 10;
    /**
     * Sweep of the stairs in radians; the default of 450 degrees is one and a quarter turns.
     */
    private double rotation = Math.toRadians(450);
    /**
     * Walking length per step along the mid radius; the total length divided by this gives the
     * step count.
     */
    private double treadLength = 20;
    /**
     * Subtracted from the room height to give the lowest climb height still drawn by
     * buildStepAngles.
     */
    private double headroom = 204;
    // true hides the central column
    private boolean hasColumn = false;
    /**
     * Colour for slots 10 and above (see setColor/getColor); only written out when it differs from
     * this default.
     */
    private int color = 0xDEE5C3;
    /**
     * isMounted returns the negation, and the form shows the inverse as a "show on upper floor"
     * checkbox.
     */
    private boolean hideOnUpper= false;
    private boolean railLeft = true, railRight = true;
    /**
     * readProperties replaces stored values of 2 or less with 100.
     */
    private double railingHeight = 100;

    /**
     * Builds a closed outline: first every direction scaled to the outer edge, then every
     * direction at tread-width offset in the opposite index order, so the polygon runs out along
     * the outer arc and back along the inner one. Mirroring swaps the walk order: when reversed, j
     * climbs from 0 and k falls from the end; otherwise j falls and k climbs, because k -= i with
     * i = -2 adds 2.
     */
    private final CachedLayer symbolDrawer = new CachedLayer(Canvas2.DrawMode.SYMBOLS) {
        @Override
        protected void buildPath(Path outline)
        {
            CoordinateList ps = buildStepAngles();
            double rs = getTreadWidth();
            int i = isReversedX() ? +2 : -2;
            int j = isReversedX() ? 0 : ps.size() - 2;
            int k = isReversedX() ? ps.size() - 2 : 0;
            for (int p = 0; p < ps.size(); p += 2, j += i)
            {
                // 0.5 + d * 0.5 maps a unit component from [-1, 1] onto [0, 1]; e.g. a direction x
                // of -1 gives 0 and 1 gives 1.
                setPoint(tempPoint, 0, 0, 0.5 + ps.get(j) * 0.5, 0, 0, 0.5 + ps.get(j + 1) * 0.5);
                Vector3 v = tempPoint.getPoint();
                outline.add(PolygonUtils.makeVertex(v.originX, v.originY, getId(), 0));
            }
            for (int p = 0; p < ps.size(); p += 2, k -= i)
            {
                setPoint(tempPoint, ps.get(k) * rs, 0, 0.5, ps.get(k + 1) * rs, 0, 0.5);
                Vector3 v = tempPoint.getPoint();
                outline.add(PolygonUtils.makeVertex(v.originX, v.originY, getId(), 0));
            }
            // Runs only after both arcs are in the outline, so neighbours are linked over the
            // complete ring.
            WallIntersector.linkNeighbors(outline);
        }
    };

    CircularStairs(int type)
    {
        super(type);
    }

    @Override
    public boolean hasChildren()
    {
        return true;
    }

    @Override
    public double defaultBottom()
    {
        return 0;
    }

    @Override
    protected void readExtras(Map<String, String> attrs)
    {
        // Files older than version 132 kept the column colour in slot 1, so it is copied to slot 3
        // before slot 1 is overwritten by the handrail colour; the reverse order would lose it.
        if (Plan.version < 132)
        {
            setColor(3, getColor(1));
            setColor(1, Geometry.parseColor(attrs.get("rCol"), 0x888888));
            setColor(2, Geometry.parseColor(attrs.get("rColBal"), 0xDDDDDD));
        }
    }

    @Override
    public double defaultTop()
    {
        return 250;
    }

    @Override
    protected void readProperties(Map<String, String> attrs)
    {
        // Double.valueOf throws if "rot" is missing or not a number.
        rotation = Double.valueOf(attrs.get("rot"));
        treadLength = Geometry.parseDouble(attrs.get("tre"));
        headroom = Geometry.parseDouble(attrs.get("hr"));
        columnRadius = Geometry.parseDouble(attrs.get("colr"));
        if (columnRadius == 0) columnRadius = 10;
        // Flags count as set only for the exact string "1"; a missing key reads as false, even for
        // the rails whose field default is true.
        hasColumn = "1".equals(attrs.get("hc"));
        hideOnUpper = "1".equals(attrs.get("hou"));
        color = Geometry.parseColor(attrs.get("sc"), 0xDEE5C3);
        railLeft = "1".equals(attrs.get("rLeft"));
        railRight = "1".equals(attrs.get("rRight"));
        railingHeight = Geometry.parseDouble(attrs.get("rHeight"));
        if (railingHeight <= 2) railingHeight = 100;
    }

    @Override
    public void setHeight(double height)
    {
        // Width and height are kept equal; calling the super setters avoids recursing between the
        // two overrides.
        super.setHeight(height);

        super.setWidth(height);
    }

    @Override
    public void setWidth(double width)
    {
        super.setWidth(width);

        super.setHeight(width);
    }

    private double getTotalLength()
    {
        // Arc length of the walking line; e.g. a mid radius of 55 and 450 degrees (about 7.854
        // rad) give about 432.
        return getMidRadius() * rotation;
    }

    private double getMidRadius()
    {
        // Halfway between the inner radius (tread width) and the outer radius width/2: width 200
        // and tread width 10 give 50 + 5 = 55.
        return width / 4 + getTreadWidth() / 2;
    }

    private double getTreadWidth()
    {
        // Falls back to half of getWidth2() minus 5 when getWidth2() - 10 is below twice the
        // column radius; e.g. getWidth2() 25 and column radius 10 give rx 15 < 20, so 7.5.
        double rx = getWidth2() - 10;
        return (rx < columnRadius * 2) ? getWidth2() / 2 - 5 : columnRadius;
    }

    // Unit directions of the step edges, stopping once the headroom limit is reached
    private CoordinateList buildStepAngles()
    {
        CoordinateList result = new CoordinateList();
        // room is the containing level from the superclass; steps whose height drops below this
        // are left out.
        double maxClimb = room.getHeight() - headroom;
        // An empty list is returned when the whole flight lies below the headroom line or above
        // the room; callers check for emptiness.
        if (getTop() < maxClimb) return result;
        if (getBottom() > room.getHeight()) return result;
        int num = (int) (getTotalLength() / treadLength);
        // Guarantees at least one step, so halfstep and h below never divide by zero.
        num = num == 0 ? 1 : num;
        double halfstep = rotation / num;
        double h = (getTop() - getBottom()) / num;
        double[] point = new double[2];
        double angle = rotation;
        // Caps the loop at one full turn's worth of steps: 450 degrees with 10 steps gives 45
        // degree steps, and 360/45 = 8, so at most 9 directions.
        int max = (int) Math.ceil(Math.min(rotation, 2 * Math.PI) / halfstep);
        double climb = getTop();
        // Directions are clamped so at most the last 270 degrees of the sweep are shown; 450
        // degrees gives a limit of 180, and anything under 270 gives 0.
        double limit = Math.max(0, rotation - Math.toRadians(270));
        // Continues only while the current step height is still at or above maxClimb.
        for (int i = 0; i <= max && !(climb < maxClimb); ++i)
        {
            point[0] = 1;
            point[1] = 0;
            Geometry.rotate(point, 0, 0, Math.max(angle, limit));
            result.add(point[0]);
            result.add(point[1]);
            // The clamped direction is still added before the break, so the list ends exactly on
            // the limit.
            if (angle < limit) break;
            // The first step is not lowered, so the first two directions share the top height.
            // With a positive rotation both of those passes always run, giving at least two
            // directions.
            if (i > 0) climb -= h;
            angle -= halfstep;
        }
        return result;
    }

    /**
     * Renders num balusters as w by w by h boxes on the given radius, one per roughly 10 units of
     * arc (round(rotation * radius / 10), at least 1). Each starts half a segment in, both along
     * alignTop and in angle, so the posts sit at segment centres.
     */
    private void drawRailEnds(ShadingRenderer gfx, MatrixStack matrix, double length, double radius, double w, double h)
    {
        gfx.frontStack.setWidth(w);
        gfx.frontStack.setDepth(w);
        gfx.frontStack.setHeight(h);
        int num = (int) Math.round(rotation * radius / 10);
        num = num == 0 ? 1 : num;
        double frontAngle = Math.toDegrees(rotation / num);
        double segLen = length / num;
        // Vertices 2 and 3 are shifted by +yOffset and 6 and 7 by -yOffset. The value grows with
        // length and w and shrinks with radius and rotation.
        double yOffset = length / radius / rotation * w / 2;
        gfx.frontStack.setOffset(0, yOffset, 0, 2);
        gfx.frontStack.setOffset(0, yOffset, 0, 3);
        gfx.frontStack.setOffset(0, -yOffset, 0, 6);
        gfx.frontStack.setOffset(0, -yOffset, 0, 7);
        double angle = -frontAngle / 2;
        double alignX = segLen / 2;
        for (int i = 0; i < num; ++i)
        {
            gfx.frontStack.render(matrix.duplicate().alignTop(alignX).rotate(angle, 0, 1, 0).translate(radius, 0, 0));
            alignX += segLen;
            angle -= frontAngle;
        }
    }

    /**
     * Renders num box segments around the Y axis between radius and w. Each segment is turned by a
     * further rotation/num and moved along alignTop by length/num, from ofsY. It serves both for
     * treads (h < 0) and handrails (h > 0).
     */
    private void drawRailing(ShadingRenderer gfx, MatrixStack matrix, double length, double radius, double w, int num, double h, double ofsY)
    {
        double frontAngle = Math.toDegrees(rotation / num);
        double segLen = length / num;
        // Chord of the outer circle for one segment angle θ: 2w sin(θ/2). ySize and xOffset apply
        // the same half-angle to the inner side.
        double xSize = 2 * w * Math.sin(rotation / num / 2);
        double ySize = (w - radius) * Math.sin(rotation / num / 2);
        double xOffset = radius * Math.cos(rotation / num / 2);
        matrix.setShape(gfx.frontStack);
        gfx.frontStack.setWidth(w * Math.cos(rotation / num / 2));
        gfx.frontStack.setDepth(xSize);
        // A non-positive h makes each box exactly one segment tall, i.e. one riser for treads.
        gfx.frontStack.setHeight(h <= 0 ? segLen : h);
        gfx.frontStack.setOffset(xOffset, 0, -ySize, 2);
        gfx.frontStack.setOffset(xOffset, 0, -ySize, 0);
        gfx.frontStack.setOffset(xOffset, 0, +ySize, 6);
        gfx.frontStack.setOffset(xOffset, 0, +ySize, 4);
        // Handrails shift their top vertices 4 to 7 down by one segment so each piece slopes, and
        // ofsY is raised by segLen to compensate.
        if (h > 0)
        {
            gfx.frontStack.setOffset(xOffset, -segLen, +ySize, 4);
            gfx.frontStack.setOffset(0, -segLen, 0, 5);
            gfx.frontStack.setOffset(xOffset, -segLen, +ySize, 6);
            gfx.frontStack.setOffset(0, -segLen, 0, 7);
            ofsY += segLen;
        }
        double alignX = 0;
        double angle = -frontAngle / 2;
        // Face 0 is hidden on every segment except the last, which re-enables it.
        gfx.frontStack.setFaceVisible(false, 0);
        for (int i = 0; i < num; ++i, alignX += segLen, angle -= frontAngle)
        {
            if (i == num - 1) gfx.frontStack.setFaceVisible(true, 0);
            gfx.frontStack.render(matrix.duplicate()
                    .alignTop(alignX + ofsY)
                    .rotateAroundY(angle, 0, 0)
                    .translate(gfx.frontStack.getWidth() / 2, 0, 0));
            // For treads, the first segment is drawn unsheared and vertices 4 and 5 are then
            // offset for every later segment.
            if (i == 0 && h < 0)
            {
                gfx.frontStack.setOffset(xOffset, -segLen, +ySize, 4);
                gfx.frontStack.setOffset(0, -segLen, 0, 5);
            }
        }
    }

    @Override
    public void writeStyle(ShadingRenderer gfx, MatrixStack matrix, double scaleY)
    {
        double width = getTreadWidth();
        // hasColumn true means no column (see the field), so the tube is drawn only when it is
        // false, with the tread width as diameter and colour slot 3.
        if (!hasColumn)
        {
            gfx.tubeStack.setWidth(width);
            gfx.tubeStack.setDepth(width);
            gfx.tubeStack.setHeight(scaleY);
            gfx.tubeStack.setSegments(17);
            gfx.tubeStack.setPackedColor(getColor(3));
            matrix.setShape(gfx.tubeStack);
            gfx.tubeStack.render(matrix.duplicate());
        }

        int num = (int) (getTotalLength() / treadLength);
        num = num == 0 ? 1 : num;
        // Riser height; it also raises the handrails by one step above railingHeight.
        double stepSize = scaleY / num;
        // Treads span from the tread width to half of getWidth2(), one segment per step.
        drawRailing(gfx, matrix, scaleY, width, getWidth2() / 2, num, -1, 0);
        gfx.frontStack.setPackedColor(getColor(1));
        // Handrails are 4-unit bands at the outer edge (left) or just outside the tread width
        // (right), with three segments per step and 2 units thick.
        if (railLeft) drawRailing(gfx, matrix, scaleY, getWidth2() / 2 - 4, getWidth2() / 2, num * 3, 2, railingHeight + stepSize - 2);
        if (railRight) drawRailing(gfx, matrix, scaleY, width, width + 4, num * 3, 2, railingHeight + stepSize - 2);
        gfx.frontStack.setPairFlags(true, false, true);
        // Offsets left by the railing calls are cleared so the balusters start from plain boxes.
        gfx.frontStack.clearOffsets();
        gfx.frontStack.setPackedColor(getColor(2));
        // Post radii sit in the middle of each 4-unit handrail band: getWidth2()/2 - 2 and width +
        // 2.
        if (railLeft) drawRailEnds(gfx, matrix, scaleY, getWidth2() / 2 - 2, 1, railingHeight + stepSize - 2);
        if (railRight) drawRailEnds(gfx, matrix, scaleY, width + 2, 1, railingHeight + stepSize - 2);
    }

    @Override
    public double computeExtent()
    {
        return 5;
    }

    @Override
    public void invalidate()
    {
        // Both caches are cleared so the next draw rebuilds them from the current fields.
        super.invalidate();
        symbolDrawer.reset();
        cachedPath = null;
    }

    @Override
    public void setColor(int index, int color)
    {
        // Slots below 10 go to the superclass; any higher index sets the single colour field,
        // mirroring getColor.
        if (index < 10) super.setColor(index, color);
        else this.color = color;
    }

    @Override
    protected void onCopied(Furniture proto)
    {
        // proto must be a CircularStairs or the cast throws; only settings are copied, not the
        // caches.
        CircularStairs stairs = (CircularStairs)proto;
        rotation = stairs.rotation;
        treadLength = stairs.treadLength;
        headroom = stairs.headroom;
        columnRadius = stairs.columnRadius;
        hasColumn = stairs.hasColumn;
        color = stairs.color;
        hideOnUpper = stairs.hideOnUpper;
        railLeft = stairs.railLeft;
        railRight = stairs.railRight;
        railingHeight = stairs.railingHeight;
    }

    @Override
    public LineBatch getColorScheme()
    {
        // An empty batch is also cached, so it is not rebuilt until the cache is cleared.
        if (cachedPath == null)
        {
            cachedPath = new LineBatch(0);
            CoordinateList pts = buildStepAngles();
            if (!pts.isEmpty())
            {
                double cx = 0, cy = 0;
                double width = getTreadWidth();
                // Walks directions from last to first, taking the midpoint of each step edge
                // between its outer and inner point.
                for (int p = pts.size() - 2; p >= 0; p -= 2)
                {
                    double fx = pts.get(p), fy = pts.get(p + 1);
                    setPoint(tempPoint, 0, 0, 0.5 + fx * 0.5, 0, 0, 0.5 + fy * 0.5);
                    setPoint(tempPoint2, fx * width, 0, 0.5, fy * width, 0, 0.5);
                    Vector3 s1 = tempPoint.getPoint();
                    double x1 = s1.originX, y1 = s1.originY;
                    Vector3 s2 = tempPoint2.getPoint();
                    double x = (s2.originX + x1) / 2, y = (s2.originY + y1) / 2;
                    // The first pass only records a midpoint. Later passes join it to the previous
                    // one, and step edges are added for every entry except the first and last.
                    if (p < pts.size() - 2)
                    {
                        cachedPath.addLine(cx, cy, x, y);
                        if (p > 0)
                        {
                            cachedPath.addLine(x1, y1, s2.originX, s2.originY);
                        }
                    }
                    cx = x;
                    cy = y;
                }
                // Needs the first two directions, which exist whenever the list is non-empty. The
                // arrow points come back in tempPoint, tempPoint2 and tempPoint3.
                drawSideLines(pts.get(0), pts.get(1), pts.get(2), pts.get(3), getMidRadius());
                cachedPath.addSegment(tempPoint2, tempPoint);
                cachedPath.addSegment(tempPoint3, tempPoint);
            }
        }
        return cachedPath;
    }

    // Places the tip and both wings of the direction arrow at the first step
    private void drawSideLines(double ox, double oy, double ax, double ay, double scaleY)
    {
        double rdx = ax - ox, rdy = ay - oy;
        double rscale = Geometry.length(rdx, rdy);
        double dx = rdx / rscale, dy = rdy / rscale;
        ox *= scaleY;
        oy *= scaleY;
        setPoint(tempPoint, ox, 0, 0.5, oy, 0, 0.5);
        double dxx = ox + dx * 15;
        double dyy = oy + dy * 15;
        setPoint(tempPoint2, dxx - dy * 10, 0, 0.5, dyy + dx * 10, 0, 0.5);
        setPoint(tempPoint3, dxx + dy * 10, 0, 0.5, dyy - dx * 10, 0, 0.5);
    }

    @Override
    protected void drawShape(RenderStyle rs)
    {
        int num = (int) (getTotalLength() / treadLength);
        num = num == 0 ? 1 : num;
        double stepSize = rotation / num;
        double width = getTreadWidth();
        double[] point = new double[2];
        // Sweeps of 360 degrees or more draw a closed ring instead of a sector.
        boolean full = rotation >= 2 * Math.PI;
        int max = (int) Math.ceil(Math.min(rotation, 2 * Math.PI) / stepSize);
        // At most one full turn is drawn: for 450 degrees and 45-degree steps the nine directions
        // run 450, 405 … 90. The limit is 90, so the first and last directions coincide.
        double angle = rotation, limit = Math.max(0, rotation - 2 * Math.PI);
        double[] circle = new double[(max + 1) * 2];
        for (int i = 0, p = 0; i <= max; ++i)
        {
            if (angle < limit)
            {
                angle = limit;
            }
            point[0] = 1;
            point[1] = 0;
            Geometry.rotate(point, 0, 0, angle);
            circle[p++] = point[0];
            circle[p++] = point[1];
            angle -= stepSize;
        }
        for (int p = 0; p < circle.length; p += 2)
        {
            // When full, the last direction repeats the first, so it is skipped to avoid a
            // duplicate vertex.
            if (full && p == circle.length - 2) break;
            setPoint(tempPoint, 0, 0, 0.5 + circle[p] * 0.5, 0, 0, 0.5 + circle[p + 1] * 0.5);
            if (p == 0) startShape(tempPoint, true);
            else moveTo(tempPoint);
        }
        if (hasColumn)
        {
            // A full ring closes the outer circle as its own element and traces the inner circle
            // separately, again skipping the duplicate last direction.
            if (full)
            {
                finishElement(false);
                for (int i = circle.length - 4; i >= 0; i -= 2)
                {
                    double x = circle[i] * width, y = circle[i + 1] * width;
                    setPoint(tempPoint, x, 0, 0.5, y, 0, 0.5);
                    moveTo(tempPoint);
                }
            } else
            {
                // A partial sweep returns along the inner arc in reverse, closing an annular
                // sector.
                for (int i = circle.length - 2; i >= 0; i -= 2)
                {
                    double x = circle[i] * width, y = circle[i + 1] * width;
                    setPoint(tempPoint, x, 0, 0.5, y, 0, 0.5);
                    moveTo(tempPoint);
                }
            }
        }
        else if (!full)
        {
            setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5);
            moveTo(tempPoint);
        }
        finishAll();
        if (!hasColumn)
        {
            setPoint(tempPoint, 0, 0, 0.5, 0, 0, 0.5);
            addShapeElement(tempPoint, width, true, 3, null);
            addBand(tempPoint, width, false);
        }
        double radius = getMidRadius();
        // Same radii as the 3D handrails in writeStyle, so plan and mesh line up.
        double rRail1 = getWidth2() / 2 - 4, rRail2 = width + 4;
        for (int p = 0; p < circle.length; p += 2)
        {
            // Radial step edges from the outer edge to the tread width; the repeated last
            // direction of a full ring is skipped.
            if (!full || p < circle.length - 2)
            {
                double ix = 0.5 + circle[p] * 0.5, iy = 0.5 + circle[p + 1] * 0.5;
                addLineSegment(setPoint(tempPoint, 0, 0, ix, 0, 0, iy),
                        setPoint(tempPoint2, circle[p] * width, 0, 0.5, circle[p + 1] * width, 0, 0.5));
            }
            // Each later direction adds arc chords to the previous one at the outer edge and mid
            // radius, and at the inner radius and rail radii where those exist.
            if (p > 0)
            {
                double ix = 0.5 + circle[p - 2] * 0.5, iy = 0.5 + circle[p - 1] * 0.5;
                addLineSegment(setPoint(tempPoint, 0, 0, ix, 0, 0, iy),
                        setPoint(tempPoint2, 0, 0, 0.5 + circle[p] * 0.5, 0, 0, 0.5 + circle[p + 1] * 0.5));
                addLineSegment(setPoint(tempPoint, circle[p - 2] * radius, 0, 0.5, circle[p - 1] * radius, 0, 0.5),
                        setPoint(tempPoint2, circle[p] * radius, 0, 0.5, circle[p + 1] * radius, 0, 0.5));
                if (hasColumn)
                    addLineSegment(setPoint(tempPoint, circle[p - 2] * width, 0, 0.5, circle[p - 1] * width, 0, 0.5),
                            setPoint(tempPoint2, circle[p] * width, 0, 0.5, circle[p + 1] * width, 0, 0.5));
                if (railLeft)
                    addLineSegment(setPoint(tempPoint, circle[p - 2] * rRail1, 0, 0.5, circle[p - 1] * rRail1, 0, 0.5),
                            setPoint(tempPoint2, circle[p] * rRail1, 0, 0.5, circle[p + 1] * rRail1, 0, 0.5));
                if (railRight)
                    addLineSegment(setPoint(tempPoint, circle[p - 2] * rRail2, 0, 0.5, circle[p - 1] * rRail2, 0, 0.5),
                            setPoint(tempPoint2, circle[p] * rRail2, 0, 0.5, circle[p + 1] * rRail2, 0, 0.5));
            }
        }
        // Arrow at the start of the flight on the walking line.
        drawSideLines(circle[0], circle[1], circle[2], circle[3], radius);
        addLineSegment(tempPoint2, tempPoint);
        addLineSegment(tempPoint3, tempPoint);
    }

    @Override
    public void collectPaths(ArrayList<FormField> paths)
    {
        // Rotation is offered in degrees; column and hideOnUpper are inverted so the checkboxes
        // mean "show". Rail flags are swapped when mirrored, so left and right refer to the
        // visible side.
        paths.add(new FormField(FieldType.LENGTH, "tread", treadLength,
                R.string.command_stuff_stairs_tread, new FieldValue.RangeValue(5, 5000)));
        paths.add(new FormField(FieldType.NUMBER, "rotation", Math.toDegrees(rotation),
                R.string.command_stuff_stairsCircle_rotation, FieldValue.FormattedRangeValue.degreeValue(5, 5000)));
        paths.add(new FormField(FieldType.LENGTH, "columnR", columnRadius,
                R.string.command_stuff_stairsCircle_column_radius, new FieldValue.RangeValue(1, width / 2 - 5)));
        paths.add(new FormField(FieldType.BOOL, "column", !hasColumn,
                R.string.command_stuff_stairsCircle_column, new FieldValue.NullValue()));
        paths.add(new FormField(FieldType.LENGTH, "headroom", headroom,
                R.string.command_stuff_stairs_headroom, new FieldValue.RangeValue(5, 1000)));
        paths.add(new FormField(FieldType.BOOL, "hideOnUpper", !hideOnUpper,
                R.string.command_stuff_stairs_showonupper, new FieldValue.NullValue()));
        paths.add(new FormField(FieldType.BOOL, "railLeft", isReversedX() ? railRight : railLeft,
                R.string.command_stuff_stairs_railing_left, new FieldValue.NullValue()));
        paths.add(new FormField(FieldType.BOOL, "railRight", isReversedX() ? railLeft : railRight,
                R.string.command_stuff_stairs_railing_right, new FieldValue.NullValue()));
        paths.add(new FormField(FieldType.LENGTH, "railingHeight", railingHeight,
                R.string.command_stuff_stairs_railing_height, new FieldValue.RangeValue(4, 4000)));
    }

    @Override
    public Path getPaintStyle()
    {
        return null;
    }

    @Override
    public void collectMarkers(List<FormField> paths, Level plan, PlanController c)
    {
        for (FormField p : paths)
        {
            // Reverses the mapping from collectPaths, including the inversions and the mirrored
            // rail swap. Values must be Double or Boolean as cast.
            if ("tread".equals(p.name)) treadLength = (Double) p.value;
            else if ("rotation".equals(p.name)) rotation = Math.toRadians((Double) p.value);
            else if ("headroom".equals(p.name)) headroom = (Double) p.value;
            else if ("columnR".equals(p.name)) columnRadius = (Double) p.value;
            else if ("column".equals(p.name)) hasColumn = !(Boolean) p.value;
            else if ("hideOnUpper".equals(p.name))
            {
                hideOnUpper = !(Boolean) p.value;
                // The choice is also stored in the document as the default for new stairs.
                c.document.putBoolean("defStairsHiddenOnUpperFloor", hideOnUpper);
            } else if ("railLeft".equals(p.name))
            {
                if (isReversedX()) railRight = (Boolean) p.value;
                else railLeft = (Boolean) p.value;
            }
            else if ("railRight".equals(p.name))
            {
                if (isReversedX()) railLeft = (Boolean) p.value;
                else railRight = (Boolean) p.value;
            }
            else if ("railingHeight".equals(p.name)) railingHeight = (Double) p.value;
        }
        // Runs once after all fields are applied so both caches are rebuilt with the new settings.
        invalidate();
    }

    @Override
    public boolean isEnabled(int i)
    {
        // Slot 3 (column colour) is enabled only while the column is drawn, slot 0 always, and
        // slots 1 and 2 (railing colours) while either rail is on.
        switch (i) {
            case 3: return !hasColumn;
            case 0: return true;
            default: return railLeft || railRight;
        }
    }

    @Override
    public CachedLayer getOutline()
    {
        return symbolDrawer;
    }

    @Override
    public String getName(int i)
    {
        switch (i)
        {
            // The default branch labels slot 0 and any index outside 1 to 3.
            default:
                return Labels.getString(R.string.command_stuff_stairs_color);
            case 1:
                return Labels.getString(R.string.command_stuff_stairs_railing_color_handrail);
            case 2:
                return Labels.getString(R.string.command_stuff_stairs_railing_color_balusters);
            case 3:
                return Labels.getString(R.string.command_stuff_stairsCircle_column_color);
        }
    }

    @Override
    public boolean isMounted()
    {
        return !hideOnUpper;
    }

    @Override
    public int getCount()
    {
        return 1;
    }

    @Override
    public int getCount2()
    {
        // Four colour slots, matching the labels in getName.
        return 4;
    }

    @Override
    public int getColor(int i)
    {
        return i < 10 ? super.getColor(i) : color;
    }

    @Override
    public MountSide getMountSide() {
        return MountSide.CEILING;
    }

    @Override
    public void readAttributes(Map<String, String> out)
    {
        super.readAttributes(out);
        // Keys match readProperties. False flags are written as empty strings, which read back as
        // false since only "1" counts. rot and colr use Double.toString, the others the
        // formatDouble helper.
        out.put("rot", Double.toString(rotation));
        out.put("tre", Geometry.formatDouble(treadLength));
        out.put("hr", Geometry.formatDouble(headroom));
        out.put("colr", Double.toString(columnRadius));
        out.put("hc", hasColumn ? "1" : "");
        out.put("hou", hideOnUpper ? "1" : "");
        // Left out when it equals the default, which readProperties then restores through
        // parseColor's fallback.
        if (color != 0xDEE5C3) out.put("sc", Geometry.formatColor(color));
        out.put("rLeft", railLeft ? "1" : "");
        out.put("rRight", railRight ? "1" : "");
        out.put("rHeight", Geometry.formatDouble(railingHeight));
    }

    @Override
    public double getMaxHeight()
    {
        return 1000;
    }

    @Override
    public double getMaxWidth()
    {
        return 1000;
    }

    @Override
    public void setBottom(double h)
    {
        super.setBottom(h);
        // The drawn steps depend on bottom and top, so both caches are cleared here and in setTop.
        symbolDrawer.reset();
        cachedPath = null;
    }

    @Override
    public double getMinHeight()
    {
        return 60;
    }

    @Override
    public double getMinWidth()
    {
        return 60;
    }

    @Override
    public void setTop(double v)
    {
        super.setTop(v);
        symbolDrawer.reset();
        cachedPath = null;
    }
}
