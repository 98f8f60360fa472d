/*
 * Collects into the public arrowShapes list the outline segments of arrow heads at the far ends of
 * a joint's two neighbouring edges, plus one segment spanning from the previous joint to the next.
 */
package app.floorplan.tools;

import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;

import java.util.ArrayList;
import java.util.List;

public final class ArrowHeadBuilder {
	public final List<VisibilityCalculator.Segment> arrowShapes = new ArrayList<>();

	private void addTriangle(Joint joint, double dx, double dy) {
		this.arrowShapes.add(VisibilityCalculator.segmentFromSize(joint.posX, joint.posY, dx, dy, true, 1));
	}

	/**
	 * Adds nine segments from the edge's tip: the two axis directions, the edge vector turned a
	 * quarter to (by, -bx), and mixes of these. Lengths scale with the edge, so an edge from (0,0)
	 * to (2,0) gives (0,-2), (2,-2) and (-2,-2).
	 */
	private void addHead(Edge edge, boolean isStart) {
		Joint tip = isStart ? edge.start : edge.end;
		this.addTriangle(tip, 1.0, 0.0);
		this.addTriangle(tip, 0.0, 1.0);
		double bx = edge.end.posX - edge.start.posX;
		double by = edge.end.posY - edge.start.posY;
		this.addTriangle(tip, by, -bx);
		this.addTriangle(tip, bx + by, -bx + by);
		this.addTriangle(tip, by - bx, -bx - by);
		this.addTriangle(tip, by * 0.42264973100000003 + (bx + by) * 0.577350269, -bx * 0.42264973100000003 + (-bx + by) * 0.577350269);
		this.addTriangle(tip, by * 0.42264973100000003 + (by - bx) * 0.577350269, -bx * 0.42264973100000003 + (-bx - by) * 0.577350269);
		this.addTriangle(tip, (-bx + by) * 0.577350269 - bx * 0.42264973100000003, -(by * 0.42264973100000003 + (bx + by) * 0.577350269));
		this.addTriangle(tip, (-bx - by) * 0.577350269 - bx * 0.42264973100000003, -(by * 0.42264973100000003 + (by - bx) * 0.577350269));
	}

	public ArrowHeadBuilder(Joint joint) {
		this.addHead(joint.getPrev().a, false);
		this.addHead(joint.getNext().b, true);
		Joint prev = joint.getPrev();
		Joint next = joint.getNext();
		this.addTriangle(prev, next.posX - prev.posX, next.posY - prev.posY);
	}

}
