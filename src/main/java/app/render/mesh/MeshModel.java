/*
 * Draws a triangle mesh taken from a MeshData into the vertex and normal buffers it inherits from
 * ShadingRenderer.Shape. The mesh is scaled by per-slot width, height and depth and passed through
 * an optional chain of VertexModifiers. Every size is kept twice: the setters write both the
 * current and the target value, a modifier's prepare may change only the current one, and
 * resetModifiers copies the targets back over the currents. draw scales by the targets, while the
 * getters report the currents. setData must run before drawing or scaling, since those methods
 * read the mesh field.
 */
package app.render.mesh;

import java.util.ArrayList;
import java.util.List;

public class MeshModel extends ShadingRenderer.Shape {


    
    /**
     * Color per slot, filled from the mesh ids by setData and changed by setIndex; negative face
     * entries in draw select from it.
     */
    private int[] indices2;

    /**
     * Output of every transformVertex call; draw reads it back right after each call, before the
     * next call overwrites it.
     */
    protected final float[] tmpVertex = new float[3];
    /**
     * Current sizes in two slots chosen by the inherited index field; the getters return them and
     * rotateRight.prepare swaps width and depth.
     */
    protected final double[] widthCur = new double[2], heightCur = new double[2], depthCur = new double[2];
    /**
     * Sizes as last set; draw scales by these, and resetModifiers restores the current sizes from
     * them.
     */
    protected final double[] widthTarget = new double[2], heightTarget = new double[2], depthTarget = new double[2];
    private MeshData mesh;
    private List<VertexModifier> modifiers;

    MeshModel(FloorplanMesh.Mesh mesh, FloorplanMesh.Mesh instrument, GeometryMath math) {
        super(mesh, instrument, 1, math);
    }

    /**
     * Height becomes size, and width and depth keep the mesh's scale ratios: with scales 2, 1, 3
     * and size 10 the box is 20 by 10 by 30.
     */
    public void scaleUniform(double size) {
        setWidth(size / mesh.getScaleY() * mesh.getScaleX());
        setHeight(size);
        setDepth(size / mesh.getScaleY() * mesh.getScaleZ());
    }

    public void setData(MeshData mod) {
        this.mesh = mod;
        int segCount = mod.getIds().length;
        // The array only grows; a larger one left from earlier data is reused, with its extra
        // entries left as they were.
        if (indices2 == null || indices2.length < segCount) indices2 = new int[segCount];
        System.arraycopy(mod.getIds(), 0, indices2, 0, segCount);
        // New data drops the modifier chain without restoring the current sizes from the targets.
        if (modifiers != null) modifiers.clear();
    }

    /**
     * Replaces any existing chain: resetModifiers clears it and undoes earlier prepare effects
     * before the new modifier is added and prepared.
     */
    public void addModifier(VertexModifier mod) {
        if (modifiers == null) modifiers = new ArrayList<>();
        else resetModifiers();
        modifiers.add(mod);
        mod.prepare(this);
    }

    public void setWidth(double width) {
        this.widthCur[index] = width;
        widthTarget[index] = width;
    }

    public void setWidthScaled(double width) {
        setWidth(width);
        setHeight(width / mesh.getScaleX() * mesh.getScaleY());
        setDepth(width / mesh.getScaleX() * mesh.getScaleZ());
    }

    @Override
    public double getDepth() {
        return depthCur[index];
    }

    @Override
    public double getHeight() {
        return heightCur[index];
    }

    @Override
    public double getWidth() {
        return widthCur[index];
    }

    @Override
    public void setIndex(int i, int j) {
        // Without mesh ids the value is a packed color for the whole shape; otherwise it is stored
        // as the color for slot j.
        if (mesh.getIds() == null) super.setPackedColor(i);
        else indices2[j] = i;
    }

    /**
     * Unlike addModifier, this keeps the chain and any earlier prepare effects, so two rotateRight
     * calls swap width and depth twice and end where they started.
     */
    public void appendModifier(VertexModifier mod) {
        if (modifiers == null) modifiers = new ArrayList<>();
        modifiers.add(mod);
        mod.prepare(this);
    }

