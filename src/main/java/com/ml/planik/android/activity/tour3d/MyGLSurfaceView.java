/*
 * An OpenGL ES 2 surface view that turns touch, mouse and scroll input into camera moves for a 3D
 * scene drawn by a SceneRenderer. setUpRenderer must run before any input arrives, because it
 * builds the TouchController and renderer that every event handler uses. It restores the camera
 * pose and visible keys from a saved Bundle when one was stored, else from the launch Intent. Each
 * touch event first updates the two-finger twist, then feeds the tap detector, then routes moves:
 * multi-pointer or right-button drags go to onFling with a pinch factor, single-pointer drags to
 * onDrag; the pointer centre and spread are then kept for the next event to diff against.
 */
package com.ml.planik.android.activity.tour3d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.core.Geometry;
import app.render.mesh.GlContext;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.colors.fills.ColorPicker;

import pl.logic.houseplancreator.R;

public class MyGLSurfaceView extends GLSurfaceView {

    /**
     * Float.MAX_VALUE marks that no earlier two-finger angle exists, so the first twist sample
     * yields a zero delta.
     */
    private float previousAngle = Float.MAX_VALUE;
    /**
     * Index 0 and 1 hold the mean x and y of the active pointers, index 2 their mean spread around
     * that centre.
     */
    protected final float[] previousTouch = new float[3];
    protected final float[] currentTouch = new float[3];
    /**
     * Finger distance, in pixels, at which twisting reaches full strength.
     */
    private final int rotationThreshold;
    private GestureDetector gestureDetector;
    private SceneRenderer renderer;
    /**
     * Latest twist angle change, scaled by finger distance, passed to onFling.
     */
    private float rotationDelta;
    /**
     * Number of single-pointer moves still to ignore after a zoom or multi-finger drag, so a
     * leftover finger does not jerk the camera.
     */
    private int settleFrames;
    private TouchController controller;

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(new EglConfigChooser());
        rotationThreshold = context.getResources().getDimensionPixelSize(R.dimen.rotation_threshold);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap is consumed only when the renderer picks something under it.
                return renderer.pickAt(e.getX(), e.getY()) != null;
            }
        });
    }

    /**
     * Writes the centroid and spread of the pointers into result, leaving out the pointer being
     * lifted. Returns false with zeros when no pointer remains or the sums are invalid. Example:
     * pointers at (0,0) and (6,8) give centre (3,4), mean offsets dx 3 and dy 4, spread 5.
     */
    private static boolean measurePointers(MotionEvent event, float[] result) {
        result[2] = result[1] = result[0] = 0.0f;
        int pointersCount = event.getPointerCount();
        if (pointersCount == 0) {
            return false;
        }
        int skipped = -1;
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            skipped = event.getActionIndex();
        }
        // Without this the averages would divide by a pointer that was skipped in the sums.
        pointersCount -= skipped >= 0 ? 1 : 0;
        if (pointersCount == 0) {
            return false;
        }
        for (int i = 0; i < event.getPointerCount(); ++i) {
            if (i == skipped) continue;
            result[0] += event.getX(i);
            result[1] += event.getY(i);
        }
        // Checked before dividing so an invalid coordinate never reaches the caller as a centre.
        if (!Geometry.isValid(result[0]) || !Geometry.isValid(result[1])) {
            result[1] = 0.0f;
            result[0] = 0.0f;
            return false;
        }
        result[0] /= pointersCount;
        result[1] /= pointersCount;
        float dx = 0.0f;
        float dy = 0.0f;
        for (int i = 0; i < event.getPointerCount(); ++i) {
            if (i == skipped) continue;
            dx += Math.abs(event.getX(i) - result[0]);
            dy += Math.abs(event.getY(i) - result[1]);
        }
        dx /= pointersCount;
        dy /= pointersCount;
        result[2] = (float) Math.sqrt((double) (dx * dx + dy * dy));
        return true;
    }

    /**
     * Exact equality: true only when the secondary button is the sole button pressed.
     */
    private boolean isRightButtonDown(MotionEvent event) {
        return event.getButtonState() == MotionEvent.BUTTON_SECONDARY;
    }

    private void updateTwist(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE &&
            event.getPointerCount() == 2) {
            float dy = event.getY(0) - event.getY(1);
            float dx = event.getX(0) - event.getX(1);
            double dist = Math.sqrt(dx * dx + dy * dy);
            // Maps finger distance to 0..1: half the threshold or less gives 0, the full threshold
            // or more gives 1, linear between; 0.75 of the threshold gives 0.5. Close fingers
            // therefore rotate little or not at all.
            double twistFactor = (dist / rotationThreshold - 0.5) * 2;
            if (twistFactor < 0) {
                twistFactor = 0;
            }
            if (twistFactor > 1) {
                twistFactor = 1;
            }
            float angle = (float) Math.atan2(dy, dx);
            rotationDelta = (float) twistFactor * (previousAngle < Float.MAX_VALUE
                ? (float) Geometry.angleDelta(angle, previousAngle) : 0);
            previousAngle = angle;
        } else {
            rotationDelta = 0;
            previousAngle = Float.MAX_VALUE;
        }
    }

    private void scrollZoom(final float value) {
        controller.zoom(value);
        settleFrames = 5;
    }

    /**
     * Offsets are divided by the view size and scaled by 10, so a drag across the full width gives
     * 10; a zero size before layout returns early to avoid dividing by zero.
     */
    private void dragCamera(final float dx, final float dy, final float factor) {
        int width = getWidth();
        if (width == 0) {
            return;
        }
        int height = getHeight();
        if (height == 0) {
            return;
        }
        controller.onFling(dx / width * 10f, dy / height * 10f, factor, rotationDelta);
        settleFrames = 5;
    }

    GlContext setUpRenderer(final Plan plan, Intent launchIntent, Bundle savedInstanceState,
                            GlContext.Listener settings, SceneRenderer.RenderListener listener, ColorPicker colorPicker) {
        CameraModel cameraModel;
        // The stored flag is set only by saveState, telling a restored state apart from a fresh
        // launch.
        boolean stored = savedInstanceState != null && savedInstanceState.getBoolean("stored", false);
        if (stored) {
            final float x = savedInstanceState.getFloat("x");
            final float y = savedInstanceState.getFloat("y");
            final float z = savedInstanceState.getFloat("z");
            final float pitch = savedInstanceState.getFloat("pitch");
            final float yaw = savedInstanceState.getFloat("yaw");
            cameraModel = new CameraModel(x, y, z, pitch, yaw);
        } else {
            // The float array, when present, is the one written by saveToIntent; a null array is
            // passed on when there is no intent or no extra.
            float[] parameters = launchIntent == null ? null : launchIntent.getFloatArrayExtra("camera");
            Level l = plan.getSelectedLevel();
            cameraModel = new CameraModel(parameters, l);
        }
        controller = new TouchController(cameraModel, this, colorPicker);

        // Visible keys come from the same source as the camera pose.
        String visible = stored
            ? savedInstanceState.getString("visible") : (launchIntent == null ? null : launchIntent.getStringExtra("visible"));
        renderer = new SceneRenderer(
            plan, controller, settings, listener, colorPicker, visible);

        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(renderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        return renderer.getScene();
    }

    void saveToIntent(Intent intent) {
        final CameraModel camera = controller.camera;
        // Order posX, posY, posZ, pitch, yaw must match what CameraModel reads from the camera
        // extra.
        intent.putExtra("camera", new float[]{camera.posX, camera.posY, camera.posZ, camera.pitch, camera.yaw});
        intent.putExtra("visible", renderer.getScene().enabledKeys());
    }

    void saveState(Bundle state) {
        final CameraModel camera = controller.camera;
        state.putFloat("x", camera.posX);
        state.putFloat("y", camera.posY);
        state.putFloat("z", camera.posZ);
        state.putFloat("pitch", camera.pitch);
        state.putFloat("yaw", camera.yaw);
        state.putString("visible", renderer.getScene().enabledKeys());
        // Makes the next setUpRenderer take this Bundle rather than the launch Intent.
        state.putBoolean("stored", true);
    }

    boolean applyPose(Level level) {
        boolean success = controller.camera.initFromWorld(level);
        // Redraws only when the camera could be placed from the level.
        if (success) {
            requestRender();
        }
        return success;
    }

    void saveImage(boolean toClipboard, Uri file) {
        renderer.requestSnapshot(toClipboard, file);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class sources such as a mouse turn the vertical scroll axis into zoom;
        // other generic events fall through.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                scrollZoom(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        renderer.stopAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Runs first so rotationDelta is current when dragCamera reads it below.
        updateTwist(event);

        this.gestureDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture halts any running camera animation and resyncs before picking a
                // direction from the press point.
                controller.stopAnimation();
                controller.syncCamera();
                controller.updateDirection(renderer, event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
                // The pointer count includes the one being lifted, so this runs when the last
                // finger leaves.
                if (event.getPointerCount() < 2) {
                    controller.updateAnimating();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Two pointers here means one is lifting and one stays, so the controller restarts
                // from a single-finger state.
                if (event.getPointerCount() == 2) {
                    controller.reset();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // No valid pointers: skip this move, though previousTouch is still refreshed at
                // the end.
                if (!measurePointers(event, currentTouch)) {
                    break;
                }
                if (event.getPointerCount() > 1 || isRightButtonDown(event)) {
                    if (!Geometry.isValid(currentTouch[2]) || !Geometry.isValid(previousTouch[2])) {
                        controller.logDebug("onM: " + currentTouch[2]  + ", " + previousTouch[2]);
                    }
                    dragCamera(currentTouch[0] - previousTouch[0], currentTouch[1] - previousTouch[1]
                        , Geometry.isZero(previousTouch[2]) ? 1 : currentTouch[2] / previousTouch[2]);
                } else {
                    // Swallows a few single-finger moves right after zooming or a multi-finger
                    // drag.
                    if (settleFrames > 0) {
                        --settleFrames;
                        break;
                    }
                    // Dividing both axes by the larger dimension keeps drag speed equal
                    // horizontally and vertically.
                    int size = Math.max(getWidth(), getHeight());
                    float dx = (currentTouch[0] - previousTouch[0]) / size;
                    float dy = (currentTouch[1] - previousTouch[1]) / size;
                    if (!Geometry.isValid(dx) || !Geometry.isValid(dy)) {
                        controller.logDebug("onT: " + currentTouch[0]  + ", " + currentTouch[1] + ", "
                            + previousTouch[0]  + ", " + previousTouch[1] + ", " + size);
                    }
                    if (size > 0) {
                        controller.onDrag(dx, dy, currentTouch[0], currentTouch[1]);
                    }
                }
                break;
        }
        // Always recorded, and on a pointer lift it leaves out the lifting finger, so the next
        // move diffs against the remaining pointers and the centre does not jump.
        measurePointers(event, previousTouch);
        return true;
    }

}
