/*
 * Models a rectangle of fixed-size window openings cut into a sheared surface. The slope angle,
 * the thickness and the window centres drive both the flat outline drawing and the 3D mesh; the
 * centres are kept in coords as x,y pairs. Form values from collectPaths come back through
 * collectMarkers, which can rebuild the centre list. setCoordinate keeps each window rectangle
 * inside the footprint. writeStyle uses fillSurfaces to cut window holes out of the footprint for
 * two sheared surfaces, then adds a sheared box and one box per window.
 */
package app.chart.shape;

import app.command.PlanController;
import app.core.Geometry;
import app.core.PolygonUtils;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.tools.VisibilityCalculator;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import app.render.mesh.SurfaceFactory;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;
import lib.collections.CoordinateList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class SlantedWindowsShape extends PolygonFurniture {

    private boolean showBorder = true;
    private double angle = Math.toRadians(30);
    private double thickness = 30;
    private double windowHalfWidth = 27;
    /**
     * Computed once at construction from the initial 30° angle, which is why angle must be
     * declared first: 78 * cos 30° ≈ 67.55, halved ≈ 33.77. Later angle changes do not recompute
     * it.
     */
    private double windowHalfHeight = scaleByCos(78) / 2;

    public SlantedWindowsShape(int shapeId) {
        super(shapeId, true);
    }

    /**
     * Thickness measured along the slope, e.g. 30 / cos 30° ≈ 34.64.
     */
    private double slantLength() {
        return thickness / Math.cos(angle);
    }

    @Override
    public double computeExtent() {
        return 0;
    }

    @Override
    protected void onCopied(Furniture originalFac) {
        // Only angle and thickness are taken over, and only from another SlantedWindowsShape.
        if (originalFac instanceof SlantedWindowsShape) {
            SlantedWindowsShape other = (SlantedWindowsShape) originalFac;
            this.angle = other.angle;
            this.thickness = other.thickness;
        }
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        // The same right/bottom/left/top outline is traced twice; only the first pass opens it
        // with startShape.
        startPoint(setPoint(tempPoint, 0, 0, 0.5f, 0, 0, 0));
        startShape(rightPoint, true);
        moveTo(bottomPoint);
        moveTo(leftPoint);
        moveTo(topPoint);
        finishAll();

        startPoint(rightPoint);
        moveTo(bottomPoint);
        moveTo(leftPoint);
        moveTo(topPoint);
        finishAll();

        if (showBorder) {
            startPoint(setPoint(tempPoint2, 0, 0, 0.5f, 0, 0, 1));
            moveTo(tempPoint);

            // Tick lengths shrink on small shapes, e.g. a depth of 10 gives min(8, 15) = 8.
            double lineLength1 = Math.min(getHeight3() * 0.8, 15);
            double lineLength2 = Math.min(getWidth2() * 0.3, 10);
            startPoint(setPoint(tempPoint2, -lineLength2, 0, 0.5f, lineLength1, 0, 0));
            moveTo(tempPoint);
            moveTo(setPoint(tempPoint2, lineLength2, 0, 0.5f, lineLength1, 0, 0));
        }

        double boundaryCornerY = thickness / Math.sin(angle);
        // Each window is a 2*windowHalfWidth by 2*windowHalfHeight rectangle centred on its coords
        // pair.
        for (int i = 0; i < coords.size(); ) {
            double centerX = coords.get(i++);
            double centerY = coords.get(i++);
            double windowTop = centerY - windowHalfHeight - boundaryCornerY;
            int boundaryLength = windowTop < 0 ? -1 : windowTop == 0 ? 0 : 1;

            startPoint(setPoint(tempPoint, centerX - windowHalfWidth,
                    0, 0,
                    centerY - windowHalfHeight,
                    0, 0));
            moveTo(setPoint(tempPoint, centerX + windowHalfWidth, 0, 0, centerY - windowHalfHeight, 0, 0));
            moveTo(setPoint(tempPoint, centerX + windowHalfWidth, 0, 0, centerY + windowHalfHeight, 0, 0));
            moveTo(setPoint(tempPoint, centerX - windowHalfWidth, 0, 0, centerY + windowHalfHeight, 0, 0));

            finishAll();
        }
    }

    private double scaleByCos(double length) {
        return Math.cos(angle) * length;
    }

    @Override
    public double defaultBottom() {
        return 250;
    }

    @Override
    public double defaultTop() {
        return 300;
    }

    @Override
    protected void readProperties(Map<String, String> attr) {
        // "a" holds radians, matching what readAttributes writes.
        this.angle = Geometry.parseDouble(attr.get("a"));
        this.thickness = Geometry.parseDouble(attr.get("t"));
    }

    @Override
    public void readAttributes(Map<String, String> attr) {
        super.readAttributes(attr);
        // Angle is written at full precision with Double.toString; thickness goes through
        // Geometry.formatDouble.
        attr.put("a", Double.toString(angle));
        attr.put("t", Geometry.formatDouble(thickness));
    }

    @Override
    public int getCount2() {
        return 1;
    }

    @Override
    public void collectPaths(ArrayList<FormField> output) {
        // The field names here must match those handled in collectMarkers. Angle is shown in
        // degrees within 5..70, and the window count is coords.size()/2 within 0..10.
        FieldType valueType = FieldType.NUMBER;
        output.add(new FormField(valueType,
                "angle", Math.toDegrees(angle),
                0, FieldValue.FormattedRangeValue.degreeValue(5, 70)));
        valueType = FieldType.LENGTH;
        output.add(new FormField(valueType,
                "thickness", thickness,
                0, new FieldValue.RangeValue(1, 200)));
        valueType = FieldType.NUMBER;
        output.add(new FormField(valueType,
                "windows", (double) (this.coords.size() / 2),
                0, new FieldValue.FormattedRangeValue("0", 0, 10)));
    }

    @Override
    public void collectMarkers(List<FormField> inputs, Level level, PlanController manager) {
        boolean changeFlag = false;
        for (FormField input : inputs) {
            if ("angle".equals(input.name)) {
                // Values are cast to Double, so any other boxed type fails here.
                this.angle = Math.toRadians((double) (Double) input.value);
            } else if ("thickness".equals(input.name)) {
                this.thickness = (double) (Double) input.value;
            } else if ("windows".equals(input.name)) {
                // Rounded, then clamped to 0..10, e.g. 12.4 → 12 → 10 and -1 → 0.
                int newWindows = (int) Math.round((double) (Double) input.value);
                if (newWindows > 10) {
                    newWindows = 10;
                }
                if (newWindows < 0) {
                    newWindows = 0;
                }

                // Example: 2 windows (4 values) going to 3 copies the 4 values and appends one
                // centre pair; going to 1 keeps only the first pair.
                int firstCount = this.coords.size() / 2;
                if (newWindows != firstCount) {
                    if (newWindows < firstCount) {
                        // remove from the end
                        double[] newData = this.coords.subList(0, newWindows * 2).toArray();
                        this.coords.clear();
                        // scaledCoords is cleared together with coords before addPoints refills
                        // both from newData.
                        this.scaledCoords.clear();
                        addPoints(newData);
                    } else {
                        // append new windows at the center
                        double[] newData = new double[newWindows * 2];
                        if (this.coords.size() > 0) {
                            System.arraycopy(this.coords.toArray(), 0, newData,
                                    0, this.coords.size());
                        }
                        // New windows start at the footprint centre.
                        for (int i = this.coords.size(); i < newWindows * 2; ) {
                            newData[i++] = getWidth2() / 2;
                            newData[i++] = getHeight3() / 2;
                        }
                        this.coords.clear();
                        this.scaledCoords.clear();
                        addPoints(newData);
                    }
                    // Only a window-count change sets changeFlag, so invalidate is called only for
                    // that.
                    changeFlag = true;
                }
            }
        }

        if (changeFlag) {
            invalidate();
        }
    }

    @Override
    public VisibilityCalculator createPainter(final Plan plan, final Level level,
                        final PointHandle activeHandle) {
        int handleCount = this.coords.size() / 2;
        // Sized for every window except the active one, with two segments each, e.g. 3 windows
        // give 4 segments. This relies on activeHandle.index naming one of the windows.
        final VisibilityCalculator.Segment[] areas = new VisibilityCalculator.Segment[(handleCount - 1) * 2];
        int nextIdx = 0;

        for (int i = 0; i < handleCount; i++) {
            if (i == activeHandle.index) {
                continue;
            }
            PointHandle handle = createHandle(i);
            // Two unit-length segments through each other window centre, one along x and one along
            // y.
            areas[nextIdx++] = VisibilityCalculator.segmentFromSize(handle.getX(), handle.getY(), 1, 0, true, 0);
            areas[nextIdx++] = VisibilityCalculator.segmentFromSize(handle.getX(), handle.getY(), 0, 1, true, 0);
        }

        return new VisibilityCalculator() {
            @Override
            public void useSegmentHandler(SegmentVisitor visitor) {
                for (Segment area : areas) {
                    visitor.visit(area);
                }
            }
        };
    }

    @Override
    public void setCoordinate(int pos, double centerX, double centerY) {
        // Keeps the window at least 1 unit inside each edge, e.g. width 200 and half width 27 turn
        // x = 10 into 28 and x = 190 into 172.
        if (centerX - windowHalfWidth < 1)
            centerX = windowHalfWidth + 1;
        if (centerX + windowHalfWidth > this.width - 1)
            centerX = this.width - 1 - windowHalfWidth;

        if (centerY - windowHalfHeight < 1)
            centerY = windowHalfHeight + 1;
        if (centerY + windowHalfHeight > this.height - 1)
            centerY = this.height - 1 - windowHalfHeight;

        super.setCoordinate(pos, centerX, centerY);
    }

    @Override
    public void writeStyle(ShadingRenderer renderer, MatrixStack stack, double scale) {
        Path outer = new Path(4);
        outer.add(PolygonUtils.toPoint(0, 0));
        outer.add(PolygonUtils.toPoint(getWidth2(), 0));
        outer.add(PolygonUtils.toPoint(getWidth2(), getHeight3()));
        outer.add(PolygonUtils.toPoint(0, getHeight3()));

        // How far each hole reaches toward y = 0 on the second surface, e.g. 30 / sin 30° = 60.
        double boundaryCornerY = thickness / Math.sin(angle);

        // First surface: colour 0, raised by slantLength, with holes exactly the window rectangles
        // (boundaryCornerY 0, top still clamped to at least 1).
        stack.setShape(renderer.ringStack);
        renderer.ringStack.setPackedColor(getColor(0));
        fillSurfaces(outer, 0, renderer, stack, (float) slantLength(), false);
        // Second surface: yOffset 0 with reversed vertex order, and holes extended toward y = 0 by
        // boundaryCornerY.
        renderer.ringStack.setPackedColor(0xFFFFFF);
        fillSurfaces(outer, boundaryCornerY, renderer, stack, 0, true);

        stack.setShape(renderer.frontStack);
        renderer.frontStack.setPackedColor(0xFFFFFF);
        renderer.frontStack.setPairFlags(true, false, true);
        renderer.frontStack.setWidth(getWidth2());
        renderer.frontStack.setDepth(getHeight3());
        renderer.frontStack.setHeight(slantLength());
        // The full-footprint box is sheared along the same slope, e.g. depth 200 at 30° gives 200
        // * tan 30° ≈ 115.5.
        double slantStep = Math.tan(angle) * getHeight3();
        renderer.frontStack.setOffset(0, slantStep, 0, 6);
        renderer.frontStack.setOffset(0, slantStep, 0, 7);
        renderer.frontStack.setOffset(0, slantStep, 0, 4);
        renderer.frontStack.setOffset(0, slantStep, 0, 5);
        renderer.frontStack.render(stack.duplicate().alignTop(0));
        // Window boxes reuse frontStack, reversed and resized, with vertices 6 and 7 shifted for
        // the window depth.
        renderer.frontStack.setReversed(true);
        renderer.frontStack.setWidth(windowHalfWidth * 2);
        renderer.frontStack.setDepth(windowHalfHeight * 2);
        slantStep = Math.tan(angle) * windowHalfHeight * 2;
        renderer.frontStack.setOffset(0, slantStep, 0, 6);
        renderer.frontStack.setOffset(0, slantStep, 0, 7);

        for (int i = 0; i < coords.size(); ) {
            double centerX = coords.get(i++);
            double centerY = coords.get(i++);
            double windowTop = centerY - windowHalfHeight - boundaryCornerY;
            // windowTop ends up as min(boundaryCornerY, centerY - windowHalfHeight - 1), which
            // matches the clamped hole start in fillSurfaces. Example: centerY 150 gives 60;
            // centerY 60 gives 60 - 33.77 - 1 ≈ 25.23.
            double depthAdjust = windowTop;
            if (depthAdjust < 1) {
                depthAdjust = 1;
            }
            windowTop = centerY - windowHalfHeight - depthAdjust;
            double yOffset = Math.tan(angle) * windowTop;

            // Vertices 4 and 5 are moved back by windowTop and raised by the slope height over
            // that distance.
            renderer.frontStack.setOffset(0, slantStep + yOffset, -windowTop, 4);
            renderer.frontStack.setOffset(0, slantStep + yOffset, -windowTop, 5);

            // Placed at the window's left and back edges, with its top at the slope height of the
            // window's front edge y = centerY + windowHalfHeight.
            renderer.frontStack.render(stack.duplicate().alignLeft(centerX - windowHalfWidth).alignBack(centerY - windowHalfHeight)
                    .alignTop(Math.tan(angle) * (getHeight3() - centerY - windowHalfHeight)));
        }
    }

    /**
     * Subtracts one hole per window from path, triangulates what remains, and lifts every vertex
     * onto the slope before drawing it through renderer.ringStack.
     */
    private void fillSurfaces(Path path, double boundaryCornerY,
                              ShadingRenderer renderer, MatrixStack stack, float yOffset, boolean invertYOrder) {
        Paths subtract = new Paths();
        for (int i = 0; i < coords.size(); ) {
            Path fence = new Path(4);

            double centerX = this.coords.get(i++);
            double centerY = this.coords.get(i++);

            double windowTop = centerY - windowHalfHeight - boundaryCornerY;
            // The clamp keeps each hole at least 1 unit from the y = 0 edge.
            if (windowTop < 1)
                windowTop = 1;

            fence.add(PolygonUtils.toPoint(centerX - windowHalfWidth, windowTop));
            fence.add(PolygonUtils.toPoint(centerX + windowHalfWidth, windowTop));
            fence.add(PolygonUtils.toPoint(centerX + windowHalfWidth, centerY + windowHalfHeight));
            fence.add(PolygonUtils.toPoint(centerX - windowHalfWidth, centerY + windowHalfHeight));

            subtract.add(fence);
        }

        // Walks the clipping result breadth-first so that every outer ring is triangulated once,
        // together with its own holes.
        PolyTree polygon = PolygonUtils.subtractPath(path, subtract);
        Queue<PolyNode> queue = new LinkedList<>();
        queue.add(polygon);

        List<CoordinateList> innerPartRanges = new ArrayList<>();
        float halfWidth = (float) (getWidth2() / 2.0);
        float halfDepth = (float) (getHeight3() / 2.0);
        float tangent = (float) Math.tan(angle);

        do {
            PolyNode ring = queue.poll();
            if (ring == null) {
                break;
            }

            // A node with an empty contour, such as the tree root, only passes its children on.
            if (ring.getContour().isEmpty()) {
                queue.addAll(ring.getChilds());
                continue;
            }

            innerPartRanges.clear();
            // Children of an outer ring are its holes; their children are islands, which are
            // queued as outer rings of their own.
            for (PolyNode sub : ring.getChilds()) {
                innerPartRanges.add(PolygonUtils.toCoordinates(sub.getContour()));
                queue.addAll(sub.getChilds());
            }

            SurfaceFactory.TriangleSource shape = SurfaceFactory.buildSurface(
                    PolygonUtils.toCoordinates(ring.getContour()), innerPartRanges, 2);
            for (int i = 0; i < shape.getTriangleCount(); i++) {
                double[][] coordData = shape.getTriangle(i);

                for (int j = 0; j < 3; j++) {
                    // invertYOrder reverses the vertex order of each triangle, which flips its
                    // winding.
                    int effectiveOrder = invertYOrder ? 2 - j : j;
                    renderer.ringStack.setMatrixX(effectiveOrder, (float) coordData[j][0] - halfWidth);
                    // Height falls linearly toward y = depth, e.g. depth 200 at 30°: y = 0 gives
                    // 115.5 + yOffset, and y = 200 gives yOffset.
                    renderer.ringStack.setMatrixY(effectiveOrder, (float) (getHeight3() - coordData[j][1]) * tangent + yOffset);
                    renderer.ringStack.setMatrixZ(effectiveOrder, (float) coordData[j][1] - halfDepth);
                }

                // Each triangle is applied separately, on a fresh duplicate of the stack.
                renderer.ringStack.applyTo(stack.duplicate().alignTop(0));
            }
        } while (true);
    }
}
