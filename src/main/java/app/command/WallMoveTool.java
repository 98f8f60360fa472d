/*
 * Places a new opening of a given DoorType, or moves an existing opening, onto the wall nearest
 * the pointer. For a new opening, execute creates it on a TempLevel, an invisible node outside the
 * plan. On each drag update, WallSnapFinder visits the level's room filter to find the nearest
 * wall, and the opening is moved onto it for a trial. There it is shrunk to the free span between
 * its neighbours, or placed by the OffsetRouteGuide's overlay. When neither edits it, the move is
 * undone. mousePoint, rangeBuffer and finder are reused across updates and shared with the inner
 * finder.
 */
package app.command;

import java.util.Iterator;

import app.core.EditManager;
import app.core.Geometry;
import app.core.Visitable;
import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.OffsetRouteGuide;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import pl.logic.houseplancreator.R;

public final class WallMoveTool extends CurveDragCommand {
   /**
    * Non-null only when built with a DoorType; it picks the create path in execute and
    * onDragStart.
    */
   private final Opening.DoorType newWall;
   private PlanTool.ChangeSet moveState;
   private final Vector3 mousePoint = new Vector3(0.0, 0.0);
   private final WallMoveTool.WallSnapFinder finder;
   /**
    * Shared by every span call, so a range from freeSpanAround is overwritten by the next call.
    */
   private final double[] rangeBuffer;
   /**
    * Holds the opening's width at the start, restored whenever a free span is wide enough.
    */
   private double savedHeight;
   private Opening wall;
   private WallMoveTool.TempLevel tempLevel;
   private OffsetRouteGuide dimensionHandler;

   // Returns the free span {offset, width} on the wall around the given relative position,
   // or null when that position lies on another opening.
   private double[] freeSpanAround(Node wall, double cursorOffset) {
      // Scales the relative position by the wall length, then walks the other openings in owner
      // order, keeping the end of the previous one. Example: length 400, openings at 100–180 and
      // 250–300, cursor 0.5 gives offset 200, start becomes 180, then 200 <= 250 returns {180,
      // 70}; cursor 0.3 gives 120, which is below 180, so null.
      double offset = cursorOffset * wall.getScale();
      double start = 0.0D;

      for(Iterator<Opening> iterator = wall.getOwner().all().iterator(); iterator.hasNext(); ) {
         Opening other = iterator.next();
         // The opening being moved is skipped so its own extent never blocks it.
         if (other != this.wall) {
            if (offset <= other.getOffset()) {
               return offset >= start ? this.span(start, other.getOffset() - start) : null;
            }
            start = other.getOffsetEnd();
         }
      }

      // Past the last opening the span runs to the wall's end; here the offset must be strictly
      // beyond start.
      return offset > start ? this.span(start, wall.getScale() - start) : null;
   }

   private double[] span(double offset, double width) {
      double[] d = this.rangeBuffer;
      d[0] = offset;
      d[1] = width;
      return d;
   }

   public WallMoveTool(Opening.DoorType newWall) {
      super(0.0, 0.0);
      this.finder = new WallMoveTool.WallSnapFinder();
      this.rangeBuffer = new double[2];
      this.newWall = newWall;
   }

   public WallMoveTool(Opening wall, Vector3 o) {
      super(o, o.originX, o.originY);
      this.finder = new WallMoveTool.WallSnapFinder();
      this.rangeBuffer = new double[2];
      this.wall = wall;
      this.newWall = null;
   }

