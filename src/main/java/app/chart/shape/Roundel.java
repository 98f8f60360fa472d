/*
 * Defines a floor item with zero size limits and a zero height range. In plan it is a dashed
 * square with two dashed diagonals, and getPaintStyle gives it a 47-point circular path. One extra
 * colour, colorCode, sits outside the parent's colour slots: indices 10 and above read and write
 * it, and it is saved under sc only when it differs from its default.
 */
package app.chart.shape;

import app.core.Geometry;
import app.core.PolygonUtils;
import app.drawing.CachedLayer;
import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.export.dxf.LineBatch;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.WallIntersector;
import de.lighti.clipper.Path;
import java.util.Map;

public class Roundel extends Furniture implements Mountable {

    public Roundel(int i) {
        super(i);
        colorCode = 0xdee5c3;
    }

    @Override
    public double defaultBottom() {
        return 0.0D;
    }

    @Override
    public double defaultTop() {
        return 0.0D;
    }

    @Override
    public double getMinWidth() {
        return 0.0D;
    }

    @Override
    protected void readProperties(Map<String, String> map) {
        colorCode = Geometry.parseInt(map.get("sc"), 0xdee5c3);
    }

    @Override
    public double getMaxWidth() {
        return 0.0D;
    }

    @Override
    public double getMinHeight() {
        return 0.0D;
    }

    @Override
    public double getMaxHeight() {
        return 0.0D;
    }

    @Override
    public void setColor(int i, int j) {
        // Index 10 or above goes to colorCode instead of the parent's slots, matching getColor.
        if (i < 10) {
            super.setColor(i, j);
        } else {
            colorCode = j;
        }
    }

    @Override
    protected void onCopied(Furniture baseobject) {
        // The source is cast without a check, so a non-Roundel argument throws ClassCastException.
        Roundel hskylightitem = (Roundel) baseobject;
        colorCode = hskylightitem.colorCode;
    }

    @Override
    public LineBatch getColorScheme() {
        return null;
    }

    @Override
    protected void drawShape(RenderStyle renderstyle) {
        setPoint(tempPoint, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 1.0D);
        setPoint(tempPoint2, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 0.0D);
        setPoint(tempPoint3, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.5D);
        setPoint(tempPoint4, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.5D);
        startPoint(tempPoint);
        // The dashed outline runs from the first midpoint through each corner and the next side
        // midpoint.
        addGradientFill(true, 1.0F, DxfWriter.LineType.DASHED, ColoredFloor.DASH_PATTERN);
        addLineTo(bottomPoint, tempPoint3);
        addLineTo(leftPoint, tempPoint2);
        addLineTo(topPoint, tempPoint4);
        addLineTo(rightPoint, tempPoint);
        setPoint(tempPoint, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 1.0D);
        setPoint(tempPoint2, 0.0D, 0.0D, 0.5D, 0.0D, 0.0D, 0.0D);
        setPoint(tempPoint3, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.5D);
        setPoint(tempPoint4, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.5D);
        double d = 0.78539816339744828D;
        // d1 is sin(pi/4)/2, about 0.354, so the diagonal ends at 0.146 and 0.854 lie on the
        // inscribed circle at 45 degrees.
        double d1 = Math.sin(d) / 2D;
        startPoint(setPoint(tempPoint, 0.0D, 0.0D, 0.5D - d1, 0.0D, 0.0D, 0.5D - d1));
        addGradientFill(true, 1.0F, DxfWriter.LineType.DASHED, ColoredFloor.DASH_PATTERN);
        moveTo(setPoint(tempPoint2, 0.0D, 0.0D, 0.5D + d1, 0.0D, 0.0D, 0.5D + d1));
        startPoint(setPoint(tempPoint3, 0.0D, 0.0D, 0.5D - d1, 0.0D, 0.0D, 0.5D + d1));
        addGradientFill(true, 1.0F, DxfWriter.LineType.DASHED, ColoredFloor.DASH_PATTERN);
        moveTo(setPoint(tempPoint4, 0.0D, 0.0D, 0.5D + d1, 0.0D, 0.0D, 0.5D - d1));
    }

    @Override
    public Path getPaintStyle() {
        Path fvector1 = new Path();
        // The 47 points are spaced 2π/47 apart (about 0.134 radians), and i = 0 gives fraction (1,
        // 0.5). Each vertex carries this item's id, and linkNeighbors connects them once the list
        // is complete.
        for (int i = 0; i < 47; i++) {
            double d = (Math.PI * (double) i * 2D) / 47D;
            setPoint(tempPoint, 0.0D, 0.0D, 0.5D + 0.5D * Math.cos(d), 0.0D, 0.0D, 0.5D + 0.5D * Math.sin(d));
            Vector3 vector3d = tempPoint.getPoint();
            fvector1.add(PolygonUtils.makeVertex(vector3d.originX, vector3d.originY, getId(), 0));
        }

        WallIntersector.linkNeighbors(fvector1);
        return fvector1;
    }

    @Override
    public boolean isMounted() {
        return false;
    }

    @Override
    public CachedLayer getOutline() {
        return null;
    }

    @Override
    public int getColor(int i) {
        return i < 10 ? super.getColor(i) : colorCode;
    }

    @Override
    public Mountable.MountSide getMountSide() {
        return Mountable.MountSide.FLOOR;
    }

    @Override
    public void readAttributes(Map<String, String> map) {
        super.readAttributes(map);
        // The default is left out of the map; readProperties falls back to the same value when sc
        // is absent.
        if (colorCode != 0xdee5c3) {
            map.put("sc", Geometry.formatInt(colorCode));
        }
    }
    private int colorCode;
}
