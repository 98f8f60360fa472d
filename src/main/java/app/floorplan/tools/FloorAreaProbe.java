/*
 * Computes a single reused bounding box from a fixed set of edges. The box holds each edge's two
 * endpoints plus every floor-outline segment whose wall index, taken from the segment's two end
 * points, matches one of those edges' ids. The constructor gathers the ids once. resolve then
 * walks each edge's floor area path loop by loop, pairing every point with the one before it.
 */
package app.floorplan.tools;

import app.core.PolygonUtils;
import app.drawing.BoundingBox;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Mapper;
import app.floorplan.edge.Plan;
import app.floorplan.edge.WallIntersector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

// Bounds of the given edges together with the floor outline segments attributed to them.
public final class FloorAreaProbe implements Mapper {
    private final Collection<Edge> walls;
    /**
     * Filled only in the constructor from the ids of the given walls; the walls collection is kept
     * by reference, so edges added to it later are iterated by resolve but their ids are never
     * matched.
     */
    private final Set<Integer> doorIds = new HashSet<>();
    private final BoundingBox outline = new BoundingBox();
    /**
     * Conversion buffer reused for every point, so each converted point is read by includeCoords
     * before the next conversion overwrites it.
     */
    private final double[] scratch = new double[2];

    public FloorAreaProbe(Collection<Edge> walls) {
        this.walls = walls;
        for (Edge wall : walls) {
            doorIds.add(wall.getId());
        }
    }

    @Override
    public BoundingBox resolve(Plan plan, Level level) {
        // The same outline object is returned on every call, so a box a caller kept from an
        // earlier call changes when resolve runs again.
        outline.reset();
        for (Edge wall : walls) {
            outline.extend(wall.start.posX, wall.start.posY);
            outline.extend(wall.end.posX, wall.end.posY);
            Iterable<de.lighti.clipper.Path> outlines = wall.getFloor().getAreaPath();
            for (ArrayList<de.lighti.clipper.Point.LongPoint> loop : outlines) {
                // Starting from the loop's last point makes the first pair the closing segment,
                // last point to first, so a closed loop of n points yields n segments.
                de.lighti.clipper.Point.LongPoint window = loop.get(loop.size() - 1);
                for (de.lighti.clipper.Point.LongPoint node : loop) {
                    if (doorIds.contains(WallIntersector.wallIndexOf(window, node))) {
                        PolygonUtils.toDoubles(window, scratch);
                        outline.includeCoords(scratch);
                        PolygonUtils.toDoubles(node, scratch);
                        outline.includeCoords(scratch);
                    }
                    window = node;
                }
            }
        }
        return outline;
    }
}
