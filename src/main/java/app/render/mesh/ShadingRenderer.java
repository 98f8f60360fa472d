/*
 * Builds eight shape builders over one fill mesh and one outline mesh, all sharing a single
 * GeometryMath. Shape keeps three corners with positions and normals, per-slot ints, visibility
 * flags and a winding flag in two-level arrays indexed by the current level. A caller can push()
 * to save a setup, change it, emit, and pop() back. The emit methods turn the current level's
 * triangle into points on target or altTarget through GeometryMath. They skip triangles with
 * repeated corners and reverse the winding according to the level's reversed flag.
 */
package app.render.mesh;

import java.util.Arrays;

/**
 * Holds one instance of each shape builder, all writing into the same fill and outline meshes and
 * sharing one GeometryMath, so shapes must be driven one at a time.
 */
public class ShadingRenderer {
    /**
     * Each builder is created once in the constructor and reused, so state left in a builder
     * carries into its next shape unless that builder is reset.
     */
    public final ContourMesh contourStack;
    public final Extrusion boxStack;
    public final CapStack capStack;
    /**
     * Built by the field initializer, which runs before the constructor body, so it already exists
     * when it is passed to each builder.
     */
    public final GeometryMath geometry = new GeometryMath();
    public final MatrixTransform ringStack;
    public final MeshModel hullStack;
    public final PatchSurface frontStack;
    public final Cylinder tubeStack;
    public final Plate panel;

    /**
     * Package-private, so only code in app.render.mesh can build a renderer.
     */
    ShadingRenderer(FloorplanMesh.Mesh fillMesh, FloorplanMesh.Mesh outlineMesh) {
        // Every builder gets the fill mesh first and the outline mesh second.
        this.frontStack = new PatchSurface(fillMesh, outlineMesh, geometry);
        this.capStack = new CapStack(fillMesh, outlineMesh, geometry);
        this.tubeStack = new Cylinder(fillMesh, outlineMesh, geometry);
        this.contourStack = new ContourMesh(fillMesh, outlineMesh, geometry);
        this.panel = new Plate(fillMesh, outlineMesh, geometry);
        this.ringStack = new MatrixTransform(fillMesh, outlineMesh, geometry);
        this.boxStack = new Extrusion(fillMesh, outlineMesh, geometry);
        this.hullStack = new MeshModel(fillMesh, outlineMesh, geometry);
    }

    /**
     * Only four of the builders are reset here; the others keep their per-level state across calls
     * to this method.
     */
    void reset() {
        // panel, ringStack, boxStack and hullStack are not reset here.
        this.frontStack.reset();
        this.tubeStack.reset();
        this.capStack.reset();
        this.contourStack.reset();
    }

    /**
     * Base for shape builders. Each per-vertex array has two levels, so push() may be called once
     * before pop(); a second push() without a pop() indexes level 2 and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static abstract class Shape {
        /**
         * Supplies every normal and transformed point that the emit methods write.
         */
        protected final GeometryMath geometry;
        /**
         * One int per slot per level; setPackedColor() fills every slot with a packed RGB value,
         * and drawMesh() in ContourMesh passes slot 0 to addFaceData() as a layer.
         */
        protected final int[][] indices;
        /**
         * Per-corner normal components, indexed [level][corner]; within Shape only emitSmoothStrip
         * and emitFlatStrip read them.
         */
        protected final float[][] normalXs;
        protected final float[][] normalYs;
        protected final float[][] normalZs;
        /**
         * One winding flag per level, XORed with an emit argument to decide whether corners 0 and
         * 1 swap.
         */
        protected final boolean[] reversed;
        /**
         * Visibility per slot per level. reset sets every slot true and setFaceVisible changes
         * one, but nothing in Shape reads it.
         */
        protected final boolean[][] visible;
        /**
         * Corner positions, indexed [level][corner] with corners 0 to 2.
         */
        protected final float[][] xs;
        protected final float[][] ys;
        protected final float[][] zs;
        /**
         * The outline mesh: emitIndex sets its layer, and the smooth and flat emits write here
         * when isSmooth is set.
         */
        protected FloorplanMesh.Mesh altTarget;
        /**
         * The current level, 0 or 1; every setter and emit works only on this level.
         */
        protected int index;
        /**
         * The fill mesh until setTarget replaces it; emitStrip writes only here.
         */
        protected FloorplanMesh.Mesh target;

