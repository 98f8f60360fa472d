/*
 * Records the geometry of a room (its edges, furniture, walls, labels and markings) or of a level
 * (its furniture, labels and dimension lines) at construction. It then rewrites those items
 * rotated by an angle about the setOffset point, or shifted by a delta. Every call starts from the
 * recorded values, so repeated calls with changing angles do not accumulate. layout needs an
 * instance built from a Room, because it reads that room. Labels are matched to snapshots by list
 * position, so their order and count must not change.
 */
package app.scene;

import app.core.Geometry;
import app.command.RotateTool;
import app.drawing.BoundingBox;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Marking;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.edge.XmlElement;
import app.measure.label.StyledLabel;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import app.chart.shape.Furniture;

import lib.collections.LongList;

import java.util.ArrayList;
import java.util.List;

public class GroupDrawer {
	private final List<JointPart> parts = new ArrayList<>();
	private final List<NodeEntry> nodes = new ArrayList<>();
	private final List<BoxSegment> boxes = new ArrayList<>();
	private final List<double[]> segmentSnapshots = new ArrayList<>();
	private final List<LinkHandle> links = new ArrayList<>();
	private final List<Connector> connectors = new ArrayList<>();
	private final Room source;
	/**
	 * Rotation centre for every rotate call; it stays at (0,0) until setOffset is called.
	 */
	private double offsetX;
	private double offsetY;

	/**
	 * One buffer is shared by all instances; each step copies both coordinates out before the next
	 * rotate reuses it.
	 */
	private static final double[] SCRATCH = new double[2];

	private static final class JointPart {
		final Edge part;
		final double baseX, baseY;
		final double endX, endY;
		final double angle;
		JointPart(Edge s) {
			this.part = s;
			this.baseX = s.getStartX();
			this.baseY = s.getStartY();
			this.endX = this.baseX + s.dx;
			this.endY = this.baseY + s.dy;
			this.angle = Geometry.angleOf(s.dx, s.dy);
		}
	}

	private static final class NodeEntry {
		final Furniture node;
		final double originX, originY;
		final double extent;
		final List<double[]> points;
		private NodeEntry(Furniture furniture) {
			this.node = furniture;
			// Absolute position and angle at capture; paintChildren rotates the position and adds
			// the new angle to this one.
			this.originX = furniture.getAbsoluteX();
			this.originY = furniture.getAbsoluteY();
			this.extent = furniture.getAngle();
			this.points = furniture.getPoints();
		}
	}

	private static final class BoxSegment {
		final Wall box;
		final double left, top, right, bottom;
		BoxSegment(Wall wall, Room room) {
			this.box = wall;
			// Corners are stored in absolute coordinates by adding the room's start; paintChildren
			// subtracts the pivot again after rotating.
			this.left = wall.posX + room.getStartX();
			this.top = wall.posY + room.getStartY();
			this.right = this.left + wall.getDeltaX();
			this.bottom = this.top + wall.getDeltaY();
		}
	}

	// Layout: position x, y, handle x, y, angle.
	private static double[] snapshot(StyledLabel label) {
		double[] arr = new double[5];
		double[] pos = label.getPosition();
		arr[0] = pos[0];
		arr[1] = pos[1];
		double[] handle = label.getHandlePosition();
		arr[2] = handle[0];
		arr[3] = handle[1];
		arr[4] = label.getAngle();
		return arr;
	}

	public GroupDrawer(Room room, boolean flag) {
		this.source = room;
		for (Edge edge : room.edges) {
			this.parts.add(new JointPart(edge));
		}
		for (Furniture p : room.getLayers()) {
			this.nodes.add(new NodeEntry(p));
		}
		for (Wall box : room.walls) {
			this.boxes.add(new BoxSegment(box, room));
		}
		for (StyledLabel label : room.getFeatures()) {
			this.segmentSnapshots.add(snapshot(label));
		}
		List<Marking> links = room.collectEdges(false);
		if (links != null) {
			for (Marking link : links) {
				this.links.add(new LinkHandle(link));
			}
		}
	}

	public GroupDrawer(Level level) {
		this.source = null;
		for (Furniture p : level.furnitureList.furniture) {
			this.nodes.add(new NodeEntry(p));
		}
		for (StyledLabel label : level.labels.getFeatures()) {
			this.segmentSnapshots.add(snapshot(label));
		}
		for (DimensionLine connector : level.dimensions) {
			this.connectors.add(new Connector(connector));
		}
	}

