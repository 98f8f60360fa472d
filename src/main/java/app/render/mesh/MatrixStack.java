/*
 * Keeps a fixed five-level stack of 4x4 transform matrices, each paired with the width, height and
 * depth of the container at that level, plus mirror flags. A caller resets the root and sets the
 * shape being placed. It then calls push or pushShape followed by duplicate, so the new level
 * inherits the parent's matrix and size. Next it chains align, translate, rotate and flip calls on
 * the current level, passes currentMatrix to the shape's render, and pops. All transforms go
 * through android.opengl.Matrix, which multiplies each new transform onto the right of the current
 * matrix.
 */
package app.render.mesh;

public final class MatrixStack {
    /**
     * Only five levels exist: pushing past level 4 indexes outside these arrays and throws
     * ArrayIndexOutOfBoundsException.
     */
    private final float[][] matrices = new float[5][16];
    /**
     * For each level, the width, height and depth of the enclosing shape, read by the align
     * methods.
     */
    private final float[][] sizes = new float[5][3];
    private boolean flippedX, flippedY;
    private final boolean[] savedFlippedX = new boolean[5], savedFlippedY = new boolean[5];
    public int level = 0;
    /**
     * The shape being positioned; the align methods read its size, so it must be set before they
     * run.
     */
    public ShadingRenderer.Shape shape;
    public double depth, height;

    /**
     * Moves along Z by minus half the container depth, plus half the shape depth, plus n;
     * container depth 4, shape depth 1 and n 0 give -2 + 0.5 = -1.5.
     */
    public MatrixStack alignBack(final double n) {
        android.opengl.Matrix.translateM(
                this.matrices[this.level],
                0,
                0,
                0,

                -this.sizes[this.level][2] / 2f
                        + (float) this.shape.getDepth() / 2f
                        + (float) n);

        return this;
    }

    /**
     * Same rule on Y: container height 3, shape height 1 and n 0 translate by -1.5 + 0.5 = -1.
     */
    public MatrixStack alignTop(final double n) {
        android.opengl.Matrix.translateM(
                this.matrices[this.level],
                0,
                0,
                -this.sizes[this.level][1] / 2f
                        + (float) this.shape.getHeight() / 2f
                        + (float) n,
                0);

        return this;
    }

    public MatrixStack alignTopBack(final double top, final double back) {
        android.opengl.Matrix.translateM(
                this.matrices[this.level],
                0,
                0,

                -this.sizes[this.level][1] / 2f
                        + (float) this.shape.getHeight() / 2f
                        + (float) top,

                -this.sizes[this.level][2] / 2f
                        + (float) this.shape.getDepth() / 2f
                        + (float) back);

        return this;
    }

    /**
     * Mirror of alignBack, moving toward +Z and subtracting n.
     */
    public MatrixStack alignFront(final double n) {
        android.opengl.Matrix.translateM(
                this.matrices[this.level],
                0,
                0,
                0,

                +this.sizes[this.level][2] / 2f
                        - (float) this.shape.getDepth() / 2f
                        - (float) n);

        return this;
    }

    public float[] currentMatrix() {
        return this.matrices[this.level];
    }

    public float[] transform(double a, double b, double c, final GeometryMath math) {
        return math.transformVector(this.matrices[this.level], a, b, c);
    }

    public boolean isFlipped() {
        // True when an odd number of axes are mirrored, since two mirrors cancel out.
        return this.flippedX ^ this.flippedY;
    }

    public MatrixStack alignLeft(final double n) {
        android.opengl.Matrix.translateM(
                this.matrices[this.level],
                0,

                -this.sizes[this.level][0] / 2f
                        + (float) shape.getWidth() / 2f
                        + (float) n,
                0,
                0);

        return this;
    }

    public MatrixStack flipX() {
        android.opengl.Matrix.scaleM(
                this.matrices[this.level],
                0,
                -1,
                1,
                1);

        this.flippedX = !this.flippedX;
        return this;
    }

    /**
     * Scales Z by -1 and toggles flippedY.
     */
    public MatrixStack flipY() {
        android.opengl.Matrix.scaleM(
                this.matrices[this.level],
                0,
                1,
                1,
                -1);

        this.flippedY = !this.flippedY;
        return this;
    }

    /**
     * Moves the index back and restores the flip flags held before the matching push; the popped
     * level keeps its contents until duplicate or reset overwrite it.
     */
    public void pop() {
        this.flippedX = this.savedFlippedX[this.level];
        this.flippedY = this.savedFlippedY[this.level];
        --this.level;
    }

