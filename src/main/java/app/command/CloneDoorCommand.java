/*
 * Copies the selected opening into the first free stretch along its own wall or edge and centres
 * the view on the copy. If that wall has no room, execute tries every other edge of the same room
 * and then every other wall, in list order, using findGap on each. The first offset that is not
 * negative goes to cloneTo. When no candidate fits, an error message is shown and the plan is left
 * unchanged.
 */
package app.command;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.Edge;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

public final class CloneDoorCommand extends EmptyCommand {
    private final Opening selector;

    public CloneDoorCommand(Opening target) {
        selector = target;
    }

    private boolean cloneTo(double offset, Node node, PlanController ctx,
                            Plan store, Level config, MapRenderer sink) {
        Opening result = new Opening(selector, node, IdGenerator.DEFAULT);
        result.setMoveLocked(false);
        result.setOffset(offset);
        node.getOwner().add(result, node);
        // The node is invalidated after the add so that its cached state reflects the new opening.
        node.invalidate();
        // A tagged copy changes the tag totals of the level's room manager.
        if (!Geometry.isBlank(result.getTitle())) config.roomManager.invalidate();
        BoundingBox box = result.resolve(store, config);
        sink.centerOn(box.getCenterX(), box.getCenterY());
        ctx.applyStyle(PlanHit.forDoor(result, 0), false);
        return true;
    }

    /**
     * Walks the gaps between consecutive openings in the order all() returns them. The cursor
     * starts at 0 and jumps to each opening's end, and the stretch after the last opening runs up
     * to getScale(). Returns -1 when no gap fits.
     */
    private double findGap(Node node) {
        double cursor = 0;
        for (Opening piece : node.getOwner().all()) {
            double start = gapAfter(cursor, piece.getOffset());
            if (start >= 0) return start;
            cursor = piece.getOffsetEnd();
        }
        return gapAfter(cursor, node.getScale());
    }

    /**
     * For example, with end 10 and a width of 80: start 100 gives a span of 90 with 10 spare, so
     * the result is 15 and the copy keeps a 5 margin. Start 94 gives 4 spare, so the result is 10,
     * flush with the cursor. Start 88 gives a span of 78, so the result is -1.
     */
    private double gapAfter(double end, double start) {
        double span = start - end;
        if (span >= selector.getWidth()) {
            return span - selector.getWidth() > 5 ? end + 5 : end;
        } else {
            return -1;
        }
    }

    @Override
    public boolean execute(
            PlanController ctx, Plan store,
            Level config, MapRenderer sink,
            PlanHit[] hits) {
        Node origin = selector.getWall();
        double offset = findGap(origin);
        if (offset >= 0) return cloneTo(offset, origin, ctx, store, config, sink);

        // Only Edge and Wall nodes lead to a room. Any other node type skips the fallback search
        // and goes straight to the error message.
        Room lot = null;
        if (origin instanceof Edge) {
            lot = ((Edge) origin).getFloor();
        } else if (origin instanceof Wall) {
            lot = ((Wall) origin).getPlan();
        }
        if (lot != null) {
            for (Edge face : lot.edges) {
                if (face == origin) continue;
                offset = findGap(face);
                if (offset >= 0) return cloneTo(offset, face, ctx, store, config, sink);
            }
            for (Wall span : lot.walls) {
                if (span == origin) continue;
                offset = findGap(span);
                if (offset >= 0) return cloneTo(offset, span, ctx, store, config, sink);
            }
        }
        ctx.showMessage(R.string.command_clone_door_error, true);
        // The command reports completion even when no copy was made.
        return true;
    }

    @Override public int getIcon() {
        return R.drawable.ic_action_clone;
    }

    @Override public int getLabel() {
        return R.string.command_clone_door;
    }
}
