/*
 * Builds and caches the dimension lines drawn around one level's rooms, and serves the plan-wide
 * dimension settings (font size, ignoring structure, walls-only mode) to the editing UI.
 * getDimensionLines unions the room bounds and feeds either wall edges or the bare bounds into one
 * horizontal and one vertical DimensionSweep. Each sweep then emits a line on both of its sides
 * into children, which stays cached until clear empties it. The setters for these settings write
 * to the owning plan and clear the wallManager of every level.
 */
package app.floorplan.edge;

import app.command.Settings2;
import app.command.Tool;
import app.command.VisibilityTool;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.RenderDefaults;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.logic.houseplancreator.R;

public final class DimensionLayer extends BaseHandler implements Renderable, DimTextSettings, VisibilityTool.Home, IntProperty {
    /**
     * The cache of built lines; while empty, getDimensionLines tries to build it again.
     */
    private final List<DimensionLine> children;
    /**
     * Union of the boxes that room.resolve returns; altBounds instead takes path bounds for every
     * room except balconies.
     */
    private final BoundingBox bounds;
    private final BoundingBox altBounds;
    private final Level owner;

    DimensionLayer(Level level) {
        children = new ArrayList<>(4);
        bounds = new BoundingBox();
        altBounds = new BoundingBox();
        owner = level;
    }


    @Override
    public void apply(Plan plan, Level level, Viewport viewport, lib.collections.CoordinateList coordinateList) {
        // Double.MAX_VALUE separates consecutive lines in the shared list; none goes before the
        // first line or after the last. Only already cached lines are written, so nothing is built
        // here.
        boolean first = true;
        for (DimensionLine line : children) {
            if (!first) {
                coordinateList.add(Double.MAX_VALUE);
            }
            first = false;
            line.apply(plan, level, viewport, coordinateList);
        }
    }

    @Override
    public void applyFontSize(int index, Settings2 settings2) {
        // The index must be valid for the FONT_SIZE table, or the array access throws.
        int size = DimOption.FONT_SIZE.values[index];
        // The size is shared by the whole plan, so the managers of all levels are cleared, but
        // only when the size really changes.
        if (owner.plan.dimFontSize != size) {
            for (Level level : owner.plan.getLevels()) {
                level.wallManager.clear();
            }
        }
        owner.plan.dimFontSize = size;
        settings2.putInt("defDimText", size);
    }

    @Override
    public void setStructureShown(boolean shown, Settings2 settings2) {
        owner.plan.dimIgnoreStructure = shown;
        for (Level level : owner.plan.getLevels()) {
            level.wallManager.clear();
        }
        settings2.putInt("defLevelDimIgnoreStructure", shown ? 1 : 0);
    }

    @Override
    public int getSize() {
        return -1;
    }

    @Override
    public boolean isSpacesShown() {
        return owner.plan.dimOnlyWalls;
    }

    @Override
    public boolean isStructureShown() {
        return owner.plan.dimIgnoreStructure;
    }

    @Override
    public int getFontSizeIndex() {
        // setValue accepts any integer, so the stored size need not be one of the table values
        // that this lookup searches.
        return Geometry.indexOf(DimOption.FONT_SIZE.values, owner.plan.dimFontSize);
    }

    @Override
    public boolean isLocked(int i) {
        return false;
    }

    @Override
    public boolean isDoorsShown() {
        return false;
    }


    /**
     * Hands the box to computeArrowhead on each cached line; with an empty cache nothing happens.
     */
    public void applyTo(BoundingBox boundingBox) {
        for (DimensionLine line : children) {
            line.computeArrowhead(boundingBox);
        }
    }

    @Override
    public void setDoorsShown(boolean b, Settings2 settings2) {

    }

    public void clear() {
        children.clear();
    }

    @Override
    public Plan.LengthUnit getStatus(int i) {
        return null;
    }

    @Override
    public int getValue() {
        return owner.plan.dimFontSize;
    }

    @Override
    public int getCount() {
        return 0;
    }

