/*
 * Interactive tool that builds a symbol group around a target piece of furniture. execute reuses
 * the target if it is already a group, or wraps it in a new group named after it, and shows a
 * grouping toolbar with a done action and an area-select toggle. While the tool runs, touching
 * draggable furniture moves it into the group or back onto the level. With area selection on, a
 * dragged screen rectangle gathers furniture instead. finish dissolves any group on the level left
 * with fewer than two members.
 */
package app.command;

import app.chart.shape.Furniture;
import app.chart.shape.SymbolGroup;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.render.Canvas2;
import java.util.ArrayList;
import java.util.Iterator;
import pl.logic.houseplancreator.R;

public final class GroupCommand extends BaseCommand {
   /**
    * getFilter returns nothingFilter while a selection rectangle is drawn, and furniture bodies
    * and edges otherwise.
    */
   private static final PlanHit.HitType[] nothingFilter;
   private static final PlanHit.HitType[] furnitureFilter;
   /**
    * Resolves each furniture hit to the furniture itself.
    */
   static final PlanHit.HitFilter noHandle;
   /**
    * Screen coordinates of the selection rectangle corners; the screen-coordinate onPress sets the
    * start and onDrag sets the end.
    */
   private int startX;
   private int startY;
   private int endX;
   private int endY;
   /**
    * The group being edited; execute sets it, and finish clears it when that group is deleted or
    * dissolved.
    */
   private SymbolGroup groupShape;
   private final Tool groupDoneAction;
   private final Tool areaAddAction;
   private boolean selecting;
   private final Editable2 dummyTarget;
   private final Furniture target;

   static {
      nothingFilter = new PlanHit.HitType[]{PlanHit.HitType.NOTHING};
      furnitureFilter = new PlanHit.HitType[]{PlanHit.HitType.FURNITURE, PlanHit.HitType.FURNITURE_EDGE};
      noHandle = new PlanHit.HitFilter() {
         @Override
         public Furniture resolve(Furniture furniture) {
            return furniture;
         }
      };
   }

