/*
 * Turns drag, fling and zoom gestures into camera motion with inertia. Each of five channels
 * (translation x, y, z at 0 to 2, and rotation at 3 and 4) has a velocity and a last-touch time,
 * where 0 means idle. smoothAxis low-pass filters gesture input and estimates velocity.
 * computeView, called once per frame, decays the velocities, moves the camera and builds the view
 * matrix. Animation switches the view to continuous rendering while a channel moves and back to
 * on-demand once all stop. setScene must run before zoom, onFling, computeView or syncCamera,
 * which use the scene.
 */
package com.ml.planik.android.activity.tour3d;

import android.opengl.GLSurfaceView;

import app.colors.fills.ColorPicker;
import app.render.mesh.GlContext;
import app.render.AppServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controls camera based on user interaction
 */
final class TouchController {

	final CameraModel camera;
	private final GLSurfaceView view;
	private final ColorPicker controls;
	/**
	 * Sign applied to drag rotation when unlocked, either 1 or -1, set by updateDirection.
	 */
	private float sensitivity = 1f;
	private boolean animating = false;

	/**
	 * x,y and z are acceleration/velocity and angle_x anx angle_z are rotations
	 *
	 */
	private final float[] velocity = new float[5];
	/**
	 * Time in milliseconds of each channel's last update; 0 marks the channel as stopped.
	 */
	private final long[] lastTouchTime = new long[5];

	/** Smoothed 3d dimensions. */
	private final float[] offsetSum = new float[5], smoothedOffset = new float[5];
	private GlContext scene;
	private final List<String> debugLog = new ArrayList<>();

	TouchController(CameraModel model, GLSurfaceView view, ColorPicker controls) {
		this.camera = model;
		this.view = view;
		this.controls = controls;
	}

	/** @return change in translation between the last scene and the next one */
	private float decay(int n, long t) {
		float diff;
		long start = lastTouchTime[n];
		if(start == 0) {
			diff = 0;
		} else {
			float seconds = (t - start) / 1000f;
			if(Float.isNaN(seconds)
					|| Float.isNaN(velocity[n])) {
				logDebug("getDiff " + t + " " + lastTouchTime[n] + " ; " + n + "  " + velocity[n] + "  " + seconds);
			}
			float decay = 2f;
			velocity[n] -= velocity[n] * decay * seconds;
			lastTouchTime[n] = isAtRest(n) ? 0 : t;
			diff = velocity[n] * seconds;
		}
		return diff;
	}

	private boolean isAtRest(int n) {
		// Translation channels stop below 0.2 and rotation channels below 0.015.
		return Math.abs(velocity[n]) < ((n < 3) ? 0.2 : 0.015);
	}

	/**
	 * Moves the smoothed value the fraction alpha toward the accumulated input and returns that
	 * step. Velocity per second is the step over the time since the last call, or 0 with no
	 * earlier time. It is capped at maxVelocity times the step, as if the gap were at least
	 * 1000/maxVelocity ms: step 0.02 over 5 ms gives 4, capped to 2.
	 */
	private float smoothAxis(float addition, float alpha, int i, float maxVelocity, long t) {
		offsetSum[i] += addition;
		float sum = offsetSum[i];

		float delta = (sum - smoothedOffset[i]) * alpha;
		smoothedOffset[i] += delta;
		if(t <= 0
			|| Float.isNaN(addition)
			|| Float.isNaN(delta)
			|| Float.isNaN(velocity[i]) || Float.isNaN(alpha)) {
			logDebug("lowpass " + t + " " + lastTouchTime[i] + " ; " + i + "  " + addition + "  " + delta + "  " + offsetSum[i] + "  " + smoothedOffset[i] + "  " + alpha);
		}

		velocity[i] = lastTouchTime[i] > 0 && lastTouchTime[i] < t ? (delta / (t - lastTouchTime[i]) * 1000f) : 0f;
		float maxv = maxVelocity * delta;
		if(velocity[i] > 0 && velocity[i] > maxv) {
			velocity[i] = maxv;
		} else if(velocity[i] < 0 && velocity[i] < maxv) {
			velocity[i] = maxv;
		}
		lastTouchTime[i] = t;
		return delta;
	}

	synchronized void onDrag(float dx, float dy, float x, float y) {
		// mouse
		if (controls.dragTo(x, y)) {
			return;
		}

		// While locked, the drag is used unscaled and unflipped.
		if(!camera.isLocked()) {
			// scale
			dx *= -sensitivity;
			dy *= -sensitivity;
		}

		stopAnimation();

		// A drag rotates only, so any translation inertia is cancelled.
		velocity[2] = 0;
		velocity[1] = 0;
		velocity[0] = 0;

		long t = System.currentTimeMillis();
		float delta_x = smoothAxis(dx, 0.4f, 3, 100, t);
		float delta_y = smoothAxis(dy, 0.4f, 4, 100, t);
		camera.rotate(delta_x, delta_y);
		view.requestRender();
	}

