/*
 * Lets the user enter a measured length for each edge of one room, then reshapes the room to fit.
 * execute allocates per-edge arrays and highlights the first edge. Each update stores a length for
 * the current edge and jumps to the next unmeasured one, and tapping an edge redirects which edge
 * is measured next. Once every edge has a value, recomputeLengths moves the edge end points, the
 * view zooms to the room, its style is restored and keep-screen-on is cleared.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import pl.logic.houseplancreator.R;

public final class MeasureRoomCommand extends BaseCommand {
    private final Room room;
    /**
     * Parallel to room.edges: flag i says whether measuredLengths[i] came from the user. Both are
     * allocated in execute, so update needs execute to have run first.
     */
    private boolean[] measuredFlags;
    private double[] measuredLengths;
    private int measureIndex;

    public MeasureRoomCommand(Room room) {
        this.room = room;
    }

    /**
     * Returns true on an empty array as well.
     */
    private boolean allMeasured() {
        for (boolean b : measuredFlags)
            if (!b) return false;
        return true;
    }

    /**
     * True as soon as any room edge intersects any wall returned by level.getRoomWalls().
     */
    private boolean touchesWall(Level level) {
        for (Edge e : room.edges)
            for (Edge w : level.getRoomWalls())
                if (w.intersects(e))
                    return true;
        return false;
    }

    private void advanceIndex() {
        // Wraps to the start, e.g. with 4 edges index 3 advances to 0.
        if (++measureIndex >= room.edges.size()) measureIndex = 0;
    }

    @Override
    public Tool.Response getResponse() {
        return Tool.Response.YES;
    }

    // walks the edges with their measured lengths and spreads the closing gap over them, weighted by direction
    private void recomputeLengths(Plan plan, Level level, MapRenderer renderer) {
        // Unmeasured edges keep their current length, so they still take part in the closure
        // below.
        for (int i = 0; i < room.edges.size(); i++)
            if (!measuredFlags[i]) measuredLengths[i] = room.edges.get(i).getScale();

        double[] uLx = new double[room.edges.size()], uLy = new double[room.edges.size()],
                wX = new double[room.edges.size()], wY = new double[room.edges.size()];
        double sx = room.edges.get(0).start.posX, sy = room.edges.get(0).start.posY, dx = sx, dy = sy;
        double weightX = 0, weightY = 0;
        for (int i = 0; i < room.edges.size(); i++) {
            Edge e = room.edges.get(i);
            double l0 = e.getScale();
            double l = measuredFlags[i] ? measuredLengths[i] : l0;

            uLx[i] = (e.end.posX - e.start.posX) / l0;
            uLy[i] = (e.end.posY - e.start.posY) / l0;
            // The weights run from 0 to 1. A horizontal edge (ux = 1, uy = 0) gets wX = 0 and wY =
            // 1, so it absorbs the x part of the gap, and vertical edges absorb the y part.
            wX[i] = 2 * Math.acos(Math.abs(uLx[i])) / Math.PI;
            wY[i] = 2 * Math.acos(Math.abs(uLy[i])) / Math.PI;
            weightX += wX[i];
            weightY += wY[i];
            dx = dx + l * uLx[i];
            dy = dy + l * uLy[i];
        }

        // ex and ey are how far a walk along the original directions with the chosen lengths
        // misses the first start point. They are zero when the lengths already close.
        double ex = dx - sx, ey = dy - sy;
        for (int i = 0; i < room.edges.size(); i++) {
            Edge e = room.edges.get(i);
            double l0 = e.getScale();
            double l = measuredFlags[i] ? measuredLengths[i] : l0;
            // Each end point steps by its length along its old direction, minus its weighted share
            // of the gap. The shares sum to the whole gap, so the last end lands back on the
            // starting point.
            sx = sx + l * uLx[i] - wY[i] * ex / weightY;
            sy = sy + l * uLy[i] - wX[i] * ey / weightX;
            e.end.moveTo(sx, sy);
        }

        // If the reshaped room now crosses a wall, it is moved to the position computed by
        // AddRoomCommand.computePosition.
        if (touchesWall(level)) {
            double[] center = AddRoomCommand.computePosition(plan, level, renderer, true);
            room.moveTo(center[0], center[1]);
        }
    }

    @Override
    public PlanHit.HitType[] getFilter() {
        return new PlanHit.HitType[]{PlanHit.HitType.EDGE};
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // Finishes at once without measuring when the owner's undoMode(false) returns false.
        if (!owner.undoMode(false)) return true;

        measuredLengths = new double[room.edges.size()];
        measuredFlags = new boolean[room.edges.size()];
        measureIndex = 0;

        // Puts a cancel entry in hits[0] that only reapplies the room's style and finishes.
        hits[0] = PlanHit.create(PlanHit.HitType.MEASURING, new BaseHandler(),
                new NoCommand() {
                    @Override
                    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
                        owner.applyStyle(PlanHit.forRoom(room), false);
                        return true;
                    }

                    @Override
                    public int getIcon() {
                        return R.drawable.ic_action_remove;
                    }

                    @Override
                    public int getLabel() {
                        return android.R.string.cancel;
                    }
                });
        owner.setKeepScreenOn(true);
        renderer.switchLayer(room.edges.get(0), false);
        // Returning false keeps the command active so that update can receive lengths.
        return false;
    }

    @Override
    public int getLabel() {
        return R.string.command_measureRoom;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_action_signal;
    }

    @Override
    public boolean update(Plan plan, Level level, MapRenderer renderer, PlanController owner, double arg1) {
        // arg1 is the length entered for the edge at measureIndex; measuring the same edge again
        // overwrites it.
        measuredLengths[measureIndex] = arg1;
        measuredFlags[measureIndex] = true;
        advanceIndex();
        // Skips edges that already have a value. The allMeasured test stops the loop once every
        // flag is set. For example, with flags [F,T,F] at index 0, setting index 0 moves to 1,
        // which is set, and then to 2.
        while (measuredFlags[measureIndex] && !allMeasured()) {
            advanceIndex();
        }

        if (!allMeasured()) {
            renderer.switchLayer(room.edges.get(measureIndex), false);
            return false;
        } else {
            recomputeLengths(plan, level, renderer);
            renderer.zoomToTrail(room.resolve(plan, level),0.5);
            owner.applyStyle(PlanHit.forRoom(room), false);
            owner.setKeepScreenOn(false);
            return true;
        }
    }

    @Override
    public Tool.Outcome onPointerMove(Plan plan, Level level, MapRenderer renderer, PlanController owner, PlanHit hit) {
        // Tapping an edge of this room makes it the next one to measure; hits on other edges are
        // ignored.
        if (hit == null) return Tool.Outcome.NOTFINISHED_HANDLED;
        Edge e = (Edge) hit.owner;
        for (int i = 0; i < room.edges.size(); i++) {
            if (room.edges.get(i) == e) {
                measureIndex = i;
                renderer.switchLayer(e, false);
                break;
            }
        }
        return Tool.Outcome.NOTFINISHED_HANDLED;
    }
}
