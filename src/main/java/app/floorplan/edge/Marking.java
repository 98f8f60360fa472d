/*
 * Stores a floor-plan marking as fixed-point polygon paths in one flat long list, and builds,
 * clips, transforms, renders and serializes those paths. Clipper unions or clips the polygon
 * trees, appendPath flattens the result tree into coords, and getPath rebuilds a tree from coords
 * that is cached until invalidate. When the EdgeSource transform is closed, stored points are
 * relative to its start point: appendPath subtracts that start and getPath and transformCoords add
 * it back. The static span helpers reduce markings to sorted x-ranges per subId and color, merging
 * ranges within one marking and splitting them across markings.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.export.dxf.PathCommand;
import app.render.Canvas2;
import de.lighti.clipper.Clipper;
import floats.FloatList;
import lib.collections.LongList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Marking extends XmlElement {
    public final int subId;
    public final int color;
    // Encoded as a point count followed by that many fixed-point x,y pairs;
    // -1 and -2 open and close a level of child paths
    public final LongList coords = new LongList();
    /**
     * An x-range of one marking path; instances compare by low only, so sorting orders spans by
     * their left end.
     */
    public static class Span implements Comparable<Span> {
        public final int subId;
        public final int color;
        public final double low;
        /**
         * Not final because mergeAdjacent widens and splitOverlaps shortens an existing span in
         * place.
         */
        public double high;
        private Span(int subId, int color, double low, double high) {
            this.subId = subId;
            this.color = color;
            this.low = low;
            this.high = high;
        }

        /**
         * Bounds are inclusive, so touching spans such as [0,5] and [5,9] count as overlapping,
         * but only when both carry the same subId.
         */
        private boolean overlaps(Span other) {
            if (other.low > high || other.high < low) {
                return false;
            }
            return subId == other.subId;
        }

        @Override
        public int compareTo(Span s) {
            return Double.compare(low, s.low);
        }
    }
    /**
     * Supplies the start point that stored coords are relative to when it is closed; getPath,
     * appendPath and transformCoords all read it.
     */
    private EdgeSource transform;


    /**
     * Copies src with a new id, shifting every point by the offset; a -1 or -2 marker read as size
     * runs no point loop and is copied unchanged.
     */
    public Marking(Marking src, EdgeSource transform, double offX, double offY, IdGenerator idGen) {
        super(idGen.next());
        this.transform = transform;
        subId = src.subId;
        color = src.color;

        if (offX != 0 || offY != 0) {
            long fixedOffsetX = PolygonUtils.toFixed(offX);
            long fixedOffsetY = PolygonUtils.toFixed(offY);
            for (int i = 0; i < src.coords.size(); ) {
                long size = src.coords.get(i++);
                coords.add(size);
                for (int j = 0; j < size; j++) {
                    coords.add(src.coords.get(i++) + fixedOffsetX);
                    coords.add(src.coords.get(i++) + fixedOffsetY);
                }
            }
        }
        else {
            coords.addAll(src.coords);
        }
    }

    /**
     * Unions the given paths with NON_ZERO fill so overlapping input becomes one polygon tree,
     * then flattens it into coords relative to the transform start; the shared Clipper is cleared
     * first so earlier paths do not leak in.
     */
    public Marking(de.lighti.clipper.Paths path, int color, Clipper areaOps, EdgeSource transform, int subId) {
        super(IdGenerator.DEFAULT.next());
        this.transform = transform;
        this.subId = subId;
        this.color = color;
        areaOps.clear();
        areaOps.addPaths(path, Clipper.PolyType.SUBJECT, true);
        de.lighti.clipper.PolyTree result = new de.lighti.clipper.PolyTree();
        areaOps.execute(Clipper.ClipType.UNION, result,
                Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        // An empty union leaves coords empty, which isEmpty reports as empty.
        if (result.getContour().isEmpty() && result.getChildCount() == 0) {
            return;
        }
        appendPath(result,
                transform.isClosed() ? PolygonUtils.toFixed(transform.getStartX()) : 0,
                transform.isClosed() ? PolygonUtils.toFixed(transform.getStartY()) : 0);
    }


    /**
     * Writes the node's point count and points, then wraps its children between -1 and -2
     * recursively. A Clipper PolyTree root has no contour, so output from a root starts with a 0
     * count that getPath and computeSpans skip.
     */
    private void appendPath(de.lighti.clipper.PolyNode pn, long fixedOffsetX, long fixedOffsetY) {
        List<de.lighti.clipper.Point.LongPoint> points = pn.getContour();
        coords.add(points.size());
        for (int i = 0; i < points.size(); i++) {
            de.lighti.clipper.Point.LongPoint pt = points.get(i);
            coords.add(pt.getX() - fixedOffsetX);
            coords.add(pt.getY() - fixedOffsetY);
        }
        if (pn.getChildCount() > 0) {
            coords.add(-1);
            for (de.lighti.clipper.PolyNode child : pn.getChilds()) {
                appendPath(child, fixedOffsetX, fixedOffsetY);
            }
            coords.add(-2);
        }
    }

    /**
     * Leaves transform unset, so setTransform has to be called before getPath, applyClip or
     * transformCoords read it.
     */
    public Marking(String colorStr, String coordsStr, int subId) {
        super(-1);
        this.subId = subId;
        this.color = Geometry.parseColor(colorStr, -1);
        parseCoords(coordsStr);
    }

    /**
     * Coords are read only when the version attribute is "3", the value readAttributes writes;
     * otherwise the marking starts with no points.
     */
    public Marking(Map<String, String> attr, IdGenerator idGen, EdgeSource transform) {
        super(parseId(attr, idGen));
        this.transform = transform;
        this.subId = Geometry.parseInt(attr.get("subid"));
        this.color = Geometry.parseColor(attr.get("color"), -1);
        if ("3".equals(attr.get("v"))) {
            parseCoords(attr.get("s"));
        }
    }

    /**
     * Reads coords as x,y pairs. For (0,0),(5,5),(20,3) the second point is dropped because both
     * differences are at most 10 from the last kept point, and the third is kept since |20-0| >
     * 10.
     */
    public static de.lighti.clipper.Path toPath(FloatList coords) {
        de.lighti.clipper.Path result = new de.lighti.clipper.Path();
        double lastX = 0;
        double lastY = 0;
        double x, y;
        int offset = 0;
        while (offset < coords.size()) {
            x = coords.get(offset++);
            y = coords.get(offset++);
            // Always keep the first point, then skip points within 10 units of the last kept one
            if (offset == 2 || Math.abs(lastX - x) > 10 || Math.abs(lastY - y) > 10) {
                result.add(PolygonUtils.toPoint(x, y));
                lastX = x;
                lastY = y;
            }
        }
        return result;
    }

    /**
     * Flattens a polygon tree depth-first into result, leaving out nodes with no contour such as a
     * tree root; a null node returns result unchanged.
     */
    public static de.lighti.clipper.Paths collectPoints(de.lighti.clipper.PolyNode pn, de.lighti.clipper.Paths result) {
        if (pn == null) return result;
        if (!pn.getContour().isEmpty()) {
            result.add(pn.getContour());
        }
        for (de.lighti.clipper.PolyNode child : pn.getChilds()) {
            collectPoints(child, result);
        }
        return result;
    }


    /**
     * Collects one [min x, max x] span per path that sits at the same nesting depth as the first
     * path with points; y values are skipped. The spans are sorted and then merged, so overlapping
     * pieces of one marking become one span.
     */
    private List<Span> computeSpans() {
        List<Span> ranges = new ArrayList<>();
        int idx = 0;
        int depth = 0;
        int mainDepth = -1;
        while (idx < coords.size()) {
            long pointCount = coords.get(idx++);
            if (pointCount == -1) {
                depth++;
            }
            else if (pointCount == -2) {
                depth--;
            }
            else if (pointCount == 0) {
                // nothing
            }
            else {
                if ((mainDepth == -1) || (depth == mainDepth)) {
                    double lx = Double.MAX_VALUE;
                    double hx = -Double.MAX_VALUE;
                    for (int i = 0; i < pointCount; ++i) {
                        double x = PolygonUtils.fromFixed(coords.get(idx++));
                        idx++;
                        if (x < lx) lx = x;
                        if (x > hx) hx = x;
                    }

                    ranges.add(new Span(subId, color, lx, hx));
                    // Fixing mainDepth here means later holes or islands at another depth never
                    // add spans.
                    mainDepth = depth;
                }
                else {
                    // If this path is on another level than the first one - skip it completely
                    idx += (2 * pointCount);
                }
            }
        }
        Collections.sort(ranges);
        return mergeAdjacent(ranges);
    }

    /**
     * Returns copies with zero offset and fresh ids from the default generator; a null list yields
     * null rather than an empty list.
     */
    public static List<Marking> filterBySubId(List<Marking> markings, int subId) {
        if (markings == null) return null;

        List<Marking> result = new ArrayList<>(markings.size());
        for (Marking marking : markings) {
            if (marking.subId == subId) {
                result.add(new Marking(marking, marking.transform, 0.0, 0.0, IdGenerator.DEFAULT));
            }
        }
        return result;
    }

    /**
     * Joins the merged spans of each marking, re-sorts them by low end and splits overlaps between
     * different markings.
     */
    public static List<Span> mergedSpans(List<Marking> markings) {
        List<Span> result = new ArrayList<>();
        for (Marking marking : markings) {
            result.addAll(marking.computeSpans());
        }
        Collections.sort(result);
        return splitOverlaps(result);
    }

    /**
     * Null and empty lists count alike. The lists must have the same size and every marking of the
     * first needs a same-colored marking with identical coords in the second; subId is not
     * compared.
     */
    public static boolean areEquivalent(List<Marking> markings1, List<Marking> markings2) {
        boolean empty1 = (markings1 == null || markings1.isEmpty());
        boolean empty2 = (markings2 == null || markings2.isEmpty());
        if (empty1 && empty2) return true;
        if (empty1 || empty2) return false;

        if (markings1.size() != markings2.size()) return false;
        for (Marking m1 : markings1) {
            boolean found = false;
            for (Marking m2 : markings2) {
                if (m1.color != m2.color) continue;
                // A same-colored marking with different coords is skipped and the other markings
                // are tried. A match is any same-colored marking with identical coords.
                if (!coordsEqual(m1.coords,  m2.coords)) continue;
                found = true;
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Compares the encoded lists element by element, so the same shape written with another start
     * point or path order differs.
     */
    private static boolean coordsEqual(LongList c1, LongList c2) {
        boolean empty1 = (c1 == null || c1.isEmpty());
        boolean empty2 = (c2 == null || c2.isEmpty());
        if (empty1 && empty2) return true;
        if (empty1 || empty2) return false;

        if (c1.size() != c2.size()) return false;
        for (int i = 0; i < c1.size(); i++) {
            if (c1.get(i) != c2.get(i)) return false;
        }
        return true;
    }

    /**
     * Walks the spans in low order; when the previous span overlaps the current one, the previous
     * span is cut back to the current low end. If it reached past the current high end, that
     * remainder is added as a new span with the previous span's color. Example: [0,10] then [4,6]
     * becomes [0,4], [4,6] and [6,10].
     */
    private static List<Span> splitOverlaps(List<Span> ranges) {
        Span last = null;
        for (int i = 0; i < ranges.size(); i++) {
            Span r = ranges.get(i);
            if (last != null) {
                if (last.overlaps(r)) {
                    if (last.high > r.high) {
                        Span added = new Span(last.subId, last.color, r.high, last.high);
                        ranges.add(added);
                        // Re-sorting puts the added span after the current one since its low is
                        // the current high; the loop bound is read each pass, so it is visited
                        // too.
                        Collections.sort(ranges);
                    }
                    last.high = r.low;
                }
            }
            last = r;
        }
        return ranges;
    }

    /**
     * Folds each span into the last kept span it overlaps, marking the absorbed slot null, then
     * compacts the list in one pass. Example: [0,5], [3,8], [10,12] becomes [0,8], [10,12].
     */
    private static List<Span> mergeAdjacent(List<Span> ranges) {
        Span last = null;
        boolean foundAdjacent = false;
        for (int i = 0; i < ranges.size(); i++) {
            Span r = ranges.get(i);
            if (last != null) {
                if (last.overlaps(r)) {
                    // The earlier span keeps the larger of the two ends, so a later span that
                    // ends inside it does not shrink it.
                    last.high = Math.max(last.high, r.high);
                    ranges.set(i, null);
                    foundAdjacent = true;
                    continue;
                }
            }
            last = r;
        }
        if (foundAdjacent) {
            int cnt = 0;
            for (int i = 0; i < ranges.size(); i++) {
                Span r = ranges.get(i);
                if (r != null) {
                    ranges.set(cnt++, r);
                }
            }
            if (cnt < ranges.size()) {
                // Returns a view of the shared list rather than a copy.
                return ranges.subList(0, cnt);
            }
        }
        return ranges;
    }


    /**
     * Parses comma-separated signed integers: '-' sets the sign, each other character is taken as
     * a digit, and ',' stores the value. "3,-5,7" yields 3, -5, 7. Blank input or "#" leaves
     * coords empty.
     */
    private void parseCoords(String coordsStr) {
        if (!Geometry.isBlank(coordsStr) && !"#".equals(coordsStr)) {
            long value = 0;
            boolean neg = false;
            for (int i = 0; i < coordsStr.length(); i++) {
                char ch = coordsStr.charAt(i);
                if (ch == '-') {
                    neg = true;
                }
                else if (ch == ',') {
                    coords.add(neg ? -value : value);
                    value = 0;
                    neg = false;
                }
                else {
                    value = 10 * value + (ch - '0');
                }
            }
            coords.add(neg ? -value : value);
        }
    }

    /**
     * Writes coords in the format parseCoords reads, markers included, so a marking round-trips
     * through its attributes.
     */
    private String serializeCoords() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < coords.size(); i++) {
            if (sb.length() > 0) sb.append(",");
            sb.append(coords.get(i));
        }
        return sb.toString();
    }

    public void setTransform(EdgeSource transform) {
        this.transform = transform;
    }

    /**
     * Writes the element attributes; the "v" value must stay what the attribute constructor
     * checks, or coords are not read back.
     */
    @Override
    public void readAttributes(Map<String, String> attr) {
        attr.put("name", "marking");
        attr.put("subid", Geometry.formatInt(subId));
        attr.put("color", Geometry.formatColor(color));
        attr.put("s", serializeCoords());
        attr.put("v", "3");
    }

    @Override
    public void readChildren(Map<String, Collection<? extends XmlElement>> children) {}

    /**
     * Fewer than two values means no point was stored; a lone 0 count from an empty tree root
     * counts as empty.
     */
    public boolean isEmpty() {
        return coords.size() < 2;
    }

    /**
     * Wraps a single window path in a list so applyClipPath takes its two-step path.
     */
    public void applyClip(de.lighti.clipper.Path clipPath, Clipper areaOps, Clipper.ClipType clipType,
                          de.lighti.clipper.Path windowClipPath)
    {
        de.lighti.clipper.Paths windowClipPaths;
        if (windowClipPath != null) {
            windowClipPaths = new de.lighti.clipper.Paths();
            windowClipPaths.add(windowClipPath);
        }
        else {
            windowClipPaths = null;
        }
        applyClipPath(clipPath, areaOps, clipType, windowClipPaths);
    }

    /**
     * Clips the current polygons with clipPath using clipType; with window paths the result is
     * also intersected with them. The tree is read through getPath before coords is cleared,
     * because getPath builds from coords.
     */
    public void applyClipPath(de.lighti.clipper.Path clipPath, Clipper areaOps, Clipper.ClipType clipType,
                          de.lighti.clipper.Paths windowClipPaths)
    {
        areaOps.clear();
        for (de.lighti.clipper.PolyNode pn : getPath().getAllPolys()) {
            areaOps.addPath(pn.getContour(), Clipper.PolyType.SUBJECT, true);
        }
        areaOps.addPath(clipPath, Clipper.PolyType.CLIP, true);

        de.lighti.clipper.PolyTree result = new de.lighti.clipper.PolyTree();
        if (windowClipPaths == null) {
            areaOps.execute(clipType, result,
                    Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        }
        else {
            de.lighti.clipper.Paths roomClipPath = new de.lighti.clipper.Paths();
            // The first result goes into flat Paths so it can be fed back as subject for the
            // window intersection; the Clipper is cleared in between.
            areaOps.execute(clipType, roomClipPath,
                    Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
            areaOps.clear();
            areaOps.addPaths(roomClipPath, Clipper.PolyType.SUBJECT, true);
            areaOps.addPaths(windowClipPaths, Clipper.PolyType.CLIP, true);
            areaOps.execute(Clipper.ClipType.INTERSECTION, result,
                    Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        }

        coords.clear();
        // Drops the cached tree and renderer contents so the next getPath and getRenderer rebuild
        // from the new coords.
        invalidate();
        if (result.getContour().isEmpty() && result.getChildCount() == 0) {
            return;
        }
        appendPath(result,
                transform.isClosed() ? PolygonUtils.toFixed(transform.getStartX()) : 0,
                transform.isClosed() ? PolygonUtils.toFixed(transform.getStartY()) : 0);
    }

    /**
     * Tree built from coords by getPath; null means it must be rebuilt.
     */
    private de.lighti.clipper.PolyTree cachedPath;
    private PathCommand cachedRenderer;
    @Override
    public void invalidate() {
        if (cachedRenderer != null) {
            cachedRenderer.clear();
        }
        cachedPath = null;

    }
    /**
     * Reuses one renderer; if it does not match the canvas, the current polygons are drawn into it
     * again.
     */
    public PathCommand getRenderer(Canvas2 canvas) {
        if (cachedRenderer == null) {
            cachedRenderer = new PathCommand(canvas, 0, false, Canvas2.DrawMode.WALLS);
        }
        if (cachedRenderer.matches(canvas)) return cachedRenderer;
        de.lighti.clipper.Paths poly = new de.lighti.clipper.Paths();
        de.lighti.clipper.PolyTree path = getPath();
        for (de.lighti.clipper.PolyNode pnt : path.getAllPolys()) {
            poly.add(pnt.getContour());
        }
        PolygonUtils.drawPolygons(cachedRenderer, poly);
        return cachedRenderer;
    }

    /**
     * Rebuilds the tree from coords, adding the transform start when closed. A -1 makes the path
     * just added the parent of later paths and -2 steps back up one level. The tree is cached
     * before it is filled, and each node is also added to its flat polygon list.
     */
    public de.lighti.clipper.PolyTree getPath() {
        long offX = 0, offY = 0;
        if (cachedPath != null) return cachedPath;
        if (transform.isClosed()) {
            offX = PolygonUtils.toFixed(transform.getStartX());
            offY = PolygonUtils.toFixed(transform.getStartY());
        }
        de.lighti.clipper.PolyTree result = new de.lighti.clipper.PolyTree();
        cachedPath = result;
        de.lighti.clipper.PolyNode currentParent = result;
        de.lighti.clipper.PolyNode current = result;
        int offset = 0;
        while (offset < coords.size()) {
            long nodeCount = coords.get(offset++);
            if (nodeCount == -1) {
                currentParent = current;
            }
            else if (nodeCount == -2) {
                currentParent = currentParent.getParent();
            }
            else if (nodeCount == 0) {
                // nothing
            }
            else {
                current = new de.lighti.clipper.PolyNode();
                cachedPath.getAllPolys().add(current);
                currentParent.addChild(current);
                for (int i = 0; i < nodeCount; ++i) {
                    current.getContour().add(new de.lighti.clipper.Point.LongPoint(
                            coords.get(offset++) + offX,
                            coords.get(offset++) + offY
                    ));
                }
            }
        }
        return cachedPath;
    }

    public double getRotation() {
        // Only a Room transform supplies a value; any other transform gives 0.
        if (transform instanceof Room) {
            return ((Room) transform).getRaisedFloorHeight();
        }
        return 0.0;
    }

    /**
     * Replaces coords with fromCoords rotated by Geometry.rotate: each point is made absolute with
     * the transform start, rotated in tmp, which must hold at least two values, rounded and made
     * relative again. Markers and counts are copied. fromCoords must be a different list, since
     * coords is cleared before it is read.
     */
    public void transformCoords(LongList fromCoords, double rotation, double domeRadius, double raisedFloorHeight, double[] tmp) {
        long offX = 0, offY = 0;
        if (transform.isClosed()) {
            offX = PolygonUtils.toFixed(transform.getStartX());
            offY = PolygonUtils.toFixed(transform.getStartY());
        }
        long dr = PolygonUtils.toFixed(domeRadius);
        long rfh = PolygonUtils.toFixed(raisedFloorHeight);
        coords.clear();
        for (int i = 0; i < fromCoords.size(); ) {
            long pointCount = fromCoords.get(i++);
            coords.add(pointCount);
            if (pointCount <= 0) continue;
            for (int j = 0; j < pointCount; j++, i++) {
                tmp[0] = offX + fromCoords.get(i);
                // The pre-increment reads y at the next slot, and the loop's i++ then moves past
                // it to the next x.
                tmp[1] = offY + fromCoords.get(++i);
                Geometry.rotate(tmp, dr, rfh, rotation);
                coords.add(Math.round(tmp[0]) - offX);
                coords.add(Math.round(tmp[1]) - offY);
            }
        }
        invalidate();
    }
}
