/*
 * A mutable point with x, y and z coordinates, a weight, an optional list of edge segments and
 * child point sources. Fields are public and are changed in place by the translate, add and set
 * methods; the setters return this so calls can be chained.
 */
package app.floorplan.edge;

import app.drawing.EdgeSegment;
import java.util.List;

public final class Vector3 implements PointSource {
	public double originX;
	public double originY;
	public double originZ;
	public double weight;
	public List<EdgeSegment> pathList;
	public PointSource[] children;

	/**
	 * z defaults to 0.
	 */
	public Vector3(double x, double y) {
		this(x, y, 0);
	}

	public Vector3(double x, double y, double z) {
		this.originX = x;
		this.originY = y;
		this.originZ = z;
	}

	/**
	 * The children array is stored as passed, not copied.
	 */
	public Vector3(double x, double y, double z, double w, PointSource... children) {
		this.originX = x;
		this.originY = y;
		this.originZ = z;
		this.weight = w;
		this.children = children;
	}

	/**
	 * Only x and y move; z is left unchanged.
	 */
	public void translate(double dx, double dy) {
		this.originX += dx;
		this.originY += dy;
	}

	@Override
	public double getX() {
		return originX;
	}

	@Override
	public double getY() {
		return originY;
	}

	/**
	 * Moves along the vector's unit components. A unit of (1,0) with scale 3 adds 3 to x.
	 */
	public void addScaled(Vector2 v, double scale) {
		this.originX += v.unitX * scale;
		this.originY += v.unitY * scale;
	}

	public Vector3 setXY(double x, double y) {
		this.originX = x;
		this.originY = y;
		return this;
	}

	public Vector3 setXYZ(double x, double y, double z) {
		this.originX = x;
		this.originY = y;
		this.originZ = z;
		return this;
	}

	public Vector3 setChildren(PointSource... children) {
		this.children = children;
		return this;
	}
}
