/*
 * Moves a target towards an attempted position within a solver shape. search first projects the
 * attempt onto the solver. It can then snap using probe nodes placed at per-node offsets, taking
 * either one node's hit or the crossing of two hit segments. It then calls moveTo and halves the
 * interval between the cursor and the candidate until the placement is allowed or maxIterations
 * passes run. Subclasses shape this through nodeCount, the offsets, filterFor, createSolver,
 * shouldStop and moveTo. The result, the node array and the static SCRATCH buffer are reused, so a
 * returned Vector3 is overwritten by the next search.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.drawing.BoundingBox;
import geom.shape.Shape;
import geom.shape.Unbounded;
import app.floorplan.tools.VisibilityCalculator;
import app.floorplan.tools.VisibilityCalculator.VisibilityResult;
import java.util.Arrays;

// Moves a target towards an attempted position: the position is first
// snapped to nearby segments, then bisected back towards the cursor until
// the shape allows it.
public abstract class PathFinder<E>
{
    /**
     * The same object is returned by every search call on this instance.
     */
    private final Vector3 result = new Vector3(0, 0);
    private final E target;
    protected final VisibilityCalculator index;
    /**
     * Holds one entry per node, sized by nodeCount() at construction. Snapping sorts it in place,
     * so array position stops matching the node number; read each node's index field instead.
     */
    private final VisibilityResult[] nodes;
    protected double lastX;
    protected double lastY;
    private ResultCallback callback;
    private static final NodeFilter ACCEPT_ALL = new NodeFilter();

    /**
     * Caps the bisection passes. A value of 1 or less still runs one pass, because the counter is
     * checked after the first moveTo.
     */
    public int maxIterations;
    public boolean snapEnabled;
    public boolean active;
    /**
     * Two-slot (x, y) output buffer for segment intersections, shared by every PathFinder
     * instance.
     */
    private static final double[] SCRATCH = new double[2];

    public PathFinder(E target, VisibilityCalculator index)
    {
        this.maxIterations = 6;
        this.snapEnabled = true;
        this.active = false;
        this.target = target;
        this.index  = index;

        // nodeCount() is overridable and runs here, before a subclass's own fields are
        // initialised, so an override must not depend on them.
        int count = this.nodeCount();
        this.nodes = new VisibilityResult[count];
        for(int i = 0; i < this.nodeCount(); ++i)
        {
            this.nodes[i] = new VisibilityResult();
        }
    }

    /**
     * Resets all hit state, so results from an earlier search cannot carry over. nearestDistance
     * starts at Double.MAX_VALUE, so any real hit compares smaller.
     */
    private void initNode(VisibilityResult node, double centerX, double centerY,
                          int nodeIndex, double magnitudeX, double magnitudeY)
    {
        node.originX = centerX + this.offsetX(nodeIndex);
        node.originY = centerY + this.offsetY(nodeIndex);
        node.radius  = magnitudeX;
        node.limit   = magnitudeY;
        node.hitType = 0;
        node.index   = nodeIndex;
        node.nearestDistance = Double.MAX_VALUE;
        node.hitTarget = null;
    }

    /**
     * Supplies the shape that search projects positions onto and tests placements against; the
     * default is Unbounded.UNBOUNDED.
     */
    public Shape createSolver()
    {
        return Unbounded.UNBOUNDED;
    }

    /**
     * With 0 nodes snapping is skipped, with 1 the single-node branch runs, and with 2 or more
     * crossing snaps are tried.
     */
    public int nodeCount()
    {
        return 1;
    }

    public NodeFilter filterFor(int nodeIndex)
    {
        return PathFinder.ACCEPT_ALL;
    }

    /**
     * A node's offset from the target position; search subtracts it to turn a node position back
     * into a target position.
     */
    public double offsetX(int nodeIndex)
    {
        return 0.0;
    }

    public double offsetY(int nodeIndex)
    {
        return 0.0;
    }

    /**
     * Checked together with the solver on each pass; returning true marks the current candidate as
     * blocked.
     */
    public boolean shouldStop()
    {
        return false;
    }

    // Snaps the attempted position, then bisects between the cursor and the
    // snapped position until the solver allows the target's placement.
    // maxIterations bounds the number of bisection steps.
    public final Vector3 search(double cursorX, double cursorY, double attemptX, double attemptY, BoundingBox bounds)
    {
        // Reset the reused result.
        this.result.children = null;
        // pathList may be absent, in which case there is nothing to clear.
        if(this.result.pathList != null)
        {
            this.result.pathList.clear();
        }
        final Shape solver = this.createSolver();
        // lastX/lastY keep this projected attempt; node placement and the crossing distance check
        // both measure from it.
        solver.closestPoint(this.result, attemptX, attemptY);
        this.lastX = this.result.originX;
        this.lastY = this.result.originY;

        // Snap pass: compute visibility for each node; with two or more
        // nodes, try to snap to the crossing of the nearest hit segment
        // and another hit segment.
        double candidateX = this.lastX;
        double candidateY = this.lastY;
        final int nodeCount = this.nodeCount();
        if(this.snapEnabled && this.index != null && nodeCount > 0)
        {
            if(nodeCount >= 2)
            {
                // Ends true if any node's offset position lies in bounds. In that case nodes
                // outside bounds are skipped below; if none lies in bounds, all nodes are
                // computed.
                boolean inBounds = false;
                for(int i = 0; i < nodeCount; ++i)
                {
                    inBounds = bounds.contains(this.offsetX(i) + this.lastX, this.offsetY(i) + this.lastY);
                    if(inBounds)
                    {
                        break;
                    }
                }
                for(int i = 0; i < nodeCount; ++i)
                {
                    final VisibilityResult node = this.nodes[i];
                    // Radius and limit receive the offset from the cursor to the projected
                    // attempt; for example, cursor (0,0) and projection (3,4) give 3 and 4.
                    this.initNode(node, this.lastX, this.lastY, i, this.lastX - cursorX, this.lastY - cursorY);
                    if(!inBounds || bounds.contains(node.originX, node.originY))
                    {
                        this.index.computeVisibility(node, bounds, this.filterFor(i), solver);
                    }
                }

                // search treats entry 0 as the closest node after this sort.
                Arrays.sort(this.nodes, VisibilityResult.DISTANCE_ORDER);
                final VisibilityResult closest = this.nodes[0];
                boolean foundCross = false;
                // nearestSegment is read only for nodes whose hitType is 1; a crossing needs the
                // closest node and another node both at that type.
                if(closest.hitType == 1)
                {
                    // Direction of the closest node's segment, reused as a line through the other
                    // node's position.
                    final double translationX = closest.nearestSegment.getX2() - closest.nearestSegment.getX1();
                    final double translationY = closest.nearestSegment.getY2() - closest.nearestSegment.getY1();
                    for(int i = 1; i < this.nodes.length; ++i)
                    {
                        final VisibilityResult otherCandidate = this.nodes[i];
                        if(otherCandidate.hitType == 1)
                        {
                            // Shifts the closest node's position to where the other node sits by
                            // swapping offsets; for example, origin (10,5) with offsets 0 and 2 in
                            // x gives a start of (12,5).
                            final double candStartX = closest.originX - this.offsetX(closest.index) + this.offsetX(otherCandidate.index);
                            final double candStartY = closest.originY - this.offsetY(closest.index) + this.offsetY(otherCandidate.index);
                            if(Geometry.intersectSegments(PathFinder.SCRATCH,
                                    candStartX, candStartY, candStartX + translationX, candStartY + translationY,
                                    otherCandidate.nearestSegment.getX1(), otherCandidate.nearestSegment.getY1(),
                                    otherCandidate.nearestSegment.getX2(), otherCandidate.nearestSegment.getY2(), false, 0.0) && bounds.contains(PathFinder.SCRATCH[0], PathFinder.SCRATCH[1]))
                            {
                                // Removes the other node's offset to express the crossing as a
                                // target position.
                                candidateX = PathFinder.SCRATCH[0] - this.offsetX(otherCandidate.index);
                                candidateY = PathFinder.SCRATCH[1] - this.offsetY(otherCandidate.index);
                                // A crossing farther than the snap distance from the
                                // snapped position, or outside the solver, is rejected in favour
                                // of the closest node alone.
                                if(solver.contains(PathFinder.SCRATCH[0], PathFinder.SCRATCH[1]) && Geometry.distance(candidateX, candidateY, this.lastX, this.lastY) < Math.sqrt(Plan.defaultZoom))
                                {
                                    // Accepted: the result origin becomes the crossing of the two
                                    // actual segments. candidateX/Y keep the translated crossing.
                                    // The other node's points are rebuilt from both segments'
                                    // closest endpoints.
                                    Geometry.intersectSegments(PathFinder.SCRATCH,
                                            closest.nearestSegment.getX1(), closest.nearestSegment.getY1(),
                                            closest.nearestSegment.getX2(), closest.nearestSegment.getY2(),
                                            otherCandidate.nearestSegment.getX1(), otherCandidate.nearestSegment.getY1(),
                                            otherCandidate.nearestSegment.getX2(), otherCandidate.nearestSegment.getY2(), false, 0.0);
                                    this.result.originX = PathFinder.SCRATCH[0];
                                    this.result.originY = PathFinder.SCRATCH[1];
                                    otherCandidate.clear();
                                    otherCandidate.addClosestEndpoint(PathFinder.SCRATCH[0], PathFinder.SCRATCH[1], otherCandidate.nearestSegment);
                                    otherCandidate.addClosestEndpoint(PathFinder.SCRATCH[0], PathFinder.SCRATCH[1], closest.nearestSegment);
                                    this.result.children = otherCandidate.points.toArray(new PointSource[otherCandidate.points.size()]);
                                }
                                else
                                {
                                    // Rejected crossing: use the closest node's position alone.
                                    candidateX = closest.originX - this.offsetX(closest.index);
                                    candidateY = closest.originY - this.offsetY(closest.index);
                                    this.result.originX = closest.originX;
                                    this.result.originY = closest.originY;
                                    this.result.children = closest.points.toArray(new PointSource[closest.points.size()]);
                                }
                                // Only the first crossing found is considered, whether it is
                                // accepted or not.
                                foundCross = true;
                                break;
                            }
                        }
                    }
                }
                if(!foundCross)
                {
                    // Here the result origin is the node's position, while the candidate has the
                    // node's offset removed.
                    candidateX = closest.originX - this.offsetX(closest.index);
                    candidateY = closest.originY - this.offsetY(closest.index);
                    this.result.originX = closest.originX;
                    this.result.originY = closest.originY;
                    this.result.children = closest.points.toArray(new PointSource[closest.points.size()]);
                }
            }
            else
            {
                // The single node is never sorted, and the result origin equals the candidate.
                final VisibilityResult closest = this.nodes[0];
                this.initNode(closest, this.lastX, this.lastY, 0, this.lastX - cursorX, this.lastY - cursorY);
                this.index.computeVisibility(closest, bounds, this.filterFor(0), solver);
                candidateX = closest.originX - this.offsetX(0);
                candidateY = closest.originY - this.offsetY(0);
                this.result.originX = candidateX;
                this.result.originY = candidateY;
                this.result.children = closest.points.toArray(new PointSource[closest.points.size()]);
                if(this.callback != null)
                {
                    // Only this branch reports to the callback, passing hitTarget as
                    // computeVisibility left it; initNode reset it to null.
                    this.callback.onResult(closest.hitTarget);
                }
            }
        }

        // Bisection - narrow down between the cursor position and the
        // snapped position until the target's placement is allowed.
        double firstValidX = cursorX;
        double firstValidY = cursorY;
        // The search interval runs from the raw cursor (assumed allowed) to the snapped candidate
        // (assumed blocked).
        double lastInvalidX = candidateX;
        double lastInvalidY = candidateY;
        int iter = 0;
        do
        {
            // On the first pass the result still holds the snapped origin, so that is what the
            // solver tests.
            this.moveTo(this.target, candidateX, candidateY);
            final boolean blocked = this.shouldStop() || !solver.containsPoint(this.result);
            if(iter == 0)
            {
                // If the snapped position itself is allowed, take it.
                if(!blocked) return this.result;
            }
            else
            {
                // Otherwise commit to the side we now know.
                if(blocked)
                {
                    lastInvalidX = candidateX;
                    lastInvalidY = candidateY;
                }
                else
                {
                    firstValidX = candidateX;
                    firstValidY = candidateY;
                }

            }
            // Projects the interval midpoint onto the solver; for example, firstValid (0,0) and
            // lastInvalid (8,4) give (4,2) before projection.
            solver.closestPoint(this.result, (firstValidX + lastInvalidX) / (double) 2.0f, (firstValidY + lastInvalidY) / (double) 2.0f);
            candidateX = this.result.originX;
            candidateY = this.result.originY;

            // After the last step, fall back to the last allowed position
            // if the target is still blocked.
            if(++iter >= this.maxIterations)
            {
                this.result.setChildren();
                if(blocked)
                {
                    // blocked refers to the candidate tested on this pass, not the new midpoint.
                    // The target returns to the last allowed position, the cursor if none was
                    // found, while the result origin stays at the midpoint.
                    this.moveTo(this.target, firstValidX, firstValidY);
                }
                break;
            }
        }
        while(true);

        return this.result;
    }

    public final Vector3 hitTest(double centerX, double centerY, BoundingBox bounds)
    {
        // With the attempt equal to the cursor, node radius and limit are the shift the solver's
        // projection applies to that point.
        return this.search(centerX, centerY, centerX, centerY, bounds);
    }

    /**
     * Applies a position to the target; search calls it at least once per call.
     */
    protected abstract void moveTo(E target, double x, double y);

    public void setCallback(ResultCallback callback)
    {
        this.callback = callback;
    }

    public interface ResultCallback
    {
        void onResult(Object result);
    }

    /**
     * filterFor returns one shared instance of this filter by default, which accepts every node
     * index.
     */
    public static class NodeFilter
    {
        public boolean accepts(int nodeIndex) { return true; }
    }
}
