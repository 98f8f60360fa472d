/*
 * Holds a camera position with pitch and yaw, derives its right, up and forward axes from the two
 * angles, and builds a look-at view matrix from them. Gestures either orbit the position around
 * `center` (rotate) or translate it along the camera axes (move); `center` is set by setCenter
 * from the view ray and the scene bounds. While locked, rotate only turns the camera in place and
 * move adds no orbit. rotate and move use the axes from the last updateAxes call, which
 * applyLookAt refreshes every frame.
 */
package com.ml.planik.android.activity.tour3d;

import android.opengl.Matrix;

import app.drawing.BoundingBox;
import app.render.mesh.GlContext;
import app.render.mesh.RenderOptions;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera model for 3d rendering, based on position and 2 angles
 */
final class CameraModel {
	/**
	 * Position in render coordinates, y up
	 */
	float posX, posY, posZ;
	/**
	 * Pitch toward horizon (radians).
	 */
	float pitch;
	/**
	 * Yaw around vertical (radians).
	 */
	float yaw;

	// cache
	private boolean blocked;
	/**
	 * Bounds center from the last setCenter call, so the orbit pivot is not recomputed while the
	 * bounds stay the same.
	 */
	private final float[] lastCenter = new float[3];
	/**
	 * Orbit pivot in render coordinates, read by rotate, orbitYaw and
	 * TouchController.updateDirection.
	 */
	final float[] center = new float[3];

	// computed (out variables)
	private final float[] rotatedOffset = new float[3];
	/**
	 * Pitch rotation axis, rewritten by updateAxes, which both constructors call.
	 */
	private final float[] right = new float[]{1f, 0f, 0f};
	private final float[] up = new float[3];
	/**
	 * View direction, used as the look-at target offset and as the ray in setCenter.
	 */
	float[] forward = new float[3];

	private final List<String> debugLog = new ArrayList<>();

	CameraModel(float x, float y, float z, float pitch, float yaw) {
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.pitch = pitch;
		this.yaw = yaw;
		updateAxes();
	}

	/**
	 * values holds x, y, z, pitch, yaw in that order; with null it uses the level bounds, and if
	 * those are empty all five stay zero.
	 */
	CameraModel(final float[] values, final Level level) {
		// default position from world bounds
		if(values != null) {
			posX = values[0];
			posY = values[1];
			posZ = values[2];
			pitch = values[3];
			yaw = values[4];
		} else {
			initFromWorld(level);
		}
		updateAxes();
	}

	/**
	 * Keeps at most 11 messages, since it adds whenever the size is 10 or less.
	 */
	private void logDebug(String msg) {
		if(debugLog.size() > 10) {
			return;
		}
		debugLog.add(msg);
	}

	/**
	 * Rotates the offset (dx, dy, dz) about the unit vector `right` with the axis-angle rotation
	 * matrix and writes it to rotatedOffset; the angle is in radians.
	 */
	private void rotateAroundAxis(float dx, float dy, float dz, float deg)
	{
		float angle = deg;
		float c = (float)Math.cos(angle);
		float s = (float)Math.sin(angle);

		rotatedOffset[0] = (right[0]*right[0]*(1f - c) + c         ) * dx + (right[0]*right[1]*(1f - c) - right[2]*s) * dy + (right[0]*right[2]*(1f - c) + right[1]*s) * dz;
		rotatedOffset[1] = (right[1]*right[0]*(1f - c) + right[2]*s) * dx + (right[1]*right[1]*(1f - c) + c         ) * dy + (right[1]*right[2]*(1f - c) - right[0]*s) * dz;
		rotatedOffset[2] = (right[2]*right[0]*(1f - c) - right[1]*s) * dx + (right[2]*right[1]*(1f - c) + right[0]*s) * dy + (right[2]*right[2]*(1f - c) + c         ) * dz;
	}

