/*
 * Models a shelving unit with three options: its shelf or drawer pitch (spacing), whether it has
 * drawers, and whether it stands on wheels. readProperties loads these three values from a string
 * map, and readAttributes writes them back using the same keys. onCopied carries them over from
 * another bookcase, and the form fields let the user edit spacing. writeStyle builds the 3D model
 * on the shared front and cap stacks in a fixed order: base plinth, back panel, lower board, top
 * board, sides, then either drawer fronts with handles or shelves, and finally the wheel meshes.
 * drawShape draws the plan outline, adding a small extra path when drawers are on.
 */
package app.chart.shape;

import app.command.PlanController;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.MeshData;
import app.render.mesh.MeshModel;
import app.render.mesh.ShadingRenderer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pl.logic.houseplancreator.R;

public class Bookcase extends Furniture {
    /**
     * The minimum of 4 is enforced both on load and by the form range. setOptions resets spacing
     * to 15 when drawers are on and to 30 otherwise.
     */
    private double spacing = 30;
    private boolean wheels;
    private boolean drawers;

    public Bookcase(int type) {
        super(type);
    }

    @Override
    public double defaultBottom() {
        return 0;
    }

    @Override
    public double defaultTop() {
        return 200;
    }

    @Override
    protected void readProperties(Map<String, String> p) {
        spacing = Geometry.parseDouble(p.get("spacing"));
        // Stored values below 4 are raised to 4. The "dr" and "wh" flags count as true only when
        // exactly "1", which matches how readAttributes writes them.
        if (spacing < 4) spacing = 4;
        drawers = "1".equals(p.get("dr"));
        wheels = "1".equals(p.get("wh"));
    }

    @Override
    public void writeStyle(ShadingRenderer s, MatrixStack m, double height) {
        // The base height is 6.5 with wheels, and that value is also the wheel scale. Without
        // wheels it is 0 when the unit is raised off the floor (bottom above 0) and 10 otherwise.
        double baseHeight = wheels ? 6.5 : (getBottom() > 0.0 ? 0.0 : 10.0);
        // legs / base plinth
        s.frontStack.setWidth(getWidth2() - 2.0 - 2.0);
        if (baseHeight > 0 && !wheels) {
            // The plinth is drawn only for a floor-standing unit without wheels. It is 10
            // shallower than the full depth and aligned to the top back.
            s.frontStack.setDepth(getDepth() - 10.0);
            s.frontStack.setHeight(baseHeight);
            s.frontStack.setFlags(true, true, false, true, false, false);
            s.frontStack.render(m.duplicate().alignTopBack(0, 0));
        }
        // back panel
        s.frontStack.setHeight(height - 2.0 - 2.0 - baseHeight);
        s.frontStack.setDepth(0.5);
        s.frontStack.setPairFlags(true, false, false);
        s.frontStack.render(m.duplicate().alignBack(0).alignBottom(2.0));
        // board next to the base
        s.frontStack.setHeight(2.0);
        s.frontStack.setDepth(getDepth());
        s.frontStack.setPairFlags(true, true, false);
        // The lower board is centred 1 above the base. For example, height 200 and base 10 put its
        // centre at -89, so it spans -90 to -88.
        s.frontStack.render(m.duplicate().translate(0, -height / 2 + 1.0 + baseHeight, 0));
        // board at the opposite end
        s.capStack.setWidth(getWidth2() - 2.0 - 2.0);
        s.capStack.setDepth(getDepth());
        s.capStack.setHeight(2.0);
        m.setShape(s.capStack);
        // The top board is centred 1 below the top edge, so it ends flush with it.
        s.capStack.render(m.duplicate().translate(0, height / 2 - 1.0, 0));

        // sides
        m.setShape(s.frontStack);
        // With wheels, the sides are shortened by the 6.5 wheel height.
        s.frontStack.setHeight(height - (wheels ? 6.5 : 0));
        s.frontStack.setWidth(2.0);
        s.frontStack.setDepth(getDepth());
        s.frontStack.setPairFlags(true, true, true);
        s.frontStack.render(m.duplicate().alignBottom(0).translate(-getWidth2() / 2 + 1.0, 0, 0));
        s.frontStack.render(m.duplicate().alignBottom(0).translate(getWidth2() / 2 - 1.0, 0, 0));

        if (drawers) {
            final double gp = 2.0;
            final double dg = 0.2;
            // hh is the interior height minus one drawer gap, and it is split into num equal
            // fronts (at least 1), each dg shorter than its slot. Example: height 200, base 10 and
            // spacing 15 give hh = 185.8, num = round(12.39) = 12, and dh ≈ 15.28.
            double hh = height - 2.0 - 2.0 - baseHeight - dg;
            int num = (int) Math.round(hh / spacing);
            if (num == 0) num = 1;
            double dh = hh / num - dg;
            // front panel
            s.frontStack.setWidth(getWidth2() - 2.0 - 2.0 - 0.4);
            s.frontStack.setHeight(dh);
            s.frontStack.setDepth(gp);
            s.frontStack.setPairFlags(true, true, true);
            for (int i = 0; i < num; i++) {
                // The i-th front starts at hh·i/num plus 2.2 from the bottom.
                s.frontStack.render(m.duplicate().alignFront(0).alignBottom(hh * i / num + 2.2));
            }
            // handle
            s.frontStack.setWidth(10);
            s.frontStack.setHeight(0.5);
            s.frontStack.setDepth(gp);
            // The colour and hidden face are set only after the front loop, so the fronts are
            // drawn without them.
            s.frontStack.setPackedColor(0x888888);
            s.frontStack.setFaceVisible(false, 1);
            for (int i = 0; i < num; i++) {
                // Each handle is centred on its front's height, and alignFront(-gp) places it a
                // further gp out in front of the fronts.
                s.frontStack.render(m.duplicate().alignFront(-gp).alignBottom(hh * i / num + 2.2 + dh / 2));
            }
        } else {
            // Shelves run from i = 1 to num - 1, so only interior shelves are drawn. Example:
            // height 200, base 10 and spacing 30 give hh = 188 and num = 6, so five shelves are
            // placed at about 31.3, 62.7, 94, 125.3 and 156.7. When num is 1 or less, no shelves
            // are drawn.
            double hh = height - 2.0 - baseHeight;
            int num = (int) Math.round(hh / spacing);
            s.frontStack.setWidth(getWidth2() - 2.0 - 2.0);
            s.frontStack.setHeight(2.0);
            s.frontStack.setDepth(getDepth() - 0.5);
            s.frontStack.setFlags(true, false, true, true, false, false);
            for (int i = 1; i < num; i++) {
                s.frontStack.render(m.duplicate().alignFront(0).alignBottom(hh * i / num));
            }
        }

        if (wheels) {
            // The wheel mesh is scaled to the 6.5 base height and placed at the four corners. The
            // mirrorZ modifier is added before the back pair, so the back wheels face the opposite
            // way.
            MeshData mesh = AppServices.dialogs.load("StorageWheel");
            s.hullStack.setData(mesh);
            s.hullStack.scaleUniform(baseHeight);
            m.setShape(s.hullStack);
            s.hullStack.draw(m.duplicate().alignTop(0).alignLeft(2.0).alignFront(0));
            s.hullStack.draw(m.duplicate().alignTop(0).alignRight(2.0).alignFront(0));
            s.hullStack.addModifier(MeshModel.MeshTransform.mirrorZ);
            s.hullStack.draw(m.duplicate().alignTop(0).alignLeft(2.0).alignBack(0));
            s.hullStack.draw(m.duplicate().alignTop(0).alignRight(2.0).alignBack(0));
        }
    }

