/*
 * Drives an on-screen numeric keypad that edits one dimension cell of the current selection. show
 * records the cell index, configures the KeypadController and reveals the view. The keypad
 * callbacks then read and limit that cell's value through the DimensionEditor, and unit changes go
 * to the PlanController. hide stops plan moves only if moves existed when the keypad was shown.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.view.View;

import app.command.PlanController;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Plan;

import pl.logic.houseplancreator.R;

/**
 * A controller for configurable keyboard panel
 */

public class PlanKeyboardController implements KeypadController.KeypadListener {

	private final View keyboardView;
	private final PlanController plan;
	private final KeypadController keyboardPanel;
	private final PropertyPanel.DimensionEditor sizeProvider;
	/**
	 * Captured from plan.hasMoves() in show, so hide stops moves only when show saw them.
	 */
	private boolean notifyOnHide;
	/**
	 * Dimension cell given to show; limit and getValue address the editor through it.
	 */
	private int cellIndex;

	public PlanKeyboardController(Activity activity,
								  PlanController plan,
								  PropertyPanel.DimensionEditor sizeProvider) {
		keyboardView = activity.findViewById(R.id.keyboard);
		keyboardPanel = new KeypadController(activity, keyboardView, this, true);
		this.plan = plan;
		this.sizeProvider = sizeProvider;
		keyboardView.setVisibility(View.GONE);
	}

	/**
	 * Returns whether the keypad was visible. With afterPropertyChange the view is left as it is
	 * and the selection is re-edited instead.
	 */
	public boolean hide(boolean afterPropertyChange) {
		boolean visible;
		visible = keyboardView.getVisibility() == View.VISIBLE;
		if (visible && notifyOnHide) {
			plan.stopMoves();
		}
		if (afterPropertyChange) {
			sizeProvider.editSelection();
		} else {
			keyboardView.setVisibility(View.GONE);
		}
		return visible;
	}

	@Override
	public double limit(double value) {
		// The editor may clamp the value; the returned value is the one it accepted.
		return sizeProvider.setDimensionValue(cellIndex, value, true);
	}

	public void show(int id, Plan.LengthUnit unit, boolean decimal, boolean relative) {
		// The constructor accepts a null editor, but showing the keypad requires one.
		if (sizeProvider == null) {
			throw new IllegalStateException();
		}
		cellIndex = id;
		keyboardPanel.configure(unit, false, decimal, relative);
		keyboardView.setVisibility(View.VISIBLE);
		notifyOnHide = plan.hasMoves();
	}

	@Override
	public void cancel() {
		// The keypad is hidden only when the editor does not start editing the selection again.
		if (!sizeProvider.editSelection()) {
			hide(false);
		}
	}

	@Override
	public void openBluetooth() {
		plan.undoMode(true);
	}

	@Override
	public void applyUnit(Plan.LengthUnit unit, boolean woks) {
		plan.setUnit(unit);
	}

	@Override
	public double getValue(boolean woks) {
		return sizeProvider.getDimensionValue(cellIndex);
	}

	/**
	 * Returns false and ignores the value when the keypad is hidden.
	 */
	public boolean applyValue(double value) {
		boolean shown;
		shown = keyboardView.getVisibility() == View.VISIBLE;
		if (shown) {
			keyboardPanel.setValue(value, RenderDefaults.antialias);
		}
		return shown;
	}
}
