/*
 * Builds flat wall-face polygons with openings cut out of them and triangulates the results into
 * meshes. The constructor visits the level's wall filter once. It groups each opening whose
 * colliding wall is invisible under that wall in edgesByOwner, and it queues openings in
 * pendingEdges. castShadow and buildFeatureShadow each build a rectangle in a wall's local plane
 * and collect opening outlines as Clipper paths. They subtract those outlines with
 * PolygonUtils.subtractPath and hand the resulting PolyTree to drawTree, which triangulates each
 * contour with its holes through a transform matrix. The transform, the scratch vector and
 * pendingEdges are instance state shared across calls, and castShadow drops openings from
 * pendingEdges once their width is covered.
 */
package app.render.mesh;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.core.Visitable;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;
import lib.collections.CoordinateList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class ShadowBuilder {
    /**
     * Openings keyed by the invisible wall they collide with; buildFeatureShadow looks up the
     * feature node here.
     */
    private final Map<Node, List<Opening>> edgesByOwner = new HashMap<>();

    /**
     * Overwritten by buildTranslateRotate at the start of each castShadow and drawBounds call.
     */
    private float[] transform = new float[16];
    /**
     * Reused both as the input point for owner.resolve and as the output of
     * Geometry.projectOntoSegment.
     */
    private final Vector3 scratch = new Vector3(0, 0);
    private final Level view;
    private final GeometryMath drawer;
    private final Plan world;
    /**
     * Openings whose width is not yet fully covered by castShadow walls; entries are removed as
     * PendingEdge.consume reports them done.
     */
    private final List<PendingEdge> pendingEdges = new ArrayList<>();

    ShadowBuilder(Plan world, final Level view) {
        drawer = new GeometryMath();
        this.world = world;
        this.view = view;
        // The visitor works only through side effects on the two collections; matches returns
        // false in each case.
        new Visitable<Opening>() {
            @Override
            public boolean matches(Opening e) {
                Opening.Geometry b = e.getGeometry(world, view);
                final Node c = b.getCollidingWall();
                boolean isOpening = c != null && !c.isVisible();
                if (isOpening) {
                    List<Opening> l = edgesByOwner.get(c);
                    if (l == null) { edgesByOwner.put(c, l = new ArrayList<>()); }
                    l.add(e);
                }
                // An opening that collides with an invisible wall is also queued here when its own
                // wall is visible, so one opening can be in both collections.
                if (!isOpening || e.getWall().isVisible()) { pendingEdges.add(new PendingEdge(e)); }
                return false;
            }
        }.accept(view.wallFilter);
    }

    /**
     * Appends one outline for each opening in shadowEdges, positioned along owner. Each opening
     * endpoint is resolved against owner, clamped to [0, 1] and multiplied by the owner's scale.
     * useX selects the outer rather than the inner coordinates and also decides which endpoint
     * becomes the start. A null or empty collection adds nothing.
     */
    private void addEdgeShadows(Paths shadows, final Node owner, Collection<Opening> shadowEdges, boolean useX) {
        if (shadowEdges == null || shadowEdges.isEmpty()) { return; }
        final double ownerScale = owner.getScale();
        double zOffset = owner instanceof Edge ? ((Edge) owner).getFloor().getRaisedFloorHeight() : 0;
        for (Opening edge : shadowEdges) {
            Node b = edge.getWall();
            // An opening on a different wall uses that wall's elevation; the rest use the owner's.
            double edgeZOffset = b != owner && b instanceof Edge ? ((Edge) b).getFloor().getRaisedFloorHeight() : zOffset;
            Opening.Geometry ownerGeom = edge.getGeometry(world, view);
            double[] line = useX ? ownerGeom.outerCoords : ownerGeom.innerCoords;
            double height1, height2;
            double heightB, heightt;
            scratch.originX = line[0];
            scratch.originY = line[1];
            height1 = sampleHeight(owner.resolve(scratch, false)) * ownerScale;
            scratch.originX = line[2];
            scratch.originY = line[3];
            height2 = sampleHeight(owner.resolve(scratch, false)) * ownerScale;
            // Both endpoints mapping to the same position along the owner means zero width there,
            // so no outline is produced.
            if (Geometry.isZero(height1 - height2)) { continue; }
            // For example, with height1 = 0.2 and height2 = 0.8, useX passes start 0.2 and end
            // 0.8, while the inner case passes 0.8 then 0.2.
            if (useX) { heightB = height1; heightt = height2; }
            else { heightB = height2; heightt = height1; }
            Path quad = edgeQuad(heightB, heightt, edge, height1, height2, edgeZOffset);
            if (quad != null) { shadows.add(quad); }
        }
    }

    // Clamps the projection parameter to [0, 1]; a missing sample counts as 0.
    private static double sampleHeight(Vector3 sample) {
        if (sample == null) { return 0; }
        double w = sample.weight;
        return w < 0 ? 0 : w > 1 ? 1 : w;
    }

    /**
     * Plain rectangle with corners (yMin, ha), (yMin, xMax), (hb, xMax), (hb, ha); quad(0, 0, f,
     * height) spans x 0..f and y 0..height. It returns null when either extent is zero.
     */
    private static Path quad(double yMin, double ha, double hb, double xMax) {
        return quadWithCaps(yMin, ha, hb, xMax, 0, 0, 0);
    }

    /**
     * With capDepth > 0, the edge at xMax is replaced by points from WallRenderer.arcPoints. These
     * are read as pairs: the first value of each pair is scaled across hb - yMin, and the second
     * is scaled into the top capDepth band. The extra corners at xMax - capDepth are added only
     * when the shape is taller than the cap and the arc does not already meet that side.
     */
    private static Path quadWithCaps(double yMin, double ha, double hb, double xMax, double capDepth, double capStart, double capEnd) {
        if (Geometry.isZero(hb - yMin) || Geometry.isZero(xMax - ha)) { return null; }
        Path quad = new Path(4);
        quad.add(PolygonUtils.toPoint(yMin, ha));
        if (capDepth > 0) {
            double[] arc = WallRenderer.arcPoints(capStart, capEnd);
            if (xMax - ha > capDepth && !Geometry.isZero(arc[0]) && !Geometry.isZero(arc[arc.length - 2])) { quad.add(PolygonUtils.toPoint(yMin, xMax - capDepth)); }
            // The i++ inside the first index makes each iteration read one x, y pair.
            for (int i = 0; i < arc.length; i++) { quad.add(PolygonUtils.toPoint(yMin + arc[i++] * (hb - yMin), arc[i] * capDepth + xMax - capDepth)); }
            if (xMax - ha > capDepth && !Geometry.isZero(arc[0] * (hb - yMin) - (hb - yMin)) && !Geometry.isZero(arc[arc.length - 2] * (hb - yMin) - (hb - yMin))) { quad.add(PolygonUtils.toPoint(hb, xMax - capDepth)); }
        } else {
            quad.add(PolygonUtils.toPoint(yMin, xMax));
            quad.add(PolygonUtils.toPoint(hb, xMax));
        }

        quad.add(PolygonUtils.toPoint(hb, ha));
        return quad;
    }

    /**
     * z1 and t1 are the clamped start and end positions, while heightB and heightt are the
     * unclamped ones; capStart and capEnd give where the clamped range falls within the unclamped
     * span. For example, in castShadow with h1 = -0.5, h2 = 0.5 and f = 2: b1 = 0, b2 = 1, yMin =
     * -1, span = 2, capStart = 0.5 and capEnd = 1.
     */
    private static Path edgeQuad(double z1, double t1, Opening edge, double heightB, double heightt, double zOffset) {
        double heightBLow = z1 < t1 ? z1 : t1;
        double heightTop = z1 < t1 ? t1 : z1;
        double yMin = heightB < heightt ? heightB : heightt;
        double heightSpan = (heightB < heightt ? heightt : heightB) - yMin;
        double capStart = (heightBLow - yMin) / heightSpan;
        if (capStart < 0) { capStart = 0; }
        double capEnd = (heightTop - yMin) / heightSpan;
        if (capEnd < 0) { capEnd = 1; }
        // The vertical extent is the opening's bottom and top, raised by the floor offset of its
        // wall.
        double zBottom = edge.getBottom() + zOffset;
        double zTop = edge.getTop() + zOffset;
        double capDepth = edge.archRise(heightSpan);
        return quadWithCaps(z1, zBottom, t1, zTop, capDepth, capStart, capEnd);
    }

    /**
     * Four-sided shape from x = yMin to x = xMax with its bottom at heightB and its top rising
     * from heightTop to heightt. It is null when it has no width or when the higher top equals the
     * bottom.
     */
    private static Path rectQuad(double yMin, double xMax, double heightB, double heightTop, double heightt) {
        if (Geometry.isZero(yMin - xMax) || Geometry.isZero(Math.max(heightTop, heightt) - heightB)) { return null; }
        Path quad = new Path(4);
        quad.add(PolygonUtils.toPoint(yMin, heightB));
        quad.add(PolygonUtils.toPoint(yMin, heightTop));
        quad.add(PolygonUtils.toPoint(xMax, heightt));
        quad.add(PolygonUtils.toPoint(xMax, heightB));
        return quad;
    }


    /**
     * cullAxis swaps the second and third vertex of each triangle, which reverses the winding.
     * When height is nonzero, a back copy offset by -height is emitted with the opposite order.
     */
    public static void drawQuads(FloorplanMesh.Mesh b, Path shadow, double height, float[] matrix, boolean cullAxis, GeometryMath g) {
        if (shadow == null) { return; }
        int i = cullAxis ? 2 : 1;
        int j = cullAxis ? 1 : 2;
        boolean boxed = !Geometry.isZero(height);
        float[] origin = g.transformFromOrigin(matrix);
        float x = origin[0], y = origin[1], z = origin[2];
        SurfaceFactory.TriangleSource tris = SurfaceFactory.buildSurface(PolygonUtils.toCoordinates(shadow), new ArrayList<>(), 2);
        if (boxed) { b.addVertex(x, y, z); }
        for (int t = 0; t < tris.getTriangleCount(); t++) {
            double[][] tp = tris.getTriangle(t);
            g.transformPoint(tp[0][0], tp[0][1], 0, b, matrix);
            g.transformPoint(tp[i][0], tp[i][1], 0, b, matrix);
            g.transformPoint(tp[j][0], tp[j][1], 0, b, matrix);
        }
        if (!boxed) { return; }
        // Back face: shifted by -height with reversed winding.
        b.addVertex(-x, -y, -z);
        for (int t = 0; t < tris.getTriangleCount(); t++) {
            double[][] tp = tris.getTriangle(t);
            g.transformPoint(tp[0][0], tp[0][1], -height, b, matrix);
            g.transformPoint(tp[j][0], tp[j][1], -height, b, matrix);
            g.transformPoint(tp[i][0], tp[i][1], -height, b, matrix);
        }
    }

    /**
     * Walks the PolyTree breadth-first. A node with an empty contour, such as the root, only
     * forwards its children. The children of an outer contour are its holes, and the holes' own
     * children are queued as new outer contours. It returns true if any contour produced a
     * triangle. When height is nonzero the back faces go to back, so callers passing a null back
     * use height 0.
     */
    static boolean drawTree(FloorplanMesh.Mesh b, FloorplanMesh.Mesh back, PolyTree tree, double height, float[] matrix, boolean cullAxis, GeometryMath g, double drawZ) {
        if (tree == null) { return false; }
        boolean drew = false;
        int i = cullAxis ? 2 : 1;
        int j = cullAxis ? 1 : 2;
        boolean boxed = !Geometry.isZero(height);
        float[] origin = g.transformFromOrigin(matrix);
        float x = origin[0], y = origin[1], z = origin[2];
        Queue<PolyNode> toRender = new LinkedList<>();
        toRender.add(tree);
        List<CoordinateList> holes = new ArrayList<>();
        PolyNode ring;
        while ((ring = toRender.poll()) != null) {
            if (ring.getContour().isEmpty()) {
                toRender.addAll(ring.getChilds());
                continue;
            }
            holes.clear();
            for (PolyNode s : ring.getChilds()) {
                holes.add(PolygonUtils.toCoordinates(s.getContour()));
                toRender.addAll(s.getChilds());
            }
            SurfaceFactory.TriangleSource tris = SurfaceFactory.buildSurface(PolygonUtils.toCoordinates(ring.getContour()), holes, 2);
            drew |= tris.getTriangleCount() > 0;
            if (boxed) { b.addVertex(x, y, z); }
            for (int t = 0; t < tris.getTriangleCount(); t++) {
                double[][] tp = tris.getTriangle(t);
                g.transformPoint(tp[0][0], tp[0][1], drawZ, b, matrix);
                g.transformPoint(tp[i][0], tp[i][1], drawZ, b, matrix);
                g.transformPoint(tp[j][0], tp[j][1], drawZ, b, matrix);
            }
            if (!boxed) { continue; }
            back.addVertex(-x, -y, -z);
            for (int t = 0; t < tris.getTriangleCount(); t++) {
                double[][] tp = tris.getTriangle(t);
                g.transformPoint(tp[0][0], tp[0][1], -height, back, matrix);
                g.transformPoint(tp[j][0], tp[j][1], -height, back, matrix);
                g.transformPoint(tp[i][0], tp[i][1], -height, back, matrix);
            }
        }
        return drew;
    }

    // Tracks how much of an opening's width is still left to be covered.
    private static final class PendingEdge {
        /**
         * Starts at the opening's full width.
         */
        private final Opening edge;
        private double remaining;
        private PendingEdge(Opening e) { edge = e; remaining = e.getWidth(); }
        /**
         * Subtracts the covered length and reports done once under 0.01 remains: a width of 1.0
         * consumed by 0.6 and then by 0.4 leaves 0.0 and returns true.
         */
        private boolean consume(double length) { return (remaining -= length) < 0.01; }
    }

    /**
     * Same clamp as sampleHeight, without the null case.
     */
    private double clampUnit(double value) {
        if (value < 0) { return 0; }
        if (value > 1) { return 1; }
        return value;
    }

    /**
     * Fills the wall segment from A to B, height units high, minus the openings that project onto
     * it. Segments shorter than 0.01 produce nothing.
     */
    void castShadow(double aX, double aY, double bX, double bY, double height, FloorplanMesh.VertexMesh b, double dx2) {
        double f = Geometry.distance(aX, aY, bX, bY);
        if (f < 0.01) { return; }
        Paths shadows = new Paths();
        // Walking backwards lets remove(i) run without shifting entries that are still to be
        // visited.
        for (int i = pendingEdges.size() - 1; i >= 0; i--) {
            PendingEdge entry = pendingEdges.get(i);
            double[] wall = entry.edge.getWall().isVisible() ? entry.edge.getGeometry(world, view).outerCoords : entry.edge.getGeometry(world, view).innerCoords;
            Geometry.projectOntoSegment(wall[0], wall[1], aX, aY, bX, bY, false, scratch);
            // An endpoint whose projection reports originZ above 0.3 does not count as lying on
            // this segment.
            if (scratch.originZ > 0.3) { continue; }
            double h1 = scratch.weight;
            Geometry.projectOntoSegment(wall[2], wall[3], aX, aY, bX, bY, false, scratch);
            if (scratch.originZ > 0.3) { continue; }
            double h2 = scratch.weight;
            // weight is the position along A to B as a fraction; openings entirely outside [0, 1],
            // with a 0.01 tolerance, are skipped.
            if (Math.min(h1, h2) > 1.01 || Math.max(h1, h2) < -0.01) { continue; }
            Node owner = entry.edge.getWall();
            double zOffset = owner instanceof Edge ? ((Edge) owner).getFloor().getRaisedFloorHeight() : 0;
            double b1 = clampUnit(h1) * f;
            double b2 = clampUnit(h2) * f;
            Path quad = edgeQuad(b1, b2, entry.edge, h1 * f, h2 * f, zOffset);
            if (quad != null) { shadows.add(quad); }
            // Only the part of the opening that falls on this segment counts toward its width,
            // capped at the segment length.
            if (entry.consume(Math.min(f, Math.abs(b2 - b1)))) { pendingEdges.remove(i); }
            if (pendingEdges.isEmpty()) { break; }
        }
        GeometryMath.buildTranslateRotate(aX, aY, bX, bY, transform, dx2);
        b.addPoint(drawer.transformFromOrigin(transform));

        // Full wall rectangle spanning x 0..f and y 0..height in the local frame that transform
        // maps into the world.
        Path shadow = quad(0, 0, f, height);
        if (shadow == null) { return; }
        PolyTree t = PolygonUtils.subtractPath(shadow, shadows);
        drawTree(b, null, t, 0, transform, false, drawer, 0);
        b.addShape(t, transform, 0);
    }

    /**
     * Emits two triangles covering an f by h rectangle in the segment's frame. When rect is true
     * it also appends the four corners, followed by Float.MAX_VALUE. Segments shorter than 0.01
     * emit nothing.
     */
    void drawBounds(double a, double b, double c, double d, double h, FloorplanMesh.VertexMesh m, double dx2, boolean rect) {
        double f = Geometry.distance(a, b, c, d);
        if(f<0.01)return;
        GeometryMath.buildTranslateRotate(a, b, c, d, transform, dx2);
        m.addPoint(drawer.transformFromOrigin(transform));
        drawer.transformPoint(0,0,0,m,transform);
        drawer.transformPoint(f,0,0,m,transform);
        drawer.transformPoint(0,h,0,m,transform);

        drawer.transformPoint(f,0,0,m,transform);
        drawer.transformPoint(f,h,0,m,transform);
        drawer.transformPoint(0,h,0,m,transform);
        if(rect)m.appendVertices(new float[]{0,0,0,  (float) f,0,0,  (float) f,(float) h,0,  0,(float) h,0,  Float.MAX_VALUE}, transform);
    }

    /**
     * Cuts strips out of a width by depth rectangle; outline holds pairs of y ranges. It returns
     * null for a non-positive size, or when nothing is left to triangulate.
     */
    public PolyTree buildSilhouette(double width, double depth, CoordinateList outline, FloorplanMesh.Mesh out, float[] matrix) {
        if (width <= 0 || depth <= 0) { return null; }
        Path fill = quad(0, 0, width, depth);
        if (fill == null) { return null; }
        Paths tr = new Paths();
        for (int i = 0; i < outline.size(); ) {
            double a = outline.get(i++);
            double b = outline.get(i++);
            // The swap keeps a <= b: a pair (0.7, 0.3) becomes a = 0.3 and b = 0.7.
            if(a>b){a=b;b=outline.get(i-2);}
            // Each strip extends 0.001 past both sides so that it fully cuts the rectangle; a
            // strip where a == b is null and is skipped.
            Path cut = quad(-0.001, a, width + 0.001, b);
            if (cut != null) { tr.add(cut); }
        }
        PolyTree result = PolygonUtils.subtractPath(fill, tr);
        out.addPoint(drawer.transformFromOrigin(matrix));
        if (!drawTree(out, null, result, 0, matrix, false, drawer, 0)) { return null; }
        return result;
    }

    /**
     * Builds a feature's face, minus opening outlines, and triangulates it; locked features return
     * null. The face spans the feature's scale along x and rises from shadowStart to shadowEnd.
     * Openings from the owner's collection use outer coordinates, and openings grouped under this
     * feature use inner ones. A back face wallThickness deep is drawn only when backShadow is
     * given.
     */
    PolyTree buildFeatureShadow(FloorplanMesh.VertexMesh b, FloorplanMesh.VertexMesh backShadow, Node feature, double shadowStart, double shadowEnd, double wallThickness, float[] matrix) {
        if (feature.isLocked()) { return null; }
        Path e = rectQuad(0, feature.getScale(), 0, shadowStart, shadowEnd);
        if (e == null) { return null; }
        Paths shadows = new Paths();
        addEdgeShadows(shadows, feature, feature.getOwner().all(), true);
        List<Opening> edges = edgesByOwner.get(feature);
        addEdgeShadows(shadows, feature, edges, false);
        PolyTree t = PolygonUtils.subtractPath(e, shadows);
        drawTree(b, backShadow, t, backShadow != null ? wallThickness : 0, matrix, false, drawer, 0);
        b.markVertexStart();
        if(backShadow != null)backShadow.markVertexStart();
        return t;
    }
}
