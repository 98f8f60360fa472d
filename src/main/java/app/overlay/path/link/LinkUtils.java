/*
 * Static helpers that relate a dimension's strokes to plan elements. Four predicates test, by
 * runtime type, whether a Connectable belongs to a given opening, edge, room or wall. resolvePair
 * and hasCrossing find the stroke nearest a start stroke and refresh both strokes' links. They
 * then probe the links with tryJoin using carry false and ToolFactory.noopFactory, reading a null
 * PlanTool as no match. Every probe targets only the first link of the other stroke, or null when
 * it has none.
 */
package app.overlay.path.link;

import app.command.DimensionTool;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.edge.Wall.WallSide;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;

import java.util.HashSet;
import java.util.Set;

public final class LinkUtils {

    /**
     * True only for a leaf whose door is this opening; the opening itself or any other type gives
     * false.
     */
    public static boolean isOwnedBy(Opening opening, Connectable output) {
        if (!(output instanceof Opening.Leaf)) {
            return false;
        }
        return ((Opening.Leaf) output).getDoor() == opening;
    }

    /**
     * True for the edge itself or for a leaf of an opening hosted on that edge; wall sides and
     * joints give false.
     */
    public static boolean isOwnedByPath(Edge edge, Connectable output) {
        if (edge == output) {
            return true;
        }
        if (output instanceof Opening.Leaf) {
            return ((Opening.Leaf) output).getDoor().getWall() == edge;
        }
        return false;
    }

    /**
     * Matches an edge, wall side, opening leaf or joint against the room through its own owner. A
     * leaf goes through its host wall, and a leaf on a node that is neither Edge nor Wall gives
     * false, as does any other type.
     */
    public static boolean isOnLayer(Room room, Connectable output) {
        if (output instanceof Edge) {
            return ((Edge) output).getFloor() == room;
        }
        if (output instanceof WallSide) {
            return ((WallSide) output).getWall().getPlan() == room;
        }
        if (output instanceof Opening.Leaf) {
            Node wall = ((Opening.Leaf) output).getDoor().getWall();
            if (wall instanceof Edge) {
                return ((Edge) wall).getFloor() == room;
            }
            if (wall instanceof Wall) {
                return ((Wall) wall).getPlan() == room;
            }
        } else {
            if (output instanceof Joint) {
                return ((Joint) output).getSheet() == room;
            }
        }
        return false;
    }

    public static boolean isOnMaterial(Wall wall, Connectable output) {
        if (output instanceof WallSide) {
            return ((WallSide) output).getWall() == wall;
        }
        if (output instanceof Opening.Leaf) {
            return ((Opening.Leaf) output).getDoor().getWall() == wall;
        }
        return false;
    }

    /**
     * Returns the owner's links that fail to join the other stroke's probe target; an owner with
     * no links gives an empty set.
     */
    private static Set<Connectable> collectUnmatched(
            DimensionLine dim, BrushStroke owner, BrushStroke other) {
        // With no outputs on other the probe target is null, as in allMatched.
        Connectable target = other.getLinks().isEmpty() ? null : other.getLinks().iterator().next();
        Set<Connectable> result = new HashSet<>(owner.getLinks().size());
        for (Connectable source : owner.getLinks()) {
            PlanTool tool = source.tryJoin(target, false, dim, owner, ToolFactory.noopFactory);
            if (tool == null) {
                result.add(source);
            }
        }
        return result;
    }

    /**
     * Returns null when there is no nearest stroke or neither direction matches. The start stroke
     * leads the tool when all its links join other's first link and other has no priority. In
     * every other matching case other leads, even when only the forward check held.
     */
    public static DimensionTool resolvePair(BrushStroke start, DimensionLine dim) {
        BrushStroke other = dim.findNearestSegment(start);
        if (other == null) {
            return null;
        }
        start.refreshLinks(dim);
        other.refreshLinks(dim);
        boolean forward = anyMatched(start, other.getLinks(), dim);
        if (forward && !other.hasPriorityOver(start)) {
            return new DimensionTool(dim, start, other);
        }
        boolean reverse = anyMatched(other, start.getLinks(), dim);
        if (!forward && !reverse) {
            return null;
        } else if (forward && !other.hasPriorityOver(start)) {
            return new DimensionTool(dim, start, other);
        }
        return new DimensionTool(dim, other, start);
    }

    /**
     * True when owner has no links; false at the first link whose join fails.
     */
    public static boolean allMatched(BrushStroke owner, BrushStroke other, DimensionLine dim) {
        Connectable target = other.getLinks().isEmpty() ? null : other.getLinks().iterator().next();
        for (Connectable source : owner.getLinks()) {
            PlanTool tool = source.tryJoin(target, false, dim, owner, ToolFactory.noopFactory);
            if (tool == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs every owner link to join the first target, the same test as allMatched, only taking
     * the targets as a set; no owner links gives true.
     */
    private static boolean anyMatched(BrushStroke owner, Set<Connectable> targets, DimensionLine dim) {
        Connectable target = targets.isEmpty() ? null : targets.iterator().next();
        for (Connectable source : owner.getLinks()) {
            PlanTool tool = source.tryJoin(target, false, dim, owner, ToolFactory.noopFactory);
            if (tool == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * No nearest stroke counts as a crossing. If either stroke has every link joining, there is
     * none; otherwise the unmatched links of both sides are compared pairwise.
     */
    public static boolean hasCrossing(BrushStroke start, DimensionLine dim) {
        BrushStroke other = dim.findNearestSegment(start);
        if (other == null) {
            return true;
        }
        start.refreshLinks(dim);
        other.refreshLinks(dim);
        Set<Connectable> outA = collectUnmatched(dim, start, other);
        if (outA.isEmpty()) {
            return false;
        }
        Set<Connectable> outB = collectUnmatched(dim, other, start);
        if (outB.isEmpty()) {
            return false;
        }
        // Leaves must share an opening, and wall sides must share a wall. Edges must share a floor
        // and have one size-locked edge between them, where the next edge of one is the previous
        // edge of the other.
        for (Connectable left : outA) {
            if (left instanceof Opening.Leaf) {
                Opening teamA = ((Opening.Leaf) left).getDoor();
                for (Connectable right : outB) {
                    if (right instanceof Opening.Leaf && ((Opening.Leaf) right).getDoor() == teamA) {
                        return true;
                    }
                }
            } else if (left instanceof WallSide) {
                Wall teamWall = ((WallSide) left).getWall();
                for (Connectable right : outB) {
                    if (right instanceof WallSide && ((WallSide) right).getWall() == teamWall) {
                        return true;
                    }
                }
            } else if (left instanceof Edge) {
                Edge teamEdge = (Edge) left;
                Room floor = teamEdge.getFloor();
                for (Connectable right : outB) {
                    if (right instanceof Edge) {
                        Edge otherEdge = (Edge) right;
                        if (otherEdge.getFloor() == floor) {
                            if (teamEdge.getNextEdge() == otherEdge.getPrevEdge() && teamEdge.getNextEdge().isSizeLocked()) {
                                return true;
                            }
                            if (teamEdge.getPrevEdge() == otherEdge.getNextEdge() && teamEdge.getPrevEdge().isSizeLocked()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
