package app.command;

import app.core.PolygonUtils;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.EdgeSource;
import app.floorplan.edge.Level;
import app.floorplan.edge.Marking;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import java.util.List;

/**
 * Tool that cuts the drawn polygon out of existing markings, or in add mode merges it into the
 * marking of the chosen palette color.
 */
public class PolygonSubtractCommand extends RoomDrawTool {
    private final boolean subtract;
    private int selectedIndex = -1;

    public PolygonSubtractCommand(boolean subtract, RoomDrawTool.Listener handler) {
        super(handler);
        this.subtract = subtract;
    }

    private void addMergedPolygon(List<Marking> edges, Clipper merger, Path viewMask, Path clip, EdgeSource provider) {
        boolean sc = false;
        for (Marking e : edges) {
            boolean colorSelected = e.color == selectedIndex;
            sc |= colorSelected;
            // A marking whose color equals the chosen index is unioned with the polygon; every
            // other marking, and every marking in subtract mode, has the polygon cut out of it.
            e.applyClip(viewMask, merger, subtract || !colorSelected ? Clipper.ClipType.DIFFERENCE : Clipper.ClipType.UNION, clip);
        }

        // When no existing marking has the chosen color, a new marking is created so the polygon
        // is not lost in add mode.
        if (!sc && !subtract) {
            Paths diff = new Paths();
            // With a room outline, the new marking is limited to the part of the polygon inside
            // that outline; without one, the whole polygon is used.
            if (clip != null) {
                merger.clear();
                merger.addPath(clip, Clipper.PolyType.SUBJECT, true);
                merger.addPath(viewMask, Clipper.PolyType.CLIP, true);
                merger.execute(Clipper.ClipType.INTERSECTION, diff, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
            } else diff.add(viewMask);

            Marking m = new Marking(diff, selectedIndex, merger, provider, 0);
            edges.add(m);
        }
    }

    @Override
    public boolean update(Plan plan, Level level, MapRenderer renderer, PlanController owner, double arg1) {
        // The argument carries the chosen palette index, truncated to an int, and later becomes
        // the color of merged or new markings.
        int clickCount = (int) arg1;
        selectedIndex = clickCount;
        owner.getCanvasHolder().showColorPicker(false, null, -1, null);
        return false;
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        super.execute(owner, plan, level, renderer, hits);
        // Only add mode asks for a color; subtract mode never opens the palette.
        if (!subtract)
            owner.getCanvasHolder().showColorPicker(true, ColorPalette.POLYGON_MARKING.colors, -1, owner);
        return false;
    }

    @Override
    public int getLabel() {
        return 0;
    }

    @Override
    public boolean onPress(PlanController owner, Plan plan, Level level, MapRenderer renderer, double cx, double cy) {
        // Fewer than two points cannot form an area, so the press is consumed without changing
        // anything.
        if (points.size() < 2) return true;

        Path viewMask = new Path();
        BoundingBox originalBounds = new BoundingBox();
        for (double[] point : points) {
            originalBounds.includeCoords(point);
            viewMask.add(PolygonUtils.toPoint(point[0], point[1]));
        }

        DefaultClipper merger = new DefaultClipper(0);
        boolean noIntersection = true;
        //merge bounds with each room, that intersects
        for (Room room : level.rooms) {
            // Only rooms whose bounds overlap the polygon's bounding box are edited; each edit is
            // clipped to that room's outline.
            if (room.getPathBounds().intersects(originalBounds)) {
                addMergedPolygon(room.collectEdges(true), merger, viewMask, room.outline.toPath(), room);
                noIntersection = false;
            }
        }

        //if the bounds didn't intersect any rooms merge it with level
        if (noIntersection)
            addMergedPolygon(level.collectEdges(true), merger, viewMask, null, level);

        owner.applyStyle(null, false);
        renderer.invalidate(true);

        return true;
    }

    @Override
    public int getIcon() {
        return 0;
    }

}
