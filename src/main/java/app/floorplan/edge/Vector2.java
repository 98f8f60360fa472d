package app.floorplan.edge;

import app.core.Geometry;

/**
 * Immutable 2D direction: unit components plus the original length.
 */
public final class Vector2 {

	public final double unitX;
	public final double unitY;
	public final double length;

	/**
	 * Normalizes the supplied vector components and stores the resolved length.
	 *
	 * @param x horizontal component
	 * @param y vertical component
	 */
	public Vector2(double x, double y) {
		this.length = Geometry.length(x, y);
		// A zero-length input yields a (0, 0) unit vector instead of dividing by zero.
		if (Geometry.isZero(this.length)) {
			this.unitX = 0;
			this.unitY = 0;
			return;
		}

		this.unitX = x / this.length;
		this.unitY = y / this.length;
	}

	/**
	 * Stores the components as given without normalizing, so callers must pass unit components.
	 */
	public Vector2(double x, double y, double length) {
		this.unitX = x;
		this.unitY = y;
		this.length = length;
	}

	public Vector2(Edge edge) {
		this(edge.end.posX - edge.start.posX, edge.end.posY - edge.start.posY);
	}

	/**
	 * @return angle in radians from the positive x axis, in the range [0, 2π).
	 */
	public double angle() {
		// acos alone covers only [0, π]; below the x axis the angle is mirrored, e.g. unit (0, -1)
		// gives 2π - π/2 = 3π/2.
		return this.unitY >= 0 ? Math.acos(this.unitX) : (Math.PI * 2) - Math.acos(this.unitX);
	}

	public Vector2 perpendicular() {
		// Rotates clockwise by 90°, e.g. (1, 0) becomes (0, -1), keeping the length.
		return new Vector2(this.unitY, -this.unitX, this.length);
	}
}
