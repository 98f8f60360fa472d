/*
 * Turns dash lengths into a new array in another unit, for the stroke setters.
 */
package app.render;

/**
 * Dash patterns given in screen units, scaled to the current drawing units.
 */
public final class DashArrays {

    private DashArrays() {
    }

    /**
     * Divides each dash length by unitScale. No dashes (null or empty) gives null.
     */
    public static float[] scale(float[] dashes, float unitScale) {
        if (dashes == null || dashes.length == 0) {
            return null;
        }
        float[] result = new float[dashes.length];
        for (int i = 0; i < dashes.length; i++) {
            // Example: {10, 5} with unitScale 2 gives {5, 2.5}; the input array is left unchanged.
            result[i] = dashes[i] / unitScale;
        }
        return result;
    }
}
