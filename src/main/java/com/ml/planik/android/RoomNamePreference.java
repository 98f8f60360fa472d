/*
 * Edits a room name as a persisted string in a dialog whose text field suggests names from
 * room_names. Buttons built from RenameLabel.LABELS insert measure placeholders at the cursor
 * through LabelFormatter. bindNameInput and the soft-keyboard helpers are static so other dialogs
 * in the package can reuse them. With no stored name, the summary and the field fall back to the
 * AREA label.
 */
package com.ml.planik.android;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import app.measure.label.LabelFormatter;
import app.measure.label.RenameLabel;
import app.render.Actions;

import com.ml.planik.android.activity.plan.FlowLayout;
import com.ml.planik.android.activity.plan.ScrollViewMaxHeight;

import pl.logic.houseplancreator.R;

/**
 * Preference that shows room name dialog.
 */
public class RoomNamePreference extends DialogPreference {

	private Context context;
	private AutoCompleteTextView nameInput;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RoomNamePreference(Context context) {
		super(context);
		setContext(context);
	}

	public RoomNamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContext(context);
	}

	public RoomNamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RoomNamePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setContext(context);
	}

	/**
	 * Fills the view's text field and returns it. A labelArray above 0 turns on suggestions from
	 * the first typed character, and the cursor is put at the end of the text. Placeholder buttons
	 * are added only when actions are given, each tagged with its attribute label.
	 */
	static AutoCompleteTextView bindNameInput(Context context, View view, int labelArray, final String text,
			Actions.RoomAction[] actions) {
		final AutoCompleteTextView input = (AutoCompleteTextView) view.findViewById(R.id.text);
		if (labelArray > 0) {
			final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
					context.getResources().getStringArray(labelArray));
			input.setAdapter(adapter);
			input.setThreshold(1);
		}
		input.setText(text);
		if (text != null) {
			input.setSelection(text.length());
		}
		input.requestFocus();
		if (actions != null && actions.length > 0) {
			final FlowLayout box = (FlowLayout) view.findViewById(R.id.buttons);
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int start = input.getSelectionStart();
					int end = input.getSelectionEnd();
					// A selection made backwards has its start after its end, so the two are
					// swapped before the replacement.
					if (start > end) {
						int t = end;
						end = start;
						start = t;
					}
					LabelFormatter.MeasureKind mk = LabelFormatter.MeasureKind.fromLabel(v.getTag().toString());
					final LabelFormatter.Replacement repl = mk.resolve(input.getEditableText().toString(), start, end);
					// A null replacement means the kind gave nothing to insert, and the text is
					// left as it is.
					if (repl == null) {
						return;
					}
					input.getEditableText().replace(start, end, repl.text);
					// The cursor moves to just after the inserted text by the replacement's own
					// length.
					input.setSelection(start + repl.length);
				}
			};
			for (Actions.RoomAction ra : actions) {
				Button btn = new Button(context);
				btn.setText(ra.getLabelId());
				btn.setTag(ra.getAttribute().label);
				btn.setOnClickListener(listener);
				box.addView(btn);
			}

			ScrollViewMaxHeight sv = (ScrollViewMaxHeight) view.findViewById(R.id.scroll);
			// The button area may grow to at most 250 dp, converted to pixels: at density 2 this
			// is 500 px.
			float d = context.getResources().getDisplayMetrics().density;
			// 250dp
			sv.setMaxHeight((int)(250 * d));
		}
		return input;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Waits until the dialog is shown before asking for the keyboard; a null dialog is ignored.
	 */
	public static void focusWhenShown(Dialog dialog, final View view) {
		if (dialog == null) {
			return;
		}
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				requestSoftInput(view);
			}
		});
	}

	/**
	 * Runs 10 ms later so that the view can take focus before the input method is asked, with
	 * SHOW_IMPLICIT, to show.
	 */
	static void requestSoftInput(final View view) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.requestFocus();
				final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 10);
	}

	@Override
	public CharSequence getSummary() {
		// The stored name, or the AREA label when none is stored.
		return getPersistedString(LabelFormatter.MeasureKind.AREA.label);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		nameInput = bindNameInput(context, view, R.array.room_names, getPersistedString(
				LabelFormatter.MeasureKind.AREA.label), RenameLabel.LABELS);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// nameInput is set in onBindDialogView, so this relies on the dialog having been
			// bound.
			persistString(nameInput.getText().toString());
			notifyChanged();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		// super builds the dialog and binds its view, which sets nameInput, so the keyboard
		// request must come after it.
		super.showDialog(state);
		requestSoftInput(nameInput);
	}

}