    public void draw(MatrixStack contour) {
        float[] mat = contour.currentMatrix();

        boolean invert = contour.isFlipped();
        // Each mirroring modifier flips the winding; applying two of them restores it.
        if (modifiers != null) for (VertexModifier m : modifiers) {
            if (m.isMirroring()) invert = !invert;
        }

        // Coordinates are multiplied by half the target sizes; a zero or negative size on any axis
        // skips the whole draw.
        float w2 = (float) widthTarget[index] / 2;
        float h2 = (float) heightTarget[index] / 2;
        float d2 = (float) depthTarget[index] / 2;

        if (w2 <= 0 || h2 <= 0 || d2 <= 0) return;

        int j = 0;
        float[] verts = mesh.getCoords();
        float[] normals = mesh.getNormals();
        short[] mod = this.mesh.getFaces();
        // Starts with the inherited color for the slot until a negative face entry switches it.
        emitIndex(indices[index][0]);
        // Each non-negative group is three position/normal index pairs, and each index times 3
        // addresses an x, y, z triple; an entry of -2 switches to indices2[1].
        while (j < mod.length) {
            // A negative entry switches to the color of the slot it names.
            if (mod[j] < 0) {
                emitIndex(indices2[-mod[j] - 1]);
                j++;
            } else {
                for (int i = 0; i < 3; i++) {
                    int p = mod[j++] * 3;
                    int n = mod[j++] * 3;

                    float x = verts[p] * w2, y = verts[p + 1] * h2, z = verts[p + 2] * d2;
                    float nx = normals[n], ny = normals[n + 1], nz = normals[n + 2];

                    if (modifiers != null) for (VertexModifier t : modifiers) {
                        t.transformVertex(this, x, y, z);
                        x = tmpVertex[0];
                        y = tmpVertex[1];
                        z = tmpVertex[2];

                        t.transformVertex(this, nx, ny, nz);
                        nx = tmpVertex[0];
                        ny = tmpVertex[1];
                        nz = tmpVertex[2];
                    }

                    // Vertex i of the triangle goes into the inherited buffers, and the full
                    // triangle is emitted after the third vertex.
                    xs[index][i] = x;
                    ys[index][i] = y;
                    zs[index][i] = z;

                    normalXs[index][i] = nx;
                    normalYs[index][i] = ny;
                    normalZs[index][i] = nz;
                }
                emitFlatStrip(mat, invert, invert, false);
            }
        }
    }

    public void resetModifiers() {
        // Does nothing if no modifier was ever added; otherwise it undoes every prepare effect by
        // copying the targets over the currents.
        if (modifiers == null) return;
        modifiers.clear();
        System.arraycopy(widthTarget, 0, widthCur, 0, widthTarget.length);
        System.arraycopy(heightTarget, 0, heightCur, 0, heightTarget.length);
        System.arraycopy(depthTarget, 0, depthCur, 0, depthTarget.length);
    }

    public double computeDepthX() {
        // The mesh's minimum Z as a fraction of its Z size, scaled to the current depth: minZ
        // -0.5, sizeZ 1 and depth 40 give -20.
        return mesh.getMinZ() / mesh.getSizeZ() * getDepth();
    }

    public double computeDepthY() {
        return mesh.getMinX() / mesh.getSizeX() * getWidth();
    }

    public void setDepth(double depth) {
        this.depthCur[index] = depth;
        depthTarget[index] = depth;
    }

    public void setDepthScaled(double depth) {
        setWidth(depth / mesh.getScaleZ() * mesh.getScaleX());
        setHeight(depth / mesh.getScaleZ() * mesh.getScaleY());
        setDepth(depth);
    }

    public void setHeight(double height) {
        heightCur[index] = height;
        heightTarget[index] = height;
    }

    /**
     * transformVertex writes its result into model.tmpVertex, prepare runs when the modifier is
     * added, and draw counts isMirroring results to flip the winding.
     */
    public interface VertexModifier {

        void transformVertex(MeshModel model, float x, float y, float z);

        void prepare(MeshModel model);

        boolean isMirroring();
    }

    public enum MeshTransform implements VertexModifier {

        mirrorX(true) {
            @Override
            public void transformVertex(MeshModel model, float x, float y, float z) {
                model.tmpVertex[0] = -x;
                model.tmpVertex[1] = y;
                model.tmpVertex[2] = z;
            }

            @Override
            public void prepare(MeshModel model) {

            }

        },//mirrorX

        mirrorZ(true) {
            @Override
            public void transformVertex(MeshModel model, float x, float y, float z) {
                model.tmpVertex[0] = x;
                model.tmpVertex[1] = y;
                model.tmpVertex[2] = -z;
            }

            @Override
            public void prepare(MeshModel model) {

            }
        },//mirrorZ

        /**
         * Quarter turn about Y: (x, z) becomes (-z, x), so (1, 0, 0) maps to (0, 0, 1); prepare
         * swaps the current width and depth to match.
         */
        rotateRight(false) {
            @Override
            public void transformVertex(MeshModel model, float x, float y, float z) {
                model.tmpVertex[0] = -z;
                model.tmpVertex[1] = y;
                model.tmpVertex[2] = x;
            }

            @Override
            public void prepare(MeshModel model) {

                double w = model.getWidth(), depth = model.getDepth();
                model.widthCur[model.index] = depth;
                model.depthCur[model.index] = w;
            }
        };//rotateRight

        boolean mirroring;

        MeshTransform(boolean mirroring) {
            this.mirroring = mirroring;
        }

        @Override
        public boolean isMirroring() {
            return mirroring;
        }
    }//MeshTransform
}
