/*
 * Places a new room on the current level, either a default square or a polygon supplied at
 * construction. computePosition picks the spot: with no room bounds it uses the corner of the
 * view's trail, or 0,0 when there is no trail; otherwise it puts the room beside the existing
 * rooms with a gap of 120 + 5. A supplied polygon is first shifted so its smallest x and y are
 * zero, then built at that spot with the document's exterior wall thickness. A result with floor
 * area not above 1 is not added, and only the style selection is cleared.
 */
package app.command;

import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class AddRoomCommand extends EmptyCommand {
   private final double[][] roomPoints;

   /**
    * When preferVertical is false and the bounds are at least as wide as tall, the room goes
    * below: x aligns with the leftmost resolved room and y is the bottom edge plus 125, so minY 0
    * and height 400 give y 525. Otherwise it goes to the right, aligned with the topmost resolved
    * room.
    */
   public static double[] computePosition(Plan plan, Level level, MapRenderer view, boolean preferVertical) {
      BoundingBox roomBounds = level.getRoomBounds();
      if (roomBounds == null) {
         BoundingBox terminal = view.getTrail();
         double x0 = terminal == null ? 0.0D : terminal.getMinX();
         double y0 = terminal != null ? terminal.getMinY() : 0.0D;
         return new double[]{x0, y0};
      } else {
         // Built from each room's resolved box, apart from getRoomBounds, and supplies only the
         // aligned coordinate.
         BoundingBox allRooms = new BoundingBox();
         for (Room r : level.rooms) {
            allRooms.includeBox(r.resolve(plan, level));
         }

         if (!preferVertical && !(roomBounds.getWidth() < roomBounds.getHeight())) {
            return new double[]{allRooms.getMinX(), roomBounds.getMinY() + roomBounds.getHeight() + 120.0D + 5.0D};
         } else {
            return new double[]{roomBounds.getMinX() + roomBounds.getWidth() + 120.0D + 5.0D, allRooms.getMinY()};
         }
      }
   }

   /**
    * Shifts the points in place so the smallest x and smallest y become 0: {(3,5),(7,2)} becomes
    * {(0,3),(4,0)}. An empty array changes nothing, and each point needs at least two entries.
    */
   public static void normalizeToOrigin(double[][] listOfPoints) {
      int length = listOfPoints.length;
      // Double.MAX_VALUE as the start, so the first point always lowers both minima.
      double ex = 1.7976931348623157E308D;
      double ey = 1.7976931348623157E308D;

      for(int i = 0; i < length; ++i) {
         double[] point = listOfPoints[i];
         if (point[0] < ex) {
            ex = point[0];
         }

         if (point[1] < ey) {
            ey = point[1];
         }
      }

      for (double[] point : listOfPoints) {
         point[0] -= ex;
         point[1] -= ey;
      }

   }

   public AddRoomCommand() {
      this((double[][])null);
   }

   public AddRoomCommand(double[][] roomPoints) {
      this.roomPoints = roomPoints;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer view, PlanHit[] line_y) {
      double[] translation = computePosition(plan, level, view, false);
      double x = translation[0];
      double y = translation[1];
      if (this.roomPoints != null) {
         // This rewrites the stored array, so a repeated execute shifts by zero and gets the same
         // shape.
         normalizeToOrigin(this.roomPoints);
      }

      // Without a stored setting, imperial draw mode falls back to 16.51 and other modes to 37.0.
      double defaultWallThickness = controller.document.getFloat("exteriorWallThickness", RenderDefaults.drawMode.imperial ? 16.51F : 37.0F);
      Room room;
      if (this.roomPoints == null) {
         room = Room.createSquare(x, y, level, defaultWallThickness);
      } else {
         room = Room.fromPolygon(this.roomPoints, x, y, level, defaultWallThickness);
      }

      // Only a room with area above 1 is added, marked changed, coloured, zoomed to and selected
      // through applyStyle.
      if (room.getFloorArea() > 1.0D) {
         level.addRoom(room);
         controller.setChanged(true);
         room.setColor(0, controller.document.getInt("defRoomColor", 14275757));
         view.zoomToTrail(room.resolve(plan, level), 0.5D);
         controller.applyStyle(PlanHit.forRoom(room), false);
      } else {
         controller.applyStyle(null, false);
      }

      return true;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_wall;
   }

   @Override
   public int getLabel() {
      return R.string.command_addRoom;
   }
}