   public GroupCommand(Furniture furniture) {
      // Reselects the group, or clears the selection if finish has set groupShape to null.
      this.groupDoneAction = new NoCommand() {
         @Override
         public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
            PlanHit hit;
            if (GroupCommand.this.groupShape == null) {
               hit = null;
            } else {
               hit = PlanHit.forFurniture(GroupCommand.this.groupShape, 0.0D);
            }

            controller.applyStyle(hit, true);
            return true;
         }
      };
      this.areaAddAction = new NoCommand() {
         @Override
         public boolean prepare(PlanController controller, PlanHit[] hits) {
            GroupCommand command = GroupCommand.this;
            // Each tap toggles area selection; turning it on resets startX and endX to
            // Integer.MAX_VALUE. prepare then puts a fresh grouping toolbar hit in the first slot
            // and returns false.
            command.selecting ^= true;
             if (GroupCommand.this.selecting) {
                 GroupCommand.this.endX = GroupCommand.this.startX = Integer.MAX_VALUE;
             }

            hits[0] = PlanHit.create(PlanHit.HitType.GROUPING, new BaseHandler(), GroupCommand.this.groupDoneAction, GroupCommand.this.areaAddAction);
            return false;
         }

         @Override
         public boolean isChecked() {
            return GroupCommand.this.selecting;
         }

         @Override
         public int getIcon() {
            return R.drawable.ic_action_select_add;
         }

         @Override
         public int getLabel() {
            return R.string.command_stuff_symbolgroup_area_add;
         }
      };
      this.selecting = false;
      this.dummyTarget = new BaseHandler() {
      };
      this.target = furniture;
   }

   /**
    * Builds a world box from the two screen corners. Dragging right to left (startX > endX), e.g.
    * start 300 and end 100, selects crossing: any outline that intersects the box counts;
    * otherwise an outline must lie strictly inside it. Multi-color items, non-draggable items and
    * current members are skipped. Matches are collected first and snapped into the group only
    * after the scan ends.
    */
   private void groupInArea(Viewport viewport, Level level) {
      BoundingBox area = new BoundingBox();
      area.includePoint(viewport.toWorldScratch(this.startX, this.startY));
      area.includePoint(viewport.toWorldScratch(this.endX, this.endY));
      boolean crossing;
      if (this.startX > this.endX) {
         crossing = true;
      } else {
         crossing = false;
      }

      ArrayList found = new ArrayList();
      Iterator iterator = level.furniture.items().iterator();

      while(true) {
         while(true) {
            Furniture candidate;
            do {
               do {
                  do {
                     if (!iterator.hasNext()) {
                        Iterator foundIterator = found.iterator();

                        while(foundIterator.hasNext()) {
                           Furniture item = (Furniture)foundIterator.next();
                           FurniturePlacementCommand.snapTo(item, this.groupShape);
                        }

                        return;
                     }

                     candidate = (Furniture)iterator.next();
                  } while(candidate.isMultiColor());
               } while(!candidate.isDraggable());
            } while(this.groupShape.containsItem(candidate));

            if (crossing) {
               if (area.intersects(candidate.outline)) {
                  found.add(candidate);
               }
            } else if (candidate.outline.isStrictlyInside(area)) {
               found.add(candidate);
            }
         }
      }
   }

   @Override
   public boolean onPress(PlanController controller, Plan plan, Level level, MapRenderer renderer, double x, double y) {
      if (this.selecting) {
         this.selecting = false;
         controller.showToolbar(PlanHit.create(PlanHit.HitType.GROUPING, new BaseHandler(), this.groupDoneAction, this.areaAddAction));
         this.groupInArea(renderer.getProjection(), level);
         renderer.invalidate(false);
         return false;
      } else {
         return super.onPress(controller, plan, level, renderer, x, y);
      }
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
      Furniture source = this.target;
      SymbolGroup group;
      // An existing group is edited in place; any other furniture becomes the first member of a
      // new group that takes its display name.
      if (source instanceof SymbolGroup) {
         group = (SymbolGroup)source;
      } else {
         group = new SymbolGroup(this.target, level);
      }

      this.groupShape = group;
      Furniture original = this.target;
      if (!(original instanceof SymbolGroup)) {
         group.setCustName(original.getDisplayName(null, null));
      }

      PlanHit toolbarHit = PlanHit.create(PlanHit.HitType.GROUPING, new BaseHandler(), this.groupDoneAction, this.areaAddAction);
      hits[0] = toolbarHit;
      renderer.invalidate(false);
      return false;
   }

   @Override
   public int getIcon() {
      return R.drawable.ic_action_group;
   }

   @Override
   public PlanHit.HitType[] getFilter() {
      PlanHit.HitType[] filter;
      if (this.selecting) {
         filter = nothingFilter;
      } else {
         filter = furnitureFilter;
      }

      return filter;
   }

   @Override
   public int getLabel() {
      return R.string.command_symbol_group;
   }

   @Override
   public boolean onDrag(Plan plan, Level level, MapRenderer renderer, double x, double y, int screenX, int screenY) {
      // During area selection a drag only moves the rectangle's second corner and redraws.
      if (this.selecting) {
         this.endX = screenX;
         this.endY = screenY;
         renderer.invalidate(false);
         return false;
      } else {
         return super.onDrag(plan, level, renderer, x, y, screenX, screenY);
      }
   }

   @Override
   public void finish(Level level, PlanController controller) {
      // Small groups are collected in a first pass and removed in a second, so no removal happens
      // while the level's furniture is iterated. An empty group is deleted and a one-member group
      // is ungrouped; in both cases groupShape is cleared if it was that group.
      ArrayList smallGroups = new ArrayList();
      Iterator iterator = level.furniture.items().iterator();

      int memberCount;
      while(iterator.hasNext()) {
         Furniture item = (Furniture)iterator.next();
         if (item.isMultiColor()) {
            // The cast relies on isMultiColor being true only for SymbolGroup items.
            memberCount = ((SymbolGroup)item).getSymbolCount();
            if (memberCount < 2) {
               smallGroups.add((SymbolGroup)item);
            }
         }
      }

      Iterator groupIterator = smallGroups.iterator();

      while(groupIterator.hasNext()) {
         SymbolGroup group = (SymbolGroup)groupIterator.next();
         memberCount = group.getSymbolCount();
         SymbolGroup current;
         if (memberCount == 0) {
            DeleteFurnitureCommand.deleteFurniture(group, level);
            current = this.groupShape;
            if (current == group) {
               this.groupShape = null;
            }
         } else if (memberCount == 1) {
            UngroupCommand.ungroup(level, group);
            current = this.groupShape;
            if (current == group) {
               this.groupShape = null;
            }
         }
      }

   }

   @Override
   public boolean drawOverlay(Canvas2 canvas, Viewport viewport, RenderStyle style) {
      // The legend is drawn on every call. The dashed rectangle is drawn only while selecting,
      // from the smaller corner with absolute sizes, e.g. start (300, 50) and end (100, 200) draws
      // at (100, 50), 200 wide and 150 high.
      this.groupShape.drawLegend(canvas, viewport);
      if (this.selecting) {
         canvas.restore();
         canvas.setStroke(1.0F, false, 7.0F, 7.0F);
         canvas.drawRect(Math.min(this.startX, this.endX), Math.min(this.startY, this.endY), Math.abs(this.endX - this.startX), Math.abs(this.endY - this.startY), false);
         return false;
      } else {
         return true;
      }
   }

   @Override
   public boolean isInstant() {
      return true;
   }

   @Override
   public PlanHit.HitFilter getHitFilter() {
      return noHandle;
   }

   @Override
   public boolean onPress(Plan plan, Level level, MapRenderer renderer, double x, double y, int screenX, int screenY) {
      // This screen-coordinate press records the rectangle's first corner during area selection.
      if (this.selecting) {
         this.startX = screenX;
         this.startY = screenY;
         return false;
      } else {
         return super.onPress(plan, level, renderer, x, y, screenX, screenY);
      }
   }

   @Override
   public Tool.Outcome onPointerMove(Plan plan, Level level, MapRenderer renderer, PlanController controller, PlanHit hit) {
      // Toggles membership of the touched furniture: a handle hit resolves to its furniture, and
      // the group itself and non-draggable items are ignored. Members are placed back on the level
      // and others are snapped into the group; the tool always stays unfinished and the event
      // handled.
      if (hit != null) {
         Editable2 owner = hit.owner;
         Furniture picked = null;
         if (owner instanceof Furniture) {
            picked = (Furniture)owner;
         } else if (owner instanceof Furniture.Handle) {
            Furniture.Handle handle = (Furniture.Handle)hit.owner;
            picked = handle.getFurniture();
         }

         if (picked != null && picked != this.groupShape && picked.isDraggable()) {
            if (this.groupShape.containsItem(picked)) {
               FurniturePlacementCommand.placeAt(picked, level);
            } else {
               FurniturePlacementCommand.snapTo(picked, this.groupShape);
            }
         }
      }

      return Tool.Outcome.NOTFINISHED_HANDLED;
   }
}