	// Snaps so that some edge lies near a quarter turn, else falls back to the rotate step.
	public double snapAngle(double target) {
		double bestAngle = 0.0;
		double bestDist = Double.MAX_VALUE;
		for (JointPart p : this.parts) {
			// This is the angle the edge would have after rotating by target, brought into [0, 2π)
			// so it can be compared with quarter turns; checking 2π as well lets an angle just
			// below a full turn snap.
			double current = GroupDrawer.normalizeAngle(p.angle + target);
			for (int i = 0; i <= 4; ++i) {
				double candidate = i * Math.PI / 2;
				double dist = Math.abs(current - candidate);
				// Within 0.09 rad of a quarter turn, the target that makes this edge exactly
				// axis-aligned is kept if it is the closest so far. For example, edge angle 0.3
				// and target 1.25 give 1.55, which is 0.021 from π/2, so bestAngle becomes about
				// 1.271.
				if (dist < 0.09 && dist < bestDist) {
					bestAngle = candidate - p.angle;
					bestDist = dist;
				}
			}
		}
		double snapped = RotateTool.snapToStep(target);
		// The edge snap wins only if it is strictly closer to target than the step snap; with no
		// edge in range, the step snap is returned.
		if (bestDist == Double.MAX_VALUE || Geometry.angularDistance(target, bestAngle) >= Geometry.angularDistance(target, snapped)) {
			return snapped;
		}
		return bestAngle;
	}

	public static double normalizeAngle(double theta) {
		// Java's % keeps the dividend's sign, so negatives are shifted up: -π/2 becomes 3π/2.
		double remainder = theta % (2 * Math.PI);
		if (remainder < 0.0) {
			remainder += 2 * Math.PI;
		}
		return remainder;
	}

	private void paintChildren(double angle, double pivotX, double pivotY, List<StyledLabel> labels, double labelPivotX, double labelPivotY) {
		for (NodeEntry entry : this.nodes) {
			double[] pos = SCRATCH;
			pos[0] = entry.originX;
			pos[1] = entry.originY;
			Geometry.rotate(pos, this.offsetX, this.offsetY, angle);
			// The rotated absolute position is made relative to the pivot, which is the room start
			// in layout and zero in paintWith.
			entry.node.setPosition(pos[0] - pivotX, pos[1] - pivotY);
			entry.node.setAngle(angle + entry.extent);
			entry.node.measurePoints(entry.points);
		}
		for (BoxSegment box : this.boxes) {
			double[] corner = SCRATCH;
			corner[0] = box.left;
			corner[1] = box.top;
			Geometry.rotate(corner, this.offsetX, this.offsetY, angle);
			double newLeft = corner[0];
			double newTop = corner[1];
			corner[0] = box.right;
			corner[1] = box.bottom;
			Geometry.rotate(corner, this.offsetX, this.offsetY, angle);
			// Both recorded corners are rotated and the wall is placed at the first one. Width and
			// height are the difference between the rotated corners, so they may turn negative.
			box.box.setSize(newLeft - pivotX, newTop - pivotY, corner[0] - newLeft, corner[1] - newTop);
		}
		int idx = 0;
		for (StyledLabel label : labels) {
			double[] snap = this.segmentSnapshots.get(idx++);
			double[] pos = SCRATCH;
			pos[0] = snap[0];
			pos[1] = snap[1];
			Geometry.rotate(pos, this.offsetX, this.offsetY, angle);
			// Labels use their own pivot, which is the room's bounding-box centre in layout.
			label.setOrigin(pos[0] - labelPivotX, pos[1] - labelPivotY);
			pos[0] = snap[2];
			pos[1] = snap[3];
			Geometry.rotate(pos, this.offsetX, this.offsetY, angle);
			double[] labelPos = label.getPosition();
			// dragHandle receives the rotated handle point minus the label's position, read after
			// setOrigin.
			label.dragHandler.dragHandle(pos[0] - labelPos[0], pos[1] - labelPos[1]);
			if (!label.isRotateLocked()) {
				// A label with rotation locked keeps its current angle; others get the rotation
				// added to their recorded angle.
				label.setAngle(angle + snap[4]);
			}
		}
		for (LinkHandle link : this.links) {
			link.link.transformCoords(link.handle, angle, this.offsetX, this.offsetY, SCRATCH);
		}
		for (Connector connector : this.connectors) {
			double[] pos = SCRATCH;
			pos[0] = connector.startX;
			pos[1] = connector.startY;
			Geometry.rotate(pos, this.offsetX, this.offsetY, angle);
			// Each guide gets its rotated endpoint with coefficients taken from the left guide at
			// capture; the last flag is false for the left guide and true for the right.
			connector.connector.leftGuide.applyPosition(connector.style, pos[0], pos[1], false);
			pos[0] = connector.endX;
			pos[1] = connector.endY;
			Geometry.rotate(pos, this.offsetX, this.offsetY, angle);
			connector.connector.rightGuide.applyPosition(connector.style, pos[0], pos[1], true);
		}
	}

