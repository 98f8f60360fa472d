/*
 * Mirrors a room about the vertical line x = k, keeping its edges, walls, openings, furniture
 * layers and label features consistent with one another. The constructor snapshots every edge into
 * a LinkState before anything moves. Each LinkState holds the edge's neighbours, its endpoints and
 * a JointState per opening of its owner. step(k) rewrites each edge as its reflected, reversed
 * copy and mirrors each wall, snapping its openings to their reflected centres. It then rebuilds
 * corners, repairs the signs of dx and dy, re-offsets the snapshotted openings along the live
 * edges, and finally mirrors furniture and labels.
 */
package app.scene;

import app.core.Geometry;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.chart.shape.Furniture;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.command.OpeningFlipTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConstraintSolver {

    private final Plan bounds;
    private final Level settings;
    private final Room model;
    /**
     * One snapshot per edge, in the room's edge order at construction; step rebuilds model.edges
     * from this list, so this order is the one that gets reversed.
     */
    private final List<LinkState> linkStates;

    /**
     * All snapshots are taken here, before any mirroring, so step can still read each edge's and
     * opening's pre-mirror geometry after the live objects have moved.
     */
    public ConstraintSolver(Room model, Plan bounds, Level settings) {
        this.bounds = bounds;
        this.settings = settings;
        this.model = model;
        this.linkStates = new ArrayList<LinkState>(model.edges.size());
        for (Edge e : model.edges) {
            this.linkStates.add(new LinkState(e, bounds, settings));
        }
    }

    // Reflects the coordinate ox about the axis.
    public static double mirror(double axis, double ox) {
        // For axis x = axis, this gives 2*axis - ox; for example axis 3 and ox 1 give 5.
        return (axis * 2) - ox;
    }

    /**
     * Reflects each label feature about x = axis: the origin's x is reflected and its y kept, and
     * the drag handle's x is negated. Unless rotation is locked, the angle becomes 2π minus
     * itself, so π/6 turns into 11π/6.
     */
    public static void mirrorBodies(RoomGeometry model, double axis) {
        for (StyledLabel snap : model.getFeatures()) {
            snap.setOrigin(mirror(axis, snap.getOriginX()), snap.getOriginY());
            snap.dragHandler.dragHandle(-snap.dragHandler.getHandleX(), snap.dragHandler.getHandleY());
            if (!snap.isRotateLocked()) {
                snap.setAngle(2 * Math.PI - snap.getAngle());
            }
        }
    }

    /**
     * Moves each furniture layer to its reflected absolute x, stored relative to the canvas start
     * x with the y offset kept, then clears its rotation and refreshes its geometry.
     */
    public static void mirrorPoints(Canvas2 model, double axis, Level settings) {
        for (Furniture comp : model.getLayers()) {
            comp.setPosition(mirror(axis, comp.getAbsoluteX()) - model.getStartX(), comp.getOffsetY());
            comp.resetRotation();
            comp.updateGeometry();
        }
        // The MIRROR update runs as a second pass, so every layer has already been moved by the
        // time any of them is updated.
        for (Furniture comp : model.getLayers()) {
            comp.update(settings, Editable2.EditAction.MIRROR);
        }
    }

    /**
     * Pre-mirror snapshot of one opening: the centre of its furniture frame as the anchor, plus
     * two inner points (indices 0–1 and 2–3 of innerCoords).
     */
    private static final class JointState {

        /**
         * Shared by every JointState and overwritten by each projection, which is why place copies
         * the weight out straight after each call.
         */
        private final static Vector3 scratch = new Vector3(0, 0);
        private final Opening joint;
        private final double anchorX;
        private final double anchorY;
        private final double pointX2;
        private final double pointY2;
        private final double pointX1;
        private final double pointY1;

        private JointState(Opening joint, Plan bounds, Level settings) {
            this.joint = joint;

            Opening.Geometry geom = joint.getGeometry(bounds, settings);
            Vector3 center = geom.furniture.currentFrame();
            this.anchorX = center.getX();
            this.anchorY = center.getY();
            this.pointX2 = geom.innerCoords[2];
            this.pointY2 = geom.innerCoords[3];
            this.pointX1 = geom.innerCoords[0];
            this.pointY1 = geom.innerCoords[1];
        }

        /**
         * The axis arrives as allowanceSq. Both snapshot inner points are reflected about it and
         * projected onto the segment from (edgePrevX, edgePrevY) to (edgePosX, edgePosY). The
         * smaller projection weight times edgeScale becomes the opening's offset, and then apply
         * snaps the opening to the reflected anchor.
         */
        private void place(double allowanceSq, Plan bounds, Level settings, double edgeScale, double edgePrevX, double edgePrevY, double edgePosX, double edgePosY) {
            Vector3 scratch1 = scratch;

            double allowanceX2 = mirror(allowanceSq, pointX2);
            double allowanceY2 = pointY2;
            Geometry.projectOntoSegment(allowanceX2, allowanceY2, edgePrevX, edgePrevY, edgePosX, edgePosY, false, scratch1);
            double k_min = scratch1.weight;
            double allowanceX1 = mirror(allowanceSq, pointX1);
            double allowanceY1 = pointY1;
            Geometry.projectOntoSegment(allowanceX1, allowanceY1, edgePrevX, edgePrevY, edgePosX, edgePosY, false, scratch1);
            // For example, weights 0.3 and 0.7 give an offset of 0.3 times edgeScale.
            k_min = Math.min(k_min, scratch1.weight);

            joint.setOffset(k_min * edgeScale);

            this.apply(allowanceSq, bounds, settings);
        }

        /**
         * Reflects the snapshot anchor about x = h, keeps its y, and hands it to
         * OpeningFlipTool.snapToNearestSide. step uses this alone for wall openings; place uses it
         * after setting the offset.
         */
        private void apply(double h, Plan bounds, Level settings) {
            double allowanceX = mirror(h, anchorX);
            double allowanceY = anchorY;
            OpeningFlipTool.snapToNearestSide(this.joint, allowanceX, allowanceY, bounds, settings);
        }
    }

    /**
     * Pre-mirror snapshot of one edge: its previous and next edges (held as mirror and anchor),
     * its endpoints, and a JointState for each opening of its owner.
     */
    private static final class LinkState {

        private final Edge link;
        private final Edge mirror;
        private final Edge anchor;
        private final List<JointState> joints;
        private final double startX;
        private final double startY;
        private final double endX;
        private final double endY;

        private LinkState(Edge link, Plan bounds, Level settings) {
            this.link = link;

            this.mirror = link.getPrevEdge();
            this.anchor = link.getNextEdge();

            this.startX = link.start.posX;
            this.startY = link.start.posY;
            this.endX = link.end.posX;
            this.endY = link.end.posY;

            this.joints = new ArrayList<JointState>(this.link.getOwner().size());
            for (Opening u : this.link.getOwner().all()) {

                this.joints.add(new JointState(u, bounds, settings));
            }
        }

        /**
         * Turns the edge into its reflection with reversed direction. The neighbours are swapped,
         * the position becomes the reflected old end (relative to the floor start), and dx, dy run
         * to the reflected old start. With shiftY 0, an edge from (1, 0) to (3, 2) is placed at
         * (-3, 2) with dx = 2 and dy = -2, so it ends at (-1, 0).
         */
        private void reset(double shiftY) {
            link.resetPosFlag();
            link.setPrevEdge(anchor);
            link.setNextEdge(mirror);
            double allowanceX2 = mirror(shiftY, startX);
            double allowanceX1 = mirror(shiftY, endX);
            double allowanceY = startY;
            double allowanceY1 = endY;
            Room floor = link.getFloor();
            link.setPosition(allowanceX1 - floor.getStartX(), allowanceY1 - floor.getStartY());
            link.dx = allowanceX2 - allowanceX1;
            link.dy = allowanceY - allowanceY1;
            link.chain.setActive(true);
        }

        /**
         * Projects onto the edge's live start and end rather than the stored ones, so it relies on
         * the earlier steps of step having already moved them.
         */
        private void solve(double rotation, Plan bounds, Level settings) {
            double edgeScale = link.getScale();
            for (JointState joint : joints) {
                joint.place(rotation, bounds, settings, edgeScale, link.start.posX, link.start.posY, link.end.posX, link.end.posY);
            }
        }
    }

    public void step(double k) {
        // Reverse the edge order, keeping the first edge in place.
        model.edges.clear();
        for (int i = 0; i < linkStates.size(); i++) {
            // Index 0 stays first and each later index i takes snapshot size - i; with four edges
            // the new order is 0, 3, 2, 1.
            int order = (i > 0) ? (linkStates.size() - i) : i;
            model.edges.add(linkStates.get(order).link);
        }

        // Every edge is reset before any wall is touched, so the edges already hold their
        // reflected endpoints and swapped neighbours when walls are mirrored and corners rebuilt.
        for (LinkState state : linkStates) {
            state.reset(k);
        }

        // Mirror each wall and re-place its openings.
        List<JointState> jointStates = new ArrayList<JointState>();
        Iterator<Wall> wallIt = model.walls.iterator();
        while (wallIt.hasNext()) {
            Wall wall = wallIt.next();
            // The list is reused for every wall, so it is cleared first to keep one wall's
            // openings out of the next.
            jointStates.clear();
            // Opening geometry is read before wall.mirrorX moves the wall, so apply snaps each
            // opening to the reflection of its pre-mirror anchor.
            for (Opening joint : wall.getOwner().all()) {
                jointStates.add(new JointState(joint, bounds, settings));
            }
            wall.mirrorX(k);
            for (JointState jointState : jointStates) {
                jointState.apply(k, bounds, settings);
            }
        }

        model.rebuildCorners();

        // Flips any dx or dy whose sign disagrees with the real end - start difference. An x
        // difference of 4 with dx = -4 gives a product of -16, so dx becomes 4; a zero difference
        // leaves the component as it is.
        for (Edge edge : model.edges) {
            if (((edge.end.posX - edge.start.posX) * edge.dx < 0)) {
                edge.dx = -edge.dx;
            }
            if (((edge.end.posY - edge.start.posY) * edge.dy < 0)) {
                edge.dy = -edge.dy;
            }
        }

        // Openings are re-offset only after the corner rebuild and the sign repair above.
        for (LinkState state : linkStates) {
            state.solve(k, bounds, settings);
        }

        // Furniture layers are reflected about the same axis k.
        mirrorPoints(model, k, settings);
        // Label origins are offsets from the room's centre, so they are mirrored about x = 0.
        mirrorBodies(model, 0);
    }
}
