/*
 * Groups other furniture items into one unit that is also the parent canvas of those items, so
 * each child's offset is measured from the group's start point. Adding or removing a child refits
 * the group's bounds around its children and shifts the children so they stay where they were,
 * unless layout is deferred; the XML constructor and copyTo defer it until finishLayout runs.
 * Colour queries and edits go through a legend that is built lazily from the children's colour
 * slots, merged by label key, and dropped on every add or remove. Height changes rescale the
 * children about the group's top, and linked stairs are rescaled as one flight with an even step
 * height.
 */
package app.chart.shape;

import app.core.Geometry;
import app.core.NotifyingList;
import app.core.ObjectList;
import app.command.FurniturePlacementCommand;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.DimensionLine;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.XmlElement;
import lib.collections.CoordinateList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SymbolGroup extends Furniture implements Canvas2 {

    /**
     * One DimensionLine is held by the class and reused in drawLegend for the group outline and
     * for every child outline.
     */
    private final static DimensionLine LINE = new DimensionLine();
    /**
     * Cached legend; an empty list means it must be rebuilt, and addItem and removeItem empty it
     * so the next colour query picks up the changed children.
     */
    private final List<LegendEntry> legendEntries = new ArrayList<LegendEntry>();
    private final NotifyingList<Furniture> symbols;
    /**
     * While true, addItem and removeItem skip the bounds refit, so many children can be attached
     * without refitting after each one; finishLayout clears it.
     */
    private boolean layoutDeferred = false;

    /**
     * One colour slot of one child: the child and the slot index passed to its colour methods.
     */
    private static class SymbolRef {

        private final Furniture item;
        private final int index;

        private SymbolRef(final Furniture item, final int index) {
            this.item = item;
            this.index = index;
        }
    }

    /**
     * All colour slots that share one legend key; the key itself is kept as the note.
     */
    private static class LegendEntry {

        private final List<SymbolRef> refs = new ArrayList<SymbolRef>();
        private final String label;
        private final String note;

        private LegendEntry(final String label, final String note) {
            this.label = label;
            this.note = note;
        }

        /**
         * Averages each channel separately with integer division and drops any alpha bits, e.g.
         * 0xFF0000 and 0x0000FF give red 255/2 = 127 and blue 127, so 0x7F007F; with no slots it
         * returns 0.
         */
        private int getColor() {
            int redSum = 0, greenSum = 0, blueSum = 0;
            int count = 0;
            for (final SymbolRef ref : refs) {
                final int c = ref.item.getColor(ref.index);
                redSum += (c >> 16) & 0xFF;
                greenSum += (c >> 8) & 0xFF;
                blueSum += c & 0xFF;
                count++;
            }
            if (count == 0) {
                return 0;
            }
            return (((redSum / count) & 0xFF) << 16)
                    | (((greenSum / count) & 0xFF) << 8)
                    | ((blueSum / count) & 0xFF);
        }

        /**
         * Takes the first slot's palette; buildLegend only creates an entry together with its
         * first slot, so the list is not empty here.
         */
        private ColorPalette getPalette() {
            final SymbolRef ref = refs.get(0);
            return ref.item.getItem(ref.index);
        }

        /**
         * True when every slot returns the same ColorPalette instance, compared by identity rather
         * than equals; an entry with mixed palettes reports itself disabled through isEnabled.
         */
        private boolean isUniform() {
            ColorPalette current = null;
            for (final SymbolRef ref : refs) {
                final ColorPalette p = ref.item.getItem(ref.index);
                if (current != null && current != p) {
                    return false;
                }
                current = p;
            }
            return true;
        }

        /**
         * Slots the child reports as disabled keep their old colour.
         */
        private void applyColor(final int newColor) {
            for (final SymbolRef ref : refs) {
                if (ref.item.isEnabled(ref.index)) {
                    ref.item.setColor(ref.index, newColor);
                }
            }
        }
    }

    private SymbolGroup(int colorIndex, final Level level, final Canvas2 parent, final double x, final double y, final double angle) {
        super(colorIndex);
        // The children list must exist before setAngle on the line below, because this class's
        // setAngle walks the children.
        this.symbols = new NotifyingList<>(level.furniture);
        this.room = parent;
        this.offsetX3 = x;
        this.offsetY3 = y;
        this.setAngle(angle);
        // Registration with the parent comes last, once position and angle are set.
        parent.addItem(this);
    }

    /**
     * Starts at the first item's parent, offset and angle, takes a colour index from
     * IdGenerator.DEFAULT, and passes the item and this group to FurniturePlacementCommand.snapTo
     * before fitting the bounds around the children.
     */
    public SymbolGroup(final Furniture first, final Level level) {
        this(IdGenerator.DEFAULT.next(), level, first.room, first.offsetX3, first.offsetY3, first.getAngle());
        FurniturePlacementCommand.snapTo(first, this);
        this.updateGeometry();
        recalculateBounds(true);
    }

    /**
     * Missing lock attributes read as unlocked because only "1" sets them; layout stays deferred
     * so children read afterwards do not refit the bounds one by one.
     */
    public SymbolGroup(final Level level, final Canvas2 room, final Map<String, String> attrs, final IdGenerator ig) {
        this(XmlElement.parseId(attrs, ig), level, room, Geometry.parseDouble(attrs.get("x")), Geometry.parseDouble(attrs.get("y")), Geometry.parseDouble(attrs.get("angle")));
        setMoveLocked("1".equals(attrs.get("lockMove")));
        setRotateLocked("1".equals(attrs.get("lockRotate")));
        note = attrs.get("note");
        custName = attrs.get("custName");
        layoutDeferred = true;
    }

    /**
     * A label wins over the symbol name, and with neither the trimmed group alone is returned,
     * e.g. ("Desk ", "Top", null) gives "Desk: Top" and ("Desk ", null, "2") gives "Desk: 2".
     */
    public static String joinLabel(final String group, final String label, final String symbolName) {
        String ret = group != null ? group.trim() : null;
        if (label != null) {
            ret += ": " + label;
        } else if (symbolName != null) {
            ret += ": " + symbolName;
        }
        return ret;
    }

    /**
     * The TreeMap sorts entries by key, so the group indices used by getName, getColor and
     * setColor follow key order. Slots of different children with equal keys merge, e.g. two
     * single-slot chairs whose slot is "Seat" in group "Chair" both land under "Chair: Seat" as
     * one entry with two refs.
     */
    private void buildLegend() {
        if (!this.legendEntries.isEmpty()) {
            return;
        }
        final Map<String, LegendEntry> map = new TreeMap<String, LegendEntry>();
        for (final Furniture p : this.symbols) {
            final int count = p.getCount2();
            for (int ix = 0; ix < count; ix++) {
                final String group = p.getDisplayName(null, null);
                final String label = p.getName(ix);
                final String title = joinLabel(group, label, null);
                String key;
                if (count == 1) {
                    key = title;
                } else {
                    // Items with several slots fall back to the slot index only for an unlabelled
                    // slot, the same key CopyColorCommand pairs colours by.
                    key = joinLabel(group, label, String.valueOf(ix));
                }
                LegendEntry entry = map.get(key);
                if (entry == null) {
                    entry = new LegendEntry(title, key);
                    map.put(key, entry);
                }
                entry.refs.add(new SymbolRef(p, ix));
            }
        }
        this.legendEntries.addAll(map.values());
    }

    /**
     * Bounds are measured in the group's own frame: every child point is rotated by minus the
     * group angle about the group start before entering the box, so width and height are the
     * unrotated extent. Line items contribute their two handle positions and other items their
     * corner points.
     */
    private void recalculateBounds(final boolean updateGeometry) {
        super.invalidate();
        final BoundingBox box = new BoundingBox();
        double[] pnt = new double[2];
        final double startX = this.getStartX();
        final double startY = this.getStartY();

        for (final Furniture c : this.symbols) {
            if (c instanceof LineItem) {
                final LineItem x = (LineItem) c;
                pnt = x.getHandlePosition(0);
                Geometry.rotate(pnt, startX, startY, -getAngle());
                box.includeCoords(pnt);
                pnt = x.getHandlePosition(1);
                Geometry.rotate(pnt, startX, startY, -getAngle());
                box.includeCoords(pnt);
            } else {
                for (final ShapePlot.Anchor anchor : c.corners) {
                    final Vector3 vtx = anchor.getPoint();
                    pnt[0] = vtx.originX;
                    pnt[1] = vtx.originY;
                    Geometry.rotate(pnt, startX, startY, -this.getAngle());
                    box.includeCoords(pnt);
                }
            }
        }

        this.setWidth(box.getWidth());
        this.setHeight(box.getHeight());

        // The box centre is rotated back into the plan frame and becomes the new group start,
        // stored relative to the room.
        if (updateGeometry) {
            pnt[0] = box.getCenterX();
            pnt[1] = box.getCenterY();
            Geometry.rotate(pnt, startX, startY, this.getAngle());
            final double dx0 = this.offsetX3;
            final double dy0 = this.offsetY3;
            this.offsetX3 = pnt[0] - this.room.getStartX();
            this.offsetY3 = pnt[1] - this.room.getStartY();
            final double dx = this.offsetX3 - dx0;
            final double dy = this.offsetY3 - dy0;
            // Children are offset from the group start, so they move by the opposite amount, e.g.
            // if the start moves by dx = 10 a child at offset 5 goes to -5 and keeps its absolute
            // place.
            for (final Furniture c : this.symbols) {
                c.setPosition(c.offsetX3 - dx, c.offsetY3 - dy);
            }
        }
        this.updateGeometry();
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public void apply(final Plan plan, final Level level, final Viewport view, final CoordinateList coords) {
        // In coords, each child's own entries are preceded by a Double.MAX_VALUE entry.
        super.apply(plan, level, view, coords);
        for (final Furniture p : this.symbols) {
            coords.add(Double.MAX_VALUE);
            p.apply(plan, level, view, coords);
        }
    }

    @Override
    public double defaultBottom() {
        return 998;
    }

    @Override
    public double defaultTop() {
        return 999;
    }

    /**
     * Lowest bottom of any child; the default is used only when there are no children.
     */
    @Override
    public double getBottom() {
        if (this.symbols == null || this.symbols.isEmpty()) {
            return defaultBottom();
        }
        double res = Double.MAX_VALUE;
        for (final Furniture c : this.symbols) {
            final double value = c.getBottom();
            if (value < res) {
                res = value;
            }
        }
        return res;
    }

    /**
     * Highest top of any child, with the same empty-list fallback.
     */
    @Override
    public double getTop() {
        if (this.symbols == null || this.symbols.isEmpty()) {
            return defaultTop();
        }
        double res = -Double.MAX_VALUE;
        for (final Furniture c : this.symbols) {
            final double value = c.getTop();
            if (value > res) {
                res = value;
            }
        }
        return res;
    }

    @Override
    public void paintOver(final Level level, final Editable2.EditAction lastAction) {
        for (final Furniture p : this.symbols) {
            p.paintOver(level, lastAction);
        }
    }

    /**
     * The first child's returned list receives the points of every later child; with no children
     * an immutable empty list is returned.
     */
    @Override
    public List<double[]> getPoints() {
        List<double[]> ret = null;
        for (final Furniture c : this.symbols) {
            final List<double[]> subList = c.getPoints();
            if (ret == null) {
                ret = subList;
            } else {
                ret.addAll(subList);
            }
        }
        if (ret == null) {
            return java.util.Collections.emptyList();
        }
        return ret;
    }

    @Override
    public boolean hasCounterpart() {
        return false;
    }

    @Override
    public boolean hasSelectedLabel() {
        for (final Furniture p : this.symbols) {
            if (p.hasSelectedLabel()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasTag() {
        for (final Furniture p : this.symbols) {
            if (p.hasTag()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every point gets Double.MAX_VALUE as the result, with dist set to 0.
     */
    @Override
    public double hitTest(final double hitX, final double hitY, final double[] dist) {
        dist[0] = 0.0;
        return Double.MAX_VALUE;
    }

    /**
     * Each child consumes points from the front of what remains and reports how many it took, so
     * the children must be in the same order as in getPoints, e.g. children taking 4 and 2 points
     * make the second start at index 4 and the total 6.
     */
    @Override
    public int measurePoints(final List<double[]> points) {
        final int limit = points.size();
        int nextOffset = 0;
        for (final Furniture c : this.symbols) {
            nextOffset += c.measurePoints(points.subList(nextOffset, limit));
        }
        return nextOffset;
    }

    @Override
    public void redraw() {
    }

    @Override
    protected void drawShape(final RenderStyle renderStyle) {
    }

    /**
     * Child offsets are relative to the group start, so each is rotated about (0, 0) by the same
     * delta that is added to the child's own angle.
     */
    @Override
    public void setAngle(final double angle) {
        final double delta = angle - this.getAngle();
        super.setAngle(angle);

        final double[] pnt = new double[2];
        for (final Furniture c : this.symbols) {
            c.setAngle(c.getAngle() + delta);
            pnt[0] = c.offsetX3;
            pnt[1] = c.offsetY3;
            Geometry.rotate(pnt, 0.0, 0.0, delta);
            c.setPosition(pnt[0], pnt[1]);
        }
    }

    @Override
    public boolean isMultiColor() {
        return true;
    }

    /**
     * Counts legend entries, not children.
     */
    @Override
    public int getCount2() {
        buildLegend();
        return this.legendEntries.size();
    }

    @Override
    public String getName(final int groupIx) {
        buildLegend();
        return legendEntries.get(groupIx).label;
    }

    @Override
    public boolean isEnabled(final int groupIx) {
        buildLegend();
        return legendEntries.get(groupIx).isUniform();
    }

    public String getNote(final int groupIx) {
        buildLegend();
        return legendEntries.get(groupIx).note;
    }

    /**
     * Each child's x offset is negated and its rotation reset; the group's angle is then negated
     * through super.setAngle so the children are not turned a second time.
     */
    @Override
    public void resetRotation() {
        for (final Furniture c : this.symbols) {
            c.setPosition(-c.getOffsetX(), c.getOffsetY());
            c.resetRotation();
            c.updateGeometry();
        }
        super.setAngle(-this.getAngle());
    }

    /**
     * Must follow a deferred build: it clears the flag, updates each child's geometry and refits
     * width and height without moving the group start.
     */
    public void finishLayout() {
        layoutDeferred = false;
        for (final Furniture c : this.symbols) {
            c.updateGeometry();
        }
        recalculateBounds(false);
    }

    public boolean containsItem(final Furniture item) {
        return this.symbols.contains(item);
    }

    @Override
    public void clearSelection() {
        this.symbols.sync();
    }

    @Override
    public void setColor(final int groupIx, final int newColor) {
        buildLegend();
        legendEntries.get(groupIx).applyColor(newColor);
    }

    /**
     * With no children, or only flat ones, the result stays at -Double.MAX_VALUE. Example: a group
     * spanning 0 to 100 with a child spanning 50 to 100 and extent 20 gives 100 * 20 / 50 = 40.
     */
    @Override
    public double computeExtent() {
        final double ownSpan = this.getTop() - this.getBottom();
        double extent = -Double.MAX_VALUE;
        for (final Furniture c : this.symbols) {
            final double span = c.getTop() - c.getBottom();
            // Each child's extent is scaled by how tall the group is relative to the child, and
            // the largest value wins. A flat child has no height to scale by and is passed over.
            if (span == 0) {
                continue;
            }
            final double value = ownSpan * c.computeExtent() / span;
            if (value > extent) {
                extent = value;
            }
        }
        return extent;
    }

    /**
     * Invalidating the group also invalidates every child.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        XmlElement.invalidateAll(this.symbols);
    }

    @Override
    public void clearCache() {
        for (final Furniture c : this.symbols) {
            c.clearCache();
        }
    }

    /**
     * Children are updated before the list is emptied on a furniture delete.
     */
    @Override
    public void update(final Level level, final Editable2.EditAction lastAction) {
        for (final Furniture p : this.symbols) {
            p.update(level, lastAction);
        }
        if (lastAction == Editable2.EditAction.DELETE_FURNITURE) {
            this.symbols.clear();
        }
    }

    /**
     * The copy gets a fresh id from ig and starts at this group's offset with layout deferred;
     * children are copied with the copy as parent and their own offsets, so they keep their places
     * relative to the group. Measurement points are copied after all other children, in
     * MeasurementPoint.ORDER, and only then is the copy moved to (x, y) and its layout finished.
     */
    @Override
    public Furniture copyTo(final Level level, final Canvas2 parent, final double x, final double y, final IdGenerator ig) {
        final SymbolGroup copy = new SymbolGroup(ig.next(), level, parent, this.offsetX3, this.offsetY3, this.getAngle());
        copy.layoutDeferred = true;
        copy.note = this.note;
        copy.custName = this.custName;
        List<MeasurementPoint> deferred = null;
        for (final Furniture c : this.symbols) {
            if (c instanceof MeasurementPoint) {
                final MeasurementPoint measurementPoint = (MeasurementPoint) c;
                if (deferred == null) {
                    deferred = new ArrayList<MeasurementPoint>();
                }
                deferred.add(measurementPoint);
            } else {
                c.copyTo(level, copy, c.offsetX3, c.offsetY3, ig);
            }
        }
        if (deferred != null) {
            Collections.sort(deferred, MeasurementPoint.ORDER);
            for (final MeasurementPoint m : deferred) {
                m.copyTo(level, copy, m.offsetX3, m.offsetY3, ig);
            }
        }
        copy.setPosition(x, y);
        copy.finishLayout();
        return copy;
    }

    @Override
    public void setTag(final String tag) {
        for (final Furniture p : this.symbols) {
            p.setTag(tag);
        }
    }

    /**
     * The legend is cleared after the add so the next colour query rebuilds it with the new child.
     */
    @Override
    public void addItem(final Furniture item) {
        this.symbols.add(item);
        if (!layoutDeferred) {
            recalculateBounds(true);
        }
        this.legendEntries.clear();
    }

    @Override
    public void removeItem(final Furniture item) {
        this.symbols.remove(item);
        if (!layoutDeferred) {
            recalculateBounds(true);
        }
        this.legendEntries.clear();
    }

    /**
     * True only if every child says so, which includes an empty group.
     */
    @Override
    public boolean isEnabled2() {
        for (final Furniture p : this.symbols) {
            if (!p.isEnabled2()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public NotifyingList<Furniture> getLayers() {
        return this.symbols;
    }

    @Override
    public int getColor(final int groupIx) {
        buildLegend();
        return legendEntries.get(groupIx).getColor();
    }

    /**
     * Absolute start is the room's start plus the group offset; children measure their offsets
     * from here.
     */
    @Override
    public double getStartX() {
        return this.room.getStartX() + this.offsetX3;
    }

    @Override
    public double getStartY() {
        return this.room.getStartY() + this.offsetY3;
    }

    /**
     * Reports the room's height, not a height of the group's own.
     */
    @Override
    public double getHeight() {
        return this.room.getHeight();
    }

    @Override
    public Level getDocument() {
        return this.room.getDocument();
    }

    @Override
    public ColorPalette getItem(final int groupIx) {
        buildLegend();
        return legendEntries.get(groupIx).getPalette();
    }

    /**
     * Returns the shared title, "..." as soon as two children differ, or null for an empty group.
     */
    @Override
    public String getTitle() {
        boolean first = true;
        String firstTitle = null;
        for (final Furniture p : this.symbols) {
            if (first) {
                firstTitle = p.getTitle();
                first = false;
            } else if (!Geometry.sameText(firstTitle, p.getTitle())) {
                return "...";
            }
        }
        return firstTitle;
    }

    public int getSymbolCount() {
        return this.symbols.size();
    }

    /**
     * Draws the group outline with the configured stroke in colour 0, then each child's outline
     * widened by six units scaled by the view, filled with a fixed colour and stroked in colour 0.
     */
    public void drawLegend(final app.render.Canvas2 target, final Viewport view) {
        target.setStroke(1.0f, false, 10.0f, 10.0f);
        target.setColor(0);
        final DimensionLine dimensionLine = LINE;
        dimensionLine.outlineItem(target, this, 0.0);
        dimensionLine.strokePath(target);
        for (final Furniture c : this.symbols) {
            final DimensionLine line = SymbolGroup.LINE;
            line.outlineItem(target, c, view.scaleLength(6.0));
            target.setColor(-2141324173);
            line.fillPath(target);
            target.setColor(0);
            line.strokePath(target);
        }
    }

    /**
     * Rescales every child's heights linearly about the group top so the group spans
     * desiredHeight, with factor = desiredHeight / (top - bottom); e.g. top 100, bottom 0 and
     * desiredHeight 50 give factor 0.5, and a child bottom at 40 becomes 100 - 0.5 * 60 = 70.
     */
    @Override
    public void setBottomOffset(final double desiredHeight) {
        final double originalTop = this.getTop();
        final double factor = desiredHeight / (originalTop - this.getBottom());
        final Map<Stairs, List<Stairs>> stairsBuckets = new IdentityHashMap<Stairs, List<Stairs>>();
        for (final Furniture c : this.symbols) {

            // Stairs linked to a previous or next flight are collected instead of scaled; the
            // identity map sends each flight to its chain's shared bucket, merging two buckets
            // when a link joins them, and linked neighbours are put into the bucket even if they
            // are not children here.
            if (c instanceof Stairs) {
                final Stairs st = (Stairs) c;
                if (st.prevStairs != null || st.nextStairs != null) {
                    List<Stairs> subGroup = stairsBuckets.get(st);
                    if (subGroup == null) {
                        subGroup = new ArrayList<Stairs>();
                        subGroup.add(st);
                        stairsBuckets.put(st, subGroup);
                    }
                    if (st.prevStairs != null) {
                        final List<Stairs> prevBucket = stairsBuckets.get(st.prevStairs);
                        if (prevBucket == null) {
                            subGroup.add(st.prevStairs);
                        } else if (prevBucket != subGroup) {
                            subGroup.addAll(prevBucket);
                            for (final Stairs s : prevBucket) {
                                stairsBuckets.put(s, subGroup);
                            }
                        }
                        stairsBuckets.put(st.prevStairs, subGroup);
                    }
                    if (st.nextStairs != null) {
                        final List<Stairs> nextBucket = stairsBuckets.get(st.nextStairs);
                        if (nextBucket == null) {
                            subGroup.add(st.nextStairs);
                        } else if (nextBucket != subGroup) {
                            subGroup.addAll(nextBucket);
                            for (final Stairs s : nextBucket) {
                                stairsBuckets.put(s, subGroup);
                            }
                        }
                        stairsBuckets.put(st.nextStairs, subGroup);
                    }
                    continue;
                }
            }
            c.setTop(originalTop - factor * (originalTop - c.getTop()));
            c.setBottom(originalTop - factor * (originalTop - c.getBottom()));
        }
        // Many map entries point to the same bucket, so the HashSet leaves one copy of each. The
        // chain's scaled span is divided evenly over all its steps and the flights are stacked
        // upward in ObjectList.BY_DISTANCE order, e.g. a scaled span of 0 to 60 with flights of 4
        // and 2 steps gives step 10, so the flights run 0 to 40 and 40 to 60.
        for (final List<Stairs> bucket : new HashSet<List<Stairs>>(stairsBuckets.values())) {
            double groupTop = -Double.MAX_VALUE;
            double groupBottom = Double.MAX_VALUE;
            int totalSteps = 0;
            for (final Stairs c : bucket) {
                if (c.getTop() > groupTop) {
                    groupTop = c.getTop();
                }
                if (c.getBottom() < groupBottom) {
                    groupBottom = c.getBottom();
                }
                totalSteps += c.countAllSteps();
            }
            groupTop = originalTop - factor * (originalTop - groupTop);
            groupBottom = originalTop - factor * (originalTop - groupBottom);
            final double stepHeight = (groupTop - groupBottom) / totalSteps;
            double currentBottom = groupBottom;
            Collections.sort(bucket, ObjectList.BY_DISTANCE);
            for (final Stairs c : bucket) {
                c.setBottom(currentBottom);
                currentBottom += c.countAllSteps() * stepHeight;
                c.setTop(currentBottom);
            }
        }
    }

    /**
     * Moves every child by the same amount, so heights are kept and only the group top changes.
     */
    @Override
    public void setTop(final double value) {
        final double dtop = value - this.getTop();
        for (final Furniture c : this.symbols) {
            c.setTop(c.getTop() + dtop);
            c.setBottom(c.getBottom() + dtop);
        }
    }

    @Override
    public String getShapeName() {
        return "symbolgroup";
    }

    /**
     * Writes the attributes that the XML constructor reads back; lock flags are "1" or empty.
     */
    @Override
    public void readAttributes(final Map<String, String> attrs) {
        attrs.put("name", getShapeName());
        attrs.put("angle", Double.toString(this.getAngle()));
        attrs.put("x", Geometry.formatDouble(this.offsetX3));
        attrs.put("y", Geometry.formatDouble(this.offsetY3));
        attrs.put("lockMove", this.isMoveLocked() ? "1" : "");
        attrs.put("lockRotate", this.isRotateLocked() ? "1" : "");
        attrs.put("note", this.note);
        attrs.put("custName", this.custName);
    }

    /**
     * Children are written under the "symbols" element.
     */
    @Override
    public void readChildren(final Map<String, Collection<? extends XmlElement>> p) {
        p.put("symbols", this.symbols);
    }

    public void placeAll(final Level level) {
        // Iterates over a copy so that the loop does not depend on whether placeAt changes the
        // group's list.
        for (final Furniture symbol : new ArrayList<Furniture>(this.symbols)) {
            FurniturePlacementCommand.placeAt(symbol, level);
        }
    }
}