	/**
	 * Rotates (x, y, z) about the x axis by pitch, then about the vertical axis by yaw. For
	 * forward (0,0,1) with yaw PI and pitch PI/5 this gives about (0, -0.588, -0.809), looking
	 * down toward -z.
	 */
	private static void setRotatedVector(float[] vector, float x, float y, float z, float sinPitch, float cosPitch, float sinYaw, float cosYaw) {
		vector[0] = (float) (x * cosYaw + (double) (y * sinPitch + z * cosPitch) * sinYaw);
		vector[1] = (float) (y * cosPitch - z * sinPitch);
		vector[2] = (float) ((double) (y * sinPitch + z * cosPitch) * cosYaw - x * sinYaw);
	}

	/**
	 * Change posX and poxZ when the yaw changes.
	 */
	private void orbitYaw(float dYaw)
	{
		float angle = dYaw;
		float c = (float)Math.sin(angle);
		float s = (float)Math.cos(angle);

		float x = (posX - center[0]) * s - (posZ - center[2]) * c;
		float z = (posX - center[0]) * c + (posZ - center[2]) * s;
		posX = x + center[0];
		posZ = z + center[2];
	}

	private void updateAxes() {
		// derive new right and forward axes
		float sinPitch = (float) Math.sin(pitch);
		float cosPitch = (float) Math.cos(pitch);
		float sinYaw = (float) Math.sin(yaw);
		float cosYaw = (float) Math.cos(yaw);
		setRotatedVector(right, 1f, 0f, 0f, sinPitch, cosPitch, sinYaw, cosYaw);
		setRotatedVector(up, 0f, 1f, 0f, sinPitch, cosPitch, sinYaw, cosYaw);
		setRotatedVector(forward, 0f, 0f, 1f, sinPitch, cosPitch, sinYaw, cosYaw);
	}

	/** User interaction to rotate the world. Changes the current position to orbit around the center. */
	void rotate(float dx, float dy) {
		float previousYaw = yaw;
		float previousPitch = pitch;
		// One full unit of drag turns the camera by PI radians.
		yaw += Math.PI * dx;
		pitch -= Math.PI * dy;
		// limit pitch to 0.9 * PI/2
		if (pitch > 1.4137167f) {
			pitch = 1.4137167f;
		}
		if (pitch < -1.4137167f) {
			pitch = -1.4137167f;
		}

		// When locked, the angles still change, so the camera turns in place.
		if (isLocked()) {
			return; // don't move if camera is locked
		}

		// rotate around the center
		rotateAroundAxis(posX - center[0], posY - center[1], posZ - center[2], pitch - previousPitch);
		// The pitch orbit is dropped and the pitch reverted if it would bring the camera down to
		// 0.1 or below, while the yaw orbit below still runs.
		if (rotatedOffset[1] + center[1] > 0.1) {
			posX = rotatedOffset[0] + center[0];
			posY = rotatedOffset[1] + center[1];
			posZ = rotatedOffset[2] + center[2];
		} else {
			// reset pitch
			pitch = previousPitch;
		}

		orbitYaw(previousYaw - yaw);
	}

	/**
	 * Compute view matrix
	 *
	 * @param mView update view matrix
	 */
	void applyLookAt(float[] mView) {
		updateAxes();
		// The target is one forward unit ahead and the up hint is world y.
		Matrix.setLookAtM(mView, 0, posX, posY, posZ, posX + forward[0], posY + forward[1], posZ + forward[2], 0f, 1.0f, 0.0f);
	}

	String getDebugText() {
		if(debugLog.isEmpty()) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (String s : debugLog) {
			if(b.length() > 0) {
				b.append("\n");
			}
			b.append(s);
		}
		return b.toString();
	}

	public boolean isLocked() {
		// A nonzero count overrides collision: 1 locks, any other nonzero value unlocks; zero
		// falls back to the flag set by checkCollision.
		int n = RenderOptions.count;
		if(n != 0) {
			return n == 1;
		}
		return blocked;
	}

