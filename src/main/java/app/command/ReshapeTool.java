/*
 * Drags one handle of a label. The tool starts at the handle's current position. At drag start it
 * reattaches the handle's owning label to the shape, room or label list under it and refreshes the
 * view. During the drag it passes each pointer position to the handle and redraws.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.measure.label.StyledLabel;

/**
 * Handles reshaping labels.
 */
public final class ReshapeTool extends CurveDragCommand {

    private final StyledLabel.LabelDragHandler target;

    public ReshapeTool(StyledLabel.LabelDragHandler handle, Vector3 origin) {
        super(origin, handle.getHandleX(), handle.getHandleY());
        this.target = handle;
    }

    @Override
    public boolean onDragStart(PlanController owner, final Plan model, final Level data, final MapRenderer view) {

        StyledLabel label = target.getOwner();
        // Reattaches by the label's current anchor, using the view scale as tolerance, since its
        // container depends on where it points.
        LabelTool.snapTo(label, data, view.getScale());
        view.refresh(false, true);
        return false;
    }

    @Override
    protected void onDragBegin(MapRenderer view) {
        view.refresh(true, false);
    }

    @Override
    public void onDragUpdate(Plan model, Level data, MapRenderer view, double x, double y) {
        target.dragHandle(x,y);
        view.invalidate(false);
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
