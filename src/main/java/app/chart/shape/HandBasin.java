/*
 * Describes a hand basin with a battery fitting. writeStyle builds the 3D basin by stacking closed
 * drawProfile outlines along one axis on the shared contourStack. The outer shape comes first,
 * then smaller profiles step back along the axis to form the hollow, and a loaded battery model
 * from hullStack is placed last. drawShape draws the plan: the base outline, the battery parts and
 * two mirrored shapes. The two colour slots are named ceramic and battery.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.render.AppServices;
import app.render.AppServices.Labels;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import pl.logic.houseplancreator.R;

public final class HandBasin extends Furniture {

    public HandBasin(int index) {
        super(index);
    }

    /**
     * Traces one closed profile. A straight edge at incline - height runs from 0 to width, then
     * drops to incline, curves to the middle at incline + height and mirrors back to -width. It
     * returns to the straight edge, and linkEnds closes the loop. For width 20, height 15 and
     * incline 0, the edge sits at -15, the curves start at 9 and bottom out at 15.
     */
    private void drawProfile(ContourMesh.Contour contour2, double width, double height, double incline)
    {
        double margin=incline-height;
        contour2.lineTo(0,margin, null);
        contour2.lineTo(width,margin,null);
        contour2.lineTo(width,incline, null);

        // startHollow sits 60% of height past incline, where each side leaves the straight wall
        // and curves toward the middle.
        double startHollow=incline+height*.6;
        double baseHollow=incline+height;
        contour2.curveTo(width,startHollow,width/2,baseHollow
                ,0,baseHollow
                ,.25, null
        );
        contour2.curveTo(-width/2, baseHollow
                ,-width, startHollow
                ,-width, incline
                ,.25, null
        );
        contour2.lineTo(-width,margin, null);
        contour2.linkEnds();
    }

    /**
     * The default vertical span is 72 to 86.
     */
    @Override
    public double defaultBottom() {
        return 72;
    }

    @Override
    public double defaultTop() {
        return 86;
    }

    @Override
    public void writeStyle(ShadingRenderer shadingRenderer, MatrixStack matrixStack, double elevation) {
        matrixStack.setShape(shadingRenderer.contourStack);
        // A single-point contour at -elevation/2 caps the start of the stack.
        shadingRenderer.contourStack.addContour(-elevation/2,0,0).lineTo(0, 0, null);
        double width2=width/2;
        double height2=height/2;
        // Profiles grow from a rim inset 5 with incline -2.5 to full size at -3 and elevation/2.
        // They then shrink at elevation/2 and step back toward -elevation/2 with insets 5 and 6,
        // so the mesh folds into itself. With width 60 and height 40 the full profile is 30 by 20,
        // and the inner ones are 25 by 15 and 24 by 14.
        drawProfile(shadingRenderer.contourStack.addContour(-elevation/2,0,0),width2-5,height2-2.5,-2.5);
        drawProfile(shadingRenderer.contourStack.addContour(-3,0,0),width2,height2,0);
        drawProfile(shadingRenderer.contourStack.addContour(elevation/2,0,0),width2,height2,0);
        drawProfile(shadingRenderer.contourStack.addContour(elevation/2,0,0),width2-5,height2-5,3);
        drawProfile(shadingRenderer.contourStack.addContour(-elevation/2+5,0,0),width2-5,height2-5,3);
        drawProfile(shadingRenderer.contourStack.addContour(-elevation/2+4,0,0),width2-6,height2-6,4);
        // A closing point contour caps the inside before drawMesh builds the mesh from every
        // contour added above.
        shadingRenderer.contourStack.addContour(-elevation/2+4,0,0).lineTo(0, 0, null);
        shadingRenderer.contourStack.drawMesh(matrixStack.duplicate());

        // The battery model is scaled uniformly by 14, coloured from slot 1 and set 2 from the
        // back.
        matrixStack.setShape(shadingRenderer.hullStack);
        shadingRenderer.hullStack.setData(AppServices.dialogs.load("BathroomHandbasinBattery"));
        shadingRenderer.hullStack.scaleUniform(14);
        shadingRenderer.hullStack.setIndex(getColor(1), 0);
        shadingRenderer.hullStack.draw(matrixStack.duplicate().alignBack(2).alignBottom(-14));
    }

    /**
     * Width is allowed from 30 to 150 and height from 25 to 65.
     */
    @Override
    public double getMinWidth() {
        return 30;
    }

    @Override
    public double computeExtent() {
        return 10;
    }

    @Override
    public double getMaxWidth() {
        return 150;
    }

    @Override
    public double getMinHeight() {
        return 25;
    }

    @Override
    public double getMaxHeight() {
        return 65;
    }

    /**
     * The base outline is added twice with the same points, first through startShape with true and
     * then with false, and each pass ends with finishAll.
     */
    @Override
    protected void drawShape(RenderStyle colorScheme) {
        //podstawa
        startShape(setPoint(tempPoint, 0, 0, .5, 0,0,1), true);
        addTriangle(setPoint(tempPoint, 0, 0, .75, 0, 0, 1),
                setPoint(tempPoint2, 0, 0, 1, 0, 0, .8),
                setPoint(tempPoint3, 0, 0, 1, 0, 0, .5));
        moveTo(leftPoint);
        moveTo(topPoint);
        moveTo(setPoint(tempPoint, 0, 0,0, 0, 0, .5));
        addTriangle(setPoint(tempPoint, 0, 0, 0, 0, 0, .8),
                setPoint(tempPoint2, 0, 0, .25, 0, 0, 1),
                setPoint(tempPoint3, 0, 0, .5, 0, 0, 1)
        );
        finishAll();
        startShape(setPoint(tempPoint, 0, 0, .5, 0,0,1), false);
        addTriangle(setPoint(tempPoint, 0, 0, .75, 0, 0, 1),
                setPoint(tempPoint2, 0, 0, 1, 0, 0, .8),
                setPoint(tempPoint3, 0, 0, 1, 0, 0, .5));
        moveTo(leftPoint);
        moveTo(topPoint);
        moveTo(setPoint(tempPoint, 0, 0,0, 0, 0, .5));
        addTriangle(setPoint(tempPoint, 0, 0, 0, 0, 0, .8),
                setPoint(tempPoint2, 0, 0, .25, 0, 0, 1),
                setPoint(tempPoint3, 0, 0, .5, 0, 0, 1)
        );
        finishAll();
        //baterie
        if (getColor(0)!=getColor(1)) {
            addSquareStyled(setPoint(tempPoint, -1.5, 0, .5, 5, 0, .4),
                    setPoint(tempPoint2, 1.5, 0, .5, 5, 0, .4),
                    setPoint(tempPoint3, 1.5, 0, .5, 6, 0, 0),
                    setPoint(tempPoint4, -1.5, 0, .5, 6, 0, 0),
                    0,true,1
            );
            // Two round elements of size 2.5 sit 10 either side of the middle.
            addShapeElement(setPoint(tempPoint, -10, 0, .5, 1, 0, .2), 2.5, true,1, null);
            addShapeElement(setPoint(tempPoint, 10, 0, .5, 1, 0, .2), 2.5, true,1, null);

        }
        addSquare(setPoint(tempPoint, -1.5, 0, .5, 5, 0, .4),
                setPoint(tempPoint2, 1.5, 0, .5, 5, 0, .4),
                setPoint(tempPoint3, 1.5, 0, .5, 6, 0, 0),
                setPoint(tempPoint4, -1.5, 0, .5, 6, 0, 0),
                0,false
        );
        finishAll();
        addBand(setPoint(tempPoint, -10, 0, .5, 1, 0, .2),2.5,false);
        addBand(setPoint(tempPoint, 10, 0, .5, 1, 0, .2),2.5,false);
        //zimno
        startShape(setPoint(tempPoint,0,0,.5,-3.5,0,1),false);
        addTriangle(setPoint(tempPoint,0,0,.7,-3.5,0,1),
                setPoint(tempPoint2,-5,0,1,0,0,.75),
                setPoint(tempPoint3,-5,0,1,0,0,.6)
        );
        addTriangle(setPoint(tempPoint,-5,0,1,0,0,.4),
                setPoint(tempPoint2,0,0,.7,0,0,.35),
                setPoint(tempPoint3,1.5,0,.5,0,0,.35)
        );
        ///cieplo
        startShape(setPoint(tempPoint,0,0,.5,-3.5,0,1),false);
        addTriangle(setPoint(tempPoint,0,0,.3,-3.5,0,1),
                setPoint(tempPoint2,5,0,0,0,0,.75),
                setPoint(tempPoint3,5,0,0,0,0,.6)
        );
        addTriangle(setPoint(tempPoint,5,0,0,0,0,.4),
                setPoint(tempPoint2,0,0,.3,0,0,.35),
                setPoint(tempPoint3,-1.5,0,.5,0,0,.35)
        );
    }

    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    public String getName(int index) {
        // Index 0 gives the ceramic label, and every other index, not only 1, gives the battery
        // label.
        return Labels.getString(index==0?R.string.command_stuff_handBasin_color_ceramic:R.string.command_stuff_handBasin_color_battery);
    }
}
