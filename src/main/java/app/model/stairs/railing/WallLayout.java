/*
 * Lays out evenly spaced positions along a sloped wall that may have a side part at each end, and
 * draws its pieces. configure must run first, because every position, boundary and height accessor
 * reads the step, count and firstOffset it derives. Heights rise linearly from the start end, or
 * from the far end when flipped. reducedRiseAt scales by rise minus baseOffset instead of the full
 * rise.
 */
package app.model.stairs.railing;

import app.chart.shape.Furniture;
import app.render.mesh.MatrixStack;
import app.render.mesh.PatchSurface;
import app.render.mesh.ShadingRenderer;

public class WallLayout {
    private double totalLength;
    private double startWidth;
    private double endWidth;
    private double halfSpacing;
    private double rise;
    private boolean flipped;
    private double baseOffset;
    private int count;
    private double step;
    private double firstOffset;
    private final double maxSideWidth = 4.0;
    private final double preferredStep = 10.0;
    private final Furniture furniture;

    public WallLayout(Furniture line) {
        furniture = line;
    }

    /**
     * E.g. rise 20, baseOffset 5, totalLength 100 and leftdist 12 give 15 * 12 / 100 = 1.8, or 15
     * * 88 / 100 = 13.2 when flipped.
     */
    private double reducedRiseAt(double leftdist) {
        return (rise - baseOffset) * (flipped ? totalLength - leftdist : leftdist) / totalLength;
    }

    private double riseAt(double leftdist) {
        return rise * (flipped ? totalLength - leftdist : leftdist) / totalLength;
    }

    /**
     * alignRight true selects alignLeft and alignBack true selects alignFront. The bottom is
     * aligned to the furniture's own height (top minus bottom) less wallTop.
     */
    public void draw(double thickness, ShadingRenderer renderer, MatrixStack matrixStack, boolean alignRight,
                           boolean alignBack, double xMargin, double yMargin, double wallTop, double baseZ) {
        renderer.frontStack.setDepth(thickness);
        renderer.frontStack.setWidth(thickness);
        renderer.frontStack.setHeight(baseZ);
        renderer.frontStack.setPairFlags(true, false, true);
        matrixStack.duplicate();
        if (alignRight) matrixStack.alignLeft(xMargin); else matrixStack.alignRight(xMargin);
        if (alignBack) matrixStack.alignFront(yMargin); else matrixStack.alignBack(yMargin);
        matrixStack.alignBottom(furniture.getTop() - furniture.getBottom() - wallTop);
        renderer.frontStack.render(matrixStack);
    }

    public double leftPosition(int index) {
        return reducedRiseAt(firstOffset + step * (index + 1));
    }

    /**
     * Positions start one step past firstOffset: with firstOffset 2, step 9.9 and halfSpacing 1,
     * index 0 gives 2 + 9.9 - 1 = 10.9.
     */
    public double centerPosition(int index) {
        return firstOffset + step * (index + 1) - halfSpacing;
    }

    public double rightPosition(int index) {
        return riseAt(firstOffset + step * (index + 1));
    }

    public int getCount() {
        return count;
    }

    public double startPoint() {
        return reducedRiseAt(flipped ? totalLength - 2.0 : 2.0);
    }

    /**
     * Half the unused side width: startWidth 2 gives (4 - 2) / 2 = 1. When flipped it is mirrored
     * to totalLength - startWidth - 1, which is 97 for a length of 100.
     */
    public double startBoundary() {
        double v = (maxSideWidth - startWidth) / 2d;
        if (flipped) return -v + (totalLength - startWidth); else return v;
    }

    public double startHeight() {
        return riseAt(flipped ? totalLength - 2.0 : 2.0);
    }

    public double endPoint() {
        return reducedRiseAt(!flipped ? totalLength - 2.0 : 2.0);
    }

    public double endBoundary() {
        double v = (maxSideWidth - endWidth) / 2d;
        if (!flipped) return -v + (totalLength - endWidth); else return v;
    }

    public double endHeight() {
        return riseAt(!flipped ? totalLength - 2.0 : 2.0);
    }

    public boolean hasStartSide() {
        return (startWidth > 0.0);
    }

    public boolean hasEndSide() {
        return (endWidth > 0.0);
    }

    /**
     * Example: length 100, start width 2, spacing 2 and no end side. remaining is 100 - 2 - 1 + 2
     * = 99, which rounds to 10 units of 9.9, so count is 9 and firstOffset is 3 - 1 = 2. A
     * remaining length under half of preferredStep gives zero units and a count of -1.
     */
    public void configure(double length, double startWallWidth, double spacing, double endWallWidth,
                                double height, boolean flip, double bottomOffset) {
        if (startWallWidth > maxSideWidth) startWallWidth = maxSideWidth;
        if (endWallWidth > maxSideWidth) endWallWidth = maxSideWidth;
        totalLength = length;
        startWidth = startWallWidth;
        halfSpacing = spacing / 2.0;
        endWidth = endWallWidth;
        rise = height;
        flipped = flip;
        baseOffset = bottomOffset;
        // free length between the side parts, split into equal steps close to preferredStep
        double remaining = totalLength - startWallWidth - endWidth
                - ((startWallWidth > 0.0) ? ((maxSideWidth - startWallWidth) / 2d) : 0.0)
                - ((endWallWidth > 0.0) ? ((maxSideWidth - endWallWidth) / 2d) : 0.0)
                + spacing;
        int wallUnits = (int) Math.round(remaining / preferredStep);
        double wallU = remaining / wallUnits;
        step = wallU;
        count = wallUnits - 1;
        if (flipped) {
            startWallWidth = endWallWidth;
        }
        double startEdge = (startWallWidth > 0.0) ? (startWallWidth + ((maxSideWidth - startWallWidth) / 2)) : 0.0;
        firstOffset = startEdge;
        // The steps run from half a spacing before one side part's inner edge to half a spacing
        // past the other's.
        double shifted = firstOffset - halfSpacing;
        firstOffset = shifted;
    }

    /**
     * Shifts vertices 2, 3, 6 and 7 on the second axis by the slope times halfSpacing, or times
     * half the start width when startSide is set. E.g. rise 20 over length 100 with halfSpacing 1
     * gives 0.2. Without mirror, the signs of both pairs swap when flipped.
     */
    public void drawDimensions(PatchSurface solid, boolean startSide, boolean mirror) {
        solid.clearOffsets();
        if (rise == 0.0) return; //not drawn dimensions if height is zero
        double w = halfSpacing;
        if (startSide) {
            w = startWidth / 2;
        }
        double offset = (rise / totalLength) * w;
        if (mirror) {
            solid.setOffset(0, -offset, 0, 2);
            solid.setOffset(0, -offset, 0, 3);
            solid.setOffset(0, offset, 0, 6);
            solid.setOffset(0, offset, 0, 7);
        } else {
            if (flipped) {
                offset = -offset;
            }
            solid.setOffset(0, offset, 0, 2);
            solid.setOffset(0, -offset, 0, 3);
            solid.setOffset(0, offset, 0, 6);
            solid.setOffset(0, -offset, 0, 7);
        }
    }
}