    @Override
    public double getLimitX() {
        return 15;
    }

    @Override
    protected void onCopied(Furniture f) {
        // Options are copied only from another Bookcase; any other source leaves this one
        // unchanged.
        if (f instanceof Bookcase) {
            Bookcase lv = (Bookcase) f;
            spacing = lv.spacing;
            drawers = lv.drawers;
            wheels = lv.wheels;
        }
    }

    @Override
    protected void drawShape(RenderStyle rs) {
        // The plan symbol is made of a closed outline through the four corners, then a second path
        // along the same corners. When drawers are on, a four-point path from -5 to 5 is appended
        // to that second path.
        startShape(rightPoint, true);
        moveTo(bottomPoint);
        moveTo(leftPoint);
        moveTo(topPoint);
        finishAll();
        startPoint(rightPoint);
        moveTo(bottomPoint);
        moveTo(leftPoint);
        moveTo(topPoint);
        moveTo(rightPoint);
        if (drawers) {
            startPoint(setPoint(tempPoint, -5, 0, 0.5, 0, 0, 1));
            moveTo(setPoint(tempPoint, -5, 0, 0.5, 2.0, 0, 1));
            moveTo(setPoint(tempPoint, 5, 0, 0.5, 2.0, 0, 1));
            moveTo(setPoint(tempPoint, 5, 0, 0.5, 0, 0, 1));
        }
    }

    @Override
    public void collectPaths(ArrayList<FormField> markers) {
        // The label depends on whether drawers are on, and the accepted range is 4 to 9999.
        markers.add(new FormField(FieldType.LENGTH, "spacing", spacing, drawers ? R.string.command_stuff_bookcase_spacing_drawers : R.string.command_stuff_bookcase_spacing,
                new FieldValue.RangeValue(4, 9999)));
    }

    @Override
    public void collectMarkers(List<FormField> markers, Level level, PlanController controller) {
        for (FormField marker : markers) {
            if ("spacing".equals(marker.name)) {
                // Only the spacing field is read, and its value must be a Double for the cast to
                // succeed.
                spacing = (double) marker.value;
            }
        }
    }

    public void setOptions(boolean drawers, boolean wheels) {
        this.drawers = drawers;
        this.wheels = wheels;
        // Spacing is reset to suit the chosen mode.
        this.spacing = drawers ? 15 : 30;
    }

    @Override
    public void readAttributes(Map<String, String> x) {
        super.readAttributes(x);
        x.put("spacing", Geometry.formatDouble(spacing));
        // False flags are written as an empty string, which readProperties reads back as false
        // because only "1" counts as true.
        x.put("dr", drawers ? "1" : "");
        x.put("wh", wheels ? "1" : "");
    }

    @Override
    public int getSymbolId() {
        // Drawers together with wheels give the office desk cabinet symbol, and drawers alone give
        // the drawer bookcase. Wheels alone do not change the symbol.
        return drawers ? (wheels ? R.string.command_stuff_office_desk_cabinet : R.string.command_stuff_bookcase_drawers) : R.string.command_stuff_bookcase;
    }
}
