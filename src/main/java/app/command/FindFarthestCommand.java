/*
 * Finds the element on the current level farthest from the centre of the level's room bounds,
 * zooms to it and highlights it. Furniture, labels, dimension lines and room walls are checked in
 * that order, each by one reference point. Because the comparison is strict, an earlier element
 * wins a tie.
 */
package app.command;

import app.chart.shape.Furniture;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

public final class FindFarthestCommand extends EmptyCommand {

    @Override
    public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hitBuffer) {
        Editable2 farthest = null;
        // Starting at -Double.MAX_VALUE means the first element checked is always taken, even at
        // distance 0.
        double max = -Double.MAX_VALUE;

        BoundingBox bounds = level.getRoomBounds();
        if (bounds == null) {
            // When the level has no room bounds, the centre comes from the level area in the
            // current label and draw settings.
            bounds = level.getLevelArea(false, false, RenderDefaults.showLabels, RenderDefaults.drawMode);
        }
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();

        for (Furniture furniture : level.furniture.items()) {
            double x = furniture.getAbsoluteX();
            double y = furniture.getAbsoluteY();

            double distance = Geometry.distance(cx, cy, x, y);
            if (distance > max) {
                max = distance;
                farthest = furniture;
            }
        }
        for (StyledLabel text : level.labels.getFeatures()) {
            double[] coords = text.getPosition();
            double distance = Geometry.distance(cx, cy, coords[0], coords[1]);
            if (distance > max) {
                max = distance;
                farthest = text;
            }
        }
        for (DimensionLine stick : level.dimensions) {
            // A dimension line's reference point is the midpoint of its first local point and
            // first offset point. For example, (0,0) and (4,2) give (2,1).
            double x = (stick.getLocalX(0) + stick.getOffsetX(0)) / 2;
            double y = (stick.getLocalY(0) + stick.getOffsetY(0)) / 2;
            double distance = Geometry.distance(cx, cy, x, y);
            if (distance > max) {
                max = distance;
                farthest = stick;
            }
        }
        for (Room room : level.rooms) {
            for (Wall wall : room.walls) {
                // A wall's reference point is the centre of its resolved bounds.
                BoundingBox wbounds = wall.resolve(plan, level);
                double distance = Geometry.distance(cx, cy, wbounds.getCenterX(), wbounds.getCenterY());
                if (distance > max) {
                    max = distance;
                    farthest = wall;
                }
            }
        }
        // Reached only when the level has no furniture, labels, dimension lines or walls.
        if (farthest == null) {
            controller.showMessage(R.string.command_find_farthest_nothing, true);
            return true;
        }

        BoundingBox newBounds = new BoundingBox();
        PlanHit hit;
        if (farthest instanceof Furniture) {
            Furniture furniture = (Furniture) farthest;
            newBounds.includeBox(furniture.outline);
            hit = PlanHit.forFurniture(furniture, 0);
        } else if (farthest instanceof StyledLabel) {
            StyledLabel text = (StyledLabel) farthest;
            // The label's zoom box is produced by paintText writing into newBounds.
            text.paintText(newBounds, RenderDefaults.drawMode, level);
            hit = PlanHit.forLabel(text, level);
        } else if (farthest instanceof DimensionLine) {
            DimensionLine dim = (DimensionLine) farthest;
            newBounds.extend(dim.getLocalX(0), dim.getLocalY(0));
            newBounds.extend(dim.getOffsetX(0), dim.getOffsetY(0));
            hit = PlanHit.forDim(dim, 0);
        } else {
            Wall wall = (Wall) farthest;
            newBounds.includeBox(wall.resolve(plan, level));
            hit = PlanHit.forWall(wall);
        }

        renderer.zoomToTrail(newBounds, 1.5);
        controller.applyStyle(hit, true);

        return true;
    }
}