	void move(float x, float y, float z, float dYaw) {
		// Translation is in camera space, using the axes from the last updateAxes call.
		posX += x * right[0] + y * up[0] + z * forward[0];
		posY += x * right[1] + y * up[1] + z * forward[1];
		posZ += x * right[2] + y * up[2] + z * forward[2];
		yaw += dYaw;
		if (!isLocked()
				&& dYaw != 0) {
			// Orbits opposite to the yaw change, so the camera circles the center while it turns.
			orbitYaw(-dYaw);
		}

		// height limit
		if (posY < 0.1) {
			posY = 0.1f;
		}
	}

	/**
	 * Level bounds are in centimetres and are scaled by 0.01. The camera goes 500 cm above the top
	 * of the level and 500 cm past the far y edge of the bounds, looking back along -z and down by
	 * PI/5. Returns false, with nothing changed, when the bounds are empty.
	 */
	boolean initFromWorld(Level l) {
		BoundingBox b = l.getRoomBounds();
		if(b == null) {
			b = l.getLevelArea(false, false, false, Plan.LengthUnit.CM);
		}
		if (b.isEmpty()) {
			return false;
		}
		posX = (float) b.getCenterX() * 0.01f;
		posY = (float) (l.getElevation() + l.getHeight() + 500.0) * 0.01f;
		posZ = (float) (b.getCenterY() + b.getHeight()/2.0 + 500.0) * 0.01f;
		// set angles
		yaw = (float) Math.PI;
		pitch = (float) (Math.PI / 5);
		updateAxes();
		return true;
	}

	/** Set center point: the point on the view ray at the height of the bounds center, clamped to the bounds. */
	void setCenter(float[] bounds, boolean isNewBounds) {
		if(Float.isNaN(bounds[0])
			|| Float.isNaN(bounds[1])
			|| Float.isNaN(bounds[2])
			|| Float.isNaN(bounds[3])
			|| Float.isNaN(bounds[4])
			|| Float.isNaN(bounds[5])) {
			logDebug("setCenter " + isNewBounds + "   " + bounds[0] + " , " + bounds[1] + " , " + bounds[2] + " , " + bounds[3] + " , " + bounds[4] + " , " + bounds[5]);
		}
		float cx = (bounds[0] + bounds[1])/ 2f;
		float cy = (bounds[2] + bounds[3])/ 2f;
		float cz = (bounds[4] + bounds[5])/ 2f;
		// Skips the work when the bounds are not new and their center has not moved.
		if(!isNewBounds && cx == lastCenter[0] && cy == lastCenter[1] && cz == lastCenter[2]) {
			return;
		}
		lastCenter[0] = cx;
		lastCenter[1] = cy;
		lastCenter[2] = cz;

		// point on the view ray at the height of the center
		float dist = (cy - posY) / forward[1];
		if(Float.isNaN(dist)) {
			logDebug("setCenter #2 " + dist + "  " + cy + " " + posY + " " + forward[1]);
		}
		center[0] = posX + dist * forward[0];
		center[1] = posY + dist * forward[1];
		center[2] = posZ + dist * forward[2];
		// Each axis is clamped to the bounds, so the pivot never lies outside the scene box.
		if(center[0] < bounds[0]) {
			center[0] = bounds[0];
		}
		if(center[0] > bounds[1]) {
			center[0] = bounds[1];
		}
		if(center[1] < bounds[2]) {
			center[1] = bounds[2];
		}
		if(center[1] > bounds[3]) {
			center[1] = bounds[3];
		}
		if(center[2] < bounds[4]) {
			center[2] = bounds[4];
		}
		if(center[2] > bounds[5]) {
			center[2] = bounds[5];
		}
	}

	void checkCollision(final GlContext scene) {
		// The result is read by isLocked when RenderOptions.count is zero.
		blocked = scene.intersects(posX, posY, posZ);
	}
}
