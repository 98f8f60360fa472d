/*
 * Models an L-shaped corner kitchen cabinet in two layouts, square (style 0) and diagonal (style
 * 1), and draws it both as a plan outline and as 3D geometry. The style and bothHandles fields are
 * loaded from a string map, written back to one, copied from another cabinet, and shown as form
 * fields whose edited values are applied back. writeStyle builds the body panels, toe kick, top
 * panel, worktop and door fronts from KitchenCabinet dimensions; it adds a worktop, toe kick and
 * drawer inset only when KitchenCabinet.isStandardSize holds. drawShape traces the plan outline
 * through anchor points produced by setPoint. setCoordinate clamps handle positions before passing
 * them to the superclass.
 */
package app.chart.shape;

import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.command.PlanController;
import app.drawing.ItemPainter;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.render.AppServices;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import lib.collections.CoordinateList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pl.logic.houseplancreator.R;

/**
 * An L-shaped corner cabinet. Style 0 is a square layout, style 1 a diagonal
 * (mitered) layout.
 */
public class CornerCabinet extends PolygonFurniture {
    /**
     * Layout selector: 0 is square and 1 is diagonal. For any other value, writeStyle draws no
     * door fronts and drawShape draws nothing.
     */
    private int style = 0;
    /**
     * Only read by the style 0 door code, where it forces the second drawer section even when the
     * first call reported drawers. It is stored as "bh" = "1" and only when true.
     */
    private boolean bothHandles;

    public CornerCabinet(int id) {
        super(id, true);
    }