        Shape(FloorplanMesh.Mesh mainTarget, FloorplanMesh.Mesh outlineTarget, int indexCount, GeometryMath geometryMath) {
            // Two levels of three corners each, one for the triangle being set up and one for a
            // saved copy.
            this.xs = new float[2][3];
            this.ys = new float[2][3];
            this.zs = new float[2][3];
            this.normalXs = new float[2][3];
            this.normalYs = new float[2][3];
            this.normalZs = new float[2][3];
            this.reversed = new boolean[2];
            this.target = mainTarget;
            this.altTarget = outlineTarget;
            // indexCount, chosen by each subclass, sets how many slots each level has.
            this.indices = new int[2][indexCount];
            this.visible = new boolean[2][indexCount];
            this.geometry = geometryMath;
        }

        /**
         * Scales a 0..1 channel to 0..255 and shifts it into place. For example, 0.5 gives (int)
         * 127.5 = 127, so 0x7F at shift 16 is 0x7F0000. Values above 1 or below 0 spill into
         * neighbouring channels or the sign bit.
         */
        protected int packChannel(float value, int shift) {
            return ((int) (value * 255.0f)) << shift;
        }

        public abstract double getHeight();

        public abstract double getWidth();

        public abstract double getDepth();

        /**
         * A triangle with any two identical corners has no area, so every emit method skips it
         * instead of writing a degenerate face.
         */
        protected boolean isFlat() {
            int i = this.index;
            float[] xRow = this.xs[i];
            // Uses exact float equality, so corners that differ by any rounding still count as
            // distinct. Example: (0, 0, 0), (0, 0, 0), (1, 0, 0) matches the first test and is
            // flat.
            return (xRow[0] == xRow[1] && this.ys[i][0] == this.ys[i][1] && this.zs[i][0] == this.zs[i][1]) || (this.xs[i][0] == this.xs[i][2] && this.ys[i][0] == this.ys[i][2] && this.zs[i][0] == this.zs[i][2]) || ((this.xs[i][1] == this.xs[i][2] && this.ys[i][1] == this.ys[i][2] && this.zs[i][1] == this.zs[i][2]));
        }

        /**
         * Does not clear the popped level; push() overwrites it by copying from the level below.
         */
        public void pop() {
            // pop() at level 0 leaves index at -1, and the next access throws
            // ArrayIndexOutOfBoundsException, so every pop must follow a push.
            this.index--;
        }

        // Copies the current state into the next slot of the state stack.
        public void push() {
            this.index++;
            int levelX = this.index;
            float[][] xLevels = this.xs;
            // Each array is copied from the level below, so the new level starts identical and
            // later edits touch only it; pop() then returns to the untouched old state.
            System.arraycopy(xLevels[levelX - 1], 0, xLevels[levelX], 0, xLevels[levelX].length);
            int levelY = this.index;
            float[][] yLevels = this.ys;
            System.arraycopy(yLevels[levelY - 1], 0, yLevels[levelY], 0, yLevels[levelY].length);
            int levelZ = this.index;
            float[][] zLevels = this.zs;
            System.arraycopy(zLevels[levelZ - 1], 0, zLevels[levelZ], 0, zLevels[levelZ].length);
            int levelNx = this.index;
            float[][] nxLevels = this.normalXs;
            System.arraycopy(nxLevels[levelNx - 1], 0, nxLevels[levelNx], 0, nxLevels[levelNx].length);
            int levelNy = this.index;
            float[][] nyLevels = this.normalYs;
            System.arraycopy(nyLevels[levelNy - 1], 0, nyLevels[levelNy], 0, nyLevels[levelNy].length);
            int levelNz = this.index;
            float[][] nzLevels = this.normalZs;
            System.arraycopy(nzLevels[levelNz - 1], 0, nzLevels[levelNz], 0, nzLevels[levelNz].length);
            int levelIndices = this.index;
            int[][] indexLevels = this.indices;
            System.arraycopy(indexLevels[levelIndices - 1], 0, indexLevels[levelIndices], 0, indexLevels[levelIndices].length);
            int levelVisible = this.index;
            boolean[][] visibleLevels = this.visible;
            System.arraycopy(visibleLevels[levelVisible - 1], 0, visibleLevels[levelVisible], 0, visibleLevels[levelVisible].length);
            boolean[] reversedLevels = this.reversed;
            int levelReversed = this.index;
            // The winding flag is copied last, by the same rule.
            reversedLevels[levelReversed] = reversedLevels[levelReversed - 1];
        }

