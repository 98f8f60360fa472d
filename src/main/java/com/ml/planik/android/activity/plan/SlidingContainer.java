/*
 * Slides its single child view sideways by a pixel offset, where 0 shows the content and
 * contentWidth - 1 is the hidden position. An animation runs through a WeakHandler that posts
 * message 1000 every 16 ms; each step adds velocity to animPosition and moves the child. When a
 * step reaches either end, setHidden stops the loop, saves the state in the default
 * SharedPreferences and shows the toggle button only while hidden. start() slides the content in,
 * isActive() slides it out after 200 ms, and touches are swallowed while a slide runs. setListener
 * must run before setHidden or setVisible, which both use the toggle button.
 */
package com.ml.planik.android.activity.plan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.command.PlanController;

import java.lang.ref.WeakReference;

/**
 * Sliding view container with simple animation.
 */
public final class SlidingContainer extends ViewGroup implements PlanController.MoveHandler {

	/** Slide animation speed in dp per animation step. */
	private static final int SPEED = 8;
	/**
	 * Screen density, used to turn SPEED into pixels per step.
	 */
	private float density;

	private ImageView toggleButton;
	/** Position of the content inner pane. */
	private int offset;
	/** Width of the content. */
	private int contentWidth = -1;
	/** Flag indicating an animation is running. */
	private boolean animating = false;
	/** Flag indicating whether the content is hidden. */
	private boolean hidden = false;
	/** Current animation value. */
	private float animPosition;
	/** Current animation velocity. */
	private float velocity;
	/** Sign gives the direction of the next slide animation. */
	private int swipeDirection;

	/**
	 * The handler holds the container only weakly, so a queued step message does not keep the view
	 * reachable.
	 */
	private Handler handler = new WeakHandler(this);
	private Context context;

	public SlidingContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingContainer(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.density = getResources().getDisplayMetrics().density;
		this.context = context;
		// Restores the state saved by setHidden, so the pane reopens as it was left.
		this.hidden = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("symbolListHidden", false);
	}

	private void setHidden(boolean b) {
		// Clearing the flag makes stepAnimation stop posting after the current step.
		animating = false;
		this.hidden = b;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("symbolListHidden", b);
		ed.apply();
		toggleButton.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private void stepAnimation() {
		animPosition += velocity;

		// The cast truncates toward zero; a negative velocity slides toward 0 (shown), a positive
		// one toward contentWidth - 1 (hidden).
		int offs = (int) animPosition;
		if (velocity < 0) {
			if (offs <= 0) {
				setHidden(false);
				offs = 0;
			}
		} else {
			if (offs >= contentWidth - 1) {
				setHidden(true);
				offs = contentWidth - 1;
			}
		}
		// offsetLeftAndRight moves relative to the current place, so only the change since the
		// last offset is applied.
		int delta = offs - offset;
		offset = offs;
		getChildAt(0).offsetLeftAndRight(delta);
		getChildAt(0).invalidate();
		if (!animating) {
			return;
		}
		// A 16 ms delay gives roughly 60 steps per second.
		handler.sendEmptyMessageDelayed(1000, 16);
	}

	@Override
	public void start() {
		if (isAnimating() && velocity > 0) // show on hide animation
		{
			// Turns a running hide into a show that snaps on the next step: position 0 plus
			// velocity -1 gives -1, which clamps to 0 and marks the pane shown.
			animPosition = 0;
			velocity = -1;
			return;
		}
		if (!hidden) {
			return;
		}
		swipeDirection = -1;
		startAnimation(0);
	}

	@Override
	public boolean isActive() {
		if (isAnimating() && velocity < 0) // hide on show animation
		{
			// Mirror case: contentWidth - 1 plus velocity 1 passes the end, so the next step snaps
			// to hidden.
			animPosition = contentWidth - 1;
			velocity = 1;
			return true;
		}
		if (hidden) {
			return false;
		}
		swipeDirection = 1;
		startAnimation(200);
		return true;
	}

	public void startAnimation(int delay) {
		// Does nothing while running, so velocity is not reset mid-slide; otherwise it starts from
		// the current offset, continuing a partial drag.
		if (isAnimating()) {
			return;
		}
		// Example: density 2 gives 16 px per step; with a content width of 480, a hide from 0
		// reaches 480 and clamps to 479 on step 30.
		velocity = SPEED * (swipeDirection > 0 ? 1 : -1) * density;
		animPosition = offset;
		animating = true;
		handler.sendEmptyMessageDelayed(1000, delay);
	}

	public boolean isAnimating() {
		return animating;
	}

	public boolean isOpen() {
		// Also true at the fully hidden position.
		return offset > 0;
	}

	public boolean isShowing() {
		return !hidden;
	}

	public boolean isContentVisible() {
		return getChildAt(0).getVisibility() == VISIBLE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes touches away from the child during a slide; onTouchEvent then consumes them.
		return animating;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		View child = getChildAt(0);

		child.layout(0 + offset, 0, right - left + offset, bottom - top);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(getChildAt(0), widthMeasureSpec, heightMeasureSpec);

		int wid = getChildAt(0).getMeasuredWidth();

		// Only the first measure (contentWidth still -1) places a hidden or invisible pane at its
		// hidden offset; later measures keep the current offset.
		if (contentWidth == -1 && (hidden || !isContentVisible())) {
			offset = wid - 1;
		}
		this.contentWidth = wid;

		int hit = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(wid, hit);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		if (isAnimating()) {
			return true;
		}
		return false;
	}

	public void setListener(final ImageView button) {
		toggleButton = button;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks act only while hidden: the button is removed and the slide in begins.
				if (hidden) {
					button.setVisibility(View.GONE);
					start();
				}
			}
		});
		button.setVisibility(hidden ? View.VISIBLE : View.GONE);
	}

	public void setOffset(int deltaX) {
		// stop at minimal x
		if (offset + deltaX < 0) {
			deltaX = -offset;
		}
		offset += deltaX;
		getChildAt(0).offsetLeftAndRight(deltaX);
		invalidate();
		// The sign of the last drag step chooses the direction startAnimation slides in
		// afterwards.
		swipeDirection = deltaX;
	}

	public void setVisible(boolean visible) {
		if (visible && !hidden) {
			// The new offset takes effect at the next layout.
			offset = 0;
		}
		getChildAt(0).setVisibility(visible ? VISIBLE : GONE);
		toggleButton.setVisibility(visible && hidden ? VISIBLE : GONE);
	}

	private static class WeakHandler extends Handler {
		private WeakReference<SlidingContainer> containerRef;

		public WeakHandler(SlidingContainer container) {
			containerRef = new WeakReference<SlidingContainer>(container);
		}

		@Override
		public void handleMessage(Message msg) {
			SlidingContainer container = containerRef.get();
			if (container == null) {
				return;
			}
			// Only message 1000 drives an animation step.
			if (msg.what == 1000) {
				container.stepAnimation();
			}
		}
	}
}
