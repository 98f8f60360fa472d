package app.floorplan.tools;

import app.chart.shape.Furniture;
import app.chart.shape.Stairs;
import app.chart.shape.SymbolGroup;
import app.core.Geometry;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for tools that need to know what is near them in the plan.
 * <p>
 * Segments that were found to touch an edge are remembered in {@code acceptedContacts};
 * segments passed to {@link #ignoreContact} are skipped by the neighbour and joint searches.
 */
public abstract class ContactCollector extends VisibilityCalculator {
    /**
     * Reused as the output of every tolerance test, so one instance per collector; it is
     * overwritten on each call and read only right after, never kept.
     */
    private final Vector3 scratchVec = new Vector3(0.0, 0.0);
    /**
     * Grows for the collector's lifetime and is never cleared here, so once a segment is accepted
     * it stays accepted even if it later moves away.
     */
    private final Set<Segment> acceptedContacts = new HashSet<>();
    private final Set<Segment> ignoredContacts = new HashSet<>();
    private final Plan world;
    private final Level broadphase;
    /** Level used for joint queries across levels. */
    private final Level jointBroadphase;

    /**
     * Creates a contact collector bound to the given plan.
     *
     * @param world the floor plan
     */
    protected ContactCollector(Plan world) {
        this.world = world;
        // Fixed at construction: the neighbour and wall searches later resolve against this level
        // even if a different level is selected afterwards.
        broadphase = world.getSelectedLevel();
        jointBroadphase = world.findDefaultLevel();
    }

    /**
     * Records the segment only on success, so a failed test can be retried against another edge
     * and later succeed.
     */
    private boolean acceptContact(Segment segment, Edge source) {
        if (overlapsWithMargin(segment, source)) {
            acceptedContacts.add(segment);
            return true;
        }
        return false;
    }

    /**
     * Emits the handles of the room's stairs, also those inside symbol groups, whose outline
     * lies in the query region. Does nothing unless {@link RenderDefaults#showSymbols} is set.
     *
     * @param visitor sink that receives each handle
     * @param source  the room being inspected
     */
    protected void collectFixturesOf(SegmentVisitor visitor, Room source) {
        // When the flag is off no handles are emitted at all, even for stairs in the region.
        if (!RenderDefaults.showSymbols) {
            return;
        }

        for (Furniture furniture : source.furniture) {
            // Region test is on the outer piece only; members of a symbol group are not tested one
            // by one, so every stairs member of a group that touches the region is emitted.
            if (!furniture.outline.intersects(state.region))
                 {
                continue;
            }

            if (furniture instanceof Stairs) {
                for (Furniture.Handle handle : furniture.handles) {
                    visitor.visit(handle);
                }

            } else if (furniture instanceof SymbolGroup) {
                // Only one level of nesting is searched: a group inside a group is skipped.
                for (Furniture item : ((SymbolGroup)furniture).getLayers()) {
                    if (item instanceof Stairs) {
                        for (Furniture.Handle handle : item.handles) {
                            visitor.visit(handle);
                        }
                    }
                }
            }
        }
    }

    /** Emits the sides of every wall, except the given one, that lies in the query region. */
    protected void collectOtherFixtures(SegmentVisitor visitor, Wall exclude) {
        for (Room room : world.getSelectedLevel().rooms) {
            for (Wall member : room.walls) {
                // Identity comparison, so only that very wall object is left out, not an equal
                // copy.
                if (member != exclude && member.resolve(world, broadphase).intersects(state.region)) {
                    for (Wall.WallSide side : member.sides) {
                        visitor.visit(side);
                    }
                }
            }
        }
    }

    /**
     * Returns whether the segment was already accepted or now touches the given edge.
     *
     * @param segment the segment to check
     * @param source the plan element to test against
     * @return {@code true} if the segment is an accepted contact
     */
    protected boolean isContactAccepted(Segment segment, Edge source) {
        // A cached acceptance wins over the edge test, so the result can be true even when the
        // segment no longer touches this edge.
        if (!acceptedContacts.contains(segment)) {
            return acceptContact(segment, source);
        }
        return true;
    }

    /**
     * Returns whether the segment was already accepted or now touches any of the given edges.
     *
     * @param target the segment to check
     * @param sources the plan elements to test against
     * @return {@code true} if the segment is an accepted contact
     */
    protected boolean isAnyContactAccepted(Segment target, List<Edge> sources) {
        // Same cache rule as the single-edge form; the first touching edge ends the loop, so later
        // edges are never tested.
        if (acceptedContacts.contains(target)) {
            return true;
        }

        for (Edge source : sources) {
            if (acceptContact(target, source)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Affects the neighbour and joint searches only; the accept checks above still accept an
     * ignored segment.
     */
    protected void ignoreContact(Segment segment) {
        ignoredContacts.add(segment);
    }
    /**
     * Emits the edges of the other rooms on the selected level that lie in the query region,
     * skipping ignored and zero-length edges.
     *
     * @param visitor         sink that receives each neighbouring element
     * @param collectHandlers when {@code true}, also emit each edge's handler unless it is ignored
     * @param source          the room performing the query
     */
    protected void collectNeighbourContacts(SegmentVisitor visitor, boolean collectHandlers, Room source) {
        for (Room neighbour : world.getSelectedLevel().rooms) {
            // Skips the room by identity, then drops rooms whose resolved bounds miss the query
            // region before any edge is looked at.
            if (neighbour == source || !neighbour.resolve(world, broadphase).intersects(state.region)) {
                continue;
            }

            for (Edge edge : neighbour.edges) {
                if (ignoredContacts.contains(edge) || edge.isZeroLength()) {
                    continue;
                }

                visitor.visit(edge);
                // The handler can be emitted even when skipped edges are excluded; it is checked
                // against the ignore set on its own.
                if (collectHandlers && !ignoredContacts.contains(edge.handler)) {
                    visitor.visit(edge.handler);
                }
            }
        }
    }

    /**
     * Tests, with a small tolerance, whether both end points of the segment lie against the edge
     * or both end points of the edge lie against the segment.
     *
     * @param target the segment to check
     * @param source the plan element to test against
     * @return {@code true} if one lies along the other
     */
    protected boolean overlapsSwept(Segment target, Edge source) {
        // Negative tolerance is used throughout; both ends of the target must pass before the
        // first case counts, so one end touching is not enough.
        if (Geometry.projectOntoSegment(target.getX1(), target.getY1(), source.start.posX,
                source.start.posY, source.end.posX, source.end.posY, -0.001,
                true, scratchVec)) {
            if (Geometry.projectOntoSegment(target.getX2(), target.getY2(), source.start.posX,
                    source.start.posY, source.end.posX, source.end.posY, -0.001,
                    true, scratchVec)) {
                return true;
            }
        }
        // Second case reverses the roles: the edge's two ends are tested against the target, which
        // covers an edge lying inside a longer target.
        if (Geometry.projectOntoSegment(source.start.posX, source.start.posY, target.getX1(),
                target.getY1(), target.getX2(), target.getY2(), -0.001, true,
                scratchVec)) {
            return Geometry.projectOntoSegment(source.end.posX, source.end.posY, target.getX1(), target.getY1(),
                    target.getX2(), target.getY2(), -0.001, true, scratchVec);
        }
        return false;
    }

    /**
     * Tests, with the edge shifted by the query state's offset, whether any single end point
     * of one lies against the other and the stored result is within {@link Plan#defaultZoom}.
     *
     * @param target the segment to check
     * @param source the plan element to test against
     * @return {@code true} if the two touch
     */
    protected boolean overlapsWithMargin(Segment target, Edge source) {
        // The state's distance and radius fields are used as an X and Y shift of the edge, not as
        // a length.
        double offsetX = state.maxDistance;
        double offsetY = state.radiusLimit;
        double c1x = target.getX1();
        double c1y = target.getY1();
        double c2x = target.getX2();
        double c2y = target.getY2();

        // Unlike the swept test, one end point touching is enough, but the third coordinate the
        // test stores must also be no more than the plan's default zoom.
        if (Geometry.projectOntoSegment(c1x, c1y, source.start.posX + offsetX,
                source.start.posY + offsetY, source.end.posX + offsetX, source.end.posY + offsetY, -0.001, true,
                scratchVec) && scratchVec.originZ <= Plan.defaultZoom) {
            return true;
        }
        if (Geometry.projectOntoSegment(c2x, c2y, source.start.posX + offsetX, source.start.posY + offsetY, source.end.posX + offsetX,
                source.end.posY + offsetY, -0.001, true, scratchVec) && scratchVec.originZ <= Plan.defaultZoom) {
            return true;
        }
        if (Geometry.projectOntoSegment(source.start.posX + offsetX, source.start.posY + offsetY, c1x, c1y, c2x, c2y, -0.001,
                true, scratchVec) && scratchVec.originZ <= Plan.defaultZoom) {
            return true;
        }
        return Geometry.projectOntoSegment(source.end.posX + offsetX, source.end.posY + offsetY, c1x, c1y, c2x, c2y, -0.001,
                true, scratchVec) && scratchVec.originZ <= Plan.defaultZoom;
    }
    /**
     * Emits the edges of the default level's rooms that lie in the query region,
     * if the plan has several levels.
     *
     * @param visitor       sink that receives each edge
     * @param upperLayerIdx layer set on the query state before the search
     */
    protected void collectJoints(SegmentVisitor visitor, int upperLayerIdx) {
        // No joints are emitted when there is no default level or the plan has one level; the
        // layer on the state is then left unchanged.
        if (jointBroadphase == null || !world.isMultiLevel()) {
            return;
        }
        // Changes the shared query state, and the change stays after the search ends.
        state.setLayer(upperLayerIdx);
        for (Room source : jointBroadphase.rooms) {
            if (source.resolve(world, jointBroadphase).intersects(state.region)) {
                for (Edge edge : source.edges) {
                    if (!ignoredContacts.contains(edge)) {
                        visitor.visit(edge);
                    }
                }
            }
        }
    }

    /** Emits every segment of the selected level's outline. */
    protected void collectAllContacts(SegmentVisitor visitor) {
        for (Segment segment : world.getSelectedLevel().getOutline().getLines()) {
            visitor.visit(segment);
        }
    }
    /** Emits every vertex of the selected level's outline. */
    protected void collectAllJoints(VertexVisitor visitor) {
        for (Vertex vertex : world.getSelectedLevel().getOutline().getJoints()) {
            visitor.visit(vertex);
        }
    }
}
