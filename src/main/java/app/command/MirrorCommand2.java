/*
 * Mirrors a whole level across the vertical line through the center of its area. Rooms go through
 * a ConstraintSolver step, furniture and labels through the solver's mirror helpers, and each
 * dimension line's guides move to mirrored x with unchanged y. When the area is empty nothing
 * moves, but the wall filter listener is still registered and the view is redrawn.
 */
package app.command;

import app.scene.ConstraintSolver;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import java.util.Iterator;
import pl.logic.houseplancreator.R;

public class MirrorCommand2 extends EmptyCommand {
   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      BoundingBox area = level.getLevelArea(true, true, true, RenderDefaults.drawMode);
      if (!area.isEmpty()) {
         Iterator roomIterator = level.rooms.iterator();

         while(roomIterator.hasNext()) {
            (new ConstraintSolver((Room)roomIterator.next(), plan, level)).step(area.getCenterX());
         }

         ConstraintSolver.mirrorPoints(level.furnitureList, area.getCenterX(), level);
         ConstraintSolver.mirrorBodies(level.labels, area.getCenterX());
         Iterator dimensionIterator = level.dimensions.iterator();

         while(dimensionIterator.hasNext()) {
            DimensionLine line = (DimensionLine)dimensionIterator.next();
            // Both guide positions are read before either guide moves, so each mirror uses
            // original coordinates; the shared coefficients come from the left guide and the
            // center x.
            double leftX = line.leftGuide.getX();
            double leftY = line.leftGuide.getY();
            double rightX = line.rightGuide.getX();
            double rightY = line.rightGuide.getY();
            EndpointSegment.Coefficients coefficients = new EndpointSegment.Coefficients(line.leftGuide, area.getCenterX());
            line.leftGuide.applyPosition(coefficients, ConstraintSolver.mirror(area.getCenterX(), leftX), leftY, false);
            line.rightGuide.applyPosition(coefficients, ConstraintSolver.mirror(area.getCenterX(), rightX), rightY, true);
         }
      }

      XmlElement.registerListener(level.wallFilter);
      renderer.invalidate(true);
      return true;
   }

   @Override
   public boolean canRepeat() {
      return true;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_flipx;
   }

   @Override
   public int getLabel() {
      return R.string.command_mirror;
   }
}