    public List<DimensionLine> getDimensionLines() {
        if (!this.children.isEmpty()) {
            return this.children;
        }
        // Both boxes are reused across rebuilds, so they must be reset before rooms are added
        // again.
        this.bounds.reset();
        this.altBounds.reset();
        for (Room room : owner.rooms) {
            final BoundingBox roomBounds = room.resolve(this.owner.plan, this.owner);
            this.bounds.includeBox(roomBounds);
            // A balcony adds its resolved box to both unions; any other room adds its path bounds
            // to altBounds.
            this.altBounds.includeBox(room.isBalcony() ? roomBounds : room.getPathBounds());
        }
        // With no room bounds the empty list is returned and stays empty, so the next call tries
        // again.
        if (this.bounds.isEmpty()) {
            return this.children;
        }
        // The border setting chooses which box defines the sweep axes: altBounds when the border
        // is shown, otherwise the plain room bounds.
        final BoundingBox referenceBox = RenderDefaults.showBorder ? this.altBounds : this.bounds;
        // The horizontal axis runs along the box's minY edge from minX to maxX, and the vertical
        // axis runs along its minX edge from minY to maxY.
        final DimensionSweep horizontalSweep = new DimensionSweep(referenceBox.getMinX(), referenceBox.getMinY(), referenceBox.getMinX() + referenceBox.getWidth(), referenceBox.getMinY());
        final DimensionSweep verticalSweep = new DimensionSweep(referenceBox.getMinX(), referenceBox.getMinY(), referenceBox.getMinX(), referenceBox.getMinY() + referenceBox.getHeight());
        // When structure is ignored, no walls are added; the plain bounds become a single segment
        // per sweep only when the border is shown, and otherwise the sweeps stay empty and their
        // lines get no ticks.
        if (this.owner.plan.dimIgnoreStructure) {
            if (RenderDefaults.showBorder) {
                horizontalSweep.addSegment(this.bounds.getMinX(), this.bounds.getMinY(), this.bounds.getMinX() + this.bounds.getWidth(), this.bounds.getMinY());
                verticalSweep.addSegment(this.bounds.getMinX(), this.bounds.getMinY(), this.bounds.getMinX(), this.bounds.getMinY() + this.bounds.getHeight());
            }
        }
        else {
            for (final Edge edge : this.owner.getRoomWalls()) {
                // Zero-length and short edges are skipped, as are edges flagged to ignore
                // dimensions.
                if (!edge.isZeroLength() && !edge.isShort()) {
                    if (edge.isIgnoringDimensions()) {
                        continue;
                    }
                    horizontalSweep.addEdge(edge, this.owner);
                    verticalSweep.addEdge(edge, this.owner);
                }
            }
        }
        // Example: a font size of 11 gives a gap of 9.9 between the geometry and the line, and a
        // shift of 22.
        final int fontSize = this.owner.plan.dimFontSize;
        final double dimGap = fontSize * 0.9;
        final double offset = fontSize * 2;
        // The four calls place lines below minY, above maxY, left of minX and right of minX plus
        // width of altBounds, each the gap away. The side sign makes each line tick only the
        // points that are visible from its own side.
        horizontalSweep.emit(1.0, this.children, 0.0, -offset, 0.0, this.altBounds.getMinY() - referenceBox.getMinY() - dimGap, fontSize, this.owner.plan.dimOnlyWalls);
        horizontalSweep.emit(-1.0, this.children, 0.0, offset, 0.0, this.altBounds.getMinY() - referenceBox.getMinY() + this.altBounds.getHeight() + dimGap, fontSize, this.owner.plan.dimOnlyWalls);
        verticalSweep.emit(-1.0, this.children, -offset, 0.0, this.altBounds.getMinX() - referenceBox.getMinX() - dimGap, 0.0, fontSize, this.owner.plan.dimOnlyWalls);
        verticalSweep.emit(1.0, this.children, offset, 0.0, this.altBounds.getMinX() - referenceBox.getMinX() + this.altBounds.getWidth() + dimGap, 0.0, fontSize, this.owner.plan.dimOnlyWalls);
        return this.children;
    }

    @Override
    public int getHeightLabelRes() {
        return R.string.property_custom_setHeight;
    }

    @Override
    public String[] getFontSizeLabels() {
        return DimOption.FONT_SIZE.getLabels();
    }

    @Override
    public boolean isCompatibleWith(Editable2 editable) {
        return editable == this;
    }

    @Override
    public Renderable.Target createTarget(Plan plan, Settings2 settings2, int mode) {
        return null;
    }

    @Override
    public boolean isEnabled2() {
        return true;
    }

    @Override
    public PlanHit getPaint() {
        return null;
    }

    @Override
    public double getProgress(int i) {
        return 0;
    }

    @Override
    public void setValue(int i) {
        if (this.owner.plan.dimFontSize != i) {
            for (Level level : owner.plan.getLevels()) {
                level.wallManager.clear();
            }
        }
        owner.plan.dimFontSize = i;
    }

    @Override
    public void setSpacesShown(boolean b, Settings2 settings) {
        owner.plan.dimOnlyWalls = b;
        for (Level level : owner.plan.getLevels()) {
            level.wallManager.clear();
        }
        settings.putInt("defLevelDimOnlyWalls", b ? 1 : 0);
    }

