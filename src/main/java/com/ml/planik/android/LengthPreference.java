/*
 * Shows a length value in a preference row and edits it in a dialog built around a
 * KeypadController, keeping the result as a persisted float. The preference is the keypad's
 * listener: limit stores each value the keypad produces, and applyUnit switches the unit used for
 * display. When the dialog is dismissed with the positive button, the keypad first receives "ok",
 * then an optional FieldValue model may adjust or reject the value. Summary text, the row icon and
 * keypad options come from a LengthFormatter, set directly or taken from the model's describe(). A
 * LengthChangeListener hears about unit changes made by the user, gets the keypad when the dialog
 * is bound, and gets null when the dialog closes.
 */
package com.ml.planik.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.document.model.FieldValue;
import app.floorplan.edge.Plan.LengthUnit;

import com.ml.planik.android.activity.plan.KeypadController;

import pl.logic.houseplancreator.R;

/**
 * Preference for a length value.
 */
public class LengthPreference extends DialogPreference implements KeypadController.KeypadListener {

	private KeypadController editorPanel;
	private Context context;
	private LengthUnit units;
	private double value;
	private boolean fractionalDisplay;
	private int dialogResult;
	private FieldValue lengthModel;
	private LengthChangeListener changeListener;
	private LengthFormatter formatter;
	/**
	 * Stays -1 until onSetInitialValue supplies a default; getSummary falls back to it when
	 * nothing is persisted.
	 */
	private double defaultValue = -1;
	/**
	 * Read from a raw XML attribute named "allowZero"; only the exact text "true" turns it on.
	 */
	private boolean allowZero = false;

	public interface LengthChangeListener {

		/**
		 * Called after units on keypad change.
		 *
		 * @param unit
		 *            New unit
		 */
		void onUnitsChanged(LengthUnit unit, LengthPreference preference);

		/**
		 * Called when the keypad is bound to the dialog and when the dialog closes.
		 * 
		 * @param editor
		 *            The bound editor, null when the dialog closes.
		 */
		void onPlanViewChanged(KeypadController editor);
	}

	public interface LengthFormatter {
		/**
		 * Format summary for current value.
		 * 
		 * @param value
		 *            Current value
		 * @param unit
		 *            Selected units
		 * @param context
		 *            Context
		 * @return Formatted summary
		 */
		String format(double value, LengthUnit unit, Context context);

		/**
		 * Show icon for current value
		 * 
		 * @param value
		 *            Current value
		 * @return True if icon should be shown, false if hidden
		 */
		boolean showIcon(double value);

		/**
		 * Convert value before edit
		 * 
		 * @param value
		 *            Current value
		 * @return Converted value
		 */
		double convert(double value);

		/**
		 * Action on icon click.
		 * 
		 * @param owner
		 *            Preference
		 * @return True if condition has been changed and summary has to be updated.
		 */
		boolean onIconClick(LengthPreference owner);

		int getWidgetLayout();
		
		boolean hasFraction();

		boolean isOptionEnabled();

		int getIcon();
	}

