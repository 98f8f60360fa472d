/*
 * Shows a floor plan drawn by a MapRenderer and turns touch, hover, mouse-wheel and zoom-button
 * input into pan, zoom, selection and drag calls on that renderer and its PlanController.
 * bindController must run before configure, drawing or input, because those paths use canvas and
 * controller. Drawing switches between painting the plan directly each frame (QUICK) and copying
 * an offscreen bitmap (CACHE, SCRIBBLE), with a freehand path drawn on top in SCRIBBLE. The pinch
 * listener and onTouchEvent share panX/panY, touchOffsetX/Y and scrollDeltaX/Y. A pinch moves the
 * pan point along with the plan offset, and the world-space drift it causes is added to drag and
 * tap coordinates until the finger lifts.
 */
package com.ml.planik.android.activity.plan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import app.command.ColorTool;
import app.command.NoCommand;
import app.command.OffsetDragCommand;
import app.command.PlanController;
import app.command.Tool;
import app.render.Canvas2;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.drawing.IconCache;
import app.drawing.MapRenderer;
import app.drawing.SymbolCache;
import ui.renderer.AnimatedView;
import app.floorplan.hit.PlanHit;
import app.drawing.RenderStyle.DoubleLineStyle;

import com.ml.planik.android.AndroidGraphics;
import com.ml.planik.android.ImageFiles;
import com.ml.planik.android.picker.swatch.ColorPickerHelper;
import com.ml.planik.view.colorpicker.ColorPickerPopup;
import com.ml.planik.view.colorpicker.HsvColorModel;

import pl.logic.houseplancreator.R;

/**
 * View displaying plan.
 */
public final class DrawView extends View implements Canvas2.Host, ZoomButtonsController.OnZoomListener {
	
	/**
	 * Passed to setDragMode to choose which on-screen handles appear; SELECT_FINGER and
	 * CONTEXT_FINGER match no case there, so the handles stay as they were.
	 */
	public enum TouchMode {
		NONE, MOVE, ZOOM, SELECT_FINGER, CONTEXT_FINGER, SELECT_EDGE, EXIT
	}
	
	/**
	 * QUICK paints the plan in every onDraw; CACHE and SCRIBBLE copy cacheBitmap while it is live,
	 * and SCRIBBLE also strokes scribblePath over it.
	 */
	public enum RenderMode {
		QUICK, CACHE, SCRIBBLE
	}
	
	public String unit = "";
	
	/**
	 * The constructor's context cast to Activity; used for toasts, preferences, the renderer and
	 * colour pickers.
	 */
	public final Activity activity;

    /**
     * Created by bindController; null until then.
     */
    private MapRenderer canvas;
    private PlanController controller;

	/**
	 * Set when a pinch begins and cleared on ACTION_UP or ACTION_CANCEL; while set, taps are
	 * ignored and a press cannot start an overlay command.
	 */
	private boolean gestureActive = false;
	private final Paint paint = new Paint();
	/**
	 * Created lazily in drawPlan; configure resets it to null so the next draw uses the new skin.
	 */
	private AndroidGraphics renderer;
	private RenderMode renderMode = RenderMode.QUICK;
	private String skinName;
	/** Cached image of the plan */
	private Bitmap cacheBitmap;
	public ColorPickerPopup colorPicker;
	private Path scribblePath = new Path();
	private float scribbleWidth;
	/** True iff stylus mode enabled. */
	private boolean stylusMode;
	/**
	 * Handle image; loaded only while at least one handle is active, and recycled when none is.
	 */
	private Bitmap touchCircle;
	/**
	 * Two handles: activeHandles says which are shown, handlePositions holds each centre as a
	 * fraction of view width.
	 */
	private boolean[] activeHandles = new boolean[2];
	private float handlePositions[] = new float[2];
	private int circleOffset;

	/**
	 * System.nanoTime of the last stylus tap that applied a style; ACTION_DOWN skips press
	 * commands for 50 ms after it.
	 */
	private long lastPressTime;

	private Toast toast;

	private ScaleGestureDetector scaleDetector;

	private GestureDetector gestureDetector;

	/**
	 * Rebuilt on every ACTION_DOWN and used as the mode for plain dragging; restored after a pinch
	 * ends.
	 */
	Tool touchPoint;

	private boolean inputEnabled = true;

	private ZoomButtonsController zoomController;

