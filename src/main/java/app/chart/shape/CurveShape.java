/*
 * Represents an editable line drawn through a sequence of handles, as a plan-only item with no 3D
 * output. The handle positions are fed through PathBuilder and flattened into a cached list of x,y
 * pairs. That list is rebuilt only after invalidate sets the dirty flag, and hit testing,
 * perimeter, view culling, point insertion and handle dragging all read it. The 2D outline is
 * drawn from the raw coords instead. Width, line style, dash scale and color round-trip through
 * the attribute map written by readAttributes and read by the map constructor.
 */
package app.chart.shape;

import app.command.AddCurvePointCommand;
import app.command.DeletePointCommand;
import app.command.PlanController;
import app.command.Settings2;
import app.command.Tool;
import app.core.BoundedPath;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.BoundingBox;
import app.drawing.ItemPainter;
import app.drawing.PointSource;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.editor.snap.RouteRenderer;
import app.editor.snap.SimpleRouteRenderer;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Toggleable;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.XmlElement;
import app.floorplan.edge.Renderable.Status;
import app.floorplan.edge.Renderable.Target;
import app.floorplan.tools.LayerFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import lib.collections.CoordinateList;
import pl.logic.houseplancreator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurveShape extends CoordStructure implements Toggleable  {

    /**
     * Shared scratch vector that receives the projection weight from Geometry.projectOntoSegment
     * in createPath; its weight field is read right after each call.
     */
    private static final Vector3 ORIGIN = new Vector3(0, 0);

    /**
     * Accumulates the path as a flat list of alternating x and y values, so point k sits at
     * indices 2k and 2k+1; lastX and lastY read the final pair, which needs at least one appended
     * point.
     */
    private static class PathBuilder extends BoundedPath {
        private final CoordinateList points = new CoordinateList();
        private final BoundingBox bounds = new BoundingBox();

        /**
         * Recomputes the box from scratch over every stored pair; the reset matters because the
         * same builder is reused for each rebuild.
         */
        private void buildBounds() {
            bounds.reset();
            for (int i = 0; i < points.size(); i+=2) {
                bounds.extend(points.get(i), points.get(i+1));
            }
        }

        @Override
        protected double lastX() {
            return points.get(points.size() - 2);
        }

        @Override
        protected double lastY() {
            return points.get(points.size() - 1);
        }

        @Override
        protected void append(double x, double y) {
            points.add(x);
            points.add(y);
        }
    }

    private final PathBuilder path = new PathBuilder();
    /**
     * Starts true so the first getPath call builds the cache; invalidate sets it again whenever
     * the handles or style change.
     */
    private boolean dirty = true;
    /**
     * Stroke thickness; setWidth2 keeps it in 0..300, and drawShape draws a zero width with
     * thickness 1.
     */
    private double width2 = 1;
    private double dashScale = 3.0;
    private LineItem.Style lineStyle = LineItem.Style.DASHED;

    /**
     * Returns the cached flattened path, rebuilding it when dirty: every handle is passed to
     * lineTo, the first through the three-argument overload, then the result is flattened with
     * tolerance 0.025 and the bounds refreshed. Callers should not hold on to the returned points
     * across an invalidate, since the same list is cleared and refilled.
     */
    private PathBuilder getPath() {
        if (dirty) {
            path.points.clear();
            int pointCount = size();
            for (int i = 0; i < pointCount; i++) {
                boolean first = i == 0;
                double[] pos = getHandlePosition(i);
                if (first) {
                    path.lineTo(pos[0], pos[1], null);
                } else {
                    path.lineTo(pos[0], pos[1]);
                }
            }

            path.flatten(0.025, null);

            path.buildBounds();
            dirty = false;
        }
        return path;
    }

    /**
     * Uses a fixed id and a width of 5, overriding the field default of 1.
     */
    public CurveShape(int id, Canvas2 canvas) {
        super(id, canvas, 1, 143, 221, 0, 191, 129, 67, 32, 0);
        width2 = 5;
    }
    /**
     * Copy constructor used by createCopy: takes over the style fields and shifts the copy by the
     * given delta, then invalidates so the flattened path is rebuilt for the new offset.
     */
    private CurveShape(int id, Canvas2 canvas, CurveShape src, double deltaX, double deltaY) {
        super(id, src, canvas);
        this.width2 = src.width2;
        this.lineStyle = src.lineStyle;
        this.dashScale = src.dashScale;
        offsetX3 += deltaX;
        offsetY3 += deltaY;
        invalidate();
        updateGeometry();
    }

    /**
     * Takes its defaults from user settings; the thickness passes through setWidth2 and is
     * clamped, while the pattern scale is used as stored. collectMarkers writes the same pattern
     * key back.
     */
    public CurveShape(Canvas2 canvas, Settings2 settings) {
        super(IdGenerator.DEFAULT.next(), canvas, 1, 143, 221, 0, 191, 129, 67, 32, 0);
        setWidth2(settings.getFloat("defLineThickness", 1));
        dashScale = settings.getFloat("defLinePatternScale", 3.0F);
    }

    public CurveShape(Canvas2 canvas, Map<String, String> properties, IdGenerator idGenerator) {
        super(XmlElement.parseId(properties, idGenerator), canvas, 1, properties);

        colors[0] = Geometry.parseColor(properties.get("color"), 0);
        // Unlike the settings constructor, the width read here does not pass through the 0..300
        // clamp.
        width2 = Geometry.parseDouble(properties.get("width"));
        lineStyle = LineItem.Style.of(Geometry.parseInt(properties.get("style")));
        dashScale = Geometry.parseDouble(properties.get("dashScale"));
        // A zero or negative parsed scale is replaced by 1.
        if (dashScale <= 0) dashScale = 1;
    }

    /**
     * Clamps to 0..300; for example 450 is stored as 300 and -2 as 0.
     */
    private void setWidth2(double width2) {
        if (width2 < 0) {
            width2 = 0;
        } else if (width2 > 300) {
            width2 = 300;
        }
        this.width2 = width2;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public void apply(Plan document, Level context, Viewport viewport, CoordinateList coordinates) {
        coordinates.addAll(getPath().points);
        coordinates.add(-Double.MAX_VALUE);
    }

    /**
     * Moves the handle nearest the dragged point. It walks the flattened path while tracking a
     * handle in x2,y2: for each flattened point after the first, it measures the distance to the
     * segment from the previous flattened point to that handle, and when a flattened point lies
     * within 0.001 of the tracked handle, tracking moves on to the next handle. The best match is
     * stored as the tracking count, so the handle written is minDistanceIndex - 1.
     */
    public void dragPoint(PointSource pointHandler) {
        double[] newPos = pointHandler.getPoint();
        double pX = newPos[0];
        double pY = newPos[1];

        PathBuilder path = getPath();

        double[] handlePos = getHandlePosition(1);

        double x1 = 0;
        double y1 = 0;
        // Always one past the handle held in x2,y2; it starts at 2 because tracking begins at
        // handle 1.
        int numberOfPoints = 2;
        double minDistance = Double.MAX_VALUE;
        int minDistanceIndex = -1;

        double x2 = handlePos[0];
        double y2 = handlePos[1];

        for (int j = 0; j < path.points.size(); ) {
            double x3 = path.points.get(j++);
            double y3 = path.points.get(j++);

            if (j > 2) {
                double distance = Geometry.distanceToSegment(pX, pY, x1, y1, x2, y2);
                if (distance < minDistance) {
                    minDistance = distance;
                    minDistanceIndex = numberOfPoints;
                }
            }

            if ((Math.abs(x2 - x3) < 0.001 && Math.abs(y2 - y3) < 0.001) && numberOfPoints < size()) {
                double[] p = getHandlePosition(numberOfPoints++);

                x2 = p[0];
                y2 = p[1];
            }

            x1 = x3;
            y1 = y3;
        }

        if (minDistanceIndex != -1) {
            // Converts the tracking count to the moved handle's x slot: a count of 2 means handle
            // 1, so coords indices 2 and 3 are overwritten.
            int index = (minDistanceIndex - 1) * 2;

            // coords holds local values, so the dragged point is converted before writing;
            // invalidate then marks the flattened path stale.
            double[] local = toLocal(pX, pY);
            coords.set(index++, local[0]);
            coords.set(index, local[1]);

            invalidate();
        }
    }

    @Override
    public boolean isLocked(int index) {
        return true;
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public double defaultBottom() {
        return 300;
    }

    @Override
    public boolean allowsRotation() {
        return false;
    }

    @Override
    public double defaultTop() {
        return 300;
    }

    @Override
    public void writeStyle(ShadingRenderer renderer, MatrixStack matrices, double wallCenterThickness) {
        // doesn't appear in 3D rendering
    }

    @Override
    public double computeExtent() {
        return 0;
    }

    @Override
    protected Furniture createCopy(Canvas2 canvas, double deltaX, double deltaY, IdGenerator idGenerator) {
        return new CurveShape(idGenerator.next(), canvas, this, deltaX, deltaY);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        dirty = true;
    }

    @Override
    public PointSource createPath(double x, double y, double maxDistance, List<Tool> commitList) {
        int numberOfPoints = size();

        int minDistanceHandle = -1;
        double minDistance = maxDistance;
        for (int i = 0; i < numberOfPoints; i++) {
            double[] coords = getHandlePosition(i);
            double distance = Geometry.distance(coords[0], coords[1], x, y);
            if (distance < minDistance) {
                minDistance = distance;
                minDistanceHandle = i;
            }
        }

        if (minDistanceHandle != -1) {
            if (numberOfPoints > 3) {
                commitList.add(new DeletePointCommand(minDistanceHandle, this));
                // The negated handle index makes CurvePoint report that handle's position rather
                // than a point on a segment.
                return new CurvePoint(-minDistanceHandle, 0);
            }
            return null;
        }

        PathBuilder path = getPath();

        double bestDistance = Double.MAX_VALUE;
        double bestT = 0;
        int bestPointIndex = -1;
        double x1 = 0;
        double y1 = 0;
        for (int j = 0; j < path.points.size(); ) {
            double x2 = path.points.get(j++);
            double y2 = path.points.get(j++);
            if (j > 2) {
                double distance = Geometry.projectOntoSegment(x, y, x1, y1, x2, y2, ORIGIN);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestT = ORIGIN.weight;
                    // j has already moved past the segment end, so the segment start's x index is
                    // j - 4; the first segment is seen with j = 4 and starts at index 0.
                    bestPointIndex = j;
                }
            }

            x1 = x2;
            y1 = y2;
        }

        if (bestPointIndex != -1) {
            CurvePoint result = new CurvePoint(bestPointIndex - 4, bestT);
            commitList.add(new AddCurvePointCommand(this, result));
            return result;
        }

        return null;
    }

    @Override
    public double hitTest(double x, double y, double[] writeAdditional) {
        writeAdditional[0] = 20000;
        PathBuilder path = getPath();

        double lx1 = 0;
        double ly1 = 0;
        double minDistance = Double.MAX_VALUE;
        for (int j = 0; j < path.points.size(); ) {
            double x2 = path.points.get(j++);
            double y2 = path.points.get(j++);
            if (j > 2) {
                double distance = Geometry.distanceToSegment(x, y, lx1, ly1, x2, y2);
                if (distance < minDistance) {
                    minDistance = distance;
                }
            }

            lx1 = x2;
            ly1 = y2;
        }
        return minDistance;
    }

    @Override
    protected void drawShape(RenderStyle style) {
        int pointIndex = 0;
        while (pointIndex < coords.size()) {
            boolean first = pointIndex == 0;
            double pointX = coords.get(pointIndex++);
            double pointY = coords.get(pointIndex++);
            if (first) {
                startShapeFlagged(offsetTransform(tempPoint, pointX, pointY), false, true, 0);
                // A zero width is still drawn with thickness 1; the zero flag is passed along so
                // the stroke setup can tell the two cases apart.
                boolean w0 = width2 == 0;
                float thickness = w0 ? 1 : (float) width2;
                addGradientFill(w0, thickness, lineStyle.strokeType, lineStyle.dashPattern(dashScale, width2));
            } else {
                finishPoint(offsetTransform(tempPoint, pointX, pointY));
            }
        }
        closePending();
    }

    @Override
    public void collectPaths(ArrayList<FormField> items) {
        // The pattern scale only matters for broken lines, so the field is offered only for
        // non-solid styles, limited to 0.1..1000.
        if (lineStyle != LineItem.Style.SOLID) {
            items.add(new FormField(FieldType.NUMBER, "dashScale", dashScale,
                            R.string.command_stuff_lineshape_dashscale, new FieldValue.FormattedRangeValue("#.###", 0.1, 1000)));
        }
    }

    @Override
    public double getPerimeter() {
        PathBuilder path = getPath();

        int index = 0;

        int n = path.points.size();
        if (n < 4) {
            return 0;
        }

        double x = path.points.get(index++);
        double y = path.points.get(index++);

        double sum = 0;
        while (index < n) {
            double x2 = path.points.get(index++);
            double y2 = path.points.get(index++);

            sum += Geometry.length(x2-x,y2-y);

            x = x2;
            y = y2;
        }

        return sum;
    }

    @Override
    public boolean isInView(Viewport viewport) {
        // isInView is true when the viewport overlaps the flattened path's bounds.
        return viewport.intersects(getPath().bounds);
    }

    @Override
    public void collectMarkers(List<FormField> fields, Level level, final PlanController mode) {
        for (FormField entry : fields) {
            if ("dashScale".equals(entry.name)) {
                double newDashScale = (double)entry.value;
                mode.document.putFloat("defLinePatternScale", (float) newDashScale);
                boolean refresh = !Geometry.isZero(newDashScale - dashScale);
                dashScale = newDashScale;
                if (refresh) invalidate();
            }
        }
    }

    @Override
    public void resetRotation() {
        mirrorCoords();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void readAttributes(Map<String, String> attributeMap) {
        super.readAttributes(attributeMap);

        attributeMap.put("name", "curveshape");
        attributeMap.put("width", Geometry.formatDouble(width2));
        attributeMap.put("style", Geometry.formatInt(lineStyle.code));
        attributeMap.put("color", Geometry.formatColor(colors[0]));
        attributeMap.put("dashScale", Geometry.formatDouble(dashScale));
    }

    @Override
    public String getShapeName() {
        return "curveshape";
    }

    @Override
    public Target createTarget(Plan doc, Settings2 settings, int style) {
        return new Target() {
            @Override
            public void apply(Level level) {

            }

            @Override
            public void adjust(double v, Plan document, Level level) {
                setWidth2(v);
                invalidate();
            }

            @Override
            public ItemPainter getPainter() {
                return null;
            }
        };
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public RouteRenderer createGrip() {
        return new SimpleRouteRenderer(this);
    }

    @Override
    public VisibilityCalculator createPainter(Plan document, Level level, PointHandle handle) {
        int index = handle.index;
        return index <=0 || index >= size() - 1 ? LayerFactory.createExclusionLayer(document, level, this) : null;
    }

    @Override
    public double getProgress(int index) {
        return width2;
    }

    @Override
    protected boolean hasBounds() {
        return true;
    }

    @Override
    public Status getState(int offset) {
        return Status.OK;
    }

    /**
     * Describes a point on the shape for the commands built in createPath: either a handle, given
     * by a negative index, or a position at fraction along the flattened segment whose start x
     * sits at index.
     */
    private class CurvePoint extends PointSource {
        private final int index;
        private final double fraction;

        private CurvePoint(int index, double fraction) {
            this.index = index;
            this.fraction = fraction;
        }

        @Override
        public double[] getPoint() {
            // a negative index refers to a handle, otherwise to a segment start in the flattened path
            if (index < 0) {
                double[] p = getHandlePosition(-index);
                point[0] = p[0];
                point[1] = p[1];
            } else {
                PathBuilder path = getPath();
                double x1 = path.points.get(index);
                double y1 = path.points.get(index + 1);
                double x2 = path.points.get(index + 2);
                double y2 = path.points.get(index + 3);

                // Linear interpolation between the segment ends: with fraction 0.25 from (0,0) to
                // (4,8) the point is (1,2). index must leave room for the end pair at index+2 and
                // index+3.
                point[0] = x1 * (1 - fraction) + x2 * fraction;
                point[1] = y1 * (1 - fraction) + y2 * fraction;
            }
            return point;
        }
    }

    @Override
    public void toggle() {
        // Passes the cycle order solid, dashed, dotted, dash-dot to LineItem.Style.next to choose
        // the following style, then invalidates so the change is redrawn.
        lineStyle = LineItem.Style.next(lineStyle, new LineItem.Style[]{LineItem.Style.SOLID, LineItem.Style.DASHED, LineItem.Style.DOTTED, LineItem.Style.DASH_DOT});
        invalidate();
    }
}