        /**
         * A layer of -1 leaves both meshes on their current layer.
         */
        protected void emitIndex(int layer) {
            if (layer != -1) {
                // Both meshes take the same layer, so fill and outline output stay together.
                this.target.setLayer(layer);
                this.altTarget.setLayer(layer);
            }
        }

        /**
         * Returns false and writes nothing for a flat triangle. When isFacing is set the face
         * normal goes to target before the three points. The reversed flag for the level, XOR
         * reverseOrder, swaps the first two corners, which reverses the winding; corner 2 always
         * stays last.
         */
        protected boolean emitStrip(float[] matrix, boolean isFacing, boolean reverseOrder) {
            if (isFlat()) {
                // Nothing reaches the mesh for a flat triangle, and the false result lets callers
                // tell skipped faces from written ones.
                return false;
            }
            int normalVertexIndex1;
            if (isFacing) {
                boolean[] flags = this.reversed;
                int lvl = this.index;
                // The normal's corner order depends only on the level's flag, not on reverseOrder.
                // So with reverseOrder true and reversed false, the normal uses corners 0, 1, 2
                // while the points go out as 1, 0, 2.
                normalVertexIndex1 = flags[lvl] ? 1 : 0;
                int normalIndex = flags[lvl] ? 0 : 1;
                GeometryMath geometryMath = this.geometry;
                float[][] xLevels = this.xs;
                float[][] yLevels = this.ys;
                float[][] zLevels = this.zs;
                FloorplanMesh.Mesh mesh = this.target;
                // For a facing triangle, target receives four entries in a row, the normal and
                // then the three points; otherwise it receives only the three points.
                mesh.addPoint(geometryMath.computeNormal(xLevels[lvl][normalVertexIndex1], yLevels[lvl][normalVertexIndex1], zLevels[lvl][normalVertexIndex1], xLevels[lvl][normalIndex], yLevels[lvl][normalIndex], zLevels[lvl][normalIndex], xLevels[lvl][2], yLevels[lvl][2], zLevels[lvl][2], matrix));
            }
            boolean[] flags = this.reversed;
            int lvl = this.index;
            // Example: reversed true and reverseOrder true XOR to false, so the corners go out 0,
            // 1, 2 in their stored order.
            normalVertexIndex1 = (flags[lvl] ^ reverseOrder) ? 1 : 0;
            int normalIndex2 = (flags[lvl] ^ reverseOrder) ? 0 : 1;
            GeometryMath geometryMath2 = this.geometry;
            float[] xRow1 = this.xs[lvl];
            float[] yRow1 = this.ys[lvl];
            float[] zRow1 = this.zs[lvl];
            FloorplanMesh.Mesh mesh2 = this.target;
            geometryMath2.transformPoint(xRow1[normalVertexIndex1], yRow1[normalVertexIndex1], zRow1[normalVertexIndex1], mesh2, matrix);
            GeometryMath geometryMath3 = this.geometry;
            float[] xRow2 = this.xs[lvl];
            float[] yRow2 = this.ys[lvl];
            float[] zRow2 = this.zs[lvl];
            FloorplanMesh.Mesh mesh3 = this.target;
            geometryMath3.transformPoint(xRow2[normalIndex2], yRow2[normalIndex2], zRow2[normalIndex2], mesh3, matrix);
            GeometryMath geometryMath4 = this.geometry;
            float[] xRow3 = this.xs[lvl];
            float[] yRow3 = this.ys[lvl];
            float[] zRow3 = this.zs[lvl];
            FloorplanMesh.Mesh mesh4 = this.target;
            geometryMath4.transformPoint(xRow3[2], yRow3[2], zRow3[2], mesh4, matrix);
            return true;
        }