    @Override
    public Renderable.Status getState(int i) {
        return null;
    }

    @Override
    public Tool findMatch(Renderable renderable, int i) {
        return null;
    }


    /**
     * Projects segment endpoints onto one axis, given by an origin and a span, and keeps each
     * point's signed distance from that axis. The endpoints are sorted along the axis and walked
     * in order to decide which positions get a tick on a DimensionLine.
     */
    private static final class DimensionSweep {
        /**
         * Sorts by position; at equal positions, opening endpoints come before closing ones, so a
         * segment that starts where another ends is added before the other is removed.
         */
        private static final Comparator<SweepPoint> ANGLE_ORDER;
        List<SweepPoint> segments;
        private final double originX;
        private final double originY;
        private final double spanX;
        private final double spanY;
        /**
         * This is the squared length, which turns the dot product straight into the fraction t. A
         * zero-length axis makes it zero, and the points it then yields are dropped if
         * Geometry.isValid rejects their position.
         */
        private final double length;
        /**
         * Reset whenever segments are added, so the next placeDimensions sorts again; the two
         * emits per sweep share one sort.
         */
        private boolean sorted;

        DimensionSweep(final double startX, final double startY, final double endX, final double endY) {
            this.segments = new ArrayList<>();
            this.originX = startX;
            this.originY = startY;
            this.spanX = endX - startX;
            this.spanY = endY - startY;
            this.length = Geometry.lengthSquared(this.spanX, this.spanY);
        }

