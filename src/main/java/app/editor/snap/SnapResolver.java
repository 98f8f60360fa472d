/*
 * Links a stairs piece to neighbouring stairs on the same level whose corners line up with it, and
 * can restack their heights. snap first cuts the root's current links. It then compares the root's
 * four corners with each other stairs' corners, trying fixed patterns for the other piece
 * following and then preceding the root. linkPair makes both links or neither. With shift set,
 * shiftChain and shiftChainReverse move heights so each piece starts where the previous one ends.
 */
package app.editor.snap;

import app.chart.shape.Furniture;
import app.chart.shape.Stairs;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.edge.Level;
import app.floorplan.edge.Vector3;

public final class SnapResolver {
	/**
	 * Four corners as x,y pairs: offsets 0, 2, 4 and 6 hold corners 0 to 3; startPoints is the
	 * root and endPoints the stairs under test.
	 */
	private final double[]	startPoints	= new double[8];
	private final double[]	endPoints	= new double[8];
	private final Stairs	root;

	public SnapResolver(Stairs part) {
		root = part;
	}

	/**
	 * Walks back from part, setting each predecessor's top to its successor's bottom while keeping
	 * its height. If the first piece ends up below 0, the chain is lifted: with part's bottom at
	 * 100 and a predecessor of height 250, that predecessor gets -150 to 100, is raised to 0 to
	 * 250, and shiftChainReverse restacks the rest upward from 250.
	 */
	private static void shiftChain(Stairs part) {
		while (part.prevStairs != null) {
			Stairs part2 = part.prevStairs;
			double n1 = part2.getTop() - part2.getBottom();
			part2.setTop(part.getBottom());
			part2.setBottom(part.getBottom() - n1);
			part = part2;
		}
		if (part.getBottom() < 0) {
			part.setTop(part.getTop() - part.getBottom());
			part.setBottom(0);
			shiftChainReverse(part);
		}
	}

	private static void copyPoints(Stairs part, double[] dx) {
		int ax = 0;
		// The counter advances twice per pass, once in the body, so corner n fills slots 2n and
		// 2n+1.
		for (int dy = 0; dy < dx.length; dy++) {
			Vector3 ay = part.corners[ax].getPoint();
			dx[dy++] = ay.originX;
			dx[dy] = ay.originY;
			ax++;
		}
	}

	/**
	 * True when the root's corner i2/2 and the other piece's corner dx/2 lie within 1e-08 of each
	 * other.
	 */
	private boolean startsCoincide(int i2, int dx) {
		return Math.abs(Geometry.distance(startPoints[i2], startPoints[i2 + 1], endPoints[dx],
				endPoints[dx + 1])) < 1e-08;
	}

	/**
	 * Compares Geometry.distanceToLine over the other piece's point i2 and the root's points n2
	 * and dx with 1e-08; startEndMatch swaps which piece gives the single point.
	 */
	private boolean endStartMatch(int i2, int n2, int dx) {
		return Math.abs(Geometry.distanceToLine(endPoints[i2], endPoints[i2 + 1], startPoints[n2],
				startPoints[n2 + 1], startPoints[dx], startPoints[dx + 1])) < 1e-08;
	}

	private boolean startEndMatch(int i2, int n2, int dx) {
		return Math.abs(Geometry.distanceToLine(startPoints[i2], startPoints[i2 + 1], endPoints[n2],
				endPoints[n2 + 1], endPoints[dx], endPoints[dx + 1])) < 1e-08;
	}

	/**
	 * On any failure both links are cleared; attachPrev is not tried when attachNext fails.
	 */
	private static boolean linkPair(Stairs dx, double ay, boolean dy, Stairs ax, double bx,
			boolean by) {
		if (dx.attachNext(ay, dy, ax)) {
			if (ax.attachPrev(bx, by, dx)) {
				return true;
			}
		}
		dx.attachNext(0, false, null);
		ax.attachPrev(0, false, null);
		return false;
	}