        /**
         * Writes one triangle with per-vertex normals. Position order follows reversed XOR
         * isFacing, and normal order follows reversed XOR reverseOrder, so the two can pair corner
         * 0 with normal 1 when only one flag differs. isSmooth sends output to altTarget instead
         * of target.
         */
        protected void emitSmoothStrip(float[] matrix, boolean isFacing, boolean reverseOrder, boolean isSmooth) {
            if (isFlat()) {
                return;
            }
            int vtxIndex1;
            boolean[] flags = this.reversed;
            int i = this.index;
            // vtxIndex1 and vtxIndex2 pick normals, from reverseOrder, while vtxIndex3 and
            // vtxIndex4 pick positions, from isFacing.
            vtxIndex1 = (flags[i] ^ reverseOrder) ? 1 : 0;
            int vtxIndex2 = (flags[i] ^ reverseOrder) ? 0 : 1;
            // Example: reversed false, isFacing true and reverseOrder false give positions 1, 0, 2
            // with normals 0, 1, 2, so corner 1 is paired with corner 0's normal.
            int vtxIndex3 = (flags[i] ^ isFacing) ? 1 : 0;
            int vtxIndex4 = (flags[i] ^ isFacing) ? 0 : 1;
            GeometryMath geometryMath = this.geometry;
            float[] xRow1 = this.xs[i];
            float[] yRow1 = this.ys[i];
            float[] zRow1 = this.zs[i];
            float[] nxRow1 = this.normalXs[i];
            float[] nyRow1 = this.normalYs[i];
            float[] nzRow1 = this.normalZs[i];
            // The mesh is chosen the same way for all three points, so a triangle never splits
            // across meshes.
            FloorplanMesh.Mesh mesh = isSmooth ? this.altTarget : this.target;
            geometryMath.transformPointOffset(xRow1[vtxIndex3], yRow1[vtxIndex3], zRow1[vtxIndex3], nxRow1[vtxIndex1], nyRow1[vtxIndex1], nzRow1[vtxIndex1], mesh, matrix);
            GeometryMath geometryMath2 = this.geometry;
            float[] xRow2 = this.xs[i];
            float[] yRow2 = this.ys[i];
            float[] zRow2 = this.zs[i];
            float[] nxRow2 = this.normalXs[i];
            float[] nyRow2 = this.normalYs[i];
            float[] nzRow2 = this.normalZs[i];
            FloorplanMesh.Mesh mesh2 = isSmooth ? this.altTarget : this.target;
            geometryMath2.transformPointOffset(xRow2[vtxIndex4], yRow2[vtxIndex4], zRow2[vtxIndex4], nxRow2[vtxIndex2], nyRow2[vtxIndex2], nzRow2[vtxIndex2], mesh2, matrix);
            GeometryMath geometryMath3 = this.geometry;
            float[] xRow3 = this.xs[i];
            float[] yRow3 = this.ys[i];
            float[] zRow3 = this.zs[i];
            float[] nxRow3 = this.normalXs[i];
            float[] nyRow3 = this.normalYs[i];
            float[] nzRow3 = this.normalZs[i];
            FloorplanMesh.Mesh mesh3 = isSmooth ? this.altTarget : this.target;
            // Corner 2 is always written last, with its own normal.
            geometryMath3.transformPointOffset(xRow3[2], yRow3[2], zRow3[2], nxRow3[2], nyRow3[2], nzRow3[2], mesh3, matrix);
        }

