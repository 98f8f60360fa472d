/*
 * Decides whether to show a rating prompt on the list screen, and wires up its buttons. Until the
 * user has rated, each call simply counts up ratePanelDisplay until it reaches 10. From then on,
 * the panel appears only when at least three plans are stored. Both the rate and close buttons
 * hide the panel and set plan_rated, so it is never shown again.
 */
package com.ml.planik.android.activity.list;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ml.planik.android.PlanStore;

import pl.logic.houseplancreator.R;

public class RatePanel {
	public static void maybeShowRatePanel(Activity activity, SharedPreferences prefs) {
		if (prefs.getBoolean("plan_rated", false)) {
		    return;
		}
	    int counter = prefs.getInt("ratePanelDisplay", 0);
	    // The counter goes from 0 to 10 over the first ten calls. From the eleventh call on it
	    // stays at 10, so every later call checks the plan count.
	    if (counter < 10) {
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putInt("ratePanelDisplay", counter + 1);
	        edit.apply();
	        return;
	    }
		// See if user has plans:
	    PlanStore store = PlanStore.getInstance();
		// The store is opened only to count plans and is closed right away.
		int planCount = store.open(activity).countPlans();
		store.close();
		if (planCount < 3) {
			return;
        }
		activity.findViewById(R.id.list_rate_panel).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.list_rate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The panel is hidden and marked as rated before the launch, so a failed launch
			    // still stops it from showing again.
			    hideRatePanel(activity, prefs);
				try {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + activity.getPackageName()));
					// Opens the store page as a separate document in its own task, kept out of the
					// history.
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
							| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					activity.startActivity(marketIntent);
				} catch (Exception ex) {
					// Any failure to launch the store page only shows an error toast.
					Toast.makeText(activity, R.string.list_rate_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		activity.findViewById(R.id.list_rate_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    hideRatePanel(activity, prefs);
			}
		});
	}

	private static void hideRatePanel(Activity activity, SharedPreferences prefs) {
        // Store we rated (so we won't display again on next list display)
		activity.findViewById(R.id.list_rate_panel).setVisibility(View.GONE);
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("plan_rated", true);
			edit.apply();
		}
	}

}
