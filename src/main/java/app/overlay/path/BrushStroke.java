/*
 * Positions, draws and hit-tests one length label of a dimension line. The constructor takes a
 * point and an EdgeGeometry and derives from them the label point, its distance, the perpendicular
 * foot on the baseline and the side sign. fillCanvas formats and draws the text under a temporary
 * translate and rotate. While clearListener is set, fillCanvas also calls getBrushVector to
 * rebuild the rotated hit box in brush and its bounds in clearCanvas. refreshLinks turns the
 * seeded link set into the set getLinks returns. The static scratch array and static neighbor list
 * are shared by every instance and overwritten by each call that uses them.
 */
package app.overlay.path;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.TextLabel;
import app.overlay.path.link.Connectable;
import app.render.Canvas2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One measured label on a dimension line, holding its text, its rotated hit box and the set of
 * connectables it links to. Strokes compare by distance, treating values within 0.001 of each
 * other as equal.
 */
public final class BrushStroke implements Comparable<BrushStroke> {
    /**
     * Two-slot output buffer shared by all instances: the constructor reads the intersection point
     * from it and getBrushVector reads the text size from it, so its contents are only valid right
     * after the call that filled them.
     */
    private static final double[] scratch = new double[2];
    /**
     * Static work list for refreshLinks, cleared at the start of every call, so neighbors
     * collected for one stroke never carry over to the next.
     */
    private static final List<Connectable> brushStroke = new ArrayList();
    /**
     * Links owned by this stroke, seeded with the constructor's connectable and merged by
     * brushSize; refreshLinks copies them into brushVector.
     */
    private final Set<Connectable> brushStrokeEnabled = new HashSet();
    /**
     * Result of the last refreshLinks call, returned directly by getLinks, so callers see later
     * refreshes.
     */
    private final Set<Connectable> brushVector = new HashSet();
    private final TextLabel text = new TextLabel(false);
    /**
     * Four corners of the rotated hit box as x,y pairs in order, filled by getBrushVector.
     */
    final double[] brush = new double[8];
    final BoundingBox clearCanvas = new BoundingBox();
    /**
     * Dirty flag for the hit box: fillCanvas rebuilds the box while it is true, and getBrushVector
     * clears it only once the text size is known.
     */
    public boolean clearListener = true;
    private boolean enabled = true;
    private double lastCanvasSize = Double.MAX_VALUE;
    /**
     * Hit radius given to the constructor; the four-argument constructor passes 0, and
     * hasPriorityOver compares only this value.
     */
    private final int max;
    public final double minimum;
    public final double anchorY;
    public final double labelY;
    public final double footX;
    public final double labelX;
    public final double distance;
    public final double footY;
    // +1 or -1 depending on which side of the line the label sits
    final double labelSide;

    public BrushStroke(double x, double y, EdgeGeometry lineData, Connectable source) {
        this(x, y, lineData, source,0);
    }

    public BrushStroke(double loc, double value, EdgeGeometry geom, Connectable hitTransform,int hitRadius) {
        this.max = hitRadius;
        this.minimum = loc;
        this.anchorY = value;
        double[] locationTransform = geom.cornerPoints(loc, value);
        this.labelX = locationTransform[0];
        this.labelY = locationTransform[1];
        this.distance = geom.distanceTo(locationTransform[0], locationTransform[1]);
        // Intersects the line through (loc, value) with direction (-deltaY, deltaX), which is
        // perpendicular to the baseline direction (deltaX, deltaY), with the baseline from
        // (startX, startY) to its start plus (deltaX, deltaY); the crossing point, left in
        // scratch, is the foot of the perpendicular.
        Geometry.intersectSegments(scratch, loc, value, loc - geom.deltaY, value + geom.deltaX, geom.startX, geom.startY, geom.startX + geom.deltaX, geom.startY + geom.deltaY, false, 0.0d);
        this.footX = scratch[0];
        this.footY = scratch[1];
        double s11 = locationTransform[0] - geom.halfHeight;
        double s21 = locationTransform[1] + geom.halfWidth;
        // Compares the foot's distance to the two points offset from the label point by
        // (-halfHeight, +halfWidth) and (+halfHeight, -halfWidth); when the first lies farther
        // away the side is +1, otherwise (ties included) -1.
        this.labelSide = Geometry.distance(this.footX, this.footY, s11, s21) > Geometry.distance(this.footX, this.footY, locationTransform[0] + geom.halfHeight, locationTransform[1] - geom.halfWidth) ? 1.0D : -1.0D;
        this.brushStrokeEnabled.add(hitTransform);
    }

    public int compareTo(BrushStroke __other) {
        return Math.abs(this.distance - __other.distance) < 0.001d ? 0 : Double.compare(this.distance, __other.distance);
    }

    int getLabelFontSize() {
        return this.text.getFontSize();
    }

    public Set<Connectable> getLinks() {
        return this.brushVector;
    }

    public boolean hasPriorityOver(BrushStroke effectBrushStroke) {
        return this.max > effectBrushStroke.max;
    }

    void draw() {
        this.text.invalidate();
    }

    /**
     * Merges another stroke's links into this one. Before merging, it drops only the element the
     * set's iterator yields first, and only if that element is an EndpointSegment.
     */
    void brushSize(BrushStroke outerStroke) {
        if (this.brushStrokeEnabled.size() > 0) {
            Connectable connectable = this.brushStrokeEnabled.iterator().next();
            if (connectable instanceof EndpointSegment) {
                this.brushStrokeEnabled.remove(connectable);
            }
        }
        this.brushStrokeEnabled.addAll(outerStroke.brushStrokeEnabled);
    }

