/*
 * Describes an open bookcase as furniture: in 3D, four corner posts plus evenly spaced shelves; in
 * plan, a filled footprint with a small square at each corner and its outline. The only extra
 * state is the shelf spacing. It is offered as an editable length field and applied back from the
 * edited fields. It is copied from another bookcase and saved under the "spacing" attribute. Color
 * slot 0 is the shelf color and slot 1 the frame color, as getName labels them.
 */
package app.chart.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.Geometry;
import app.command.PlanController;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;

import pl.logic.houseplancreator.R;

public class Bookcase2 extends Furniture {

    /**
     * Target gap between shelves. writeStyle steps by spacing + 3 (gap plus shelf thickness), and
     * both the form range and readProperties keep it at 4 or more.
     */
    private double spacing = 30.;

    public Bookcase2(int id) {
        super(id);
    }

    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 213.36;
    }


    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    public double computeExtent() {
        return 15;
    }

    @Override
    protected void onCopied(Furniture obj) {
        // Only another Bookcase2 supplies a spacing; copying from any other furniture leaves this
        // value as it is.
        if (obj instanceof Bookcase2) {
            spacing = ((Bookcase2) obj).spacing;
        }
    }

    @Override
    public void writeStyle(ShadingRenderer shade, MatrixStack transf, double h) {
        // A bottom under 0.5 counts as standing on the floor. Only then do the posts keep face 5,
        // and the shelf range loses 8 at the bottom.
        boolean floor = getBottom() < 0.5;

        shade.frontStack.setWidth(4.);
        shade.frontStack.setDepth(4.);
        shade.frontStack.setHeight(h);
        shade.frontStack.setPackedColor(getColor(1));
        if (!floor) {
            shade.frontStack.setFaceVisible(false, 5);
        }
        // One 4 x 4 post of full height h is placed at each corner of the footprint.
        shade.frontStack.render(transf.duplicate().alignLeft(0).alignFront(0f));
        shade.frontStack.render(transf.duplicate().alignRight(0).alignFront(0f));
        shade.frontStack.render(transf.duplicate().alignRight(0).alignBack(0));
        shade.frontStack.render(transf.duplicate().alignLeft(0).alignBack(0));

        shade.frontStack.setWidth(getWidth2());
        shade.frontStack.setDepth(getHeight3());
        shade.frontStack.setHeight(3);
        shade.frontStack.setPackedColor(getColor(1));
        // Faces 4 and 5 of each shelf board take the shelf color (slot 0), and the other faces
        // take the frame color set just above.
        shade.frontStack.setIndex(getColor(0), 4);
        shade.frontStack.setIndex(getColor(0), 5);
        shade.frontStack.setFaceVisible(true, 5);
        // Usable span: 1 below the first shelf, one 3-thick shelf at the top, and 8 more when on
        // the floor. Example: h = 213.36 on the floor with spacing 30 gives intH = 201.36 and
        // count = round(201.36 / 33) = 6.
        double intH = h - 1 - 3 - (floor ? 8 : 0);
        int count = (int) Math.round(intH / (spacing + 3));
        // For very low heights the rounding can give 0. Clamping keeps the division below valid
        // and still draws a bottom and a top shelf.
        if (count < 1) {
            count = 1;
        }
        // The inclusive bound draws count + 1 shelves. In the example above, 7 shelves have
        // bottoms from 1 to 202.36, spaced 33.56 apart.
        for (int i = 0; i <= count; ++i) {
            shade.frontStack.render(transf.duplicate().alignFront(0).alignBottom(
                    i * intH / (double) count + 1));
        }
    }

    @Override
    protected void drawShape(RenderStyle pathOut) {
        // Fills the whole footprint in shelf color through the four corner points.
        startShapeWithColor(rightPoint, true, 0);
        moveTo(bottomPoint);
        moveTo(leftPoint);
        moveTo(topPoint);
        finishAll();

        // Fills each corner post as a 4-unit square in frame color. The signs of the 4 offsets
        // change per corner, so each square is built from its own corner.
        startShapeWithColor(topPoint, true, 1);
        moveTo(setPoint(tempPoint, 0,0, 0, 4,0, 0));
        moveTo(setPoint(tempPoint, 4,0, 0, 4,0, 0));
        moveTo(setPoint(tempPoint, 4,0, 0, 0,0, 0));
        finishAll();
        startShapeWithColor(leftPoint, true, 1);
        moveTo(setPoint(tempPoint, 0,0, 1, 4,0, 0));
        moveTo(setPoint(tempPoint, -4,0, 1, 4,0, 0));
        moveTo(setPoint(tempPoint, -4,0, 1, 0,0, 0));
        finishAll();
        startShapeWithColor(bottomPoint, true, 1);
        moveTo(setPoint(tempPoint, 0,0, 1, -4,0, 1));
        moveTo(setPoint(tempPoint, -4,0, 1, -4,0, 1));
        moveTo(setPoint(tempPoint, -4,0, 1, 0,0, 1));
        finishAll();
        startShapeWithColor(rightPoint, true, 1);
        moveTo(setPoint(tempPoint, 0,0, 0, -4,0, 1));
        moveTo(setPoint(tempPoint, 4,0, 0, -4,0, 1));
        moveTo(setPoint(tempPoint, 4,0, 0, 0,0, 1));
        finishAll();

        // The outline pass has no finishAll. It closes the footprint, then draws three-point open
        // edges that mark the inner sides of each corner square.
        startPoint(rightPoint);
        moveTo(bottomPoint);
        moveTo(leftPoint);
        moveTo(topPoint);
        moveTo(rightPoint);
        startPoint(setPoint(tempPoint, 0,0, 0, 4,0, 0));
        moveTo(setPoint(tempPoint, 4,0, 0, 4,0, 0));
        moveTo(setPoint(tempPoint, 4,0, 0, 0,0, 0));
        startPoint(setPoint(tempPoint, 0,0, 1, 4,0, 0));
        moveTo(setPoint(tempPoint, -4,0, 1, 4,0, 0));
        moveTo(setPoint(tempPoint, -4,0, 1, 0,0, 0));
        startPoint(setPoint(tempPoint, 0,0, 1, -4,0, 1));
        moveTo(setPoint(tempPoint, -4,0, 1, -4,0, 1));
        moveTo(setPoint(tempPoint, -4,0, 1, 0,0, 1));
        startPoint(setPoint(tempPoint, 0,0, 0, -4,0, 1));
        moveTo(setPoint(tempPoint, 4,0, 0, -4,0, 1));
        moveTo(setPoint(tempPoint, 4,0, 0, 0,0, 1));
    }

    @Override
    public void collectPaths(ArrayList<FormField> out) {
        // Exposes spacing as a length field limited to 4 through 9999.
        out.add(new FormField(FieldType.LENGTH, "spacing", spacing,
                R.string.command_stuff_bookcase_spacing, new FieldValue.RangeValue(4, 9999)));
    }

    @Override
    public void collectMarkers(List<FormField> out, Level level, PlanController controller) {
        for (FormField f : out) {
            if ("spacing".equals(f.name)) {
                // The cast needs the field value to be a Double. Fields with other names are
                // ignored.
                spacing = (double) f.value;
            }
        }
    }

    @Override
    public String getName(int i) {
        int label;
        if (i == 0) {
            label = R.string.command_stuff_racks_color_shelf;
        } else {
            label = R.string.command_stuff_racks_color_frame;
        }
        return AppServices.Labels.getString(label);
    }

    @Override
    public void readAttributes(Map<String, String> vales) {
        super.readAttributes(vales);
        // Stored under the same "spacing" key that readProperties reads.
        vales.put("spacing", Geometry.formatDouble(spacing));
    }

    @Override
    protected void readProperties(Map<String, String> attr) {
        spacing = Geometry.parseDouble(attr.get("spacing"));
        // Saved values below 4 are raised to 4, the same floor the form enforces.
        if (spacing < 4.0) spacing = 4.0;
    }
}
