/*
 * Gathers the openings owned by one or more plan nodes into pending. It then builds one shape per
 * opening, the colliding wall of its geometry on the selected level, into a parallel array. Each
 * constructor fills pending and then calls allocateShapes, so shapes[i] always belongs to
 * pending.get(i). refresh rebuilds the shapes and then invalidates them; release only invalidates.
 */
package app.floorplan.tools;

import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the {@link Opening} fixtures of a set of plan nodes together with the
 * {@link Node} shapes built from them on the selected level.
 */
public final class FixtureList {
    private final Plan world;
    private Node[] shapes;
    private final List<Opening> pending;
    private FixtureList(Plan world, int size) {
        this.world = world;
        pending = new ArrayList<>(size);
    }
    FixtureList(Plan world, Joint owner) {
        // A joint collects the openings of both its sides. Example: owners of size 2 and 3 give an
        // initial capacity of 5.
        this(world, owner.a.getOwner().size() + owner.b.getOwner().size());
        pending.addAll(owner.a.getOwner().all());
        pending.addAll(owner.b.getOwner().all());
        allocateShapes();
    }

    FixtureList(Plan world, Opening owner) {
        this(world,  1);
        pending.add(owner);
        allocateShapes();
    }

    FixtureList(Plan world, Node owner) {
        this(world, owner.getOwner().size());
        pending.addAll(owner.getOwner().all());
        allocateShapes();
    }
    public FixtureList(Plan world, Room owner) {
        this(world, countFixtures(owner.edges));
        for (Edge edge : owner.edges) {
            pending.addAll(edge.getOwner().all());
        }
        allocateShapes();
    }
    public FixtureList(Plan world, Collection<? extends Node> nodes) {
        this(world, countFixtures(nodes));

        for (Node node : nodes) {
            pending.addAll(node.getOwner().all());
        }
        allocateShapes();
    }

    private void releaseShapes() {
        for (Node node : shapes) {
            // Null slots are skipped, so only shapes that were built get invalidated.
            if (node != null) {
                node.invalidate();
            }
        }
    }
    /**
     * Sums the owner sizes of all nodes. An empty collection gives 0 and therefore an empty shapes
     * array.
     */
    private static int countFixtures(Collection<? extends Node> nodes) {
        int capacity = 0;
        Iterator<? extends Node> iterator = nodes.iterator();
        while (iterator.hasNext()) {
            Node node = iterator.next();
            capacity += node.getOwner().size();
        }
        return capacity;
    }
    private void allocateShapes() {
        // refillShapes writes into this array by pending index, so its length has to match the
        // size of pending.
        shapes = new Node[pending.size()];
        refillShapes();
    }
    private void refillShapes() {
        // The loop fills from the last index down to 0; an empty list skips it entirely.
        int i = pending.size() - 1;
        while (i >= 0) {
            Opening next = pending.get(i);
            shapes[i] = next.getGeometry(world, world.getSelectedLevel()).getCollidingWall();
            i--;
        }
    }
    /** Rebuilds {@link #shapes} from the current {@link #pending} list, then invalidates them. */
    public void refresh() {
        // Refilling comes first so that the freshly built shapes are the ones invalidated.
        refillShapes();
        releaseShapes();
    }

    /** Invalidates the built shapes. */
    public void release() {
        releaseShapes();
    }
}
