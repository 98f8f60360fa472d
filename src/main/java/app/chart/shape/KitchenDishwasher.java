/*
 * Draws a dishwasher as furniture. In 3D it is a box top cover plus body, door and rack meshes
 * loaded by name, and either a grey strip or a panel mesh. In plan it is a filled footprint, a
 * strip along one side and a "DW" label. Two fields shape the output: doorClosed and style. When
 * doorClosed is true, the door tilts 35 degrees and racks are drawn; the form shows that flag
 * negated as "closed". Door, panel and rack sizes reuse the body's mesh-to-drawn scale factors, so
 * the body must be drawn first.
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.RenderStyle;
import app.command.PlanController;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.floorplan.edge.Level;
import app.render.AppServices;
import app.render.AppServices.ItemLoader;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.MeshData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.logic.houseplancreator.R;

public class KitchenDishwasher extends Furniture {

    /**
     * When true, the door is rotated and racks are drawn. It is saved as "op" = "1" and shown
     * negated in the "closed" form field.
     */
    private boolean doorClosed = false;
    /**
     * Style 0 draws a thin grey strip and disables color slot 1. Any other value loads the panel
     * mesh, which uses slot 1.
     */
    private int style = 0;

    public KitchenDishwasher(int i) {
        super(i);
    }

    @Override
    public double getMinWidth() {
        return 20;
    }

    @Override
    public double getMaxWidth() {
        return 200;
    }

    @Override
    public double getMinHeight() {
        return 20;
    }

    @Override
    public double getMaxHeight() {
        return 140;
    }

    @Override
    public double computeExtent() {
        return 40;
    }

    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    public boolean isEnabled(int i) {
        // Color slot 1 is only used by the panel mesh and the style-1 door, so it is switched off
        // for style 0.
        if (i == 1 && style == 0) {
            return false;
        }
        return true;
    }

    @Override
    public double defaultBottom() {
        return 0;
    }
    @Override
    public double defaultTop() {
        return 82;
    }


    @Override
    protected void onCopied(Furniture obj) {
        if (obj instanceof KitchenDishwasher) {
            KitchenDishwasher pt = (KitchenDishwasher) obj;
            // Both flags are copied only from another dishwasher.
            doorClosed = pt.doorClosed;
            style = pt.style;
        }
    }

    @Override
    public void writeStyle(ShadingRenderer shade, MatrixStack transf, double h) {
        ItemLoader dlg = AppServices.dialogs;

        MeshData dishB = dlg.load("KitchenDishwasherBody");
        MeshData dishD = dlg.load("KitchenDishwasherDoor");
        MeshData dishR = dlg.load("KitchenDishwasherRack");

        /* top cover */
        transf.setShape(shade.frontStack);
        // Top cover: a 10-high box flush with the top, inset 2 from the back, 7 shallower than the
        // footprint, with face 4 hidden.
        shade.frontStack.setWidth(getWidth2());
        shade.frontStack.setHeight(10.);
        shade.frontStack.setDepth(getHeight3() - 2 - 5f);
        shade.frontStack.setFaceVisible(false, 4);
        shade.frontStack.setPackedColor(getColor(0));
        shade.frontStack.render(transf.duplicate().alignTop(0).alignBack(2.));

        /* body */
        transf.setShape(shade.hullStack);
        shade.hullStack.setData(dishB);
        shade.hullStack.setWidth(getWidth2());
        // The body fills the height left below the 10-high cover. Its mesh height is scaled by the
        // ratio of the mesh height to the mesh height minus a fixed 0.0539.
        shade.hullStack.setHeight(dishB.getSizeY() *
            (h - 10f) / (dishB.getSizeY() - 0.0539));
        shade.hullStack.setDepth(getHeight3() - 3.1);
        shade.hullStack.setIndex(getColor(0), 2);
        shade.hullStack.draw(transf.duplicate().alignBack(0).alignBottom(0));

        // These are scale factors from body mesh units to drawn size. Door, panel and rack
        // multiply their own mesh sizes by them to stay proportional to the body.
        double wd = shade.hullStack.getWidth() / dishB.getSizeX();
        double hd = shade.hullStack.getHeight() / dishB.getSizeY();
        // zd feeds only the rack depth.
        double zd = shade.hullStack.getDepth() / dishB.getSizeZ();

        /* door */
        shade.hullStack.setData(dishD);
        shade.hullStack.setWidth(dishD.getSizeX() * wd);
        shade.hullStack.setHeight(dishD.getSizeY() * hd);
        shade.hullStack.setDepth(7.087);
        // Only style 1 paints face 0 of the door in the panel color. Every other style, including
        // ones above 1, uses the body color.
        shade.hullStack.setIndex(getColor(style == 1 ? 1 : 0), 0);
        shade.hullStack.setIndex(getColor(0), 3);

        transf.duplicate().alignFront(0).alignBottom(0);
        if (doorClosed) {
            // When doorClosed is set, the door is tilted 35 degrees about X, pivoting at half its
            // drawn height.
            transf.rotateAroundX(35., shade.hullStack.getHeight() /2., 0.);
        }

        shade.hullStack.draw(transf);

        transf.pushShape(shade.hullStack);

        /* front panel */
        if (style == 0) {
            transf.setShape(shade.frontStack);
            // The reset clears the hidden face and color left on frontStack by the top cover.
            shade.frontStack.reset();
            // The strip is grey, 10 narrower than the width, 0.5 high and 3 deep, at height 10,
            // and sticks 3 out beyond the front.
            shade.frontStack.setPackedColor(0x888888);
            shade.frontStack.setFaceVisible(false, 1);
            shade.frontStack.setWidth(getWidth2() - 10);
            shade.frontStack.setHeight(0.5f);
            shade.frontStack.setDepth(3);

            shade.frontStack.render(transf.duplicate().alignBottom(10).alignFront(-3.));

        } else {
            MeshData dishSteelFront = dlg.load("KitchenDishwasherPanel");
            // The panel mesh is scaled by the body factors, given slot 1 on index 1, and drawn
            // 2.246 ahead of the front.
            shade.hullStack.setData(dishSteelFront);
            shade.hullStack.setWidth(dishSteelFront.getSizeX() * wd);
            shade.hullStack.setHeight(dishSteelFront.getSizeY() * hd);
            shade.hullStack.setDepth(3.7659);
            shade.hullStack.setIndex(getColor(1), 1);

            shade.hullStack.draw(transf.duplicate().alignBottom(0).alignFront(-2.246));
        }

        transf.pop();

        /* rack */
        if (doorClosed) {
            transf.setShape(shade.hullStack);
            // The reset drops the door and panel settings before the rack mesh is set. Racks are a
            // fixed 12 high, with width and depth scaled from the body.
            shade.hullStack.reset();
            shade.hullStack.setData(dishR);
            shade.hullStack.setWidth(dishR.getSizeX() * wd);
            shade.hullStack.setHeight(12.);
            shade.hullStack.setDepth(dishR.getSizeZ() * zd);

            shade.hullStack.draw(transf.duplicate().alignBack(0.2 * getHeight3()).alignTop(15.));
            // A second rack is drawn only when the unit is taller than 69. At the default height
            // 82, racks sit 15 and 49.2 below the top.
            if (h > 69) {
                shade.hullStack.draw(transf.duplicate().alignBack(0.2 * getHeight3()).alignTop(0.6 * h));
            }
        }
    }

    @Override
    protected void drawShape(RenderStyle pathOut) {
        // The footprint is filled in slot 0, then outlined unfilled through the same four corners.
        addQuadStyled(
                rightPoint, 1,
                bottomPoint, 1,
                leftPoint, 0,
                topPoint, 0,
                true, 0);
        addQuad(
                rightPoint, 1,
                bottomPoint, 1,
                leftPoint, 0,
                topPoint, 0,
                false);
        finishAll();

        startPoint(setPoint(tempPoint, 0, 0, 0, -2, 0, 1));
        moveTo(setPoint(tempPoint, 0, 0, 1, -2, 0, 1));
        setPoint(tempPoint, 5, 0, 0, 0, 0, 1);
        setPoint(tempPoint2, 5, 0, 0, 4, 0, 1);
        setPoint(tempPoint3, -5, 0, 1, 4, 0, 1);
        setPoint(tempPoint4, -5, 0, 1, 0, 0, 1);
        addSquare(tempPoint, tempPoint2, tempPoint3, tempPoint4, 0, false);


        // Places the "DW" label at the item's angle, offset by a fifth of the depth.
        addTextAt("DW", getAngle(), getHeight3()*0.2, 0.5, 0.5, 0, 0);
    }

    @Override
    public void collectPaths(ArrayList<FormField> out) {
        // The form shows the negation of doorClosed, and collectMarkers negates it back.
        out.add(new FormField(FieldType.BOOL, "closed", !doorClosed,
                R.string.command_stuff_general_dishwasher_closed,
                new FieldValue.NullValue()));
        out.add(new FormField(FieldType.SELECT_ONE, "style", style,
                R.string.command_stuff_general_dishwasher_style,
                new FieldValue.IndexValue(
                        R.array.dishwasherStyleLabels,
                        R.array.dishwasherStyleValues)));
    }

    @Override
    public void collectMarkers(List<FormField> out, Level level, PlanController controller) {
        for (FormField f : out) {
            if ("closed".equals(f.name)) {
                // The casts need a Boolean for "closed" and an Integer for "style".
                doorClosed = !(boolean) f.value;
            } else if ("style".equals(f.name)) {
                style = (int) f.value;
            }
        }
    }

    @Override
    public String getName(int i) {
        switch (i) {
            case 0:
                return AppServices.Labels.getString(R.string.command_stuff_general_dishwasher_color);
            case 1:
                return AppServices.Labels.getString(R.string.command_stuff_general_dishwasher_color_panel);
        }
        // Indices other than 0 and 1 have no label.
        return null;
    }

    @Override
    public void readAttributes(Map<String, String> vales) {
        super.readAttributes(vales);
        // "op" is written only when the flag is true. readProperties treats a missing key as
        // false, so both states survive a save and reload.
        if (doorClosed) {
            vales.put("op", "1");
        }
        vales.put("st", Geometry.formatInt(style));
    }

    @Override
    protected void readProperties(Map<String, String> attr) {
        doorClosed = "1".equals(attr.get("op"));
        style = Geometry.parseInt(attr.get("st"));
    }

}