	/**
	 * World-space correction collected by onScaleEnd and added to drag and tap coordinates;
	 * cleared on up, cancel, and when a press starts a command.
	 */
	private double scrollDeltaX;

	private double scrollDeltaY;

	@SuppressLint("NewApi")
	public DrawView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		activity = (Activity) context;

		setFocusable(true);
		scribbleWidth = context.getResources().getDimension(R.dimen.scribble);
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// zoomAt gets both the previous and the current focus, so moving fingers pan while
				// they scale. The pan point is then rebuilt from the new offset plus the finger's
				// offset recorded at ACTION_DOWN, so it stays over the same plan point.
				canvas.zoomAt(detector.getScaleFactor(), focusX, focusY, detector.getFocusX(), detector.getFocusY());
				focusX = detector.getFocusX();
				focusY = detector.getFocusY();

				panX = (float) canvas.strategy.getOffsetX() + touchOffsetX;
				panY = (float) canvas.strategy.getOffsetY() + touchOffsetY;
				setCacheMode(false);
				return true;
			}

			private float focusX, focusY;

			// World position under the pan point when the pinch began.
			private double x, y;

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				Vector3 p = canvas.getProjection().toWorld(panX, panY);
				x = p.originX;
				y = p.originY;
				
				// Unless a command mode is active, the renderer is put in map mode.
				if (!canvas.dataSource.isModeActive()) {
					canvas.setMapMode(true);
				}
				gestureActive = true;
				focusX = detector.getFocusX();
				focusY = detector.getFocusY();
				return super.onScaleBegin(detector);
			}

			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				Vector3 p = canvas.getProjection().toWorld(panX, panY);
				// Difference between the world point under the pan point at the start and at the
				// end. For example, begin at 10 and end at 12 adds -2, so a later drag at world 12
				// is reported as 10.
				scrollDeltaX += x - p.originX;
				scrollDeltaY += y - p.originY;
			}
			
		});
		// Quick scale (double-tap then drag) is turned off where the setter exists, API 19 and up.
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			scaleDetector.setQuickScaleEnabled(false);
		}

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public void onLongPress(MotionEvent e) {
				// A long press acts as a tap only when the controller has no active mode.
				if (!controller.isModeActive()) {
					onSingleTapUp(e);
				}
			}

			/**
			 * Called on single finger tap.
			 */
			@Override
			public boolean onSingleTapUp(final MotionEvent e) {
				// Taps are ignored during a pinch, while the renderer is suppressed, or while its
				// strategy is animating or advancing.
				if (gestureActive || canvas.isSuppressed() || canvas.strategy.isAnimating() || canvas.strategy.isAdvancing()) {
					return false;
				}
				final float x1 = e.getX();
				final float y1 = e.getY();
				if (isStylusEvent(e)) {
					PlanHit hit = canvas.buildOverlay((int)x1, (int)y1, PlanHit.PointerAction.CLICK, null);
					// If selectAt does not take the hit, any open colour picker closes and the
					// style is applied to the hit, which may be null.
					if (!canvas.dataSource.selectAt(hit)) {
						if (colorPicker != null && colorPicker.isShowing()) {
							colorPicker.dismiss();
						}
						controller.applyStyle(hit, false);
						// remember tap time to suppress the following press
						lastPressTime = System.nanoTime();
					}
				}
				return true;
			}

		});
		// set unit for display of symbols
		SymbolCache.setUnit(getResources().getDimensionPixelSize(R.dimen.symbollist_width));

		// Without multitouch the zoom buttons appear on touch instead of the scale detector
		// getting events.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			// on devices without multitouch show zoom buttons
			zoomController = new ZoomButtonsController(this);
			zoomController.setOnZoomListener(this);
			zoomController.getZoomControls();
		}

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	    /**
     * @return true iff MotionEvent is from stylus or mouse, or stylus mode disabled.
     */
	private boolean isStylusEvent(final MotionEvent e) {
		// With stylus mode off, every event counts as a stylus event.
		if (!stylusMode) {
			return true;
		}
		// Only the first pointer's tool type is checked.
		return e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
	}

	/**
	 * Keeps cacheBitmap the size of the view and repaints it when redraw is true or a new bitmap
	 * had to be made. If allocation throws, the error is swallowed, cacheBitmap stays null and
	 * onDraw paints directly.
	 */
	private void updateCache(final boolean redraw) {
        // Before the first layout the size is zero, so nothing is created or invalidated.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
		// Cache may have been invalidated so it has to be rendered
		boolean render = redraw;

		if (cacheBitmap != null) {
			if (cacheBitmap.getWidth() != getWidth() || cacheBitmap.getHeight() != getHeight()) {
				cacheBitmap.recycle();
				cacheBitmap = null;
			}
		}
		if (cacheBitmap == null) {
			try {
				cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				render = true;
			} catch (Throwable e) {
			}

		}
		if (cacheBitmap != null && render) {
			// Clears the old contents to transparent before repainting.
			cacheBitmap.eraseColor(0);
			drawPlan(new Canvas(cacheBitmap));
		}
		invalidate();
	}

	/**
	 * Used both for direct drawing and for filling the cache; one renderer is reused by changing
	 * its target canvas.
	 */
	private void drawPlan(final Canvas canvas) {
		if (renderer == null) {
			renderer = new AndroidGraphics(paint, null, activity, skinName);
		}
		renderer.setCanvas(canvas);
		this.canvas.paint(renderer);
	}

	/**
	 * Finger position minus the plan offset at ACTION_DOWN.
	 */
	private float touchOffsetX;
	private float touchOffsetY;
	/**
	 * Screen point being dragged; moved by each pointer delta and by pinches.
	 */
	private float panX;
	private float panY;
	private float lastX;
	private float lastY;
	/**
	 * Pointer followed by ACTION_MOVE; -1 after up or cancel.
	 */
	private int pointerId;
	/**
	 * Configure view.
	 */
	public void configure(final String stylusKey, final String skin, boolean fitToScreen, boolean animation) {
		canvas.setLabelsEnabled(fitToScreen);

        // stylus
		if ("stylus".equals(stylusKey)) {
			stylusMode = true;
		} else if ("stylus_nohover".equals(stylusKey)) {
			stylusMode = true;
		} else {
			stylusMode = false;
		}
		
		skinName = skin;
		renderer = null;
		
		// Reset loaded icons
        for (Level level : canvas.model) {
            level.refreshItems();
        }
		
		// update icon size
		IconCache.cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stylusMode ? 20 : 32,
				getResources().getDisplayMetrics());
		
		// True only when animation is true and stylus mode is off.
		AnimatedView.animationsDisabled = animation && !stylusMode;
		
		canvas.zoomToFit(IconCache.cellSize / 2);
	}

	/**
	 * Sets drag mode according to touched handles.
	 * 
	 * @param mode
	 *            the mode
	 * @param circleOffsetY
	 *            the circle offset y
	 */
	public void setDragMode(final TouchMode mode, final int circleOffsetY) {
		// Stores the vertical offset used when drawing and hit-testing handles. SELECT_EDGE and
		// MOVE show one centred handle, ZOOM shows two at 36% and 64% of the width, and EXIT
		// clears the style and then falls through into NONE, which hides both.
		circleOffset = circleOffsetY;
		canvas.clearHighlight();
		switch (mode) {
			case SELECT_EDGE:
				controller.applyStyle(null, false);
				activeHandles[0] = true;
				activeHandles[1] = false;
				handlePositions[0] = 0.5f;
				canvas.setZoom(circleOffsetY);
				break;
			case ZOOM:
				controller.checkRoom();
				controller.applyStyle(null, false);
				activeHandles[0] = activeHandles[1] = true;
				handlePositions[0] = 0.36f;
				handlePositions[1] = 0.64f;
				break;
			case MOVE:
				controller.checkRoom();
				controller.applyStyle(null, false);
				activeHandles[0] = true;
				activeHandles[1] = false;
				handlePositions[0] = 0.5f;
				break;
			case EXIT:
				controller.applyStyle(null, false);
            case NONE:
                activeHandles[0] = activeHandles[1] = false;
                break;
        }

		// The circle bitmap is decoded once while any handle is shown, and freed when none is.
		if (activeHandles[0] || activeHandles[1]) {
			if (touchCircle == null) {
				int w = (int) getResources().getDimension(R.dimen.circle);
				touchCircle = ImageFiles.decodeSampledBitmap(getResources(), R.drawable.circle, w, w);
			}
		} else if (touchCircle != null) {
			touchCircle.recycle();
			touchCircle = null;
		}
		canvas.invalidate(true);
	}
	
	@Override
	public void setCacheMode(final boolean enabled) {
		if (renderMode == RenderMode.SCRIBBLE) {
			scribblePath.reset();
		}
		if (enabled) {
			renderMode = RenderMode.CACHE;
			updateCache(true);
		} else {
			renderMode = RenderMode.QUICK;
			invalidate();
		}
	}

	@Override
	public void showToast(final int message, boolean longToast, final String... args) {
		// Cancelling the previous toast stops messages from queuing; args, if any, are formatted
		// into the string resource.
		if (toast != null) {
			toast.cancel();
		}
		if (args != null && args.length > 0) {
			toast = Toast.makeText(activity, activity.getResources().getString(message, (Object[])args), longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} else {
			toast = Toast.makeText(activity, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	@Override
	public void startScribble() {
		// Enters SCRIBBLE on top of the existing cache; the plan is repainted only if the bitmap
		// is missing or resized.
		renderMode = RenderMode.SCRIBBLE;
		updateCache(false);
	}
	
	@Override
	public boolean isRendering() {
		return renderMode != RenderMode.QUICK;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (zoomController != null) {
			// dismiss zoom controls
			zoomController.setVisible(false);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The cache is used only outside QUICK and while the bitmap exists and is not recycled.
		if (renderMode != RenderMode.QUICK && cacheBitmap != null && !cacheBitmap.isRecycled()) {
			canvas.drawBitmap(cacheBitmap, 0, 0, paint);
		} else {
			drawPlan(canvas);
		}
		if (renderMode == RenderMode.SCRIBBLE) {
			// The shared paint is reset to a black stroke each time, because drawPlan may have
			// changed it.
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(scribbleWidth);
			canvas.drawPath(scribblePath, paint);
		}
        if (touchCircle != null) {
            // The vertical centre moves by half circleOffset. For example, height 800, offset 100
            // and circle 60 give a top of 400+50-30=420, and at position 0.36 with width 1000 the
            // left is 360-30=330.
            int circleTop = getHeight() / 2 + circleOffset / 2 - touchCircle.getHeight() / 2;
            for (int i = 0, c = activeHandles.length; i < c; i++) {
                if (activeHandles[i]) {
                    canvas.drawBitmap(touchCircle, (float) getWidth() * handlePositions[i] - touchCircle.getWidth()
                            / 2, circleTop, paint);
                }
            }
        }
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_SCROLL: {
					float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

					// Wheel steps are clamped to ±3 and used as a factor of 1+scroll/10, so zoom
					// stays within 0.7–1.3, for example 1.1 for one step, centred on the cursor.
					if (scroll > 3) scroll = 3;
					if (scroll < -3) scroll = -3;
					canvas.zoomAt(1f + scroll / 10, event.getX(), event.getY(), event.getX(), event.getY());
					setCacheMode(true);

					return true;
				}
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onHoverEvent(final MotionEvent event) {
		if (canvas.dataSource.isModeActive()) {
			// mode active so touch will not cause overlay to update
			return true;
		}
		// Events at x<1 and y<1 clear the hover.
		if (event.getX() < 1 && event.getY() < 1) {
			canvas.setHover(null);
			return true;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_HOVER_ENTER:
		case MotionEvent.ACTION_HOVER_MOVE:
			// Enter and move hit-test with the MOVE action and hover the hit owner, or nothing;
			// hover exit is not handled.
			PlanHit hit = canvas.buildOverlay((int)event.getX(), (int)event.getY(), PlanHit.PointerAction.MOVE, null);
			canvas.setHover(hit != null ? hit.owner : null);
			break;

		}
		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Repaints the cache at the new size.
		setCacheMode(true);
	};

	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(final MotionEvent event) {
		if (!inputEnabled) {
			return false;
		}

		if (zoomController != null) {
			zoomController.setVisible(true);
		} else {
			try {
				// Exceptions from the scale detector are swallowed.
				scaleDetector.onTouchEvent(event);
			} catch (Exception e) {
			}
		}
		gestureDetector.onTouchEvent(event);


		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {

				getParent().requestDisallowInterceptTouchEvent(true);

				final float x = event.getX();
				final float y = event.getY();

				// find touched handle
				releaseHandlesAt(x, y);

				touchPoint = new OffsetDragCommand((int) x - (int) canvas.strategy.getOffsetX(),
						(int) y - (int) canvas.strategy.getOffsetY());
				panX = lastX = x;
				panY = lastY = y;
				touchOffsetX = (float) (x - canvas.strategy.getOffsetX());
				touchOffsetY = (float) (y - canvas.strategy.getOffsetY());
				boolean modeActive = canvas.dataSource.isModeActive();
				boolean doObjectSelection = !modeActive;

				// A press starts the first overlay command when the event counts as stylus,
				// drawing is active and the current mode is absent or not repeatable. It is
				// skipped within 50 ms of a stylus tap: for example 30,000,000 ns is 30 ms, so it
				// is skipped.
				if (isStylusEvent(event) && canvas.drawingActive && (canvas.dataSource.getMode() == null || !canvas.dataSource.getMode().isRepeatable())) {
					double nanos = System.nanoTime() - lastPressTime;
					if (nanos / 1000000 > 50) {
						PlanHit overlay = canvas.buildOverlay((int)x, (int)y, PlanHit.PointerAction.PRESS, canvas.getLayer());
						if (overlay != null && !gestureActive && overlay.commands.length > 0 && overlay.commands[0] != null) {
							// start user selected operation on plan, demanding immediate moving
							canvas.dataSource.setMode(overlay.commands[0]);
							scrollDeltaX = scrollDeltaY = 0;
							doObjectSelection = false;
						}
					}
				}
				
				// modeActive was read before the press block. An already active mode gets a
				// release and then a drag at the touch point, except mid-pinch.
				if (modeActive && canvas.getProjection() != null && !scaleDetector.isInProgress()) {
					Vector3 p = canvas.getProjection().toWorld(event.getX(), event.getY());
					canvas.dataSource.release(p.originX, p.originY, (int)event.getX(), (int)event.getY());

					p = canvas.getProjection().toWorld(event.getX(), event.getY());
					canvas.dataSource.drag(p.originX, p.originY, (int)event.getX(), (int)event.getY());
				}

				if (doObjectSelection) {
					// set defined mode for next operation
					canvas.dataSource.setMode(touchPoint);
				}
				// The first pointer is followed for moves.
				pointerId = event.getPointerId(0);

				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {

				// find touched handle
				releaseHandlesAt(event.getX(event.getActionIndex()),event.getY(event.getActionIndex()));
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pointerId = -1;
				Vector3 p;
				// Without a projection the tap goes to the origin; otherwise the world point is
				// corrected by the pinch drift.
				if (canvas.getProjection() == null) {
					p = new Vector3(0, 0);
				} else {
					p = canvas.getProjection().toWorldScratch(event.getX(), event.getY());
				}
				canvas.dataSource.tap(p.originX + scrollDeltaX, p.originY + scrollDeltaY);
				scrollDeltaX = scrollDeltaY = 0;
				gestureActive = false;
				break;

			case MotionEvent.ACTION_MOVE: {
				final int pointerIndex = event.findPointerIndex(pointerId);

				// Moves with no followed pointer are ignored.
				if (pointerIndex < 0) {
					return true;
				}

				final float x = event.getX(pointerIndex);
				final float y = event.getY(pointerIndex);


				// During a pinch only lastX and lastY advance.
				if (!scaleDetector.isInProgress()) {
					final float dx = x - lastX;
					final float dy = y - lastY;
					panX += dx;
					panY += dy;
					// One finger drags the active mode at the pan point shifted by the strategy's
					// wobble. More than one finger shifts the plan offset and switches to quick
					// drawing.
					if (event.getPointerCount() == 1) {
						if (canvas.getProjection() != null) {
							Vector3 v = canvas.getProjection().toWorldScratch(panX, panY + canvas.strategy.getWobble());
							canvas.dataSource.drag(v.originX + scrollDeltaX, v.originY + scrollDeltaY, (int)panX, (int)(panY + canvas.strategy.getWobble()));
						}
					} else {
						canvas.strategy.setOffset(canvas.strategy.getOffsetX() + dx, canvas.strategy.getOffsetY() + dy);
						setCacheMode(false);
					}
				}
				lastX = x;
				lastY = y;
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// When the followed pointer lifts, the other of the first two pointers takes over,
				// and last is reset so the next move does not jump.
				final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = event.getPointerId(pointerIndex);
				if (pointerId == this.pointerId) {
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					lastX = event.getX(newPointerIndex);
					lastY = event.getY(newPointerIndex);
					this.pointerId = event.getPointerId(newPointerIndex);
				}
				// After a pinch, lifting a finger brings back touchPoint as the mode unless a mode
				// is active.
				if (gestureActive && !canvas.dataSource.isModeActive()) {
					// back to move mode
					canvas.dataSource.setMode(touchPoint);
				}
				break;
			}

		case MotionEvent.ACTION_OUTSIDE:
			break;
		}
		
		// The exact-equality check leaves out pointer-indexed actions; the first point starts the
		// path and every later one adds a line.
		if (renderMode == RenderMode.SCRIBBLE && !scaleDetector.isInProgress() && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {
			if (scribblePath.isEmpty()) {
				scribblePath.moveTo(event.getX(), event.getY());
			}
			scribblePath.lineTo(event.getX(), event.getY());
		}
		return true;
	}

	/**
	 * Stub.
	 */
	@Override
	public void onVisibilityChanged(boolean zoomVisible) {
	}

	@Override
	public void onZoom(boolean zoomIn) {
		// Each button step scales by 1.2 or 0.8, with -1 passed for every focus coordinate.
		canvas.zoomAt(zoomIn ? 1.2f : 0.8f, -1, -1, -1, -1);
		canvas.invalidate(true);
	}

    /**
     * Saved as a float in the default preferences; commit writes synchronously.
     */
    public void setCaptureScale(double captureScale) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("captureScale", (float) captureScale);
        edit.commit();
    }

    public double getCaptureScale() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to 150 when no value was saved.
        return prefs.getFloat("captureScale", 150);
    }

	/**
	 * Turns off each active handle whose circle contains the point, comparing squared distances. A
	 * 60 px circle gives r2=900, so a point 20 px right and 20 px below the centre (800) releases
	 * it. It does not redraw.
	 */
	private void releaseHandlesAt(float x, float y) {
		if (touchCircle == null) {
			return;
		}

		// find touched handle
		int yCenter = getHeight() / 2 + circleOffset / 2;
		int r2 = touchCircle.getWidth() / 2;
		r2 *= r2;
		for (int i = 0; i < activeHandles.length; i++) {
			if (activeHandles[i]) {
				float dx = x - handlePositions[i] * (float) getWidth();
				float dy = y - yCenter;
				// release handle
				if (dx * dx + dy * dy < r2) {
					activeHandles[i] = false;
				}
			}

		}
	}

	/**
	 * When false, onTouchEvent returns false for every event.
	 */
	public void setInputEnabled(boolean inputEnabled) {
		this.inputEnabled = inputEnabled;
	}

    public void setUnit(Plan.LengthUnit unit) {
    }

    /**
     * Must run before configure, drawing or input: it builds the renderer on the plan's default
     * level with the controller as data source and marks it dirty.
     */
    public void bindController(PlanController controller, Plan plan) {
        this.controller = controller;
        this.canvas = new MapRenderer(this, plan, new DoubleLineStyle());
        this.canvas.setSession(plan.findDefaultLevel(), false);
        this.canvas.setDataSource(controller);
        this.canvas.markDirty();
    }

    @Override
    public MapRenderer getCanvas() {
        return canvas;
    }

    @Override
    public void onSelectionChanged(Editable2 items, boolean dragMode) {

    }

    @Override
    public void showColorPicker(boolean show, int[] palette, int anchorId, PlanController controller) {
        if (palette != null) {
            ColorPickerHelper.show(activity, palette, anchorId, controller);
        } else if (show) {
            if (colorPicker == null) {
                colorPicker = new ColorPickerPopup(activity, this, new HsvColorModel.SelectionListener() {
                    @Override
                    public void onColorSelected(int color) {
                        controller.onValueChanged(color);
                    }

                    @Override
                    public void onDismissed() {
                        // On dismiss, an active ColorTool mode is replaced by a command that only
                        // invalidates the renderer.
                        if (controller.getMode() instanceof ColorTool) {
                            controller.setMode(new NoCommand() {
                                @Override
                                public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer canvas, PlanHit[] overlayItems) {
                                    canvas.invalidate(true);
                                    return true;
                                }
                            });
                        }
                    }
                });
            }
            colorPicker.show4(anchorId, 85, 0);
        } else {
            if (colorPicker != null && colorPicker.isShowing()) {
                colorPicker.dismiss();
            }
        }
    }

}
