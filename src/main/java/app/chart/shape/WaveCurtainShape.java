/*
 * Draws one or more curtains as sine waves along a straight item, both as a plan outline in
 * drawShape and as 3D contour meshes in writeStyle. coords holds two points, four values, per
 * curtain, and each curtain spans the x range between its two points. setCoordinate keeps every
 * point at half the height and within the item width. The wave period and curtain count are edited
 * through the fields from collectPaths and applied in collectMarkers; the period is saved under
 * the "wave" attribute and carried over by onCopied.
 */
package app.chart.shape;

import app.command.PlanController;
import app.core.Geometry;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.ItemPainter;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.render.mesh.ContourMesh;
import app.render.mesh.MatrixStack;
import app.render.mesh.ShadingRenderer;
import pl.logic.houseplancreator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WaveCurtainShape extends PolygonFurniture {

    /**
     * Length of one wave period; a zero value from attributes and non-positive edits fall back to
     * 20.
     */
    private double waveWidth = 20;

    public WaveCurtainShape(int id) {
        super(id, true);
    }

    /**
     * Adds a sine polyline to the contour from local x 0 across targetWidth, with amplitude
     * minWaveHeight and period waveWidth. For targetWidth 100 and waveWidth 20 the step count is
     * (int) 33.33 = 33, giving 34 points about 3.03 apart; a zero width adds nothing.
     */
    private void drawWaves(ContourMesh.Contour contour, double minWaveHeight, double targetWidth) {
        if (targetWidth == 0) {
            return;
        }
        // roughly 6.666 points per wave period
        int stepCount = Math.max(1, (int)(targetWidth / waveWidth * 6.666));
        double stepLength = targetWidth / (double)stepCount;
        double trigScale = 2 * Math.PI / waveWidth;
        for (int i = 0; i <= stepCount; i++) {
            double x = i * stepLength;
            double y = Math.sin(trigScale * x) * minWaveHeight;
            contour.lineTo(x, y, null);
        }
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public double defaultBottom() {
        return 5;
    }

    @Override
    public double defaultTop() {
        return 225;
    }

    @Override
    protected void readProperties(Map<String, String> attributes) {
        waveWidth = Geometry.parseDouble(attributes.get("wave"));
        if (waveWidth == 0) {
            waveWidth = 20;
        }
    }

    @Override
    public void writeStyle(ShadingRenderer renderer, final MatrixStack matrices, double wallCenterThickness) {
        matrices.setShape(renderer.contourStack);

        double minWaveHeight = getHeight3() / 2;
        renderer.contourStack.setInterleaved(true);
        // Steps four values at a time, one curtain per pair of points; only the x values are used,
        // and min/max makes the span independent of point order.
        for (int pointIndex = 0; pointIndex < coords.size(); pointIndex += 4) {
            renderer.contourStack.reset();
            renderer.contourStack.setPackedColor(getColor(0));

            double startX = coords.get(pointIndex);
            double endX = coords.get(pointIndex + 2);
            double cp1 = Math.min(startX, endX);
            double cp2 = Math.max(startX, endX);
            double lineWidth = cp2 - cp1;

            drawWaves(renderer.contourStack.addContour(-wallCenterThickness / 2, 0, 0), minWaveHeight, lineWidth);
            drawWaves(renderer.contourStack.addContour(wallCenterThickness / 2 - 1.2, 0, 0), 1.2, lineWidth);

            renderer.contourStack.drawMesh(matrices.duplicate().alignTop(0).alignLeft(cp1 - lineWidth / 2));
            renderer.contourStack.setFlipNormals(true);
            renderer.contourStack.setReversed(true);
            renderer.contourStack.drawMesh(matrices.duplicate().alignTop(0).alignLeft(cp1 - lineWidth / 2));
        }

        matrices.setShape(renderer.frontStack);
        renderer.frontStack.setPackedColor(getColor(1));
        renderer.frontStack.setWidth(getWidth2());
        renderer.frontStack.setHeight(1.2);
        renderer.frontStack.setDepth(1.2);
        renderer.frontStack.render(matrices.duplicate().alignBottom(0));
    }

    @Override
    public double computeExtent() {
        return 10;
    }

    @Override
    protected void onCopied(Furniture furniture) {
        if (furniture instanceof WaveCurtainShape) {
            WaveCurtainShape originalCurtain = (WaveCurtainShape) furniture;
            waveWidth = originalCurtain.waveWidth;
        }
    }

    @Override
    protected void drawShape(RenderStyle style) {
        double minWaveHeight = getHeight3() / 2;
        for (int pointIndex = 0; pointIndex < coords.size(); pointIndex += 4) {
            double startX = coords.get(pointIndex);
            double endX = coords.get(pointIndex + 2);
            double cp1 = Math.min(startX, endX);
            double cp2 = Math.max(startX, endX);
            double lineWidth = cp2 - cp1;
            if (lineWidth == 0) {
                continue;
            }

            int stepCount = Math.max(1, (int)(lineWidth / waveWidth * 6.666));
            double stepLength = lineWidth / (double)stepCount;
            double trigScale = 2 * Math.PI / waveWidth;
            for (int i = 0; i <= stepCount; i++) {
                double x = cp1 + i * stepLength;
                double y = Math.sin(trigScale * x) * minWaveHeight + minWaveHeight;
                setPoint(tempPoint, x, 0, 0, y, 0,0);
                if (i == 0) {
                    startShapeFlagged(tempPoint, false, true, 0);
                } else {
                    moveTo(tempPoint);
                }
            }
        }

        setPoint(tempPoint, 0, 0, 0, 0.6, 0, 0.5);
        setPoint(tempPoint2, 0, 0, 1, 0.6, 0, 0.5);
        setPoint(tempPoint3, 0, 0, 1, -0.6, 0, 0.5);
        setPoint(tempPoint4, 0, 0, 0, -0.6, 0, 0.5);

        addSquareStyled(tempPoint, tempPoint2, tempPoint3, tempPoint4, 0,true, 1);
        addSquare(tempPoint, tempPoint2, tempPoint3, tempPoint4, 0,false);

        finishAll();
    }

    @Override
    public void collectPaths(ArrayList<FormField> items) {
        items.add(new FormField(FieldType.LENGTH, "wave", waveWidth,
                R.string.command_stuff_curtain_wave_width, new FieldValue.RangeValue(2, 5000)));
        // The count is derived from the point list at four values per curtain.
        items.add(new FormField(FieldType.NUMBER, "curtains", (double) (coords.size() / 4),
                R.string.command_stuff_curtain_count, new FieldValue.FormattedRangeValue("0", 1, 10)));
    }

    @Override
    public void collectMarkers(List<FormField> fields, Level level, PlanController mode) {
        boolean refreshNeeded = false;
        for (FormField entry : fields) {
            if ("wave".equals(entry.name)) {
                double newWaveWidth = (double)entry.value;
                refreshNeeded |= !Geometry.isZero(newWaveWidth - waveWidth);
                waveWidth = newWaveWidth;
                if (waveWidth <= 0) {
                    waveWidth = 20;
                }
            } else if ("curtains".equals(entry.name)) {
                int wantPoints = (int)Math.round((double)entry.value);
                if (wantPoints > 10) wantPoints = 10;
                if (wantPoints < 1) wantPoints = 1;

                int currentCurtainCount = coords.size() / 4;
                if (wantPoints != currentCurtainCount) {
                    refreshNeeded = true;
                    if (wantPoints < currentCurtainCount) {
                        double[] offsets = coords.subList(0, wantPoints * 4).toArray();
                        coords.clear();
                        // scaledCoords is emptied along with coords before addPoints refills them
                        // from the kept values.
                        scaledCoords.clear();

                        addPoints(offsets);
                    } else {
                        double[] targetCoords = new double[wantPoints * 4];
                        if (coords.size() > 0) {
                            System.arraycopy(coords.toArray(), 0, targetCoords, 0, coords.size());
                        }
                        int pointCount = wantPoints * 2;
                        double space = 1.0 / (double)(pointCount - 1);
                        int k = 0;

                        double y = getHeight3() / 2;
                        for (int i = 0; i < pointCount; i++) {
                            targetCoords[k++] = getWidth2() * i * space;
                            targetCoords[k++] = y;
                        }

                        coords.clear();
                        scaledCoords.clear();
                        addPoints(targetCoords);
                    }
                }
            }
        }
        if (refreshNeeded) {
            invalidate();
        }
    }

    @Override
    public void resetRotation() {
        setMirrorX(!isReversedX());
        rotateBy(0);
        updateHandles();
    }

    @Override
    public void readAttributes(Map<String, String> writeTo) {
        super.readAttributes(writeTo);

        writeTo.put("wave", Geometry.formatDouble(waveWidth));
    }

    @Override
    public double getMaxHeight() {
        return 200;
    }

    @Override
    public double getMinHeight() {
        return 2;
    }

    @Override
    public ItemPainter[] getConnectors(CoordStructure.PointHandle point) {
        // The dimension connector is anchored to handle 1 whatever point is passed.
        return new ItemPainter[]{new DimensionDrawer(handles.get(1), isReversedX(), true)};
    }

    @Override
    public int getCount2() {
        return 2;
    }

    @Override
    public double getMinWidth() {
        return 2;
    }

    @Override
    public void setCoordinate(int handleIndex, double valueX, double valueY) {
        if (valueX < 0) valueX = 0;
        if (valueX > width) valueX = width;

        super.setCoordinate(handleIndex, valueX, height / 2);
    }
}
