/*
 * Keeps vertices in coords as flat x, y pairs, which drawShape traces through offsetTransform.
 * createCopy makes a copy through the private constructor, moved by an offset. The default
 * vertical range is fixed between 249 and 250.
 */
package app.chart.shape;

import app.drawing.RenderStyle;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;
import app.floorplan.tools.VisibilityCalculator;
import java.util.Map;

public class Polygon extends CoordStructure {

    /**
     * The copy shifts offsetX3 and offsetY3 by d and d1, then invalidates and recomputes its
     * geometry so the shift takes effect.
     */
    private Polygon(int i, Canvas2 canvas, Polygon coordstructure, double d, double d1) {
        super(i, coordstructure, canvas);
        super.offsetX3 += d;
        super.offsetY3 += d1;
        invalidate();
        updateGeometry();
    }

    public Polygon(Canvas2 canvas, Map<String, String> map, IdGenerator idgenerator) {
        super(XmlElement.parseId(map, idgenerator), canvas, 1, map);
    }

    @Override
    public boolean hasCounterpart() {
        return false;
    }

    @Override
    public double defaultBottom() {
        return 249D;
    }

    @Override
    public boolean isSnappable() {
        return false;
    }

    @Override
    public double defaultTop() {
        return 250D;
    }

    @Override
    public double getMinHeight() {
        return 0.0D;
    }

    @Override
    protected Furniture createCopy(Canvas2 plan, double d, double d1, IdGenerator idgenerator) {
        return new Polygon(idgenerator.next(), plan, this, d, d1);
    }

    @Override
    protected void drawShape(RenderStyle renderstyle) {
        // With 8 entries, i3 is 7: pair (0,1) starts the path and the loop visits 2, 4 and 6,
        // pairing each with the next index. Fewer than two entries makes get(1) fail.
        int i3 = coords.size() - 1;
        startPoint(offsetTransform(tempPoint, coords.get(0), coords.get(1)));
        int i1;
        for (int i = 2; i < i3; i = i1 + 1) {
            moveTo(offsetTransform(tempPoint, coords.get(i), coords.get(i1 = i + 1)));
        }
        finishAll();
    }

    @Override
    public void resetRotation() {
        // Coordinates are mirrored before updateHandles so the handles land on the new points.
        mirrorCoords();
        updateHandles();
    }

    @Override
    public void readAttributes(Map<String, String> map) {
        super.readAttributes(map);
        // The name entry is written after the parent's attributes, so it takes precedence over any
        // value the parent put there.
        map.put("name", "polygonshape");
    }

    @Override
    public VisibilityCalculator createPainter(Plan plan, Level level, PointHandle handle) {
        return new VisibilityCalculator();
    }

    @Override
    protected boolean hasBounds() {
        return true;
    }
}
