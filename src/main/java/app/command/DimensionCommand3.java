/*
 * Drags a joint of a floor outline and shows the angles at that joint and its two neighbours.
 * execute starts a point tool on the joint's b end with a fresh change set. Each drag update lets
 * the tool build the moved shape, applies the change set, gathers five outline points around the
 * joint and marks each of the three middle angles that is a multiple of 45 degrees with an arc.
 * drawPreview writes a degree label beside those three points.
 */
package app.command;

import app.core.Geometry;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.drawing.EdgeSegment;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.TextLabel;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class DimensionCommand3 extends CurveDragCommand {

    private final Joint wall;
    /**
     * Static, so every instance shares one arc list; it is cleared at the start of each update and
     * handed to the overlay by reference.
     */
    private final static List<EdgeSegment> arcs = new ArrayList<>();
    private final DecimalFormat degreeFormat = new DecimalFormat("#.#");
    private final TextLabel labelPainter = new TextLabel(false);
    /**
     * Five x,y pairs: slots 0-1 two joints back, 2-3 the previous joint, 4-5 the dragged joint,
     * 6-7 the next, 8-9 two ahead.
     */
    private final double[] points = new double[10];
    private PlanTool measurer;
    private PlanTool.ChangeSet measureState;

    public DimensionCommand3(Joint wall, Vector3 screenPoint) {
        super(screenPoint, wall.posX, wall.posY);
        this.wall = wall;
    }

    private void addArc(int index) {
        // This is the cosine of the angle at the middle point; it is clamped to [-1, 1] before
        // acos so rounding cannot produce NaN.
        double v = Geometry.cosineBetween(points[index - 2], points[index - 1], points[index], points[index + 1], points[index + 2], points[index + 3]);
        if (v > 1) {
            v = 1;
        }
        // Taken modulo 45 degrees, a right angle leaves about 0, but rounding can instead leave
        // just under 45 degrees, which is why both ends are tested.
        v = Math.acos(v < -1 ? -1 : v) % (Math.PI / 4);
        if (isZero(v) || isZero(Math.PI / 4 - v)) {
            arcs.add(new EdgeSegment(points[index], points[index + 1], points[index - 2], points[index - 1], points[index + 2], points[index + 3]));
        }
    }

    private static boolean isZero(double v) {
        return Math.abs(v) < 0.000001;
    }

    private void drawArcLabel(int index, Viewport viewport, Canvas2 canvas, RenderStyle style) {
        Vector3 center = viewport.toScreenCopy(points[index], points[index + 1]);
        // The label sits on the angle's bisector, which is the direction to the next point plus
        // half the signed angle, 1.5 label heights out; e.g. 90 degrees prints as 90°.
        double a = Joint.signedAngle(points[index - 2], points[index - 1], points[index], points[index + 1], points[index + 2], points[index + 3]);
        double r = Geometry.angleOf(points[index + 2] - points[index], points[index + 3] - points[index + 1]) + a / 2;
        String text = degreeFormat.format(Math.toDegrees(a)) + '\u00b0';
        labelPainter.setText(text);
        double distance = labelPainter.measureHeight(canvas) * 1.5;
        double dx = Math.cos(r) * distance;
        double dy = Math.sin(r) * distance;
        double x = center.originX + dx;
        double y = center.originY + labelPainter.measureHeight(canvas) / 2 + dy;
        canvas.translate(x, y);
        labelPainter.draw(canvas, style, true);
        canvas.translate(-x, -y);
    }

    private void collectPoints(Joint start, boolean forward, int index) {
        Joint current, previous;
        current = previous = start;
        // The walk is limited to twice the floor's corner count, so it stays bounded when there
        // are few distinct joints; slots it does not reach keep the previous update's values.
        int result = 2 * start.a.getFloor().corners.size();
        while (result-- > 0) {
            current = forward ? current.getNext() : current.getPrev();
            // Joints within 1e-8 of the last stored one are skipped, so duplicate corners do not
            // count as neighbours.
            if (Geometry.length(current.posX - previous.posX, current.posY - previous.posY) > 0.00000001) {
                points[index] = current.posX;
                points[index + 1] = current.posY;
                index += forward ? 2 : -2;
                // Going forward from 6 fills slots 6 and 8, and going backward from 2 fills 2 and
                // 0; the next step falls outside the array, so the walk stops.
                if (index >= points.length || index < 0) {
                    return;
                }
                previous = current;
            }
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean execute(PlanController controller, Plan data, Level level, MapRenderer renderer, PlanHit[] hit) {
        measureState = new PlanTool.ChangeSet();
        measurer = ToolFactory.defaultFactory.createPointTool(wall.b).begin(data, measureState, controller.document);
        labelPainter.setColor(RenderDefaults.defaultColor);
        return false;
    }

    @Override
    public boolean onDragStart(PlanController controller, Plan data, Level level, MapRenderer renderer) {
        renderer.clearSelection();
        measurer.update(level);
        Joint firstFoot = null;
        boolean footEqual = false;
        for (Joint foot : wall.getSheet().corners) {
            // footEqual ends true only when the dragged joint is itself in the corner list, and
            // then no corner is selected; otherwise firstFoot holds the last corner within 0.0001
            // of it.
            footEqual = foot == wall;
            if (footEqual) {
                break;
            }
            if (Math.abs(foot.posX - wall.posX) < 0.0001 && Math.abs(foot.posY - wall.posY) < 0.0001) {
                firstFoot = foot;
            }
        }
        if (!footEqual && firstFoot != null) {
            controller.applyStyle(PlanHit.forCorner(firstFoot, 0), false);
        }
        renderer.refresh(false, true);
        return false;
    }

    @Override
    protected void onDragBegin(MapRenderer renderer) {
        renderer.setSelection(Geometry.toSelection(wall.getNodes()));
        renderer.refresh(true, false);
    }

    @Override
    public void onDragUpdate(Plan data, Level level, MapRenderer renderer, double x, double y) {
        Vector3 overlay = measurer.buildShape(x, y, renderer.scratchTrail);
        measureState.apply(data, level);
        arcs.clear();
        points[4] = wall.posX;
        points[5] = wall.posY;
        collectPoints(wall, true, 6);
        collectPoints(wall, false, 2);
        addArc(2);
        addArc(4);
        addArc(6);
        // When arcs exist but the tool gave no shape, an empty Vector3 at the origin carries them.
        if (!arcs.isEmpty()) {
            if (overlay == null) {
                overlay = new Vector3(0, 0);
            }
            overlay.pathList = arcs;
        }
        renderer.setOverlay(overlay);
        if (!renderer.strategy.isAnimating()) {
            renderer.invalidate(false);
        }
    }

    @Override
    public boolean drawPreview(Canvas2 canvas, Viewport viewport, RenderStyle style) {
        // The caller's plan transform is dropped (false: the caller restores nothing), so the
        // labels are drawn at their screen positions.
        canvas.restore();
        drawArcLabel(2, viewport, canvas, style);
        drawArcLabel(4, viewport, canvas, style);
        drawArcLabel(6, viewport, canvas, style);
        return false;
    }
}
