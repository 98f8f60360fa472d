/*
 * Maps each kind of plan handle to the PlanTool that edits it. defaultFactory builds the concrete
 * tool for every request, passing the handle, dimension line and previous brush stroke straight
 * through. noopFactory answers every request with the single shared nullTool, which disables
 * editing without the caller having to handle missing tools. Callers pick a factory and then begin
 * the tool it returns.
 */
package app.floorplan.tools;

import app.command.Settings2;
import app.chart.shape.Furniture;
import app.drawing.BoundingBox;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import app.overlay.path.SegmentTool;
import app.overlay.path.link.Connectable;

public interface ToolFactory {
    /**
     * Every method except the two door leaf methods constructs a new tool on each call; those two
     * delegate to static LineRouteGuide factory methods.
     */
    ToolFactory defaultFactory = new ToolFactory() {
        @Override
        public PlanTool createDoorTool(Opening.Leaf leaf) {
            // Unlike createDoorDrag, this door path receives no dimension line or previous stroke.
            return LineRouteGuide.forSurface(leaf);
        }

        @Override
        public PlanTool createWallTool(Edge edge, DimensionLine dimLine, BrushStroke prev) {
            return new ItemMover(edge, dimLine, prev);
        }

        @Override
        public PlanTool createRoomTool(Furniture.Handle handle, DimensionLine dimLine, BrushStroke prev) {
            return new EdgeMover(handle, dimLine, prev);
        }

        @Override
        public PlanTool createFaceTool(EndpointSegment segment, DimensionLine dimLine) {
            return new SegmentTool(segment, dimLine);
        }

        @Override
        public PlanTool createPointTool(Edge edge) {
            return new RoadRouteGuide(edge);
        }

        @Override
        public PlanTool createBoundTool(Wall wall, double x, double y, int edgeIndex, DimensionLine dimLine, BrushStroke prev) {
            // x, y and edgeIndex are passed through unchanged for the handle to interpret.
            return new RotationHandle(wall, x, y, edgeIndex, dimLine, prev);
        }

        @Override
        public PlanTool createDoorDrag(Opening.Leaf leaf, DimensionLine dimLine, BrushStroke prev) {
            return LineRouteGuide.forSegment(leaf, dimLine, prev);
        }

        @Override
        public PlanTool createSlotTool(Wall wall, Wall.WallEnd wallEnd) {
            return new DragHandle(wall, wallEnd);
        }

        @Override
        public PlanTool createRoomDrag(Room room, BrushStroke prev) {
            // prev sets the grab offset; a null prev makes the room start follow the pointer
            // directly.
            return new MoveTool(room, prev);
        }

        @Override
        public PlanTool createSpanTool(Opening opening, double x2, double y2, DimensionLine dimLine, BrushStroke prev) {
            return new OffsetRouteGuide(opening, x2, y2, dimLine, prev);
        }

        @Override
        public PlanTool createDimTool(Wall wall, BrushStroke prev) {
            return new AnchorHandle(wall, prev);
        }
    };

    /**
     * One instance shared by every noopFactory result. It never blocks, reports an empty position
     * array, and returns null from begin and buildShape, so callers must handle null there.
     */
    PlanTool nullTool = new PlanTool() {
        @Override
        public void update(Level level) {
        }

        @Override
        public boolean isBlocking(Connectable connectable, Plan plan, Level level) {
            return false;
        }

        @Override
        public double[] getPosition() {
            // A fresh zero-length array rather than the shared scratch point, so reading index 0
            // throws ArrayIndexOutOfBoundsException.
            return new double[0];
        }

        @Override
        public PlanTool begin(Plan plan, ChangeSet session, Settings2 settings) {
            // Returns null rather than this as MoveTool.begin does, so code that chains on begin's
            // result must check it.
            return null;
        }

        @Override
        public Vector3 buildShape(double velocityX, double velocityY, BoundingBox bounds) {
            return null;
        }

        @Override
        public void setState(int param, boolean flag) {
        }
    };

    /**
     * Returns the same nullTool from every method and ignores all arguments.
     */
    ToolFactory noopFactory = new ToolFactory() {
        @Override
        public PlanTool createDoorTool(Opening.Leaf leaf) {
            return nullTool;
        }

        @Override
        public PlanTool createWallTool(Edge edge, DimensionLine dimLine, BrushStroke prev) {
            return nullTool;
        }

        @Override
        public PlanTool createRoomTool(Furniture.Handle handle, DimensionLine dimLine, BrushStroke prev) {
            return nullTool;
        }

        @Override
        public PlanTool createFaceTool(EndpointSegment segment, DimensionLine dimLine) {
            return nullTool;
        }

        @Override
        public PlanTool createPointTool(Edge edge) {
            return nullTool;
        }

        @Override
        public PlanTool createBoundTool(Wall wall, double x, double y, int edgeIndex, DimensionLine dimLine, BrushStroke prev) {
            return nullTool;
        }

        @Override
        public PlanTool createDoorDrag(Opening.Leaf leaf, DimensionLine dimLine, BrushStroke prev) {
            return nullTool;
        }

        @Override
        public PlanTool createSlotTool(Wall wall, Wall.WallEnd wallEnd) {
            return nullTool;
        }

        @Override
        public PlanTool createRoomDrag(Room room, BrushStroke prev) {
            return nullTool;
        }

        @Override
        public PlanTool createSpanTool(Opening opening, double x2, double y2, DimensionLine dimLine, BrushStroke prev) {
            return nullTool;
        }

        @Override
        public PlanTool createDimTool(Wall wall, BrushStroke prev) {
            return nullTool;
        }
    };

    /**
     * Each create method returns a tool that still needs begin with a ChangeSet before it is
     * driven; MoveTool, for one, has no collision frame until then.
     */
    PlanTool createDoorTool(Opening.Leaf leaf);

    PlanTool createWallTool(Edge edge, DimensionLine dimLine, BrushStroke prev);

    PlanTool createRoomTool(Furniture.Handle handle, DimensionLine dimLine, BrushStroke prev);

    PlanTool createFaceTool(EndpointSegment segment, DimensionLine dimLine);

    PlanTool createPointTool(Edge edge);

    PlanTool createBoundTool(Wall wall, double x, double y, int edgeIndex, DimensionLine dimLine, BrushStroke prev);

    PlanTool createDoorDrag(Opening.Leaf leaf, DimensionLine dimLine, BrushStroke prev);

    PlanTool createSlotTool(Wall wall, Wall.WallEnd wallEnd);

    /**
     * A whole-room drag; defaultFactory answers with a MoveTool.
     */
    PlanTool createRoomDrag(Room room, BrushStroke prev);

    PlanTool createSpanTool(Opening opening, double x2, double y2, DimensionLine dimLine, BrushStroke prev);

    PlanTool createDimTool(Wall wall, BrushStroke prev);
}