    /**
     * Unlike the form path in collectMarkers, this setter does not call invalidate.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public double defaultBottom() {
        return 142.0d;
    }

    @Override
    public double defaultTop() {
        return 200.0d;
    }

    @Override
    protected void readProperties(Map<String, String> properties) {
        style = Geometry.parseInt(properties.get("style"));
        // Any value other than exactly "1", including a missing key, gives false.
        bothHandles = "1".equals(properties.get("bh"));
    }

    @Override
    public void writeStyle(ShadingRenderer shading, MatrixStack matrices, double baseHeight) {
        double length = this.coords.get(0);
        double width = this.coords.get(1);
        // When the cabinet is not a standard size, the overhang, drawer inset and toe kick are all
        // zero. The body is then raised by one panel thickness through bodyHeightOffset instead.
        boolean drawWorktop = KitchenCabinet.isStandardSize(this);
        double worktopOverhang = drawWorktop ? KitchenCabinet.worktopOverhang : 0.0d;
        double drawerDepth = drawWorktop ? KitchenCabinet.panelInset : 0.0d;
        double toeKickHeight = drawWorktop ? KitchenCabinet.toekickDepth : 0.0d;
        double bodyHeightOffset = drawWorktop ? 0.0d : KitchenCabinet.panelThickness;

        // Панели корпуса
        matrices.setShape(shading.capStack);
        shading.capStack.setPairFlags(true, false, true);
        shading.capStack.setWidth(length - KitchenCabinet.gapSize - KitchenCabinet.panelThickness - drawerDepth);
        // The body height is baseHeight minus the toe kick, offset, worktop and one panel, so the
        // side panel fits between the top panel and the floor or toe kick.
        shading.capStack.setHeight(baseHeight - toeKickHeight - bodyHeightOffset - worktopOverhang - KitchenCabinet.panelThickness);
        shading.capStack.setDepth(KitchenCabinet.panelThickness);
        shading.capStack.setPackedColor(getColor(1));
        shading.capStack.render(matrices.duplicate().alignTop(worktopOverhang + KitchenCabinet.panelThickness).alignLeft(0.0d).alignFront(0.0d));
        shading.capStack.setWidth(KitchenCabinet.panelThickness);
        shading.capStack.setDepth(width - KitchenCabinet.panelThickness * 2.0d - KitchenCabinet.gapSize - drawerDepth);
        shading.capStack.setFlags(true, false, false, false, true, true);
        shading.capStack.render(matrices.duplicate().alignTop(worktopOverhang + KitchenCabinet.panelThickness).alignBack(KitchenCabinet.panelThickness).alignRight(0.0d));

        matrices.setShape(shading.frontStack);
        shading.frontStack.setPackedColor(getColor(1));
        shading.frontStack.setWidth(KitchenCabinet.panelThickness);
        // Copies the side panel height set above, so this line must stay after the capStack height
        // is set.
        shading.frontStack.setHeight(shading.capStack.getHeight());
        shading.frontStack.setDepth(getHeight3() - KitchenCabinet.panelThickness * 2.0d);
        shading.frontStack.setPairFlags(false, false, true);
        shading.frontStack.render(matrices.duplicate().alignTop(worktopOverhang + KitchenCabinet.panelThickness).alignLeft(0.0d).alignFront(KitchenCabinet.panelThickness));
        shading.frontStack.setWidth(getWidth2());
        shading.frontStack.setDepth(KitchenCabinet.panelThickness);
        shading.frontStack.setPairFlags(true, false, true);
        shading.frontStack.render(matrices.duplicate().alignTop(worktopOverhang + KitchenCabinet.panelThickness).alignLeft(0.0d).alignBack(0.0d));

        // Цоколь (toe kick)
        CoordinateList outline = new CoordinateList();
        // The toe kick is drawn only for standard sizes. Style 0 adds the inner corner point
        // (length, width), which gives the L notch. Style 1 leaves it out, so the two leg ends
        // join with a straight diagonal.
        if (toeKickHeight > 0.0d) {
            // Контур в основании
            appendPoint(rightPoint, outline);
            appendPoint(topPoint, outline);
            appendPoint(leftPoint, outline);
            appendPoint(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width, 0.0d, 0.0d), outline);
            if (style == 0) {
                appendPoint(setPoint(tempPoint, length, 0.0d, 0.0d, width, 0.0d, 0.0d), outline);
            }
            appendPoint(setPoint(tempPoint, length, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d), outline);
            matrices.setShape(shading.boxStack);
            shading.boxStack.setPath(outline, toeKickHeight);
            shading.boxStack.setIndex(getColor(2), 0);
            shading.boxStack.render(matrices.duplicate().alignBottom(0.0d));
        }

        // Верхняя панель корпуса
        outline.clear();
        // The top panel ends are pulled in by drawerDepth + panelThickness + gapSize, so the panel
        // stops behind the door fronts.
        appendPoint(setPoint(tempPoint, length - drawerDepth - KitchenCabinet.panelThickness - KitchenCabinet.gapSize, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d), outline);
        appendPoint(rightPoint, outline);
        appendPoint(topPoint, outline);
        appendPoint(leftPoint, outline);
        appendPoint(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width - drawerDepth - KitchenCabinet.panelThickness - KitchenCabinet.gapSize, 0.0d, 0.0d), outline);
        if (style == 0) {
            appendPoint(setPoint(tempPoint, length - drawerDepth - KitchenCabinet.panelThickness - KitchenCabinet.gapSize, 0.0d, 0.0d, width - drawerDepth - KitchenCabinet.panelThickness - KitchenCabinet.gapSize, 0.0d, 0.0d), outline);
        }
        matrices.setShape(shading.boxStack);
        shading.boxStack.setPackedColor(getColor(1));
        shading.boxStack.setPath(outline, KitchenCabinet.panelThickness);
        shading.boxStack.render(matrices.duplicate().alignLeft(0.0d).alignBack(0.0d).alignTop(worktopOverhang));
        // With no toe kick, toeKickHeight is 0 and the same outline is rendered a second time at
        // the bottom as a base panel.
        if (toeKickHeight <= 0.0d) {
            shading.boxStack.render(matrices.duplicate().alignLeft(0.0d).alignBack(0.0d).alignBottom(toeKickHeight));
        }
        // Столешница (worktop)
        if (worktopOverhang > 0.0d) {
            // The worktop is drawn only for standard sizes, and its thickness equals
            // worktopOverhang. Its ends are recessed by backsplashGap, and the style 0 inner
            // corner is trimmed by a further gapSize on one axis.
            outline.clear();
            appendPoint(setPoint(tempPoint, length - KitchenCabinet.backsplashGap, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d), outline);
            appendPoint(rightPoint, outline);
            appendPoint(topPoint, outline);
            appendPoint(leftPoint, outline);
            appendPoint(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width - KitchenCabinet.backsplashGap, 0.0d, 0.0d), outline);
            if (style == 0) {
                appendPoint(setPoint(tempPoint, length - KitchenCabinet.backsplashGap, 0.0d, 0.0d, width - KitchenCabinet.backsplashGap - KitchenCabinet.gapSize, 0.0d, 0.0d), outline);
            }
            shading.boxStack.setPackedColor(getColor(0));
            shading.boxStack.setPath(outline, worktopOverhang);
            shading.boxStack.render(matrices.duplicate().alignLeft(0.0d).alignBack(0.0d).alignTop(0.0d));
        }

        // Дверцы и фасады ящиков
        matrices.setShape(shading.frontStack);
        if (style == 0) {
            // Each door width is the overall side minus the inner offset plus drawerDepth, less
            // half a gap. With sample values getHeight3() 100, width 40, drawerDepth 2 and gapSize
            // 1, this gives 100 - 40 + 2 - 0.5 = 61.5. That exceeds 20, so both widths lose
            // another half gap, giving 61.
            double doorWidth2 = getHeight3() - width + drawerDepth - KitchenCabinet.gapSize / 2.0d;
            double doorWidth1 = getWidth2() - length + drawerDepth - KitchenCabinet.gapSize / 2.0d;
            if (Math.max(doorWidth2, doorWidth1) > 20.0d) {
                doorWidth2 -= KitchenCabinet.gapSize / 2.0d;
                doorWidth1 -= KitchenCabinet.gapSize / 2.0d;
            }
            shading.frontStack.setWidth(doorWidth2);
            shading.frontStack.setHeight(baseHeight - toeKickHeight - worktopOverhang - KitchenCabinet.gapSize);
            shading.frontStack.setDepth(KitchenCabinet.panelThickness);
            shading.frontStack.setPairFlags(true, true, true);
            // The translation is measured from the shape's centre, hence the halves of getWidth2()
            // and getHeight3(). The door is rotated 90 degrees about Y so it faces along the width
            // leg.
            shading.frontStack.render(matrices.duplicate().alignTop(worktopOverhang)
                                          .translate(length - getWidth2() / 2.0d - drawerDepth - KitchenCabinet.panelThickness / 2.0d,
                                                     0.0d,
                                                     width - getHeight3() / 2.0d + doorWidth2 / 2.0d - drawerDepth + KitchenCabinet.gapSize / 2.0d)
                                          .rotateAroundY(90.0d, 0.0d, 0.0d));
            // The returned flag decides, together with bothHandles, whether a second drawer
            // section is added for the other door.
            boolean hasDrawers = KitchenCabinet.addDrawerSection(shading, matrices, -1, drawWorktop ? -1 : 1, getColor(3));
            shading.frontStack.setWidth(doorWidth1);
            shading.frontStack.setPackedColor(getColor(1));
            shading.frontStack.render(matrices.duplicate().alignTop(worktopOverhang).alignRight(KitchenCabinet.gapSize / 2.0d).alignBack(width - drawerDepth - KitchenCabinet.panelThickness));
            // The second section is added when bothHandles is set or when the first call returned
            // false.
            if (bothHandles || !hasDrawers) {
                KitchenCabinet.addDrawerSection(shading, matrices, 1, drawWorktop ? -1 : 1, getColor(3));
            }
        } else if (style == 1) {
            // width2 and height2 are the inset ends of the diagonal front. setPoint maps each end
            // to plan coordinates, giving (x0, y0) and (x1, y1), and dirX and dirY form the unit
            // vector along the diagonal.
            double width2 = length - drawerDepth - KitchenCabinet.panelThickness - KitchenCabinet.gapSize;
            double height2 = width - drawerDepth - KitchenCabinet.panelThickness - KitchenCabinet.gapSize;
            setPoint(tempPoint, width2, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d);
            double x0 = tempPoint.getX();
            double y0 = tempPoint.getY();
            setPoint(tempPoint, 0.0d, 0.0d, 1.0d, height2, 0.0d, 0.0d);
            double x1 = tempPoint.getX();
            double y1 = tempPoint.getY();
            double length2 = Geometry.distance(x0, y0, x1, y1);
            double dirX = (x1 - x0) / length2;
            double dirY = (y1 - y0) / length2;
            // Each end of the diagonal loses panelThickness + gapSize scaled by the leg offset
            // over the diagonal length, plus one gap. Sample: length2 50, offsets 30 and 40, panel
            // plus gap 2, gap 0.5 gives (50 - 1.2 - 1.6 - 0.5 - 0.5) / 2 = 23.1.
            double doorHalf = (length2 - ((getWidth2() - width2) / length2) * (KitchenCabinet.panelThickness + KitchenCabinet.gapSize) - ((getHeight3() - height2) / length2) * (KitchenCabinet.panelThickness + KitchenCabinet.gapSize) - KitchenCabinet.gapSize - KitchenCabinet.gapSize) / 2.0d;
            // The centre is advanced along the diagonal past the trimmed end, the gap and
            // doorHalf. It is then pushed sideways by (-dirY, dirX) times gap plus half a panel,
            // so the door sits just off the diagonal.
            double doorCenterX = width2 + ((getWidth2() - width2) / length2 * (KitchenCabinet.panelThickness + KitchenCabinet.gapSize) + KitchenCabinet.gapSize + doorHalf) * dirX - dirY * (KitchenCabinet.gapSize + KitchenCabinet.panelThickness / 2.0d);
            double doorCenterY = getHeight3() + ((getWidth2() - width2) / length2 * (KitchenCabinet.panelThickness + KitchenCabinet.gapSize) + KitchenCabinet.gapSize + doorHalf) * dirY + dirX * (KitchenCabinet.gapSize + KitchenCabinet.panelThickness / 2.0d);
            // The door angle is the arctangent of the rise over the run between the overall sides
            // and the inset ends.
            double angle = Math.atan((getHeight3() - height2) / (getWidth2() - width2));
            shading.frontStack.setWidth(doorHalf * 2.0d);
            shading.frontStack.setDepth(KitchenCabinet.panelThickness);
            shading.frontStack.setHeight(baseHeight - toeKickHeight - worktopOverhang - KitchenCabinet.gapSize);
            shading.frontStack.setPairFlags(true, true, true);
            shading.frontStack.render(matrices.duplicate().alignTop(worktopOverhang)
                                          .translate(doorCenterX - getWidth2() / 2.0d, 0.0d, doorCenterY - getHeight3() / 2.0d)
                                          .rotateAroundY(Math.toDegrees(angle), 0.0d, 0.0d));
            // Style 1 always adds exactly one drawer section, on side -1, and ignores bothHandles.
            KitchenCabinet.addDrawerSection(shading, matrices, -1, drawWorktop ? -1 : 1, getColor(3));
        }
    }

    /**
     * Appends x then y, so the list holds flat coordinate pairs in path order.
     */
    private static void appendPoint(ShapePlot.Anchor point, CoordinateList coordinates) {
        coordinates.add(point.getX());
        coordinates.add(point.getY());
    }