    void fillCanvas(Canvas2 canvas, RenderStyle renderStyle, DimensionLine dimensionLine, double sizeScale, boolean z, double centerY) {
        if (this.enabled) {
            this.text.setFontSize(dimensionLine.fontSize);
            // The text is re-formatted when z forces it or when the new length differs from the
            // stored last value after units.convertLength; otherwise the existing text is kept.
            if (z || sizeScale != dimensionLine.units.convertLength(this.lastCanvasSize)) {
                this.text.setText(dimensionLine.units.formatLength(sizeScale));
                this.lastCanvasSize = sizeScale;
            }
            this.text.setColor(RenderDefaults.defaultColor);
            // sizeScale and z are reused from here on: sizeScale becomes the label's anchor X at
            // centerY, and z becomes true when the line's angle is exactly zero, which allows a
            // plain translation in place of a rotation.
            sizeScale = dimensionLine.geometry.pointX(centerY);
            double path22 = dimensionLine.geometry.pointY(centerY);
            double mt = dimensionLine.units.getSin();
            double screenY = this.text.measureHeight(canvas);
            double ox = dimensionLine.units.getCos();
            // The vertical offset is the measured text height plus the units' cosine term; the
            // sine term serves as the horizontal offset.
            screenY += ox;
            z = dimensionLine.geometry.angle == 0.0d;
            if (z) {
                canvas.translate(sizeScale + mt, path22 + screenY);
            } else {
                canvas.translate(sizeScale, path22);
                canvas.rotate( dimensionLine.geometry.angle);
                canvas.translate(mt, screenY);
            }
            if (renderStyle.isFilled()) {
                this.text.drawGlyph(canvas);
            }
            this.text.draw(canvas, renderStyle, true);
            if (this.clearListener) {
                getBrushVector(dimensionLine, centerY);
            }
            // Undoes the transform in exact reverse order (translate, rotate, translate), so the
            // canvas leaves this method unchanged; omitting a step would shift every later
            // drawing.
            if (z) {
                canvas.translate(-sizeScale - mt, -path22 - screenY);
            } else {
                canvas.translate(-mt, -screenY);
                canvas.rotate(-dimensionLine.geometry.angle);
                canvas.translate(-sizeScale, -path22);
            }
        }
    }

    public void setWallCache(int i) {
        this.text.setGlyphSize(i);
    }

    public void brushOpacity(boolean z) {
        this.enabled = z;
    }

    /**
     * Builds the hit box around the label in screen space. With h = scratch[1], the padding is
     * 0.3h, and the base point is pulled back along (labelAngleX, labelAngleY) by 0.04h plus half
     * the padding. Example: scratch = (10, 5), angle (1, 0), anchor (X, Y) gives padding 1.5,
     * pullback 0.95, padded sizes 11.5 and 6.5, and corners (X-0.95, Y+5.75), (X+5.55, Y+5.75),
     * (X+5.55, Y-5.75), (X-0.95, Y-5.75).
     */
    void getBrushVector(DimensionLine position,  double rollSize) {
        double viewportX2 = position.geometry.pointX(rollSize) + position.getScreenX();
        double viewportY2 = position.geometry.pointY(rollSize) + position.getScreenY();
        // When the text has no size yet, nothing changes and clearListener stays true, so the next
        // fillCanvas tries again.
        if (this.text.peekSize(scratch)) {
            this.clearCanvas.reset();
            double size2 = scratch[1] * 0.3d;
            rollSize = position.geometry.labelAngleX;
            rollSize = viewportX2 - ((scratch[1] * 0.04d) + (size2 / 2.0d)) * rollSize;
            double labelAngleY = position.geometry.labelAngleY;
            labelAngleY = viewportY2 - ((scratch[1] * 0.04d) + (size2 / 2.0d)) * labelAngleY;
            double locationTransformRatio = position.geometry.labelAngleX;
            double viewportX = scratch[0] + size2;
            double dragEventPosition = position.geometry.labelAngleY;
            double size = scratch[1] + size2;
            this.brush[0] = rollSize - (dragEventPosition * viewportX * 0.5d);
            this.brush[1] = labelAngleY + (locationTransformRatio * viewportX * 0.5d);
            this.brush[2] = this.brush[0] + (locationTransformRatio * size);
            this.brush[3] = this.brush[1] + (dragEventPosition * size);
            this.brush[4] = this.brush[2] + (dragEventPosition * viewportX);
            this.brush[5] = this.brush[3] - (viewportX * locationTransformRatio);
            this.brush[6] = this.brush[4] - (locationTransformRatio * size);
            this.brush[7] = this.brush[5] - (size * dragEventPosition);
            // clearCanvas was reset above and is extended by all four corners, so it is the
            // axis-aligned bounds of the rotated box.
            for (int i = 0; i < this.brush.length; i += 2) {
                this.clearCanvas.extend(this.brush[i], this.brush[i + 1]);
            }
            this.clearListener = false;
        }
    }

    /**
     * Recomputes brushVector from the owned links. dx and dy are the line's offset-minus-local
     * shift at point 0; each link adds neighbors into the shared list, and those neighbors are
     * then removed from the result.
     */
    public void refreshLinks(DimensionLine __position) {
        this.brushVector.clear();
        this.brushVector.addAll(this.brushStrokeEnabled);
        brushStroke.clear();
        double dx = __position.getOffsetX(0) - __position.getLocalX(0);
        double dy = __position.getOffsetY(0) - __position.getLocalY(0);
        for (Connectable nodeOrLink : this.brushVector) {
            nodeOrLink.collectNeighbors(this.brushVector, brushStroke, dx, dy);
        }
        this.brushVector.removeAll(brushStroke);
    }
}
