/*
 * Emits a flat rectangle of the set width and height through altTarget, centred on the origin in
 * the XY plane with zero depth. render builds four triangles from the current stack matrix. Two
 * cover the rectangle with one winding and share a normal computed from the first triangle. The
 * other two cover it again with the opposite winding and a normal from the third triangle.
 * addVertex transforms each corner and hands it to altTarget after choosing an entry of indices.
 */
package app.render.mesh;

class Plate extends ShadingRenderer.Shape {
    private double height;
    private double width;

    Plate(
            final FloorplanMesh.Mesh modelMesh,
            final FloorplanMesh.Mesh vertexSink,
            final GeometryMath math) {
        super(modelMesh, vertexSink, 2, math);
    }

    /**
     * reverseVertexIndex picks column 0 or 1 of indices[index] for the vertex; the front triangles
     * use 0,1,1 and the back ones use 1,0,0.
     */
    private void addVertex(final int vertexIndex, final int reverseVertexIndex, final float[] matrix) {
        final float[] transformed = geometry.transformVector(matrix, xs[index][vertexIndex], ys[index][vertexIndex], zs[index][vertexIndex]);
        altTarget.setLayer(indices[index][reverseVertexIndex]);
        altTarget.expandBounds(transformed);
    }

    @Override
    public double getDepth() {
        return 0;
    }

    @Override
    public double getHeight() {
        return this.height;
    }

    @Override
    public double getWidth() {
        return this.width;
    }

    public void render(final MatrixStack stack) {
        final float[] matrix = stack.currentMatrix();
        final float halfWidth = (float) this.width / 2f;
        final float halfHeight = (float) this.height / 2f;

        // A zero or negative dimension emits nothing, not even a normal.
        if (halfWidth <= 0 || halfHeight <= 0) return;

        xs[index][0] = +halfWidth;
        ys[index][0] = +halfHeight;
        zs[index][0] = 0;
        xs[index][1] = -halfWidth;
        ys[index][1] = -halfHeight;
        zs[index][1] = 0;
        xs[index][2] = +halfWidth;
        ys[index][2] = -halfHeight;
        zs[index][2] = 0;
        altTarget.addPoint(
                geometry.computeNormal(
                        xs[index][0],
                        ys[index][0],
                        zs[index][0],

                        xs[index][1],
                        ys[index][1],
                        zs[index][1],

                        xs[index][2], ys[index][2], zs[index][2],
                        matrix));

        addVertex(0, 0, matrix);
        addVertex(1, 1, matrix);
        addVertex(2, 1, matrix);
        // Second front triangle, (-w,-h), (+w,+h), (-w,+h), which completes the rectangle with the
        // first along the diagonal.
        xs[index][0] = -halfWidth;
        ys[index][0] = -halfHeight;
        zs[index][0] = 0;
        xs[index][1] = +halfWidth;
        ys[index][1] = +halfHeight;
        zs[index][1] = 0;
        xs[index][2] = -halfWidth;
        ys[index][2] = +halfHeight;
        zs[index][2] = 0;

        addVertex(0, 1, matrix);
        addVertex(1, 0, matrix);
        addVertex(2, 0, matrix);
        // The back side starts here with the corners in the opposite rotation: for w = h = 1 this
        // triangle runs (-1,1), (1,-1), (-1,-1), clockwise seen from +Z, while the first front
        // triangle was counter-clockwise.
        xs[index][0] = -halfWidth;
        ys[index][0] = +halfHeight;
        zs[index][0] = 0;
        xs[index][1] = +halfWidth;
        ys[index][1] = -halfHeight;
        zs[index][1] = 0;
        xs[index][2] = -halfWidth;
        ys[index][2] = -halfHeight;
        zs[index][2] = 0;
        altTarget.addPoint(
                geometry.computeNormal(
                        xs[index][0],
                        ys[index][0],
                        zs[index][0],

                        xs[index][1],
                        ys[index][1],
                        zs[index][1],

                        xs[index][2],
                        ys[index][2],
                        zs[index][2],
                        matrix));

        addVertex(0, 0, matrix);
        addVertex(1, 1, matrix);
        addVertex(2, 1, matrix);
        xs[index][0] = +halfWidth;
        ys[index][0] = -halfHeight;
        zs[index][0] = 0;
        xs[index][1] = -halfWidth;
        ys[index][1] = +halfHeight;
        zs[index][1] = 0;
        xs[index][2] = +halfWidth;
        ys[index][2] = +halfHeight;
        zs[index][2] = 0;

        addVertex(0, 1, matrix);
        addVertex(1, 0, matrix);
        addVertex(2, 0, matrix);
    }

    public void setHeight(final double size) {
        this.height = size;
    }

    public void setWidth(final double size) {
        this.width = size;
    }
}