        /**
         * True when one active segment starts within 0.05 of a and its partner endpoint lies
         * within 0.05 of b, meaning a single segment joins the two positions.
         */
        private boolean hasNearbyPoint(final Set<SweepPoint> active, final double a, final double b) {
            for (final SweepPoint sp : active) {
                if (Math.abs(sp.position - a) <= 0.05 && Math.abs(sp.next.position - b) <= 0.05) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Walks the sorted endpoints while keeping the set of open segments. An endpoint gets a
         * tick when no open segment lies further toward the chosen side at its position, and when
         * it is at least 0.05 past the last accepted point.
         */
        private void placeDimensions(final double side, final DimensionLine dimensionLine, final double smallShiftX, final double smallShiftY, final boolean onlyOuter) {
            if (!this.sorted) {
                Collections.sort(this.segments, DimensionSweep.ANGLE_ORDER);
                this.sorted = true;
            }
            final Set<SweepPoint> activeSegments = new HashSet<>();
            SweepPoint leader = null;
            SweepPoint subrange = null;
            for (int i = 0; i < this.segments.size(); ++i) {
                final SweepPoint segment = this.segments.get(i);
                final double candidate = side * segment.offset;
                boolean blocked = false;
                for (final SweepPoint active : activeSegments) {
                    // Example with side 1 on a horizontal axis: offsets grow as y shrinks, so an
                    // open segment with lower y at this position hides the point.
                    blocked = (active.offsetAt(segment.position) * side - candidate > 1.0E-9);
                    if (blocked) {
                        break;
                    }
                }
                // Points closer than 0.05 merge: with one tick at 3.00, a point at 3.03 adds no
                // tick.
                if (!blocked && (leader == null || segment.position - leader.position >= 0.05)) {
                    // In outer-only mode, a point that no single open segment joins to the
                    // previous accepted point is held back. It is written, marked with
                    // brushOpacity(false), only if a later point gets a tick or the walk ends, and
                    // a newer held point replaces it.
                    if (onlyOuter && leader != null && !this.hasNearbyPoint(activeSegments, leader.position, segment.position)) {
                        subrange = segment;
                    }
                    else {
                        if (subrange != null) {
                            dimensionLine.getOrAddSegment(subrange.baseX + smallShiftX, subrange.baseY + smallShiftY).brushOpacity(false);
                        }
                        dimensionLine.getOrAddSegment(segment.baseX + smallShiftX, segment.baseY + smallShiftY);
                        subrange = null;
                    }
                    leader = segment;
                }
                // An opening endpoint adds its segment to the set; a closing endpoint removes its
                // partner, which is the element that was stored in the set.
                if (segment.isBeforeNext()) {
                    activeSegments.add(segment);
                }
                else {
                    activeSegments.remove(segment.next);
                }
            }
            if (subrange != null) {
                dimensionLine.getOrAddSegment(subrange.baseX + smallShiftX, subrange.baseY + smallShiftY).brushOpacity(false);
            }
        }

        // Projects the point onto the sweep axis, keeping its signed offset from the axis.
        private SweepPoint projectPoint(final double x, final double y, final boolean exterior) {
            final double dot = (x - this.originX) * this.spanX + (y - this.originY) * this.spanY;
            final double t = dot / this.length;
            // Example: origin (0,0), span (10,0) and point (4,3) give a dot product of 40, t 0.4,
            // base (4,0) and offset -30; on a horizontal axis, a larger y means a more negative
            // offset.
            return new SweepPoint(this.originX, this.originY, t * this.spanX, t * this.spanY, (this.originY - y) * this.spanX - (this.originX - x) * this.spanY, exterior);
        }

        private SweepPoint projectJoint(final Joint joint) {
            return this.projectPoint(joint.posX, joint.posY, true);
        }

        void addSegment(final double startX, final double startY, final double endX, final double endY) {
            final SweepPoint left = this.projectPoint(startX, startY, true);
            if (!Geometry.isValid(left.position)) {
                return;
            }
            final SweepPoint right = this.projectPoint(endX, endY, true);
            if (!Geometry.isValid(right.position)) {
                return;
            }
            // Two ends that project to the same position, such as a wall at right angles to the
            // axis, form no segment.
            if (Geometry.isValid(left.position) && Geometry.isValid(right.position) && !Geometry.isZero(left.position - right.position)) {
                // The ends are linked both ways so that either end can reach the other, and each
                // end gets the slope it needs for offsetAt.
                left.linkTo(right);
                right.linkTo(left);
                this.segments.add(left);
                this.segments.add(right);
                this.sorted = false;
            }
        }

        void addEdge(final Edge edge, final Level ref) {
            final SweepPoint left = this.projectJoint(edge.start);
            if (!Geometry.isValid(left.position)) {
                return;
            }
            final SweepPoint right = this.projectJoint(edge.end);
            if (!Geometry.isValid(right.position)) {
                return;
            }
            if (!Geometry.isZero(left.position - right.position)) {
                left.linkTo(right);
                right.linkTo(left);
                this.segments.add(left);
                this.segments.add(right);
                this.sorted = false;
            }
        }

        void emit(final double side, final List<DimensionLine> target, final double shiftX, final double shiftY, final double baseX, final double baseY, final int major, final boolean preferOuter) {
            // The line is the sweep axis moved by (baseX, baseY); the shift and the font size are
            // handed to the DimensionLine unchanged.
            final DimensionLine dimensionLine = new DimensionLine(this.originX + baseX, this.originY + baseY, this.originX + this.spanX + baseX, this.originY + this.spanY + baseY, shiftX, shiftY, major);
            // The same base offset moves every tick, so the ticks lie on the moved line.
            this.placeDimensions(side, dimensionLine, baseX, baseY, preferOuter);
            target.add(dimensionLine);
        }

        static {
            ANGLE_ORDER = new Comparator<SweepPoint>() {
                @Override
                public int compare(final SweepPoint left, final SweepPoint right) {
                    if (left.position < right.position) {
                        return -1;
                    }
                    if (left.position > right.position) {
                        return 1;
                    }
                    if (left.isBeforeNext()) {
                        return right.isBeforeNext() ? 0 : -1;
                    }
                    return right.isBeforeNext() ? 1 : 0;
                }
            };
        }

        private static final class SweepPoint {
            final double position;
            final double offset;
            final double baseX;
            final double baseY;
            final boolean vertical;
            SweepPoint next;
            private double slope;

            public SweepPoint(final double originX, final double originY, final double dx, final double dy, final double offset, final boolean vertical) {
                // For an axis-aligned step, the signed component is returned, so a point before
                // the origin gets a negative position; other steps get their unsigned length.
                this.position = this.magnitude(dx, dy);
                this.baseX = originX + dx;
                this.baseY = originY + dy;
                this.offset = offset;
                this.vertical = vertical;
            }

            private double magnitude(final double dx, final double dy) {
                if (Geometry.isZero(dx)) {
                    return dy;
                }
                if (Geometry.isZero(dy)) {
                    return dx;
                }
                return Math.sqrt(dx * dx + dy * dy);
            }

            double offsetAt(final double position) {
                // Linear interpolation along the segment: an offset of 0 at position 2 and a
                // partner offset of 10 at position 4 give a slope of 5 and an offset of 5 at
                // position 3.
                return this.offset + (position - this.position) * this.slope;
            }

            boolean isBeforeNext() {
                // True for the lower-position end, the one that opens the segment during the
                // sweep.
                return this.position < this.next.position;
            }

            void linkTo(final SweepPoint next) {
                this.next = next;
                // The divisor is non-zero because both callers link only ends whose positions fail
                // Geometry.isZero.
                this.slope = (next.offset - this.offset) / (next.position - this.position);
            }
        }
    }
}
