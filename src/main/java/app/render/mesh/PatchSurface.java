/*
 * Draws a box whose eight corners can each be moved on their own, sending each of its six faces to
 * the inherited emit calls as two triangles. The size on each axis sits in a two-level array
 * indexed by the inherited index, and the getters read whichever level is active. The per-corner
 * offsets sit in three shared eight-slot arrays that are not stacked, and reset zeroes them.
 * render reads both, skips the box when an axis has no extent, and can draw the +y face from a
 * list of samples as smooth-shaded strips.
 */
package app.render.mesh;

import java.util.Arrays;

public class PatchSurface extends ShadingRenderer.Shape {
    /**
     * Per-corner x, y and z offsets. Slots 0 to 3 sit on the +z side (0 at -x -y, 1 at +x -y, 2 at
     * -x +y, 3 at +x +y), and slots 4 to 7 mirror them on the -z side, as render's vertex
     * assignments show.
     */
    private final float[] cliA = new float[8], cliB = new float[8], cliC = new float[8];
    /**
     * Full sizes along x, y and z, with one slot per stack level; only two levels exist, so index
     * must be 0 or 1 wherever these are read or written.
     */
    protected double[] wallThickness = new double[2], gableSpan = new double[2], endcapSize = new double[2];
    /**
     * Optional per-face sample lists; render reads only slot 4, and reset clears every entry.
     */
    private final float[][] cachedSegments = new float[6][];

    PatchSurface(FloorplanMesh.Mesh ctx, FloorplanMesh.Mesh quads, GeometryMath mathUtil) {
        super(ctx, quads, 6, mathUtil);
        // reset runs last, so the sizes, offsets and cached segments start at zero or null before
        // the first render.
        reset();
    }

