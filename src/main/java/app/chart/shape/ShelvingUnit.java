/*
 * Draws a box with a grid of round markers in both the 3D mesh and the plan view. `countSections`
 * turns each dimension into 1 to 3 cells. Both `writeStyle` and `drawShape` walk cell centres at
 * fractions of the size and alternate 9 and 6 marker sizes in a checkerboard. The two grid loops
 * must stay identical so the plan and the 3D view match.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

public class ShelvingUnit extends Furniture {
    public ShelvingUnit(int mi) {
        super(mi);
    }

    @Override
    public double defaultBottom() {
        return 85.0;
    }

    @Override
    public double defaultTop() {
        return 86.0;
    }

    /**
     * Under 49 gives 1, under 80 gives 2, otherwise 3, so 49 already gives 2.
     */
    private int countSections(double width) {
        if( width<49.0 )
            return 1;
        else if( width<80.0 )
            return 2;
        else
            return 3;
    }

    @Override
    public void writeStyle(ShadingRenderer dst, MatrixStack transform, double baseY) {
        dst.frontStack.setWidth(getWidth2());
        dst.frontStack.setHeight(baseY);
        dst.frontStack.setDepth(getHeight3());
        dst.frontStack.render(transform.duplicate());
        transform.setShape(dst.tubeStack);
        dst.tubeStack.setSegments(15);
        dst.tubeStack.setHeight(0.5);
        dst.tubeStack.setFaceVisible(false,1);
        // Three sections put centres at 1/6, 1/2 and 5/6. The next step gives about 1.17 and ends
        // the loop.
        final double width1 = 1.0/countSections(width);
        final double height1 = 1.0/countSections(height);
        boolean other = true;
        for( double vy = height1/2.0; vy<1.0; vy += height1 ) {
            // Each row starts with the opposite size from the row above, so a 2x2 grid gives 9,6
            // then 6,9.
            boolean horInv = other;
            for( double wt = width1 / 2.0; wt < 1.0; wt += width1 ) {
                dst.tubeStack.setWidth(horInv ? 9.0 : 6.0);
                dst.tubeStack.setDepth(horInv ? 9.0 : 6.0);
                dst.tubeStack.render(transform.duplicate()
                        .translate((wt-0.5)*getWidth2(), 0.0, (vy-0.5)*getHeight3())
                        .alignBottom(-0.5));
                horInv = !horInv;
            }
            other = !other;
        }
    }

    @Override
    protected void drawShape(RenderStyle style) {
        addSquare(rightPoint,bottomPoint,leftPoint,topPoint,0.0,true);
        addSquare(rightPoint,bottomPoint,leftPoint,topPoint,0.0,false);
        finishAll();
        boolean other = true;
        final double width1 = 1.0/countSections(width);
        final double height1 = 1.0/countSections(height);
        // Same counts and alternation as `writeStyle`; changing only one makes the plan and the 3D
        // view disagree.
        for( double vy = height1/2.0; vy<1.0; vy += height1 ) {
            boolean horInv = other;
            for( double wt = width1 / 2.0; wt < 1.0; wt += width1 ) {
                addBand(setPoint(tempPoint, 0.0, 0.0, wt, 0.0, 0.0, vy), horInv ? 9.0: 6.0,false);
                horInv = !horInv;
            }
            other = !other;
        }
    }

    @Override
    public double getMinHeight() { return 27.5; }

    @Override
    public double getMinWidth() { return 27.5; }

    @Override
    public double getMaxHeight() { return 150.0; }

    @Override
    public double getMaxWidth() { return 150.0; }

    @Override
    public double computeExtent() { return 0.1;
    }
}
