/*
 * Holds the arrays of a built mesh (ids, coordinates, normals and short face indices) together
 * with its axis-aligned bounds. It stores the array references as given and hands the same arrays
 * back from its getters. The constructor also derives a scale for each axis as that axis's extent
 * divided by the largest extent, so the longest axis gets 1.
 */
package app.render.mesh;

public class MeshData {
    private final int[] ids;
    private final float[] coords;
    private final float[] normals;
    private final short[] faces;
    private final float minX;
    private final float minY;
    private final float minZ;
    private final float maxX;
    private final float maxY;
    private final float maxZ;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;

    public MeshData(int[] mIds,
                    float[] mCoords,
                    float[] mNormals,
                    short[] mFaces,
                    float pMinX,
                    float pMinY,
                    float pMinZ,
                    float pMaxX,
                    float pMaxY,
                    float pMaxZ) {
        this.ids = mIds;
        this.coords = mCoords;
        this.normals = mNormals;
        this.faces = mFaces;
        this.minX = pMinX;
        this.minY = pMinY;
        this.minZ = pMinZ;
        this.maxX = pMaxX;
        this.maxY = pMaxY;
        this.maxZ = pMaxZ;
        float xRange = pMaxX - pMinX;
        float yRange = pMaxY - pMinY;
        float zRange = pMaxZ - pMinZ;
        // For extents of 4, 2 and 1 on X, Y and Z, max is 4 and the scales become 1, 0.5 and 0.25.
        float max = Math.max(Math.max(xRange, yRange), zRange);
        this.scaleX = xRange / max;
        this.scaleY = yRange / max;
        this.scaleZ = zRange / max;
    }

    public int[] getIds() {
        return this.ids;
    }

    public float[] getCoords() {
        return this.coords;
    }

    public float getScaleZ() {
        return this.scaleZ;
    }

    /**
     * The size getters recompute each extent from the stored bounds instead of caching it.
     */
    public float getSizeZ() {
        return this.maxZ - this.minZ;
    }

    public short[] getFaces() {
        return this.faces;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public float getSizeY() {
        return this.maxY - this.minY;
    }

    public float getMaxZ() {
        return this.maxZ;
    }

    public float getMinZ() {
        return this.minZ;
    }

    public float getMinX() {
        return minX;
    }

    public float[] getNormals() {
        return normals;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getSizeX() {
        return this.maxX - this.minX;
    }
}
