package app.command;

import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.measure.label.StyledLabel;
import pl.logic.houseplancreator.R;

/**
 * Duplicates the selected label.
 */
public class CloneTool2 extends EmptyCommand {

    private final StyledLabel source;

    public CloneTool2(StyledLabel source) {
        this.source = source;
    }

    @Override
    public boolean execute(PlanController owner, Plan model, Level data, MapRenderer view, PlanHit[] result) {

        BoundingBox box = new BoundingBox();
        // The source's text extent is measured first so the clone can be placed beside it.
        source.paintText(box, RenderDefaults.drawMode, data);

        StyledLabel clone = new StyledLabel(data.labels, source, model, IdGenerator.DEFAULT);
        data.labels.getLabels().add(clone);
        clone.setFlagX(false);
        // Placed 20 units right of the source's right edge; a box centred at x=100 with width 40
        // puts the clone at x=140.
        clone.setOrigin(box.getCenterX() + box.getWidth() / 2.0 + 20.0, box.getCenterY());
        // Snapping runs after placement so the clone joins the container at its new position.
        LabelTool.snapTo(clone, data, view.getScale());

        owner.applyStyle(PlanHit.forLabel(clone, data), false);
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_clone;
    }

    @Override
    public int getLabel() {
        return R.string.command_stuff_clone;
    }
}
