/*
 * Builds a prism from a flat outline. setPath or setBounds stores x,z coordinate pairs and a
 * height, and derives the footprint size and centring offsets. setObstacles supplies shapes to cut
 * away, and render draws the result through the current MatrixStack matrix. render first
 * transforms the outline into world X and Z. It then subtracts every obstacle that overlaps its
 * level and footprint, and passes the resulting region to ShadowBuilder.drawTree as the cap. Last,
 * it emits two wall triangles for each edge of each outer contour, spanning the height below the
 * outline's transformed Y.
 */
package app.render.mesh;

import app.core.PolygonUtils;
import app.drawing.BoundingBox;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point.LongPoint;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;
import lib.collections.CoordinateList;

import java.util.List;

public class Extrusion extends ShadingRenderer.Shape {
    private CoordinateList points;
    /**
     * Subtracted from each point in render, so the outline is centred on the local origin before
     * the stack matrix applies.
     */
    private double offsetX, offsetZ;
    private double height;
    private double width;
    private double depth;

    private List<Obstacle> obstacles;
    private double obstacleOffset;

    Extrusion(
            final FloorplanMesh.Mesh modelMesh,
            final FloorplanMesh.Mesh vertexSink,
            final GeometryMath math) {
        super(modelMesh, vertexSink, 1, math);
    }

    @Override
    public double getDepth() {
        return depth;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getWidth() {
        return width;
    }

    public void render(final MatrixStack stack) {
        final float[] matrix = stack.currentMatrix();
        final float halfHeight = (float) getHeight() / 2f;
        final BoundingBox boundingBox = new BoundingBox();
        final Path path = new Path(points.size() / 2);

        // Takes the transformed Y of the last outline point; an empty outline leaves it at 0.
        float baseHeight = 0f;

        for (int pointIndex = 0; pointIndex < points.size(); ) {
            final double x = points.get(pointIndex++) - offsetX;
            final double z = points.get(pointIndex++) - offsetZ;

            final float[] vertex = geometry.transformVector(matrix, x, halfHeight, z);

            path.add(PolygonUtils.toPoint(vertex[0], vertex[2]));
            boundingBox.extend(vertex[0], vertex[2]);
            baseHeight = vertex[1];
        }

        final Paths obstacleHoles = new Paths();

        // setObstacles must run before render, since iterating a null list here throws
        // NullPointerException.
        for (final Obstacle obstacle : obstacles) {
            if (obstacle.overlaps(baseHeight - obstacleOffset, boundingBox)) {
                obstacleHoles.add(obstacle.getPoints());
            }

        }

        final float[] transform = new float[16];
        android.opengl.Matrix.setIdentityM(transform, 0);
        // Shifts the cap down by the full height (halfHeight * 2) from baseHeight, then rotates it
        // 90 degrees about X before drawTree uses it.
        android.opengl.Matrix.translateM(transform, 0, 0, baseHeight - halfHeight * 2f, 0);
        android.opengl.Matrix.rotateM(transform, 0, 90f, 1, 0, 0);
        emitIndex(indices[index][0]);

        final PolyTree region = PolygonUtils.subtractPath(path, obstacleHoles);

        ShadowBuilder.drawTree(
                target,
                target,
                region,
                halfHeight * 2f,
                transform,
                false,
                geometry,
                0);

        android.opengl.Matrix.setIdentityM(transform, 0);
        android.opengl.Matrix.translateM(transform, 0, 0, baseHeight, 0);

        final double[] current = new double[2];
        final double[] next = new double[2];
        // Only outer contours get walls; holes, including those cut by obstacles, are skipped.
        for (final PolyNode ring : region.getAllPolys()) {
            if (ring.isHole()) {
                continue;
            }

            final List<LongPoint> nodes = ring.getContour();

            // nextIndex trails currentIndex and starts at the last node, so the ring closes; with
            // 4 nodes the edges are (0,3), (1,0), (2,1), (3,2).
            for (int nextIndex = nodes.size() - 1, currentIndex = 0; currentIndex < nodes.size(); nextIndex = currentIndex++) {
                PolygonUtils.toDoubles(nodes.get(currentIndex), current);
                PolygonUtils.toDoubles(nodes.get(nextIndex), next);

                // Walls span local y 0 down to minus the full height, which the baseHeight
                // translation places below the outline level.
                final float negativeHalfHeight = -halfHeight * 2f;

                {
                    xs[index][0] = (float) current[0];
                    ys[index][0] = 0;
                    zs[index][0] = (float) current[1];
                    xs[index][1] = (float) current[0];
                    ys[index][1] = negativeHalfHeight;
                    zs[index][1] = (float) current[1];
                    xs[index][2] = (float) next[0];
                    ys[index][2] = 0;
                    zs[index][2] = (float) next[1];

                    emitStrip(transform, true, false);
                }

                // Second triangle of the quad between the two edge ends; together with the first
                // it covers the wall from top to bottom.
                xs[index][0] = (float) current[0];
                ys[index][0] = negativeHalfHeight;
                zs[index][0] = (float) current[1];
                xs[index][1] = (float) next[0];
                ys[index][1] = negativeHalfHeight;
                zs[index][1] = (float) next[1];
                xs[index][2] = (float) next[0];
                ys[index][2] = 0;
                zs[index][2] = (float) next[1];

                emitStrip(transform, false, false);
            }
        }
    }

    void setObstacles(final List<Obstacle> obstacles, final double offset) {
        this.obstacles = obstacles;
        obstacleOffset = offset;
    }

    /**
     * Measures the outline so that size and centring follow the real points; x from 2 to 6 gives
     * width 4 and offsetX 4, so render maps those points to -2..2.
     */
    public void setPath(final CoordinateList points, final double height) {
        this.points = points;
        this.height = height;

        final BoundingBox boundingBox = new BoundingBox();

        // Reads two values per pass, so points must hold x,z pairs.
        for (int i = 0; i < points.size(); ) {
            boundingBox.extend(points.get(i++), points.get(i++));
        }

        width = boundingBox.getWidth();
        depth = boundingBox.getHeight();
        offsetX = boundingBox.getCenterX();
        offsetZ = boundingBox.getCenterY();
    }

    public void setBounds(
            final CoordinateList points,
            final double width,
            final double depth,
            final double height) {
        this.points = points;
        this.width = width;
        this.depth = depth;
        this.height = height;
        // Assumes the points start at 0 instead of measuring them; width 4 gives offsetX 2,
        // mapping x 0 to -2 and x 4 to 2.
        offsetX = width / 2f;
        offsetZ = depth / 2f;
    }
}
