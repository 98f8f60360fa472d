/*
 * Turns a label about its own position while the pointer drags. The constructor stores the gap
 * between the grab point's angle and the label's angle. Each drag update sets the label's angle to
 * the pointer's angle minus that gap, snapped to 5-degree steps when the grid is shown.
 */
package app.command;

import app.core.Geometry;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.measure.label.StyledLabel;

public class ResizeTool extends CurveDragCommand {
    private final StyledLabel furniture;
    private final double startAngleOffset;

    public ResizeTool(StyledLabel furniture, Vector3 start) {
        super(start, start.originX, start.originY);
        this.furniture = furniture;
        double[] position = furniture.getPosition();
        // Example: with the label at angle 0.3 and the grab point at angle 0.5, the offset is 0.2.
        // A later pointer angle of 1.0 gives a label angle of 0.8, so the label keeps its turn
        // relative to the grab point.
        startAngleOffset = Geometry.angleOf(start.originX - position[0], start.originY - position[1]) - furniture.getAngle();
    }

    @Override
    protected boolean onDragStart(PlanController controller, Plan plan, Level level, MapRenderer renderer) {
        renderer.invalidate(true);
        return true;
    }

    @Override
    public void onDragUpdate(Plan plan, Level level, MapRenderer renderer, double x, double y) {
        double[] position = furniture.getPosition();
        double angle = Geometry.angleOf(x - position[0], y - position[1]);
        double adjusted = angle - startAngleOffset;
        furniture.setAngle(plan.isShowGrid() ? RotateTool.snapToStep(adjusted) : adjusted);
        renderer.invalidate(false);
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
