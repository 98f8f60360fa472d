/*
 * Presents an edge to the visibility calculator as a closed segment on layer 9 that blocks every
 * layer with bit 2 set. The segment is the edge shifted sideways by a fraction of its own length.
 * Its endpoints are computed lazily on the first getter call after invalidate, so invalidate must
 * be called whenever the edge's points or scale change.
 */
package app.floorplan.edge;

import app.floorplan.tools.VisibilityCalculator;

public final class EdgeBounds implements VisibilityCalculator.Segment {
	private double minX;
	private double minY;
	private double maxX;
	private double maxY;
	private boolean dirty = true;
	private final Edge owner;

	EdgeBounds(Edge owner) {
		this.owner = owner;
	}

	/**
	 * Divides the edge vector by the edge's scale over the plan's interior snap, then rotates it a
	 * quarter turn to (dy, -dx) to get the shift. With start (0,0), end (10,0) and a divisor of 5,
	 * the segment runs from (0,-2) to (10,-2). The min and max fields hold the shifted start and
	 * end points, not sorted extremes.
	 */
	private void computeBounds() {
		double gridSize = owner.getScale() / owner.getFloor().getDocument().plan.getInteriorSnap();
		double originX = owner.end.posX;
		double baseX = owner.start.posX;
		double offsetX = (originX - baseX) / gridSize;
		double originY = owner.end.posY;
		double baseY = owner.start.posY;
		double offsetY = (originY - baseY) / gridSize;
		minX = baseX + offsetY;
		minY = baseY - offsetX;
		maxX = originX + offsetY;
		maxY = originY - offsetX;
		dirty = false;
	}

	@Override
	public boolean allowsLayer(int layer) {
		return true;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public double getX2() {
		if (dirty) {
			computeBounds();
		}
		return maxX;
	}

	@Override
	public double getY1() {
		if (dirty) {
			computeBounds();
		}
		return minY;
	}

	public void invalidate() {
		dirty = true;
	}

	@Override
	public int getLayer() {
		return 9;
	}

	@Override
	public double getX1() {
		if (dirty) {
			computeBounds();
		}
		return minX;
	}

	/**
	 * Tests bit 2 only, so layer 3 or 6 is blocked but layer 4 is not.
	 */
	@Override
	public boolean blocksLayer(int layer) {
		return (layer & 2) > 0;
	}

	@Override
	public double getY2() {
		if (dirty) {
			computeBounds();
		}
		return maxY;
	}

}