	synchronized void zoom(float dz) {
		// Keeps the log argument at 0.05 or above. dz 10 gives about 17.3, and -9.5 gives about
		// -74.9.
		if (dz < -9.5) {
			dz = (float) -9.5;
		}
		float proximity = 1f;
		float amount = (float) Math.log(dz / 10 + 1) * 25;
		// Inside the scene the step is cut to 40%.
		if (scene.containsPoint(camera.posX, camera.posY, camera.posZ)) {
			// compensate for proximity
			proximity = 0.4f;
		}
		if(Float.isNaN(amount)) {
			logDebug("Add zoom " + amount + " " + dz);
		}
		velocity[2] += amount * proximity;
		lastTouchTime[2] = System.currentTimeMillis();
		// Starts inertia only when it is not already running; otherwise the next frame picks up
		// the added velocity.
		if (!animating) {
			updateAnimating();
			view.requestRender();
		}
	}

	public void logDebug(String msg) {
		if(debugLog.size() > 10) {
			return;
		}
		debugLog.add(msg);
	}

	/**
	 * Returns its own messages, and the camera's only when it has none.
	 */
	String getDebugText() {
		if(debugLog.isEmpty()) {
			return camera.getDebugText();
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

	synchronized void onFling(float dx, float dy, float velocity_scale, float rotation) {
		stopAnimation();
		// The scale is clamped to 0.5 to 1.5, then mapped by log times 4 to about -2.77 to 1.62,
		// with 1 mapped to 0.
		if (velocity_scale > 1.5) {
			velocity_scale = (float) 1.5;
		}
		velocity_scale = (float) Math.log(velocity_scale < 0.5 ? 0.5 : velocity_scale) * 4;

		// compensate for proximity
		float scale = 1f;
		if (scene.containsPoint(camera.posX, camera.posY, camera.posZ)) {
			scale *= 0.4f;
		}

		long t = System.currentTimeMillis();
		dx = smoothAxis(dx * scale, 0.4f, 0, 100, t);
		dy = smoothAxis(dy * scale, 0.4f, 1, 100, t);

		velocity_scale = smoothAxis(velocity_scale * scale, 0.4f, 2, 100, t);
		// Rotation is doubled and smoothed more heavily with alpha 0.2 and a cap of 20.
		rotation = smoothAxis(rotation * 2, 0.2f, 3, 20, t);

		// Stops pitch inertia, since a fling only turns by yaw.
		lastTouchTime[4] = 0;
		camera.move(dx, dy, velocity_scale, rotation);
		// Forces the pivot to be recomputed from the new position.
		camera.setCenter(scene.bounds(), true);
		view.requestRender();
	}

	synchronized void computeView(float[] mView) {
		camera.setCenter(scene.bounds(), false);

		// Finds any channel still active; when none is, inertia ends.
		int t = velocity.length - 1;
		for (; t >= 0; t--) {
			if(lastTouchTime[t] > 0) {
				break;
			}
		}
		if(t < 0) {
			// no longer moving
			stopAnimation();
		}
		if(animating) {
			float dx,dy,dz, rx,ry;

			long time = System.currentTimeMillis();
			dx = decay(0, time);
			dy = decay(1, time);
			dz = decay(2, time);
			rx = decay(3, time);
			ry = decay(4, time);

			camera.move(dx, dy, dz, 0);
			camera.rotate(rx, ry);
		}

		camera.applyLookAt(mView);
	}

	/**
	 * Reset smoothing state
	 */
	synchronized void reset() {
		Arrays.fill(offsetSum, 0);
		Arrays.fill(smoothedOffset, 0);
		syncCamera();
	}

	void requestRender() {
		view.requestRender();
	}

	public void setScene(GlContext scene) {
		this.scene = scene;
	}

	/**
	 * Clearing the times makes decay return 0 until new input arrives.
	 */
	synchronized void stopAnimation() {
		if (animating) {
			animating = false;
			view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			Arrays.fill(lastTouchTime, 0);
		}
	}

	synchronized void updateAnimating() {
		// A pending picker commit takes precedence and leaves animation unchanged.
		if(controls.commit()) {
			return;
		}

		long time = System.currentTimeMillis();
		for (int i = lastTouchTime.length - 1; i >= 0; i--) {
			// A channel starts inertia if it was touched within 200 ms and still moves; idle
			// channels with time 0 never pass.
			if (time - lastTouchTime[i] < 200 && !isAtRest(i)) {
				animating = true;
				view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				return;
			}
		}
		animating = false;
		Arrays.fill(lastTouchTime, 0);
	}

	/**
	 * Call after the camera position has changed, to update its collision state
	 */
	synchronized void syncCamera() {
		camera.checkCollision(scene);
	}

	synchronized void updateDirection(AppServices.PointTransform tr, float x, float y) {
		// Below 0.25 rad of pitch the drag is never flipped. Otherwise it flips depending on
		// whether y is above element 1 of the array tr.toHsv returns for the center.
		if(camera.pitch < 0.25) {
			// close to horizontal
			sensitivity = 1;
		} else {
			sensitivity = y > tr.toHsv(camera.center[0], camera.center[1], camera.center[2])[1] ? 1 : -1;
		}
	}

}