    /**
     * True when no entry is nonzero; -0f compares equal to 0 and counts as zero, while NaN counts
     * as nonzero.
     */
    private boolean allZero(float[] array) {
        for (float value : array) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Casts to float and stores into one corner slot; a cornerIndex outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException. Each face that uses the corner adds the offset to it, so
     * moving corner 3 reshapes faces 0, 3 and 4 together.
     */
    public void setOffset(double x, double y, double z, int cornerIndex) {
        cliA[cornerIndex] = (float) x;
        cliB[cornerIndex] = (float) y;
        cliC[cornerIndex] = (float) z;
    }

    /**
     * Sets opposite faces together at the current level: 0 and 1 are the +z and -z faces, 4 and 5
     * the +y and -y faces, and 2 and 3 the -x and +x faces.
     */
    public void setPairFlags(boolean frontBack, boolean topBottom, boolean leftRight) {
        visible[index][1] = visible[index][0] = frontBack;
        visible[index][5] = visible[index][4] = topBottom;
        visible[index][3] = visible[index][2] = leftRight;
    }

    /**
     * Uses the same face slots as setPairFlags, one flag each; the parameter order differs from
     * the slot order, so top lands in slot 4 and left in slot 2.
     */
    public void setFlags(boolean front, boolean back, boolean top, boolean bottom, boolean left, boolean right) {
        visible[index][0] = front;
        visible[index][1] = back;
        visible[index][4] = top;
        visible[index][5] = bottom;
        visible[index][2] = left;
        visible[index][3] = right;
    }

    public void setWidth(double subdiv) {
        // Full x extent at the current level; render halves it.
        wallThickness[index] = subdiv;
    }

    /**
     * The three size getters read only the active level.
     */
    @Override
    public double getDepth() {
        return endcapSize[index];
    }

    @Override
    public double getHeight() {
        return gableSpan[index];
    }

    @Override
    public double getWidth() {
        return wallThickness[index];
    }

    @Override
    public void push() {
        // After the superclass push, the three sizes are copied from the level below into the
        // current level, so a pushed level starts with its parent's box; offsets are not copied
        // here.
        super.push();
        wallThickness[index] = wallThickness[index - 1];
        gableSpan[index] = gableSpan[index - 1];
        endcapSize[index] = endcapSize[index - 1];
    }

    @Override
    public void reset() {
        // Offsets and cached segments are cleared for every level because those arrays are not
        // stacked, but sizes are zeroed only at the current index.
        super.reset();
        clearOffsets();
        endcapSize[index] = gableSpan[index] = wallThickness[index] = 0;
        Arrays.fill(cachedSegments, null);
    }

    /**
     * Every emitted triangle uses the current matrix and the flip flag. Each visible face first
     * emits its entry from indices, then writes slots 0 to 2 of xs, ys and zs before each emit
     * call, so that order must be kept.
     */
    public void render(MatrixStack matrixStack) {
        float[] mat = matrixStack.currentMatrix();
        boolean invert = matrixStack.isFlipped();
        // Half sizes centre the box on the origin: a width of 4 puts the x corners at -2 and +2
        // before offsets.
        float halfWidth = (float) wallThickness[index] / 2, halfHeight = (float) gableSpan[index] / 2,
            halfDepth = (float) endcapSize[index] / 2;
        // An axis with no positive half size is still drawn when some offset along it is nonzero.
        // For example, width 0 with cliA all zero draws nothing, but width 0 with cliA[3] = 1
        // draws every visible face.
        if (!(halfWidth <= 0 && allZero(cliA)) && !(halfHeight <= 0 && allZero(cliB))
                && !(halfDepth <= 0 && allZero(cliC))) {
            // +z face: triangles over corners 3, 0, 1, then 0, 3, 2.
            if (visible[index][0]) {
                emitIndex(indices[index][0]);
                float width = halfWidth;
                float height = halfHeight;
                float depth1 = halfDepth;
                
                xs[index][0] = width + cliA[3];
                ys[index][0] = height + cliB[3];
                zs[index][0] = depth1 + cliC[3];
                
                xs[index][1] = -width + cliA[0];
                ys[index][1] = -height + cliB[0];
                zs[index][1] = depth1 + cliC[0];
                
                xs[index][2] = width + cliA[1];
                ys[index][2] = -height + cliB[1];
                zs[index][2] = depth1 + cliC[1];
                
                // The second emit receives the negated result of the first, so the two halves of a
                // face get opposite values of that flag.
                boolean b1 = emitStrip(mat, true, invert);

                // Negating the local copies lets the second triangle reuse the same expressions
                // for the opposite corners; halfWidth and halfHeight keep their signs.
                width = -width;
                height = -height;
                
                xs[index][0] = width + cliA[0];
                ys[index][0] = height + cliB[0];
                zs[index][0] = depth1 + cliC[0];
                
                xs[index][1] = halfWidth + cliA[3];
                ys[index][1] = halfHeight + cliB[3];
                zs[index][1] = depth1 + cliC[3];
                
                xs[index][2] = width + cliA[2];
                ys[index][2] = -height + cliB[2];
                zs[index][2] = depth1 + cliC[2];
                
                emitStrip(mat, !b1, invert);
            }

            // -z face: corners 6, 5, 4, then 5, 6, 7.
            if (visible[index][1]) {
                emitIndex(indices[index][1]);
                float width = halfWidth;
                float height = halfHeight;
                float depth1 = halfDepth;
                
                xs[index][0] = -width + cliA[6];
                ys[index][0] = height + cliB[6];
                zs[index][0] = -depth1 + cliC[6];
                
                xs[index][1] = width + cliA[5];
                ys[index][1] = -height + cliB[5];
                zs[index][1] = -depth1 + cliC[5];
                
                xs[index][2] = -width + cliA[4];
                ys[index][2] = -height + cliB[4];
                zs[index][2] = -depth1 + cliC[4];
                
                boolean b1 = emitStrip(mat, true, invert);

                width = -width;
                height = -height;
                
                xs[index][0] = -width + cliA[5];
                ys[index][0] = height + cliB[5];
                zs[index][0] = -depth1 + cliC[5];
                
                xs[index][1] = width + cliA[6];
                ys[index][1] = -height + cliB[6];
                zs[index][1] = -depth1 + cliC[6];
                
                xs[index][2] = -width + cliA[7];
                ys[index][2] = -height + cliB[7];
                zs[index][2] = -depth1 + cliC[7];
                
                emitStrip(mat, !b1, invert);
            }

            // -x face: corners 2, 4, 0, then 4, 2, 6, mixing +z and -z corners through the signed
            // depth.
            if (visible[index][2]) {
                emitIndex(indices[index][2]);
                float width = halfWidth;
                float height = halfHeight;
                float depth1 = halfDepth;
                
                xs[index][0] = -width + cliA[2];
                ys[index][0] = height + cliB[2];
                zs[index][0] = depth1 + cliC[2];
                
                xs[index][1] = -width + cliA[4];
                ys[index][1] = -height + cliB[4];
                zs[index][1] = -depth1 + cliC[4];
                
                xs[index][2] = -width + cliA[0];
                ys[index][2] = -height + cliB[0];
                zs[index][2] = depth1 + cliC[0];
                
                boolean b1 = emitStrip(mat, true, invert);

                width = -width;
                height = -height;
                
                xs[index][0] = width + cliA[4];
                ys[index][0] = height + cliB[4];
                zs[index][0] = -depth1 + cliC[4];
                
                xs[index][1] = width + cliA[2];
                ys[index][1] = -height + cliB[2];
                zs[index][1] = depth1 + cliC[2];
                
                xs[index][2] = width + cliA[6];
                ys[index][2] = -height + cliB[6];
                zs[index][2] = -depth1 + cliC[6];
                
                emitStrip(mat, !b1, invert);
            }

            // +x face: corners 7, 1, 5, then 1, 7, 3.
            if (visible[index][3]) {
                emitIndex(indices[index][3]);
                float width = halfWidth;
                float height = halfHeight;
                float depth1 = halfDepth;
                
                xs[index][0] = width + cliA[7];
                ys[index][0] = height + cliB[7];
                zs[index][0] = -depth1 + cliC[7];
                
                xs[index][1] = width + cliA[1];
                ys[index][1] = -height + cliB[1];
                zs[index][1] = depth1 + cliC[1];
                
                xs[index][2] = width + cliA[5];
                ys[index][2] = -height + cliB[5];
                zs[index][2] = -depth1 + cliC[5];
                
                boolean b1 = emitStrip(mat, true, invert);

                width = -width;
                height = -height;
                
                xs[index][0] = -width + cliA[1];
                ys[index][0] = height + cliB[1];
                zs[index][0] = depth1 + cliC[1];
                
                xs[index][1] = -width + cliA[7];
                ys[index][1] = -height + cliB[7];
                zs[index][1] = -depth1 + cliC[7];
                
                xs[index][2] = -width + cliA[3];
                ys[index][2] = -height + cliB[3];
                zs[index][2] = depth1 + cliC[3];
                
                emitStrip(mat, !b1, invert);
            }

            // +y face: drawn flat over corners 7, 2, 3 and 2, 7, 6, unless a sample list was set
            // for face 4, in which case the profile branch below draws it instead.
            if (visible[index][4]) {
                emitIndex(indices[index][4]);

                // Usar segmentos pre-calculados si existen
                float[][] cachedSegmentsForThis = cachedSegments;
                if (cachedSegmentsForThis[4] == null) {
                    // No hay segmentos pre-calculados - usar valores directamente
                    float width = halfWidth;
                    float height = halfHeight;
                    float depth1 = halfDepth;
                    
                    xs[index][0] = width + cliA[7];
                    ys[index][0] = height + cliB[7];
                    zs[index][0] = -depth1 + cliC[7];

                    xs[index][1] = -width + cliA[2];
                    ys[index][1] = height + cliB[2];
                    zs[index][1] = depth1 + cliC[2];

                    xs[index][2] = width + cliA[3];
                    ys[index][2] = height + cliB[3];
                    zs[index][2] = depth1 + cliC[3];

                    boolean b1 = emitStrip(mat, true, invert);

                    width = -width;
                    height = -height;

                    xs[index][0] = width + cliA[2];
                    ys[index][0] = -height + cliB[2];
                    zs[index][0] = depth1 + cliC[2];

                    xs[index][1] = -width + cliA[7];
                    ys[index][1] = -height + cliB[7];
                    zs[index][1] = -depth1 + cliC[7];

                    xs[index][2] = width + cliA[6];
                    ys[index][2] = -height + cliB[6];
                    zs[index][2] = -depth1 + cliC[6];

                    emitStrip(mat, !b1, invert);
                } else {
                    // Usar segmentos pre-calculados
                    float[] splitPoints = cachedSegmentsForThis[4];
                    // Each sample takes four floats: t across the width, u from bottom to top,
                    // then two smoothing modes. A length that is not a multiple of 4 runs past
                    // calculatedPoints, and fewer than two samples produce no strips.
                    int iterationCount = splitPoints.length / 4;
                    int pointsCount = iterationCount - 1;
                    int vertexIdx = 0;
                    // Six floats per sample: a point on the +z side followed by its partner on the
                    // -z side.
                    float[] calculatedPoints = new float[iterationCount * 6];
                    
                    // Cada segmento ocupa 4 valores: t, u y dos modos de normal
                    for (int m = 0; m < splitPoints.length; m += 2) {
                        // The loop header adds 2 to m and these reads add 2 more, so the two mode
                        // values of each sample are skipped here.
                        float t = splitPoints[m++], u = splitPoints[m++];
                        // t maps linearly across the width: t = 0 gives -halfWidth, 0.5 gives 0,
                        // and 1 gives +halfWidth.
                        float pcx = (t * 2 - 1) * halfWidth;
                        // t blends the corner offsets along the matching edges, from corner 2 to 3
                        // on the top front edge and from 0 to 1 on the bottom front edge; u then
                        // mixes bottom (u = 0) to top (u = 1). With no offsets, t = 0.5 and u = 1
                        // give (0, halfHeight, halfDepth).
                        float x1 = pcx + (1 - t) * cliA[2] + t * cliA[3],
                            y1 = halfHeight + (1 - t) * cliB[2] + t * cliB[3],
                            z1 = halfDepth + (1 - t) * cliC[2] + t * cliC[3],
                            x2 = pcx + (1 - t) * cliA[0] + t * cliA[1],
                            y2 = -halfHeight + (1 - t) * cliB[0] + t * cliB[1],
                            z2 = halfDepth + (1 - t) * cliC[0] + t * cliC[1];
                        // Calcula vertices interpolados
                        calculatedPoints[vertexIdx++] = x2 * (1 - u) + x1 * u;
                        calculatedPoints[vertexIdx++] = y2 * (1 - u) + y1 * u;
                        calculatedPoints[vertexIdx++] = z2 * (1 - u) + z1 * u;

                        // Same blend on the -z side, using corners 6 to 7 on top and 4 to 5 on the
                        // bottom.
                        x1 = pcx + (1 - t) * cliA[6] + t * cliA[7];
                        y1 = halfHeight + (1 - t) * cliB[6] + t * cliB[7];
                        z1 = -halfDepth + (1 - t) * cliC[6] + t * cliC[7];
                        x2 = pcx + (1 - t) * cliA[4] + t * cliA[5];
                        y2 = -halfHeight + (1 - t) * cliB[4] + t * cliB[5];
                        z2 = -halfDepth + (1 - t) * cliC[4] + t * cliC[5];
                        // Calcula vertices interpolados
                        calculatedPoints[vertexIdx++] = x2 * (1 - u) + x1 * u;
                        calculatedPoints[vertexIdx++] = y2 * (1 - u) + y1 * u;
                        calculatedPoints[vertexIdx++] = z2 * (1 - u) + z1 * u;
                    }
                    // One normal per strip between consecutive samples, stored at 3 times the
                    // strip number.
                    float[] secondaryVector = new float[pointsCount * 3];
                    for (int m = 6, n = 0; m < calculatedPoints.length; m += 6) {
                        // Calcula la normal del segmento
                        float v1x = calculatedPoints[m + 3], v1y = calculatedPoints[m + 4], v1z = calculatedPoints[m + 5],
                            v2x = calculatedPoints[m - 6], v2y = calculatedPoints[m - 5], v2z = calculatedPoints[m - 4],
                            v3x = calculatedPoints[m], v3y = calculatedPoints[m + 1], v3z = calculatedPoints[m + 2];
                        // The normal comes from the -z point of the later sample and the +z points
                        // of the earlier and later samples, and is negated before it is stored.
                        float[] storedSecondaryVector = geometry.computeNormal(v1x, v1y, v1z, v2x, v2y, v2z, v3x, v3y, v3z, mat);
                        // Guarda la normal invertida
                        secondaryVector[n++] = -storedSecondaryVector[0];
                        secondaryVector[n++] = -storedSecondaryVector[1];
                        secondaryVector[n++] = -storedSecondaryVector[2];
                    }
                    // For strip j, m points at sample j + 1, k at that strip's normal, and n at
                    // the first mode of sample j + 1, so splitPoints[n - 3] is the second mode of
                    // sample j.
                    for (int m = 6, n = 6, k = 0; m < calculatedPoints.length; m += 6, k += 3) {
                        float normalX, normalY, normalZ;
                        // The edge at sample j takes this strip's normal for 0 or any other value,
                        // the previous strip's for -1 and the next strip's for 1, or the average
                        // with the previous (-2) or the next (2). Modes -1 and -2 need a previous
                        // strip and 1 and 2 a next one, or the read falls outside secondaryVector.
                        switch ((int) splitPoints[n - 3]) {
                            case -2:
                                normalX = (secondaryVector[k - 3] + secondaryVector[k]) / 2;
                                normalY = (secondaryVector[k - 2] + secondaryVector[k + 1]) / 2;
                                normalZ = (secondaryVector[k - 1] + secondaryVector[k + 2]) / 2;
                                break;
                            case -1:
                                normalX = secondaryVector[k - 3];
                                normalY = secondaryVector[k - 2];
                                normalZ = secondaryVector[k - 1];
                                break;
                            case 1:
                                normalX = secondaryVector[k + 3];
                                normalY = secondaryVector[k + 4];
                                normalZ = secondaryVector[k + 5];
                                break;
                            case 2:
                                normalX = (secondaryVector[k + 3] + secondaryVector[k]) / 2;
                                normalY = (secondaryVector[k + 4] + secondaryVector[k + 1]) / 2;
                                normalZ = (secondaryVector[k + 5] + secondaryVector[k + 2]) / 2;
                                break;
                            default:
                                normalX = secondaryVector[k];
                                normalY = secondaryVector[k + 1];
                                normalZ = secondaryVector[k + 2];
                                break;
                        }
                        float normalX2, normalY2, normalZ2;
                        // Same choice for the edge at sample j + 1, driven by that sample's first
                        // mode.
                        switch ((int) splitPoints[n]) {
                            case -2:
                                normalX2 = (secondaryVector[k - 3] + secondaryVector[k]) / 2;
                                normalY2 = (secondaryVector[k - 2] + secondaryVector[k + 1]) / 2;
                                normalZ2 = (secondaryVector[k - 1] + secondaryVector[k + 2]) / 2;
                                break;
                            case -1:
                                normalX2 = secondaryVector[k - 3];
                                normalY2 = secondaryVector[k - 2];
                                normalZ2 = secondaryVector[k - 1];
                                break;
                            case 1:
                                normalX2 = secondaryVector[k + 3];
                                normalY2 = secondaryVector[k + 4];
                                normalZ2 = secondaryVector[k + 5];
                                break;
                            case 2:
                                normalX2 = (secondaryVector[k + 3] + secondaryVector[k]) / 2;
                                normalY2 = (secondaryVector[k + 4] + secondaryVector[k + 1]) / 2;
                                normalZ2 = (secondaryVector[k + 5] + secondaryVector[k + 2]) / 2;
                                break;
                            default:
                                normalX2 = secondaryVector[k];
                                normalY2 = secondaryVector[k + 1];
                                normalZ2 = secondaryVector[k + 2];
                                break;
                        }

                        // First triangle: the -z point of sample j + 1, the +z point of sample j
                        // and the +z point of sample j + 1. Points from sample j + 1 carry the
                        // second normal and points from sample j the first.
                        xs[index][0] = calculatedPoints[m + 3];
                        ys[index][0] = calculatedPoints[m + 4];
                        zs[index][0] = calculatedPoints[m + 5];
                        normalXs[index][0] = normalX2;
                        normalYs[index][0] = normalY2;
                        normalZs[index][0] = normalZ2;

                        xs[index][1] = calculatedPoints[m - 6];
                        ys[index][1] = calculatedPoints[m - 5];
                        zs[index][1] = calculatedPoints[m - 4];
                        normalXs[index][1] = normalX;
                        normalYs[index][1] = normalY;
                        normalZs[index][1] = normalZ;

                        xs[index][2] = calculatedPoints[m];
                        ys[index][2] = calculatedPoints[m + 1];
                        zs[index][2] = calculatedPoints[m + 2];
                        normalXs[index][2] = normalX2;
                        normalYs[index][2] = normalY2;
                        normalZs[index][2] = normalZ2;

                        emitSmoothStrip(mat, invert, false, false);

                        // The second triangle closes the quad with the +z point of sample j, the
                        // -z point of sample j + 1 and the -z point of sample j.
                        xs[index][0] = calculatedPoints[m - 6];
                        ys[index][0] = calculatedPoints[m - 5];
                        zs[index][0] = calculatedPoints[m - 4];
                        normalXs[index][0] = normalX;
                        normalYs[index][0] = normalY;
                        normalZs[index][0] = normalZ;

                        xs[index][1] = calculatedPoints[m + 3];
                        ys[index][1] = calculatedPoints[m + 4];
                        zs[index][1] = calculatedPoints[m + 5];
                        normalXs[index][1] = normalX2;
                        normalYs[index][1] = normalY2;
                        normalZs[index][1] = normalZ2;

                        xs[index][2] = calculatedPoints[m - 3];
                        ys[index][2] = calculatedPoints[m - 2];
                        zs[index][2] = calculatedPoints[m - 1];
                        normalXs[index][2] = normalX;
                        normalYs[index][2] = normalY;
                        normalZs[index][2] = normalZ;

                        emitSmoothStrip(mat, invert, false, false);

                        // Moves n on by one sample's four floats to the next strip's mode.
                        n += 4;
                    }
                }
            }

            // -y face: corners 1, 4, 5, then 4, 1, 0.
            if (visible[index][5]) {
                emitIndex(indices[index][5]);
                float width = halfWidth;
                float height = halfHeight;
                float depth1 = halfDepth;
                
                xs[index][0] = width + cliA[1];
                ys[index][0] = -height + cliB[1];
                zs[index][0] = depth1 + cliC[1];
                
                xs[index][1] = -width + cliA[4];
                ys[index][1] = -height + cliB[4];
                zs[index][1] = -depth1 + cliC[4];
                
                xs[index][2] = width + cliA[5];
                ys[index][2] = -height + cliB[5];
                zs[index][2] = -depth1 + cliC[5];
                
                boolean b1 = emitStrip(mat, true, invert);

                width = -width;
                height = -height;
                
                xs[index][0] = width + cliA[4];
                ys[index][0] = height + cliB[4];
                zs[index][0] = -depth1 + cliC[4];
                
                xs[index][1] = halfWidth + cliA[1];
                ys[index][1] = -halfHeight + cliB[1];
                zs[index][1] = depth1 + cliC[1];
                
                xs[index][2] = width + cliA[0];
                ys[index][2] = height + cliB[0];
                zs[index][2] = depth1 + cliC[0];
                
                emitStrip(mat, !b1, invert);
            }
        }
    }
    
    public double getPreviousHeight() {
        // Reads the level below the current one, so it needs index 1; at index 0 it throws.
        return gableSpan[index - 1];
    }

    /** Checks if any offset values are non-zero */
    protected boolean hasNonZeroOffset() {
        // Returns true on the first of the 24 offset components that is nonzero, which is the
        // opposite of all three allZero checks passing.
        for (int i = 0; i < cliA.length; i++) {
            if (cliA[i] != 0) {
                return true;
            }
        }
        for (int i = 0; i < cliB.length; i++) {
            if (cliB[i] != 0) {
                return true;
            }
        }
        for (int i = 0; i < cliC.length; i++) {
            if (cliC[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /** Clears the corner offset buffers */
    public void clearOffsets() {
        // Offsets are shared by every level, so this clears them for pushed levels too.
        Arrays.fill(cliA, 0f);
        Arrays.fill(cliB, 0f);
        Arrays.fill(cliC, 0f);
    }

    public void setDepth(double alpha) {
        // Sets the z extent at the current level, the same slot getDepth reads.
        endcapSize[index] = alpha;
    }

    public void setCachedSegment(int face, float[] splitPoints) {
        // Stores the array reference without copying it, so later changes to splitPoints show up
        // in the next render; render reads only face 4.
        cachedSegments[face] = splitPoints;
    }

    public void setHeight(double subdiv) {
        // Sets the y extent at the current level; render halves it, and getPreviousHeight reads
        // the level below.
        gableSpan[index] = subdiv;
    }
}
