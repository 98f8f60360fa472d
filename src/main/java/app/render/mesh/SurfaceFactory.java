/*
 * Triangulates a polygon with holes and hands the result out one triangle at a time. buildSurface
 * appends each hole's coordinates to the outer list and records where each hole starts. It then
 * passes the flat array to Triangulator and wraps the returned vertex indices, with the same
 * stride, in a TriangleArray.
 */
package app.render.mesh;

import app.core.Triangulator;
import java.util.List;

public final class SurfaceFactory {

    public interface TriangleSource {

        int getTriangleCount();

        double[][] getTriangle(int i);
    }

    public static TriangleSource buildSurface(lib.collections.CoordinateList coordinateList,
                                              List<lib.collections.CoordinateList> list,
                                              int i) {
        // Each entry is a vertex index, not a coordinate offset: with stride 2 and a four-point
        // outline (size 8), the first hole starts at vertex 4. The caller's coordinateList is
        // extended in place.
        int[] holeIndices = new int[list.size()];
        for (int i2 = 0; i2 < list.size(); i2++) {
            holeIndices[i2] = coordinateList.size() / i;
            coordinateList.addAll(list.get(i2));
        }
        final double[] array = coordinateList.toArray();
        final lib.collections.IntList triangles = new Triangulator().triangulate(array, holeIndices, i);
        return new TriangleArray(array, triangles, i);
    }

    private static final class TriangleArray implements TriangleSource {

        /**
         * A single reusable 3x3 buffer: getTriangle overwrites and returns it on every call, so
         * callers must copy a triangle before asking for the next one.
         */
        private final double[][] matrix;
        private final double[] verts;
        private final int[] tris;
        private final int stride;

        private TriangleArray(double[] vertices, lib.collections.IntList triangulation, int stride) {
            this.matrix = new double[3][3];
            this.verts = vertices;
            this.tris = triangulation.toArray();
            this.stride = stride;
        }

        @Override
        public int getTriangleCount() {
            return this.tris.length / 3;
        }

        @Override
        public double[][] getTriangle(int i) {
            // Triangle i uses tris[3i] to tris[3i+2]; each is a vertex number, multiplied by
            // stride to find its x, with y and z following.
            int i2 = i * 3;
            this.matrix[0][0] = this.verts[this.tris[i2] * this.stride];
            this.matrix[0][1] = this.verts[(this.tris[i2] * this.stride) + 1];
            this.matrix[1][0] = this.verts[this.tris[i2 + 1] * this.stride];
            this.matrix[1][1] = this.verts[(this.tris[i2 + 1] * this.stride) + 1];
            this.matrix[2][0] = this.verts[this.tris[i2 + 2] * this.stride];
            this.matrix[2][1] = this.verts[(this.tris[i2 + 2] * this.stride) + 1];
            // With stride 2 the third column is never written, so it stays 0.0 from construction.
            if (this.stride >= 3) {
                this.matrix[0][2] = this.verts[(this.tris[i2] * this.stride) + 2];
                this.matrix[1][2] = this.verts[(this.tris[i2 + 1] * this.stride) + 2];
                this.matrix[2][2] = this.verts[(this.tris[i2 + 2] * this.stride) + 2];
            }
            return this.matrix;
        }
    }
}