        /**
         * Same corner and normal pairing as emitSmoothStrip, but each point goes through
         * transformDelta instead of transformPointOffset.
         */
        protected void emitFlatStrip(float[] matrix, boolean isFacing, boolean reverseOrder, boolean isSmooth) {
            if (isFlat()) {
                return;
            }
            int vtxIndex3;
            boolean[] flags = this.reversed;
            int i = this.index;
            // The names are swapped relative to emitSmoothStrip: here vtxIndex3 and vtxIndex4 pick
            // normals and vtxIndex1 and vtxIndex2 pick positions, which gives the same pairing.
            vtxIndex3 = (flags[i] ^ reverseOrder) ? 1 : 0;
            int vtxIndex4 = (flags[i] ^ reverseOrder) ? 0 : 1;
            int vtxIndex1 = (flags[i] ^ isFacing) ? 1 : 0;
            int vtxIndex2 = (flags[i] ^ isFacing) ? 0 : 1;
            GeometryMath geometryMath = this.geometry;
            float[] xRow1 = this.xs[i];
            float[] yRow1 = this.ys[i];
            float[] zRow1 = this.zs[i];
            float[] nxRow1 = this.normalXs[i];
            float[] nyRow1 = this.normalYs[i];
            float[] nzRow1 = this.normalZs[i];
            FloorplanMesh.Mesh mesh = isSmooth ? this.altTarget : this.target;
            geometryMath.transformDelta(xRow1[vtxIndex1], yRow1[vtxIndex1], zRow1[vtxIndex1], nxRow1[vtxIndex3], nyRow1[vtxIndex3], nzRow1[vtxIndex3], mesh, matrix);
            GeometryMath geometryMath2 = this.geometry;
            float[] xRow2 = this.xs[i];
            float[] yRow2 = this.ys[i];
            float[] zRow2 = this.zs[i];
            float[] nxRow2 = this.normalXs[i];
            float[] nyRow2 = this.normalYs[i];
            float[] nzRow2 = this.normalZs[i];
            FloorplanMesh.Mesh mesh2 = isSmooth ? this.altTarget : this.target;
            geometryMath2.transformDelta(xRow2[vtxIndex2], yRow2[vtxIndex2], zRow2[vtxIndex2], nxRow2[vtxIndex4], nyRow2[vtxIndex4], nzRow2[vtxIndex4], mesh2, matrix);
            GeometryMath geometryMath3 = this.geometry;
            float[] xRow3 = this.xs[i];
            float[] yRow3 = this.ys[i];
            float[] zRow3 = this.zs[i];
            float[] nxRow3 = this.normalXs[i];
            float[] nyRow3 = this.normalYs[i];
            float[] nzRow3 = this.normalZs[i];
            FloorplanMesh.Mesh mesh3 = isSmooth ? this.altTarget : this.target;
            geometryMath3.transformDelta(xRow3[2], yRow3[2], zRow3[2], nxRow3[2], nyRow3[2], nzRow3[2], mesh3, matrix);
        }

        /**
         * Clears only the current level; the other level keeps its data until push() overwrites
         * it.
         */
        public void reset() {
            int i = this.index;
            // Positions and normals are left as they were; only the winding flag, the slots and
            // the visibility return to their defaults.
            this.reversed[i] = false;
            Arrays.fill(this.indices[i], 0);
            Arrays.fill(this.visible[this.index], true);
        }

        /**
         * Channels pack as 0xRRGGBB. For example, (1, 0.5, 0) gives 0xFF7F00.
         */
        public void setColor(float r, float g, float b) {
            int colorInt = packChannel(b, 0);
            // OR joins the three shifted channels, so the order of the packChannel calls does not
            // matter.
            setPackedColor(packChannel(r, 16) | colorInt | packChannel(g, 8));
        }

        public void setPackedColor(int colorInt) {
            // Overwrites every slot of the current level, including values from setIndex, so call
            // setIndex afterwards.
            Arrays.fill(this.indices[this.index], colorInt);
        }

        /**
         * The slot must be below the indexCount given to the constructor.
         */
        public void setIndex(int index, int slot) {
            // Writes only the current level, so a pop() discards it.
            this.indices[this.index][slot] = index;
        }

        public void setTarget(FloorplanMesh.Mesh mesh) {
            // target is not kept per level, so push() and pop() neither save nor restore it.
            this.target = mesh;
        }

        public void setReversed(boolean reversed) {
            // Only the current level changes; pop() brings back the flag the level below held.
            this.reversed[this.index] = reversed;
        }

        /**
         * The second argument is a slot in the visibility row for the current level, bounded by
         * indexCount.
         */
        public void setFaceVisible(boolean visibility, int matrixIndex) {
            this.visible[this.index][matrixIndex] = visibility;
        }
    }
}
