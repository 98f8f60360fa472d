/*
 * Rotates a furniture item about its absolute position while dragging and draws the rotation in
 * degrees. The constructor records the start angle, the grab offset and the item's point list.
 * Each drag update sets the new angle, measures those points again and refreshes the level's
 * dimension lines against the item's outline. Static helpers save the item's label positions and
 * angles relative to the item and reapply them after a transform. Other static helpers snap angles
 * to 5-degree steps.
 */
package app.command;

import app.chart.shape.Furniture;
import app.core.Geometry;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.TextLabel;
import app.drawing.Viewport;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.measure.label.StyledLabel;
import app.overlay.path.DimensionLine;
import app.render.Canvas2;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class RotateTool extends CurveDragCommand {
    private static final double SNAP_ANGLE = Math.toRadians(5.0);
    /**
     * Every applyPositions call shares this buffer and overwrites it for each label.
     */
    private static final double[] scratch = new double[2];
    private final Furniture furniture;
    private final double startAngle, angleOffset;
    /**
     * This list is passed to measurePoints on every drag update.
     */
    private final List<double[]> savedPositions;
    private final TextLabel labelRenderer = new TextLabel(false);

    /**
     * The pattern gives at most one decimal, e.g. 12.345 becomes "12.3".
     */
    private final DecimalFormat degreeFormat = new DecimalFormat("#.#");

    public RotateTool(Furniture furniture, Vector3 start) {
        super(start, start.originX, start.originY);
        this.furniture = furniture;
        startAngle = furniture.getAngle();
        angleOffset = Geometry.angleOf(start.originX - furniture.getAbsoluteX(), start.originY - furniture.getAbsoluteY()) - furniture.getAngle();
        savedPositions = furniture.getPoints();
    }

    /**
     * Each entry holds five values: [0,1] the label position and [2,3] its handle position, both
     * as they read after recalculatePoints is applied, and [4] the label angle minus the item's
     * angle.
     */
    public static List<double[]> collectPositions(Furniture furniture) {
        List<double[]> result = new ArrayList<>();
        for(StyledLabel label : furniture.getFeatures()) {
            double[] data = new double[5];
            double[] position = label.getPosition();
            furniture.recalculatePoints(position);
            data[0] = position[0];
            data[1] = position[1];
            double[] handle = label.getHandlePosition();
            furniture.recalculatePoints(handle);
            data[2] = handle[0];
            data[3] = handle[1];
            data[4] = label.getAngle() - furniture.getAngle();
            result.add(data);
        }
        return result;
    }

    /**
     * positions must follow the index order of getFeatures and hold at least as many entries, one
     * per label. The return value is the label count.
     */
    public static int applyPositions(Furniture furniture, List<double[]> positions) {
        int count = furniture.getFeatures().size();
        for(int i = 0; i < count; ++i) {
            StyledLabel label = furniture.getFeatures().get(i);
            double[] stored = positions.get(i);
            double[] scratchPosition = scratch;
            scratchPosition[0] = stored[0];
            scratchPosition[1] = stored[1];
            furniture.transformPoint(scratchPosition);
            // The origin is set before the handle because the handle offset below subtracts the
            // label's new origin.
            label.setOrigin(scratchPosition[0] - furniture.getAbsoluteX(), scratchPosition[1] - furniture.getAbsoluteY());
            if(label.getFrameType().hasHandle) {
                scratchPosition[0] = stored[2];
                scratchPosition[1] = stored[3];
                furniture.transformPoint(scratchPosition);
                label.dragHandler.dragHandle(scratchPosition[0] - furniture.getAbsoluteX() - label.getOriginX(), scratchPosition[1] - furniture.getAbsoluteY() - label.getOriginY());
            }
            // Rotate-locked labels keep their angle; the others get the item's angle plus the
            // saved offset.
            if(!label.isRotateLocked()) {
                label.setAngle(furniture.getAngle() + stored[4]);
            }
        }
        return count;
    }

    /**
     * The angle snaps only within 0.001 rad of a 5-degree multiple. Example: 0.0875 is 0.00023
     * from 0.08727 and snaps, while 0.1 is 0.0127 away and stays.
     */
    public static double snapIfClose(double angle) {
        double snapped = snapToStep(angle);
        return Math.abs(angle - snapped) < 1.0E-3 ? snapped : angle;
    }

    /**
     * Example: 0.2 / 0.08727 ≈ 2.29, which rounds to 2 and gives 0.1745 rad (10°). Java's % keeps
     * the sign, so -0.2 gives -0.1745.
     */
    public static double snapToStep(double angle) {
        double step = SNAP_ANGLE;
        long multiple = Math.round(angle / step);
        return multiple * step % (Math.PI * 2);
    }

    @Override
    public boolean onDragStart(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
        // The item is updated with ROTATE_FURNITURE before any angle change.
        furniture.update(level, Editable2.EditAction.ROTATE_FURNITURE);
        renderer.invalidate(true);
        return true;
    }

    @Override
    public void onDragUpdate(Plan plan, Level level, MapRenderer renderer, double x, double y) {
        // Subtracting the grab offset keeps the item's orientation fixed relative to where it was
        // grabbed.
        double currentAngle = Geometry.angleOf(x - furniture.getAbsoluteX(), y - furniture.getAbsoluteY()) - angleOffset;
        furniture.setAngle(plan.isShowGrid() ? snapToStep(currentAngle) : currentAngle);
        furniture.measurePoints(savedPositions);
        for(DimensionLine dimension : level.dimensions)
            dimension.refreshIfTouched(furniture.outline, furniture);
        renderer.invalidate(false);
    }

    @Override
    public boolean drawPreview(Canvas2 canvas, Viewport viewport, RenderStyle style) {
        canvas.restore();
        // Example: start angle 0 and current angle 0.5 give -0.5 rad, shown as "-28.6°". Adding
        // 0.0 turns -0.0 into 0.0, so no rotation shows "0°". The next line turns -π into π, so a
        // half turn reads as 180 rather than -180.
        double rotation = (-(furniture.getAngle() - startAngle)) % (Math.PI * 2) + 0.0;
        if(rotation == -Math.PI) rotation = Math.PI;
        String label = degreeFormat.format(Math.toDegrees(rotation)) + "\u00B0";
        labelRenderer.setText(label);
        double labelHeight = labelRenderer.measureHeight(canvas);
        Vector3 position = viewport.toScreenCopy(furniture.getAbsoluteX(), furniture.getAbsoluteY());
        canvas.save();
        // The label is drawn at the item's screen position, shifted down by half its height.
        canvas.translate(position.originX, position.originY + labelHeight * 0.5);
        labelRenderer.draw(canvas, style, true);
        canvas.restore();
        return false;
    }

    @Override
    public boolean isExclusive() {
        return furniture.isEnabled2();
    }
}
