/*
 * Declares what a placeable plan item offers to editing code: selection, lock and visibility
 * state, position, offsets, size, rotation, area, its owning edit manager and invalidation.
 */
package app.floorplan.edge;

import app.core.EditManager;

public interface Node {

	void select();

	boolean isLocked();

	Vector3 resolve(Vector3 point, boolean clone);

	void applyOffset(double offsetX, Vector3 offset);

	double getScale();

	boolean isSizeLocked();

	Vector2 getBounds();

	double getRotation();

	double getArea();

	double getThickness();

	EditManager getOwner();

	boolean isVisible();

	double getHeight();

	double getDepth();

	double getWidth();

	void invalidate();

	Vector3 copyPosition();

}