    /**
     * Only moves the index and saves the flags; the new level's matrix and sizes hold old contents
     * until duplicate copies them from the parent.
     */
    public void push() {
        ++this.level;
        this.savedFlippedX[this.level] = this.flippedX;
        this.savedFlippedY[this.level] = this.flippedY;
    }

    /**
     * Writes the shape's size into the current (parent) level before moving up, so a following
     * duplicate hands that size to the child as its container.
     */
    public void pushShape(final ShadingRenderer.Shape shape) {
        this.sizes[this.level][0] = (float) shape.getWidth();
        this.sizes[this.level][1] = (float) shape.getHeight();
        this.sizes[this.level][2] = (float) shape.getDepth();
        ++this.level;
        this.savedFlippedX[this.level] = this.flippedX;
        this.savedFlippedY[this.level] = this.flippedY;
    }

    /**
     * Requires level >= 1; copies both the matrix and the sizes from level - 1 into the current
     * level.
     */
    public MatrixStack duplicate() {
        System.arraycopy(
                this.matrices[this.level - 1],
                0,
                this.matrices[this.level],
                0,
                this.matrices[this.level].length);

        System.arraycopy(
                this.sizes[this.level - 1],
                0,
                this.sizes[this.level],
                0,
                this.sizes[this.level].length);

        return this;
    }

    public MatrixStack alignRight(final double n) {
        android.opengl.Matrix.translateM(
                this.matrices[this.level],
                0,

                +this.sizes[this.level][0] / 2f
                        - (float) shape.getWidth() / 2f
                        - (float) n,
                0,
                0);

        return this;
    }

    public MatrixStack rotate(final double deg, final double x, final double y, final double z) {
        android.opengl.Matrix.rotateM(this.matrices[this.level], 0, (float) deg, (float) x, (float) y, (float) z);
        return this;
    }

    /**
     * Because each call post-multiplies, vertices are first shifted by +(y, z), then rotated by
     * the given degrees about X, then shifted by -(y, z).
     */
    public MatrixStack rotateAroundX(
            final double multiplier,
            final double y,
            final double z) {
        android.opengl.Matrix.translateM(this.matrices[this.level], 0, 0, (float) -y, (float) -z);

        android.opengl.Matrix.rotateM(
                this.matrices[this.level],
                0,
                (float) multiplier,

                1, 0, 0);

        android.opengl.Matrix.translateM(this.matrices[this.level], 0, 0, (float) y, (float) z);
        return this;
    }

    public MatrixStack rotateAroundY(
            final double multiplier,
            final double x,
            final double z) {
        android.opengl.Matrix.translateM(this.matrices[this.level], 0, (float) -x, 0, (float) -z);
        android.opengl.Matrix.rotateM(this.matrices[this.level], 0, (float) multiplier, 0, 1, 0);
        android.opengl.Matrix.translateM(this.matrices[this.level], 0, (float) x, 0, (float) z);
        return this;
    }

    public MatrixStack rotateAroundZ(
            final double multiplier,
            final double x,
            final double y) {
        android.opengl.Matrix.translateM(this.matrices[this.level], 0, (float) -x, (float) -y, 0);
        android.opengl.Matrix.rotateM(this.matrices[this.level], 0, (float) multiplier, 0, 0, 1);
        android.opengl.Matrix.translateM(this.matrices[this.level], 0, (float) x, (float) y, 0);
        return this;
    }

    /**
     * Starts a fresh traversal at level 0 with a copy of the given matrix as root; the depth and
     * height fields store n and n2 as given.
     */
    public void reset(final float[] matrix, final double width, final double height, final double depth, final double n, final double n2) {
        this.level = 0;
        System.arraycopy(matrix, 0, this.matrices[this.level], 0, matrix.length);
        this.sizes[this.level][0] = (float) width;
        this.sizes[this.level][1] = (float) height;
        this.sizes[this.level][2] = (float) depth;
        this.flippedY = (this.flippedX = false);
        this.depth = n;
        this.height = n2;
    }

    public void setShape(final ShadingRenderer.Shape shape) {
        this.shape = shape;
    }

    public MatrixStack alignBottom(final double n) {
        android.opengl.Matrix.translateM(
                this.matrices[this.level],
                0,
                0,

                +this.sizes[this.level][1] / 2f
                        - (float) shape.getHeight() / 2f
                        - (float) n,
                0);

        return this;
    }

    public MatrixStack translate(final double x, final double y, final double z) {
        android.opengl.Matrix.translateM(this.matrices[this.level], 0, (float) x, (float) y, (float) z);
        return this;
    }
}
