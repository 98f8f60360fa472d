/*
 * Turns a ListPreference into a multi-choice list whose stored value is one string of the chosen
 * entry values joined by '|'. The checkedItems array mirrors that string through syncChecked,
 * which runs when entries, entry values or the value change, and again before the summary is built
 * or the dialog opens. The dialog writes the user's ticks into the same array, and a positive
 * close joins the ticked values and stores them unless the change listener refuses.
 */
package com.ml.planik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import app.core.Geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectListPreference extends ListPreference {

	/**
	 * Indexed like the entry values; a reused array can be longer than the current list, so loops
	 * are bounded by the entry arrays.
	 */
	private boolean[] checkedItems;

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSelectListPreference(Context context) {
		super(context);
	}

	/**
	 * Splits on '|'; a blank value gives an empty set. For "a|b", i=1 adds "a" and moves id to 2,
	 * then i=3 equals the length and adds "b". A trailing separator adds no empty item: for "a|",
	 * the loop ends after adding "a".
	 */
	public static Set<String> parseValues(String value) {
		Set<String> result = new HashSet<>();
		if (!Geometry.isBlank(value)) {
			final int l = value.length();
			int id = 0;
			for (int i = 0; i <= l; i++) {
				if (i == l || value.charAt(i) == '|') {
					result.add(value.substring(id, i));
					// the character after a separator is never checked as a separator
					i++;
					id = i;
				}
			}
		}
		return result;
	}

	/**
	 * Nothing is escaped, so a value that itself contains '|' would split apart when parsed.
	 * ("a","b") gives "a|b", and no values give "".
	 */
	private static String joinValues(CharSequence... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Keeps the array when it is large enough and only clears it, so the array handed to an open
	 * dialog stays the same object. A null value leaves every item unticked.
	 */
	private void syncChecked() {
		CharSequence[] values = getEntryValues();
		if (values == null) {
			values = new CharSequence[0];
		}
		if (checkedItems == null || checkedItems.length < values.length) {
			checkedItems = new boolean[values.length];
		} else {
			Arrays.fill(checkedItems, false);
		}
		String valuesS = getValue();
		if (valuesS != null) {
			Set<String> parsed = parseValues(valuesS);
			for (int i = 0; i < values.length; i++) {
				checkedItems[i] = parsed.contains(values[i]);
			}
		}
	}

	@Override
	public CharSequence getSummary() {
		// Builds the display texts of ticked items joined by ", ", e.g. ticks on the first and
		// third entries give "First, Third".
		syncChecked();
		StringBuilder sb = new StringBuilder();
		CharSequence[] texts = getEntries();
		for (int i = 0; i < texts.length; i++) {
			if (checkedItems[i]) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(texts[i]);
			}
		}
		return sb.toString();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] texts = getEntryValues();
			List<CharSequence> selected = new ArrayList<>();
			for (int i = 0; i < texts.length; i++) {
				if (checkedItems[i]) {
					selected.add(texts[i]);
				}
			}
			String value = joinValues(selected.toArray(new CharSequence[selected.size()]));
			// The change listener can refuse the new string; only then is the old value kept.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		syncChecked();
		// The dialog and the click listener share checkedItems, so onDialogClosed reads exactly
		// what the user ticked.
		builder.setMultiChoiceItems(getEntries(), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}
		});
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		syncChecked();
	}

	@Override
	public void setEntryValues(CharSequence[] entryValues) {
		super.setEntryValues(entryValues);
		syncChecked();
	}

	@Override
	public void setValue(String value) {
		// Each setter resyncs so the ticks and the summary match the new value or list at once.
		super.setValue(value);
		syncChecked();
	}

}