    @Override
    public double computeExtent() {
        return 50.0d;
    }

    @Override
    protected void onCopied(Furniture source) {
        if (source instanceof CornerCabinet) {
            style = ((CornerCabinet) source).style;
            bothHandles = ((CornerCabinet) source).bothHandles;
        }
    }

    @Override
    protected void drawShape(RenderStyle style) {
        double length = this.coords.get(0);
        double width = this.coords.get(1);
        if (this.style == 0) {
            // Each outline is traced twice: first with startShapeWithColor(..., true, 0 or 1), the
            // colour depending on standard size, then with (false, 0).
            startShapeWithColor(rightPoint, true, KitchenCabinet.isStandardSize(this) ? 0 : 1);
            moveTo(topPoint);
            moveTo(leftPoint);
            moveTo(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width, 0.0d, 0.0d));
            // tempPoint3 keeps the inner corner for the final segment at the end of this branch,
            // so only tempPoint is free for reuse here.
            moveTo(setPoint(tempPoint3, length, 0.0d, 0.0d, width, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint, length, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d));
            finishAll();
            startShapeWithColor(rightPoint, false, 0);
            moveTo(topPoint);
            moveTo(leftPoint);
            moveTo(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint, length, 0.0d, 0.0d, width, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint, length, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d));
            finishAll();
            // Draws the inner panel line offset by panelThickness from both legs. The segment that
            // follows joins the inset corner in tempPoint2 to the outline corner in tempPoint3.
            startPoint(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width - KitchenCabinet.panelThickness, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint2, length - KitchenCabinet.panelThickness, 0.0d, 0.0d, width - KitchenCabinet.panelThickness, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint, length - KitchenCabinet.panelThickness, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d));
            startPoint(tempPoint2);
            moveTo(tempPoint3);
        } else if (this.style == 1) {
            startShapeWithColor(rightPoint, true, KitchenCabinet.isStandardSize(this) ? 0 : 1);
            moveTo(topPoint);
            moveTo(leftPoint);
            moveTo(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint, length, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d));
            finishAll();
            startShapeWithColor(rightPoint, false, 0);
            moveTo(topPoint);
            moveTo(leftPoint);
            moveTo(setPoint(tempPoint, 0.0d, 0.0d, 1.0d, width, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint2, length, 0.0d, 0.0d, 0.0d, 0.0d, 1.0d));
            finishAll();
            // After the second trace, tempPoint still holds the width end and tempPoint2 the
            // length end, so dx and dy span the diagonal.
            double x0 = tempPoint.getX();
            double y0 = tempPoint.getY();
            double dx = tempPoint2.getX() - x0;
            double dy = tempPoint2.getY() - y0;
            double length2 = Geometry.length(dx, dy);
            startPoint(tempPoint2);
            // (-dy, dx) / length2 is the unit normal of the diagonal. Offsetting by panelThickness
            // and then stepping back by (dx, dy) draws a parallel line that marks the panel before
            // closing at tempPoint.
            double maskPtX = length - KitchenCabinet.panelThickness * dy / length2;
            double maskPtY = getHeight3() + KitchenCabinet.panelThickness * dx / length2;
            moveTo(setPoint(tempPoint3, maskPtX, 0.0d, 0.0d, maskPtY, 0.0d, 0.0d));
            moveTo(setPoint(tempPoint3, maskPtX - dx, 0.0d, 0.0d, maskPtY - dy, 0.0d, 0.0d));
            moveTo(tempPoint);
        }
    }

    @Override
    public void collectPaths(ArrayList<FormField> fields) {
        // The style selector is always offered, while the both-handles checkbox appears only for
        // the square layout, the only one that reads it.
        fields.add(new FormField(FieldType.SELECT_ONE, "style", this.style, R.string.command_stuff_kitchen_cornerCabinet_style, new FieldValue.IndexValue(R.array.cornerCabinetStyleLabels, R.array.cornerCabinetStyleValues)));
        if (this.style == 0) {
            fields.add(new FormField(FieldType.BOOL, "bh", this.bothHandles, R.string.command_stuff_kitchen_cornerCabinet_bothHandles, new FieldValue.NullValue()));
        }
    }

    @Override
    public void collectMarkers(List<FormField> fields, Level selectedLevel, PlanController controller) {
        // Field values are cast directly, so a "style" field must carry an Integer and a "bh"
        // field a Boolean. Any other type throws ClassCastException.
        for (FormField field : fields) {
            if ("style".equals(field.name)) {
                int newStyle = (Integer) field.value;
                // The cabinet is invalidated only on a real style change; bh edits update the
                // field without invalidating.
                if (newStyle != this.style) {
                    invalidate();
                }
                this.style = newStyle;
            } else if ("bh".equals(field.name)) {
                this.bothHandles = (Boolean) field.value;
            }
        }
    }

    @Override
    public String getName(int index) {
        // Colour slots: 0 worktop, 1 body, 2 toe kick, and every other index the handle colour.
        // This matches the four slots reported by getCount2.
        switch (index) {
            case 0:
                return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_worktop);
            case 1:
                return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_body);
            case 2:
                return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_toekick);
            default:
                return AppServices.Labels.getString(R.string.command_stuff_kitchen_cabinet_color_handle);
        }
    }

    @Override
    public void resetRotation() {
        // Instead of rotating, the mirror flag is flipped, then rotateBy(0.0) and updateHandles
        // are called.
        setMirrorX(!isReversedX());
        rotateBy(0.0d);
        updateHandles();
    }

    @Override
    public void readAttributes(Map<String, String> attributes) {
        // Despite its name, this writes the cabinet's values into the map. "style" is always
        // written, but "bh" only when true, which readProperties reads back as false when absent.
        super.readAttributes(attributes);
        attributes.put("style", Geometry.formatInt(this.style));
        if (this.bothHandles) {
            attributes.put("bh", "1");
        }
    }

    @Override
    public ItemPainter[] getConnectors(CoordStructure.PointHandle handle) {
        // One dimension drawer is created per leg, from handles 1 and 2, with opposite reversed
        // flags.
        return new ItemPainter[]{
                new PolygonFurniture.DimensionDrawer(this.handles.get(1), isReversedX(), 0),
                new PolygonFurniture.DimensionDrawer(this.handles.get(2), !isReversedX(), 1)
        };
    }

    @Override
    public int getCount2() {
        return 4;
    }

    @Override
    public boolean isEnabled(int index) {
        // Non-standard sizes draw no worktop or toe kick, so only the body (1) and handle (3)
        // colours remain editable.
        return KitchenCabinet.isStandardSize(this) || index == 1 || index == 3;
    }

    @Override
    public VisibilityCalculator createPainter(Plan host, Level level, CoordStructure.PointHandle handle) {
        return LayerFactory.createNearbyLayer(host, level, this);
    }

    @Override
    public void setCoordinate(int index, double x, double y) {
        // Clamps x to [10, width - 1] and y to [10, height - 1]. The lower bound is applied first,
        // so the upper bound wins when they cross. For example, with width 8, x = 5 becomes 10 and
        // then 7.
        if (x < 10.0d) {
            x = 10.0d;
        }
        if (x > this.width - 1.0d) {
            x = this.width - 1.0d;
        }
        if (y < 10.0d) {
            y = 10.0d;
        }
        if (y > this.height - 1.0d) {
            y = this.height - 1.0d;
        }
        super.setCoordinate(index, x, y);
    }
}
