/*
 * Shows a step-by-step tip panel over the drawing view. setSteps loads the list and shows the
 * first step. The previous and next buttons move the index and redraw the panel, and the close
 * button hides it and sends EXIT to the drawing view. Each step's touch mode is held as pending
 * and handed to the drawing view, with the panel's height, on the next global layout pass.
 * setSteps must be called before the buttons are used, because showCurrentStep reads the list.
 */
package com.ml.planik.android.activity.plan;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import pl.logic.houseplancreator.R;

public class TipOverlay implements ViewTreeObserver.OnGlobalLayoutListener {

	private final View root;
	private TextView titleView;
	private Button prevButton;
	private DrawView drawView;
	private DrawView.TouchMode pendingAction;
	private List<TipStep> steps;
	private Button nextButton;
	private Button closeButton;
	private int index;

	public TipOverlay(View root, View titleView, View prevButton, View nextButton, View closeButton,
					  final DrawView drawView, final SlidingContainer slidingContainer) {
		this.root = root;
		this.titleView = (TextView) titleView;
		this.prevButton = (Button) prevButton;
		this.nextButton = (Button) nextButton;
		this.closeButton = (Button) closeButton;
		this.drawView = drawView;
		// Captured once at construction, not when close is pressed.
		final boolean slidingContainerVisible = slidingContainer.isShowing();
		this.closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				root.setVisibility(View.GONE);
				drawView.setDragMode(DrawView.TouchMode.EXIT, 0);
				if (slidingContainerVisible) {
					slidingContainer.isActive();
				}
			}
		});
		this.prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index--;
				showCurrentStep();
			}
		});
		this.nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				index++;
				showCurrentStep();
			}
		});
		// The pending action is applied once the overlay has been laid out and its height is known
		final ViewTreeObserver vto = root.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);
	}

	private void showCurrentStep() {
		// The index is clamped only for display: with three steps, an index of 5 shows step 2 and
		// an index of -1 shows step 0.
		int i = index;
		if (i >= steps.size()) {
			i = steps.size() - 1;
		}
		if (i < 0) {
			i = 0;
		}
		TipStep step = steps.get(i);
		switch (step.type) {
		case WELCOME:
			this.prevButton.setVisibility(View.GONE);
			this.nextButton.setText(android.R.string.ok);
			this.closeButton.setText(R.string.tip_nothanks);
			break;
		case STEP:
			this.prevButton.setVisibility(View.VISIBLE);
			this.nextButton.setText(">");
			this.closeButton.setText(R.string.tip_close);
			break;
		default:
			break;
		}
		this.titleView.setText(step.textResId);
		// Whether going back is allowed comes from the step, while going forward is disabled only
		// on the last step.
		this.prevButton.setBackgroundResource(step.enabled ? R.color.tip_button : R.color.tip_button_disabled);
		this.prevButton.setClickable(step.enabled);
		this.nextButton.setBackgroundResource(i < steps.size() - 1 ? R.color.tip_button : R.color.tip_button_disabled);
		this.nextButton.setClickable(i < steps.size() - 1);
		this.pendingAction = step.action;
	}

	public void setSteps(List<TipStep> steps) {
		this.steps = steps;
		this.index = 0;
		this.root.setVisibility(View.VISIBLE);
		showCurrentStep();
	}

	@Override
	public void onGlobalLayout() {
		// Runs on every layout pass, but only the first pass after a step change has an action to
		// apply.
		if (pendingAction == null) {
			return;
		}
		this.drawView.setDragMode(pendingAction, this.root.getHeight());
		pendingAction = null;
	}
}
