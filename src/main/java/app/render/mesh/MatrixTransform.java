/*
 * Builds one triangular face from a nine-float buffer. The setters fill in three points of x, y
 * and z each. applyTo then copies those points into the current index slot of the inherited xs, ys
 * and zs arrays, adds their normal under the stack's current matrix to target, and widens target's
 * bounds by each transformed point. The setters must run before applyTo, because applyTo reads
 * whatever the buffer holds at that moment.
 */
package app.render.mesh;

public class MatrixTransform extends ShadingRenderer.Shape {
    private double offsetX;
    private double offsetY;
    private double offsetZ;
    /**
     * Holds three points of three coordinates each, laid out as x, y, z for each point in turn.
     */
    private final float[] matrix = new float[9];

    public MatrixTransform(FloorplanMesh.Mesh mesh, FloorplanMesh.Mesh mesh2, GeometryMath leicaDeviceMatcher) {
        super(mesh, mesh2, 1, leicaDeviceMatcher);
    }

    @Override
    public double getDepth() {
        return this.offsetZ;
    }

    @Override
    public double getHeight() {
        return this.offsetY;
    }

    @Override
    public double getWidth() {
        return this.offsetX;
    }

    public void applyTo(MatrixStack contour) {
        int[] row = this.indices[this.index];
        emitIndex(row[0]);
        float[] data = contour.currentMatrix();
        // Slot i reads buffer entries 3i to 3i+2, so setMatrixX(2, 5f), which writes entry 0, ends
        // up as xs[index][0] = 5.
        for (int i = 0; i < 3; i++) {
            this.xs[this.index][i] = this.matrix[(i * 3)];
            this.ys[this.index][i] = this.matrix[(i * 3) + 1];
            this.zs[this.index][i] = this.matrix[(i * 3) + 2];
        }
        this.target.addPoint(this.geometry.computeNormal(this.xs[this.index][0], this.ys[this.index][0], this.zs[this.index][0], this.xs[this.index][1], this.ys[this.index][1], this.zs[this.index][1], this.xs[this.index][2], this.ys[this.index][2], this.zs[this.index][2], data));
        for (int i2 = 0; i2 < 3; i2++) {
            this.target.expandBounds(this.geometry.transformVector(data, this.xs[this.index][i2], this.ys[this.index][i2], this.zs[this.index][i2]));
        }
    }

    // Rows are stored in reverse order: row i goes to slot 2 - i.
    public void setMatrixX(int i, float f) {
        // i must be 0 to 2: i = 0 writes entry 6, while i = 3 gives index -3 and throws
        // ArrayIndexOutOfBoundsException.
        this.matrix[(2 - i) * 3] = f;
    }

    public void setMatrixY(int i, float f) {
        this.matrix[((2 - i) * 3) + 1] = f;
    }

    public void setMatrixZ(int i, float f) {
        this.matrix[((2 - i) * 3) + 2] = f;
    }
}