	public void layout(double angle) {
		// The first pass moves every edge: the rotated start becomes the new offset, and dx, dy
		// become the vector between the rotated ends.
		for (JointPart p : this.parts) {
			double[] pt = SCRATCH;
			pt[0] = p.baseX;
			pt[1] = p.baseY;
			Geometry.rotate(pt, this.offsetX, this.offsetY, angle);
			double bx = pt[0];
			double by = pt[1];
			pt[0] = p.endX;
			pt[1] = p.endY;
			Geometry.rotate(pt, this.offsetX, this.offsetY, angle);
			p.part.setOffsetX(bx);
			p.part.setOffsetY(by);
			Edge edge = p.part;
			edge.dx = pt[0] - bx;
			edge.dy = pt[1] - by;
		}
		// The second pass runs only after all edges are moved, so invalidation and joint updates
		// see the full new geometry.
		for (JointPart p : this.parts) {
			p.part.invalidate();
			p.part.chain.setActive(true);
			p.part.start.updatePosition();
			XmlElement.invalidateAll(p.part.getOwner().all());
		}
		this.source.invalidate();
		// The room is resolved again so its bounding-box centre reflects the rotated edges before
		// it serves as the label pivot.
		BoundingBox box = this.source.resolve(null, null);
		paintChildren(angle, this.source.getStartX(), this.source.getStartY(), this.source.getFeatures(), box.getCenterX(), box.getCenterY());
	}

	public void paintWith(double angle, Level level) {
		paintChildren(angle, 0.0, 0.0, level.labels.getFeatures(), 0.0, 0.0);
	}

	public void translate(double dx, double dy, Level level) {
		// Furniture, labels and dimension lines move by the delta from their recorded positions.
		// Edges, walls and markings are not moved here, and label angles are left untouched.
		for (NodeEntry entry : this.nodes) {
			entry.node.setPosition(entry.originX + dx, entry.originY + dy);
		}
		int idx = 0;
		for (StyledLabel label : level.labels.getFeatures()) {
			double[] snap = this.segmentSnapshots.get(idx++);
			label.setOrigin(snap[0] + dx, snap[1] + dy);
			double[] pos = label.getPosition();
			// Puts the handle at its recorded position plus the delta, measured from the label's
			// moved position.
			label.dragHandler.dragHandle(snap[2] - pos[0] + dx, snap[3] - pos[1] + dy);
		}
		for (Connector connector : this.connectors) {
			connector.connector.leftGuide.applyPosition(connector.style, connector.startX + dx, connector.startY + dy, false);
			connector.connector.rightGuide.applyPosition(connector.style, connector.endX + dx, connector.endY + dy, true);
		}
	}

	public void setOffset(double x, double y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	private static final class LinkHandle {
		final Marking link;
		final LongList handle;
		LinkHandle(Marking m) {
			this.link = m;
			this.handle = new LongList(m.coords);
		}
	}

	private static final class Connector {
		final DimensionLine connector;
		final double startX, startY;
		final double endX, endY;
		final EndpointSegment.Coefficients style;
		Connector(DimensionLine connector) {
			this.connector = connector;
			this.startX = connector.leftGuide.getX();
			this.startY = connector.leftGuide.getY();
			this.endX = connector.rightGuide.getX();
			this.endY = connector.rightGuide.getY();
			this.style = new EndpointSegment.Coefficients(connector.leftGuide);
		}
	}

}
