/*
 * Shows symbol items in a list inside a SlidingContainer and routes one touch stream three ways.
 * After a down event, movement is classified as list scroll, a horizontal slide of the container,
 * or a leftward drag of the touched symbol onto the plan. A drag that leaves the list's left edge
 * calls the symbol's onPress and hides the list content. Later events then go to
 * PlanController.drag, and the release goes to tap. Taps seen before any classification go through
 * a GestureDetector to the symbol's onTap. attach must be called before touches arrive, because
 * onTouchEvent uses the container.
 */
package com.ml.planik.android.activity.plan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.command.PlanController;
import app.floorplan.edge.Vector3;
import app.symbol.category.PlanItem;

import pl.logic.houseplancreator.R;

public final class SymbolListView extends ListView implements AbsListView.RecyclerListener {

	private enum DragMode {
		SCROLL, // list scroll
		DRAG, // direct dragging symbols across draw area
		HIDE, // sliding list out of view direction
	}

	private float density;
	private PlanController planController;
	/**
	 * Y at which a gesture was classified, or -1; once set, later events are pinned to it so the
	 * list does not scroll vertically.
	 */
	private float hideStartY;
	private SlidingContainer slidingContainer;
	private boolean tracking = false;
	private DragMode dragMode;
	private float downY;
	private float downX;
	private final GestureDetector gestureDetector;
	private final Context context;
	/**
	 * Item tagged on the row that last reported a touch.
	 */
	private PlanItem currentSymbol;
	/**
	 * Reused buffer for screen positions.
	 */
	private final int location[] = new int[2];
	private int dragX, dragY;
	private double planX, planY;
	private OnTouchListener symbolTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			currentSymbol = (PlanItem) v.getTag();
			// Returning false lets the list still receive the touch.
			return false;
		}
	};
	private CategorySpinnerController.CategoryChangeListener scrollCallback = new CategorySpinnerController.CategoryChangeListener() {

		@Override
		public void onCategoryChanged() {
			setSelection(0);
		}
	};

	public SymbolListView(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public SymbolListView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.density = getResources().getDisplayMetrics().density;
		setRecyclerListener(this);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (currentSymbol == null) {
					return false;
				}

				// When the preference named after the symbol is false, only its label is shown and
				// onTap is not called.
				if (currentSymbol.name != null
						&& !PreferenceManager.getDefaultSharedPreferences(SymbolListView.this.context).getBoolean(currentSymbol.name, true)) {
					Toast.makeText(SymbolListView.this.context, currentSymbol.labelResId, Toast.LENGTH_LONG).show();
				} else if (!currentSymbol.onTap(planController)) {
					Toast.makeText(context, R.string.symbol_category_help_drag, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
	}

	/**
	 * Converts the event into canvas-holder pixels and then into plan coordinates. Example: canvas
	 * at screen (0,100), list at (600,150), event at (20,30) gives dragX 620 and dragY 80.
	 */
	private void updatePlanPosition(MotionEvent event) {
		if (planController == null) {
			return;
		}
		((View) planController.getCanvasHolder()).getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		this.getLocationOnScreen(location);
		dragX = location[0] - x + (int) event.getX();
		dragY = location[1] - y + (int) event.getY();

		Vector3 point = planController.getCanvasHolder().getCanvas().getProjection().toWorld(dragX, dragY);
		planX = point.originX;
		planY = point.originY;
	}

	public void attach(PlanController planController, SlidingContainer slidingContainer, CategorySpinnerController ctrl) {
		this.planController = planController;
		this.slidingContainer = slidingContainer;
		setAdapter(ctrl.createSymbolAdapter(symbolTouchListener, scrollCallback, slidingContainer));
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		((ImageView) view.findViewById(R.id.symbol_row_icon)).setImageBitmap(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (slidingContainer.isAnimating()) {
			return true;
		}

		// True once a symbol drag has hidden the list content; the events then go to the plan
		// instead of the list.
		boolean editMode = !slidingContainer.isContentVisible() && planController != null && planController.getCanvasHolder() instanceof View;
		int action = (event.getActionMasked() & MotionEvent.ACTION_MASK);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			dragMode = null;
			tracking = true;
			updatePlanPosition(event);
			downX = event.getX();
			downY = event.getY();
			// -1 turns off Y pinning for the new gesture.
			hideStartY = -1;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (editMode) {
				updatePlanPosition(event);
				// The release places the item at its final plan position and brings the list
				// content back.
				planController.tap(planX, planY);
				slidingContainer.setVisible(true);
				return true;
			} else if (dragMode == DragMode.HIDE) {
				// Finishes the slide in the direction of the last setOffset step.
				slidingContainer.startAnimation(0);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (editMode) {
				updatePlanPosition(event);
				planController.drag(planX, planY, dragX, dragY);
				return true;
			} else if (tracking) {
				if (dragMode == null) {
					// determine drag
					if (slidingContainer.isOpen()) {
						dragMode = DragMode.HIDE;
						hideStartY = event.getY();
					} else {
						float dx = (event.getX() - downX) * density;
						float dy = (event.getY() - downY) * density;
						// Example: width 300 gives dead 50; density 2 and a move of (30,5) give dx
						// 60 and dy 10, and 3700 exceeds 2500. Horizontal wins and 60 is more than
						// 50, so the mode is HIDE. A move such as dx 40, dy 39 passes the radius
						// but neither x test, so the mode stays unset and is checked again.
						int dead = getWidth() / 6;
						if (dx * dx + dy * dy > dead * dead) {
							// which is stronger
							if (Math.abs(dy) > Math.abs(dx)) {
								dragMode = DragMode.SCROLL;
							} else {
								if (dx > dead) {
									dragMode = DragMode.HIDE;
									hideStartY = event.getY();
									// Resetting the down point starts the slide offset at 0.
									downX = event.getX();
									downY = event.getY();
								} else if (dx < -dead) {
									dragMode = DragMode.DRAG;
									hideStartY = event.getY();
								}
							}
						}
					}
				}
				if (dragMode == DragMode.HIDE) {
					slidingContainer.setOffset((int) (event.getX() - downX));
				}
				// The drag acts only once the finger crosses the list's left edge.
				if (dragMode == DragMode.DRAG && currentSymbol != null && event.getX() < 0) {
					if (currentSymbol.name != null
							&& !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(currentSymbol.name, true)) {
						// Stops handling the rest of this gesture.
						tracking = false;
						Toast.makeText(context, currentSymbol.labelResId, Toast.LENGTH_LONG).show();
					}
					if (tracking) {
						// On success the list content is hidden, so the next event takes the edit
						// path.
						if (!currentSymbol.onPress(planController, planX, planY)) {
							currentSymbol = null;
							Toast.makeText(context, R.string.symbol_category_help_click, Toast.LENGTH_SHORT).show();
						} else {
							updatePlanPosition(event);
							slidingContainer.setVisible(false);
						}
					}
				}
			}
			break;
		}

		// Only unclassified gestures reach the detector, so a drag never counts as a tap.
		if (dragMode == null) {
			gestureDetector.onTouchEvent(event);
		}
		// scroll
		if (hideStartY != -1) {
			// reset to hide start Y
			event.setLocation(event.getX(), hideStartY);
		}
		// The list performs its normal scrolling with the possibly pinned event.
		return super.onTouchEvent(event);
	}

}
