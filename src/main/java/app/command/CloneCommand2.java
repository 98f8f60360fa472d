/*
 * Copies a wall, either next to the original on the active level or into the first room of a level
 * the user picks. When the plan has more than one level and no target is bound yet, execute only
 * opens a level dialog. The dialog's callback installs a new instance bound to the chosen level as
 * the controller's mode, and that instance makes the copy. The copy is then added to its room,
 * registered with the level and passed to the controller's applyStyle as a wall hit.
 */
package app.command;

import java.util.Collections;

import app.floorplan.tools.AnchorHandle;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.render.AppServices;
import app.render.Actions;
import pl.logic.houseplancreator.R;

public final class CloneCommand2 extends EmptyCommand {
   private final Wall wall;
   /**
    * Target level picked in the dialog. While it is null and several levels exist, execute asks
    * for one.
    */
   private final Level level;

   public CloneCommand2(Wall wall) {
      this(wall, null);
   }

   public CloneCommand2(Wall wall, Level level) {
      this.wall = wall;
      this.level = level;
   }

   @Override
   public int getLabel() {
      return R.string.command_stuff_clone;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_clone;
   }

   @Override
   public boolean execute(final PlanController controller, Plan model, Level level, MapRenderer view, PlanHit[] hits) {
      // With several levels, ask first which level receives the copy
      if (model.getLevelCount() > 1 && this.level == null) {
         AppServices.codec.showCloneDialog(model, new Actions.LevelCallback() {
            @Override
            public void onLevelSelected(Level level) {
               controller.setMode(new CloneCommand2(CloneCommand2.this.wall, level));
            }
         });
         // Nothing is copied yet; the copy is made when the mode set by the callback executes.
         return true;
      } else {
         // Only a chosen level that differs from the active one counts as a change, so picking the
         // active level takes the same-level branch.
         boolean levelChanged = this.level != null && this.level != level;
         Level target = levelChanged?this.level:level;
         Wall newWall;
         Room room;
         if(levelChanged) {
            // On another level the copy goes into the first room, which is created when missing
            if(target.getRoomCount() == 0) {
               // The square's start point is the original wall's midpoint (room origin plus wall
               // start plus half its extent), moved back 200 on each axis. For example, a room at
               // (1000,500) with a wall at (0,0) and extent (400,0) gives (1000,300).
               room = Room.createSquare(this.wall.getPlan().getStartX() + this.wall.getStartX() + this.wall.getDeltaX() / 2.0D - 200.0D, this.wall.getPlan().getStartY() + this.wall.getStartY() + this.wall.getDeltaY() / 2.0D - 200.0D, target, RoomCutTool.getExteriorWallThickness(controller, RenderDefaults.drawMode));
               target.addRoom(room);
               room.setColor(0, controller.document.getInt("defRoomColor", 14275757));
               // Marks the document changed because a room was added on top of the wall.
               controller.setChanged(true);
            } else {
               room = target.rooms.get(0);
            }

            // The copy starts at the room's origin and is then snapped against the target level
            // with an empty set.
            newWall = new Wall(this.wall, room, room.getStartX(), room.getStartY(), IdGenerator.DEFAULT);
            AnchorHandle.snapToNearestBody(newWall, target, Collections.emptySet());
         } else {
            // On the same level the copy is placed left of the original
            BoundingBox bounds = this.wall.resolve(model, target);
            room = this.wall.getPlan();
            // Shifts the copy left by the original's bounding width plus a 10 unit gap and keeps
            // the room's y. For example, a room at x 1000 with bounds width 300 puts the copy at x
            // 690.
            newWall = new Wall(this.wall, room, room.getStartX() - bounds.getWidth() - 10.0D, room.getStartY(), IdGenerator.DEFAULT);
         }

         room.addWall(newWall);
         // Room data for the new wall is invalidated before the level records the change.
         target.roomManager.invalidateFor(newWall);
         target.applyChange(newWall, newWall);
         controller.applyStyle(PlanHit.forWall(newWall), true);
         if(levelChanged) {
            // Switches the view to the target level so the copy is on screen.
            view.setSession(model.selectLevel(target.getId()), false);
         }

         return true;
      }
   }
}