	private static void shiftChainReverse(Stairs part) {
		for (Stairs part2 = part; part2.nextStairs != null; part2 = part2.nextStairs) {
			part = part2.nextStairs;
			double d2 = part.getTop() - part.getBottom();
			part.setBottom(part2.getTop());
			part.setTop(part2.getTop() + d2);
		}
	}

	public void snap(Level part, BoundingBox part2, boolean shift) {
		copyPoints(root, startPoints);
		// Clears both sides of the root's current links so a moved piece keeps no stale
		// neighbours.
		if (root.prevStairs != null) {
			root.prevStairs.attachNext(0, false, null);
		}
		if (root.nextStairs != null) {
			root.nextStairs.attachPrev(0, false, null);
		}
		root.attachPrev(0, false, null);
		root.attachNext(0, false, null);
		for (Furniture item : part.furniture.items()) {
			if (!(item instanceof Stairs) || item == root) {
				continue;
			}
			// A null box tests every stairs; otherwise only stairs whose outline meets the box are
			// tested.
			if (part2 != null) {
				if (!part2.intersects(item.outline)) {
					continue;
				}
			}
			Stairs stairs2 = (Stairs) item;
			// The after group and the before group are tested independently; within each, the
			// first pattern whose corners match and whose links succeed wins, and the rest are
			// skipped.
			copyPoints(stairs2, endPoints);
			// stairs2 placed after root
			if (startsCoincide(0, 2) && startsCoincide(6, 4)
					&& linkPair(root, 0, false, stairs2, 0, false)) {
				// shiftChain walks back from stairs2 through its predecessors.
				if (shift) {
					shiftChain(stairs2);
				}
			} else if (startsCoincide(0, 4) && endStartMatch(2, 0, 2)
					&& linkPair(root, stairs2.getHeight3(), true, stairs2, 0, false)) {
				if (shift) {
					shiftChain(stairs2);
				}
			} else if (startsCoincide(0, 4) && startEndMatch(6, 6, 4)
					&& linkPair(root, 0, false, stairs2, root.getHeight3(), false)) {
				if (shift) {
					shiftChain(stairs2);
				}
			} else if (startsCoincide(6, 2) && startEndMatch(0, 0, 2)
					&& linkPair(root, 0, false, stairs2, root.getHeight3(), true)) {
				if (shift) {
					shiftChain(stairs2);
				}
			} else if (startsCoincide(6, 2) && endStartMatch(4, 6, 4)
					&& linkPair(root, stairs2.getHeight3(), false, stairs2, 0, false)) {
				if (shift) {
					shiftChain(stairs2);
				}
			}
			// stairs2 placed before root
			if (startsCoincide(2, 0) && startsCoincide(4, 6)
					&& linkPair(stairs2, 0, false, root, 0, false)) {
				// shiftChainReverse restacks forward from stairs2 through its successors.
				if (shift) {
					shiftChainReverse(stairs2);
				}
			} else if (startsCoincide(4, 0) && endStartMatch(6, 6, 4)
					&& linkPair(stairs2, 0, false, root, stairs2.getHeight3(), false)) {
				if (shift) {
					shiftChainReverse(stairs2);
				}
			} else if (startsCoincide(2, 6) && startEndMatch(4, 6, 4)
					&& linkPair(stairs2, root.getHeight3(), false, root, 0, false)) {
				if (shift) {
					shiftChainReverse(stairs2);
				}
			} else if (startsCoincide(2, 6) && endStartMatch(0, 0, 2)
					&& linkPair(stairs2, 0, false, root, stairs2.getHeight3(), true)) {
				if (shift) {
					shiftChainReverse(stairs2);
				}
			} else if (startsCoincide(4, 0) && startEndMatch(2, 0, 2)
					&& linkPair(stairs2, root.getHeight3(), true, root, 0, false)) {
				if (shift) {
					shiftChainReverse(stairs2);
				}
			}
		}
	}
}