	public LengthPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	public LengthPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs);
	}

	public LengthPreference(Context context) {
		super(context, null);
		initFromAttributes(context, null);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LengthPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initFromAttributes(context, attrs);
	}

	/**
	 * Units come from the shared preference "units" and default to the CM code. Attributes are
	 * matched by plain name, whatever their namespace: allowZero="true" sets the flag, while
	 * "True" or "1" leave it false.
	 */
	private void initFromAttributes(Context context, AttributeSet attrs) {
		this.units = LengthUnit.fromCode(PreferenceManager.getDefaultSharedPreferences(context).getString("units",
				LengthUnit.CM.code));
		this.context = context;
        allowZero = false;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                final String name = attrs.getAttributeName(i);
                final String value = attrs.getAttributeValue(i);
                if ("allowZero".equals(name)) {
                    allowZero = "true".equals(value);
                }
            }
        }
	}

	/**
	 * Stores v narrowed to float precision but returns v unchanged, so the keypad keeps the full
	 * double while the stored value matches what persistFloat will later write.
	 */
	@Override
	public double limit(double v) {
		this.value = (float)v;
		return v;
	}

	@Override
	public void cancel() {
		// nothing to do
	}

	@Override
	public void openBluetooth() {
		// nothing to do
	}

	/**
	 * notifyChanged redraws the summary in the new unit. The listener is told only when the user
	 * made the change, not when the unit is set from code.
	 */
	@Override
	public void applyUnit(LengthUnit unit, boolean fromUser) {
		this.units = unit;
		notifyChanged();
		if (changeListener != null && fromUser) {
			changeListener.onUnitsChanged(units, this);
		}
	}

	/**
	 * With display true the stored value passes through formatter.convert before the keypad shows
	 * it; otherwise it is returned as stored.
	 */
	@Override
	public double getValue(boolean display) {
		return display && formatter != null ? formatter.convert(value) : value;
	}

	/**
	 * When persistent, the value is reloaded from storage on every call, so a value typed in the
	 * keypad but not confirmed is replaced here. With no formatter, fractionalDisplay picks the
	 * precise format over the plain one.
	 */
	@Override
	public CharSequence getSummary() {
		if (isPersistent()) {
			value = getPersistedFloat((float) defaultValue);
		}
		return formatter == null ? (fractionalDisplay ? units.formatPreciseWithUnit(value, true)
				: units.formatLengthWithUnit(value, true)) : formatter.format(value, units, context);
	}

	/**
	 * The widget layout is replaced only when the formatter gives a non-zero id, so a null
	 * formatter or a layout of 0 keeps whatever widget layout was already set.
	 */
	public void setFormatter(LengthFormatter formatter) {
		this.formatter = formatter;
		int widgetLayout = formatter != null ? formatter.getWidgetLayout() : 0;
		if (widgetLayout != 0) {
			setWidgetLayoutResource(widgetLayout);
		}
	}

	/**
	 * Set listener for unit changes.
	 */
	public void setChangeListener(LengthChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Passed to the keypad when it is configured, and used by getSummary to pick the precise
	 * format when no formatter is set.
	 */
	public void setFractionalDisplay(boolean imperial) {
		this.fractionalDisplay = imperial;
	}

	/**
	 * Set length model; its description becomes the formatter.
	 * 
	 * @param model
	 *            Model to set
	 */
	public void setLengthModel(FieldValue model) {
		// The model's describe() result must implement LengthFormatter, or the cast throws
		// ClassCastException; a null model clears the formatter.
		this.lengthModel = model;
		setFormatter(model != null ? (LengthFormatter) model.describe() : null);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

        // Reset on every bind so that a dismiss with no button click (back key, touch outside)
        // counts as a cancel in onDismiss.
        this.dialogResult = DialogInterface.BUTTON_NEGATIVE;

		// A new keypad is made on every bind. Zero is allowed when the allowZero attribute is set
		// or when the formatter reports hasFraction.
		editorPanel = new KeypadController(context, view, this, false);
		editorPanel.configure(units, fractionalDisplay, allowZero || (formatter != null && formatter.hasFraction()),
				formatter != null && formatter.isOptionEnabled());

		if (changeListener != null) {
			changeListener.onPlanViewChanged(editorPanel);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The icon is handled only when the formatter supplies a widget layout, and that layout
		// must contain iconPreferenceImage. A click that returns true triggers notifyChanged,
		// which rebinds the row and checks showIcon again.
		if (formatter != null && formatter.getWidgetLayout() != 0) {
			final ImageView icon = (ImageView) view.findViewById(R.id.iconPreferenceImage);
			if (formatter.showIcon(value)) {
				icon.setImageResource(formatter.getIcon());
				icon.setVisibility(View.VISIBLE);
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (formatter.onIconClick(LengthPreference.this)) {
							notifyChanged();
						}
					}
				});
			} else {
				icon.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Records which button was pressed before the platform handles the click, because
		// onDismiss decides from this field.
		this.dialogResult = which;
		super.onClick(dialog, which);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Narrowed to float to match the float storage used by getSummary and
			// onSetInitialValue.
			persistFloat((float) value);
			notifyChanged();
		}
		if (changeListener != null) {
			// Null tells the listener that the keypad is no longer bound.
			changeListener.onPlanViewChanged(null);
		}
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
		// On a positive close, "ok" is sent to the keypad first so its pending input reaches value
		// through limit before the model sees it.
		if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
            editorPanel.onKey("ok");
            if (lengthModel != null) {
                // The model may change the value; its result replaces value and must be a Double,
                // or the cast fails.
                FieldValue.ApplyResult ar = lengthModel.apply(value);
                value = (Double) ar.value;
                // Returning before super.onDismiss skips the platform's dialog-closed handling, so
                // onDialogClosed does not run, nothing is persisted and the listener is not told
                // here.
                if (!ar.changed) {
                    return;
                }
            }
        }
        super.onDismiss(dialog);
        if (changeListener != null) {
            changeListener.onPlanViewChanged(null);
        }
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// -1 is used when the XML default cannot be read as a float.
		return a.getFloat(index, -1);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A default is recorded only when nothing is restored; a restored value is read later by
		// getSummary.
		if (!restorePersistedValue) {
			this.defaultValue = ((Float) defaultValue).floatValue();
		}
	}

	/**
	 * Default length format.
	 */
	public static class PlainLengthFormat implements LengthFormatter {

		@Override
		public String format(double value, LengthUnit units, Context context) {
			return units.formatLengthWithUnit(value, true);
		}

		@Override
		public boolean showIcon(double value) {
			return false;
		}

		@Override
		public double convert(double value) {
			return value;
		}

		@Override
		public boolean onIconClick(LengthPreference owner) {
			return false;
		}

		@Override
		public int getWidgetLayout() {
			return 0;
		}

		@Override
		public boolean hasFraction() {
			return false;
		}

		@Override
		public boolean isOptionEnabled() {
			return false;
		}

		@Override
		public int getIcon() {
			return 0;
		}
	}
}
