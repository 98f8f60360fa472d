/*
 * Renders a box-shaped patch whose top face has obstacle outlines cut out of it. render transforms
 * the four top corners through the current matrix and falls back to the superclass drawing when
 * the patch has an offset, when its top is tilted, or when no obstacle overlaps it. Otherwise it
 * subtracts the overlapping outlines from the top quad with the clipper library. It then draws
 * what remains as a slab of height y*2 through ShadowBuilder.drawTree and emits two triangles per
 * contour edge as side walls. setSegments must be called before render reaches the obstacle loop.
 */
package app.render.mesh;

import android.opengl.Matrix;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.drawing.BoundingBox;

import java.util.List;

// a patch whose top face is cut by the outlines of the obstacles it overlaps.
public class CapStack extends PatchSurface {
    /**
     * XZ extent of the transformed top corners, reset and refilled on each render call.
     */
    private final BoundingBox bounds = new BoundingBox();
    private List<Obstacle> segments;
    /**
     * Subtracted from the top height before each obstacle's value range is tested.
     */
    private double width;

    CapStack(FloorplanMesh.Mesh m, FloorplanMesh.Mesh m2, GeometryMath geometry) {
        super(m, m2, geometry);
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show up in the next
     * render.
     */
    void setSegments(List<Obstacle> s, double w) {
        segments = s;
        width = w;
    }

    @Override
    public void render(MatrixStack stack) {
        if (hasNonZeroOffset()) {
            super.render(stack);
            return;
        }
        float[] mv = stack.currentMatrix();
        // Half extents of the patch; the corners (±x, y, ±z) make up its top face in local space.
        float x = (float) wallThickness[index] / 2, y = (float) gableSpan[index] / 2;
        float z = (float) endcapSize[index] / 2;

        // hit becomes true when any transformed corner's height differs from the first corner's
        // (lowY). A tilted top cannot be cut with 2D polygon clipping.
        boolean hit = false;
        bounds.reset();
        // Collects the four top corners projected onto the XZ plane, in order around the quad.
        de.lighti.clipper.Path polygon2 = new de.lighti.clipper.Path(4);
        float[] v = geometry.transformVector(mv, x, y, z);
        float lowY = v[1];
        polygon2.add(PolygonUtils.toPoint(v[0], v[2]));
        bounds.extend(v[0], v[2]);
        v = geometry.transformVector(mv, x, y, -z);
        hit |= !Geometry.isZero(lowY - v[1]);
        polygon2.add(PolygonUtils.toPoint(v[0], v[2]));
        bounds.extend(v[0], v[2]);
        v = geometry.transformVector(mv, -x, y, -z);
        hit |= !Geometry.isZero(lowY - v[1]);
        polygon2.add(PolygonUtils.toPoint(v[0], v[2]));
        bounds.extend(v[0], v[2]);
        v = geometry.transformVector(mv, -x, y, z);
        hit |= !Geometry.isZero(lowY - v[1]);
        polygon2.add(PolygonUtils.toPoint(v[0], v[2]));
        bounds.extend(v[0], v[2]);

        if (hit) {
            super.render(stack);
            return;
        }

        // collect the outlines of obstacles that overlap this patch at its height
        de.lighti.clipper.Paths p = new de.lighti.clipper.Paths();
        for (Obstacle segment : segments) {
            // v still holds the last corner, whose height equals lowY here. For example, with a
            // top at 3.0 and width 0.2, an obstacle matches when 2.8 lies within its min/max range
            // and its box meets bounds.
            if (segment.overlaps(v[1] - width, bounds)) {
                p.add(segment.getPoints());
            }
        }

        if (p.isEmpty()) {
            super.render(stack);
            return;
        }

        // Slab matrix: the 90° turn about X maps a 2D point (x, z) to world (x, 0, z). The
        // translation then lowers it to the patch bottom, lowY - y*2.
        float[] mvp = new float[16];
        Matrix.setIdentityM(mvp, 0);
        Matrix.translateM(mvp, 0, 0, lowY - y * 2, 0);
        Matrix.rotateM(mvp, 0, 90, 1, 0, 0);
        emitIndex(indices[index][4]);
        // The result tree holds what is left of the top quad: outer rings and possibly holes where
        // an obstacle lies fully inside.
        de.lighti.clipper.PolyTree region = PolygonUtils.subtractPath(polygon2, p);
        if (visible[index][4] || visible[index][5]) {
            ShadowBuilder.drawTree(target, target, region, y * 2, mvp, false, geometry, 0);
        }

        // The side walls use a matrix that only lifts to lowY, so local height 0 is the top and
        // -y*2 is the bottom.
        Matrix.setIdentityM(mvp, 0);
        Matrix.translateM(mvp, 0, 0, lowY, 0);
        double[] first = new double[2];
        double[] last = new double[2];
        // Only outer contours get walls; the rims of holes are skipped.
        for (de.lighti.clipper.PolyNode ring : region.getAllPolys()) {
            if (ring.isHole()) {
                continue;
            }
            List<de.lighti.clipper.Point.LongPoint> pathNodes = ring.getContour();
            // count2 trails count1 and starts at the last vertex, so the closing edge is included.
            // With four points the pairs are (0,3), (1,0), (2,1), (3,2).
            for (int count2 = pathNodes.size() - 1, count1 = 0; count1 < pathNodes.size(); count2 = count1, count1++) {
                PolygonUtils.toDoubles(pathNodes.get(count1), first);
                PolygonUtils.toDoubles(pathNodes.get(count2), last);
                // First triangle: top of first, bottom of first, top of last.
                xs[index][0] = (float) first[0];
                ys[index][0] = 0;
                zs[index][0] = (float) first[1];
                xs[index][1] = (float) first[0];
                ys[index][1] = -y * 2;
                zs[index][1] = (float) first[1];
                xs[index][2] = (float) last[0];
                ys[index][2] = 0;
                zs[index][2] = (float) last[1];
                emitStrip(mvp, true, false);
                // Second triangle: bottom of first, bottom of last, top of last. Together with the
                // first triangle it forms the wall quad for this edge.
                xs[index][0] = (float) first[0];
                ys[index][0] = -y * 2;
                zs[index][0] = (float) first[1];
                xs[index][1] = (float) last[0];
                ys[index][1] = -y * 2;
                zs[index][1] = (float) last[1];
                xs[index][2] = (float) last[0];
                ys[index][2] = 0;
                zs[index][2] = (float) last[1];
                emitStrip(mvp, false, false);
            }
        }
    }
}
