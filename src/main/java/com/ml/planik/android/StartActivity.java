/*
 * Routes a launch to the plan list when the stored preferences satisfy the licence agreement
 * check, and to the agreement screen otherwise, then finishes at once so Back never returns to
 * this empty screen.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ml.planik.android.activity.list.ListActivity;

/**
 * Start activity redirecting to {@link EulaActivity} or
 * {@link com.ml.planik.android.activity.list.ListActivity} based on preferences.
 */
public class StartActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (EulaActivity.isEulaSatisfied(preferences, this)) {
			startActivity(new Intent(this, ListActivity.class));
		} else {
			startActivity(new Intent(this, EulaActivity.class));
		}
		finish();
	}
}
