package com.ml.planik.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;

/** Edit text preference dialog with proper input focus. */
public class RoomNameEditPreference extends EditTextPreference {

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RoomNameEditPreference(Context context) {
		super(context);
	}

	/**
	 * The soft keyboard is requested only after the base class has built the dialog and its
	 * EditText.
	 */
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		RoomNamePreference.requestSoftInput(getEditText());
	}
}