   @Override
   public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer view, PlanHit[] line_y) {
      // Created on both paths; in the move case its owner stays empty.
      this.tempLevel = new WallMoveTool.TempLevel(level);
      if (this.newWall != null) {
         // With no rooms there is no wall to snap to, so it only shows a message and returns true.
         if (level.getRoomCount() == 0) {
            controller.showMessage(R.string.door_move_norooms, false);
            return true;
         }

         // The new opening starts at offset 0 on the temporary node and is added to that node's
         // owner.
         this.wall = Opening.createOpening(this.newWall, this.tempLevel, 0.0D, controller.document);
         this.tempLevel.getOwner().add(this.wall, this.tempLevel);
         view.applySelection(this.wall.getCatalog(), this.wall.getWalls(plan, level));
         this.resetThreshold();
      }

      this.savedHeight = this.wall.getWidth();
      this.moveState = new PlanTool.ChangeSet();
      // The factory's result is cast, so createSpanTool must return an OffsetRouteGuide here.
      this.dimensionHandler = (OffsetRouteGuide)ToolFactory.defaultFactory.createSpanTool(this.wall, this.getX(), this.getY(), null, null);
      this.dimensionHandler.begin(plan, this.moveState, controller.document);
      return false;
   }

   @Override
   public boolean onDragStart(PlanController controller, Plan plan, Level level, MapRenderer view) {
      // A new opening that has already reached a real wall is selected; otherwise the temporary
      // node's openings are cleared, so an unplaced new opening is dropped.
      if (this.newWall != null && this.wall.getWall() != this.tempLevel) {
         controller.applyStyle(PlanHit.forDoor(this.wall, 0.0D), false);
      } else {
         this.tempLevel.getOwner().clear();
         view.invalidate(true);
      }

      return true;
   }

   @Override
   public void onDragUpdate(Plan plan, Level level, MapRenderer view, double x, double y) {
      this.mousePoint.originX = x;
      this.mousePoint.originY = y;
      Node oldWall = this.wall.getWall();
      boolean edited = false;
      Visitable.Visitor<Node> filter = level.getRoomFilter();
      // mousePoint is set first because matches resolves each wall against it; if nothing matches,
      // this update changes nothing.
      this.finder.search(x, y, filter);
      if (this.finder.nearestPoint != null) {
         // the guide is consulted unless the free span forced a fitted size or no free span exists
         boolean useGuide = true;
         double w2 = this.wall.getWidth();
         // A trial move, undone further down unless something edits the opening.
         oldWall.getOwner().moveTo(this.wall, this.finder.nearestWall, true);
         oldWall.invalidate();
         if (this.finder.nearestWall != oldWall) {
            view.showLayer(this.wall, true);
         }

         if (!this.wall.isSizeLocked()) {
            double[] range = this.freeSpanAround(this.finder.nearestWall, this.finder.nearestPoint.weight);
            if (range != null) {
               // Example: saved width 90 and a span 70 wide give width 69.9998 at span start +
               // 0.0001, leaving 0.0001 each side; a span of 10 or less leaves the width alone
               // with edited false, so the move is undone.
               if (range[1] >= this.savedHeight) {
                  this.wall.setWidth(this.savedHeight);
               } else {
                  if (range[1] > 10.0D) {
                     this.wall.setWidth(range[1] - 2.0E-4D);
                     this.wall.setOffset(range[0] + 1.0E-4D);
                     edited = true;
                  }
                  useGuide = false;
               }
            } else {
               // A null span means the pointer lies on another opening, so the guide is skipped
               // and the move is undone.
               useGuide = false;
            }
         }

         if (useGuide) {
            OffsetRouteGuide guide = this.dimensionHandler;
            Vector3 shape = guide.buildShape(this.mousePoint.originX, this.mousePoint.originY, view.scratchTrail);
            view.setOverlay(shape);
            // Counts as edited only when the guide returned a shape.
            edited = shape != null;
         }

         // Undo: width and wall go back, and an opening back on the temporary node sits 10 left of
         // the pointer, centred vertically on it.
         if (!edited) {
            this.wall.setWidth(w2);
            this.finder.nearestWall.getOwner().moveTo(this.wall, oldWall, true);
            if (oldWall == this.tempLevel) {
               this.tempLevel.copyPosition().setXY(x - 10.0D, y - this.wall.getWidth() / 2.0D);
            }
         }

         // Applied even after an undo, so guide changes still reach the plan.
         this.moveState.apply(plan, level);
         this.wall.getWall().invalidate();
         view.invalidate(false);
      }
   }

   /**
    * matches returns false for every wall and keeps the closest one in fields, which search resets
    * before each visit.
    */
   private class WallSnapFinder extends Visitable<Node> {
      private double startX;
      private double startY;
      private Node nearestWall;
      private Vector3 nearestPoint;

      @Override
      public boolean matches(Node wall) {
         // Uses originZ as the distance and weight as the fraction along the wall, which
         // onDragUpdate passes on to freeSpanAround.
         Vector3 nearest = wall.resolve(WallMoveTool.this.mousePoint, false);
         if (nearest == null) {
            return false;
         } else {
            double metric = nearest.originZ;
            // Within 1% of an end the metric becomes at least the distance to where the opening's
            // centre would sit, interpolated between (getRotation, getDepth) and (getWidth,
            // getArea). Example: opening width 80 on a wall of scale 400 gives 0.1, or 0.9 near
            // the far end.
            if (nearest.weight < 0.01D || nearest.weight > 0.99D) {
               // near an end: measure to the point where the opening's centre would sit
               double dist = WallMoveTool.this.wall.getWidth() / wall.getScale() / 2.0D;
               if (nearest.weight > 0.5D) {
                  dist = 1.0D - dist;
               }

               double rx = wall.getRotation();
               double rest = 1.0D - dist;
               double px = rx * rest + wall.getWidth() * dist;
               double py = wall.getDepth() * rest + wall.getArea() * dist;
               metric = Math.max(metric, Geometry.distance(this.startX, this.startY, px, py));
            }

            // Only a strictly smaller metric wins, so a tie keeps the wall visited first; originZ
            // of the kept vector is overwritten with the metric.
            if (this.nearestPoint == null || metric < this.nearestPoint.originZ) {
               this.nearestWall = wall;
               this.nearestPoint = nearest;
               this.nearestPoint.originZ = metric;
            }

            return false;
         }
      }

      private void search(double x, double y, Visitable.Visitor<Node> filter) {
         this.startX = x;
         this.startY = y;
         this.nearestWall = null;
         this.nearestPoint = null;
         filter.visit(this);
      }
   }

   /**
    * An invisible, unlocked node with scale 250, thickness 20 and height 250 that owns openings
    * through its own EditManager. Its start point is origin, which onDragUpdate moves next to the
    * pointer.
    */
   private static final class TempLevel implements Node {
      private final Vector2 heightRange;
      private final Vector3 origin;
      private final EditManager level;

      @Override
      public Vector3 resolve(Vector3 point, boolean forSnapping) {
         return new Vector3(point.originX - this.origin.originX, this.origin.originY);
      }

      @Override
      public Vector3 copyPosition() {
         return this.origin;
      }

      @Override
      public double getWidth() {
         return this.origin.originX;
      }

      @Override
      public double getDepth() {
         return this.origin.originY;
      }

      @Override
      public void invalidate() {
      }

      @Override
      public boolean isVisible() {
         return false;
      }

      @Override
      public void select() {
      }

      @Override
      public boolean isLocked() {
         return false;
      }

      @Override
      public void applyOffset(double x, Vector3 reuse) {
         reuse.originX = x;
         reuse.originY = 0.0D;
      }

      @Override
      public double getScale() {
         return 250.0D;
      }

      @Override
      public Vector2 getBounds() {
         return this.heightRange;
      }

      @Override
      public double getRotation() {
         return this.origin.originX;
      }

      @Override
      public double getArea() {
         // The far end lies below origin by the first owned opening's width, so the node runs
         // vertically along that opening.
         return this.origin.originY + (this.level.isEmpty() ? 0.0D : ((Opening)this.level.all().get(0)).getWidth());
      }

      @Override
      public double getThickness() {
         return 20.0D;
      }

      @Override
      public double getHeight() {
         return 250.0D;
      }

      @Override
      public boolean isSizeLocked() {
         return false;
      }

      @Override
      public EditManager getOwner() {
         return this.level;
      }

      private TempLevel(Level level) {
         this.heightRange = new Vector2(0.0D, 1.0D, 250.0D);
         this.origin = new Vector3(0.0D, 0.0D);
         this.level = new EditManager(level);
      }
   }
}
