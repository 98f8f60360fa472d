/*
 * Builds the preferences screen from XML and gives each list preference a listener that shows the
 * chosen entry as its summary and enables or disables dependent preferences: grid size and export
 * follow grid type, and fixed scale or auto scales follow page scaling. Unit changes are pushed
 * into the snap spacing and page margin length preferences. Those report the active
 * KeypadController back through a shared listener, and while the activity is resumed a local
 * broadcast receiver writes positive Bluetooth values into it. An ad banner is created only under
 * three conditions, then paused, re-licensed and destroyed with the activity lifecycle.
 */
package com.ml.planik.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Entitlements;
import app.core.Geometry;
import app.drawing.RenderDefaults;
import app.floorplan.edge.Plan;

import com.ml.planik.android.activity.plan.KeypadController;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothNotifier;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;

import java.text.DecimalFormat;

import pl.logic.houseplancreator.R;

/**
 * Preferences activity.
 */
public class SettingsActivity extends BaseActivity {
	/**
	 * Null unless all three conditions at the end of onCreate hold, so every lifecycle method
	 * checks it before use.
	 */
	private AdBanner adBanner;

	/**
	 * Set through onPlanViewChanged by the length preferences; the Bluetooth receiver drops
	 * incoming values while this is null.
	 */
	private KeypadController planView;

	/**
	 * Returns null for a blank URI or when parsing or lookup throws, so callers must handle null;
	 * the application context is used for the lookup.
	 */
	public static Ringtone getRingtone(String ringtoneURI, Context context) {
		if (Geometry.isBlank(ringtoneURI)) {
			return null;
		}
		try {
			return RingtoneManager.getRingtone(context.getApplicationContext(), Uri.parse(ringtoneURI));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the language
		ActivityHelper.applyLanguage(this, null);

		setContentView(R.layout.settings);

		addPreferencesFromResource(R.xml.preferences);

		ActionBar actionBar = getSupportActionBar();
		// The Up arrow is handled in onOptionsItemSelected, which finishes the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);

		bindSummary("input");
		// The toast appears only when the new value differs from the stored one, so the initial
		// call made by bindListPreference with the current value shows nothing; the change is
		// always accepted.
		ListPreference languagePref = bindListPreference("language",
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						if (newValue != null && !newValue.equals(((ListPreference) preference).getValue())) {
							Toast.makeText(SettingsActivity.this, R.string.settings_language_popup, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});

		// The listener stays bound to the removed preference; only its visibility changes.
		if (!PlanikApplication.isLocaleSupported(this))
			((PreferenceCategory) findPreference("category_general")).removePreference(languagePref);

		final LengthPreference snapSpacing = (LengthPreference) findPreference("snapSpacing");
		snapSpacing.setFractionalDisplay(true);
		snapSpacing.setFormatter(new LengthPreference.PlainLengthFormat() {
			@Override
			public boolean isOptionEnabled() {
				return true;
			}

			@Override
			public boolean hasFraction() {
				return true;
			}
		});

		// Looked up before the units list is bound, because binding calls the units listener at
		// once and that call needs both length preferences.
		final LengthPreference pageMargins = (LengthPreference) findPreference("pageMargins");

		// Converts both length preferences to the new unit code; the immediate call from
		// bindListPreference makes them start in the stored unit.
		bindListPreference("units", new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null) {
					snapSpacing.applyUnit(Plan.LengthUnit.fromCode(newValue.toString()), false);
					pageMargins.applyUnit(Plan.LengthUnit.fromCode(newValue.toString()), false);
				}
				return true;
			}
		});

		pageMargins.setFractionalDisplay(true);
		LengthPreference.LengthChangeListener lengthChangeListener = new LengthPreference.LengthChangeListener() {
			// A summary-only updater with no extra listener: it rewrites the units list summary
			// when a length preference switches unit, without changing the stored units value or
			// re-running the two applyUnit calls.
			OnPreferenceChangeListener unitsAdjustmentListener = summaryUpdater(null);
			ListPreference unitsPreference = (ListPreference) findPreference("units");

			@Override
			public void onUnitsChanged(Plan.LengthUnit lengthUnit, LengthPreference sender) {
				unitsAdjustmentListener.onPreferenceChange(unitsPreference, lengthUnit.code);
			}

			@Override
			public void onPlanViewChanged(KeypadController view) {
				SettingsActivity.this.planView = view;
			}
		};

		snapSpacing.setChangeListener(lengthChangeListener);
		pageMargins.setChangeListener(lengthChangeListener);

		bindSummary("imageSize");

		bindSummary("fontsize");

		bindSummary("labelfontsize");

		final EditTextPreference emailPreference = (EditTextPreference) findPreference("syncEmail");
		emailPreference.setSummary(emailPreference.getText());
		emailPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Rejects a non-blank value without '@', and returning false keeps the old value
				// and summary; for example "abc" is rejected, while "a@b" and "   " are accepted.
				if (newValue != null && newValue.toString().trim().length() > 0 && newValue.toString().indexOf('@') < 0) {
					showToast(R.string.settings_sync_email_error);
					return false;
				}
				emailPreference.setSummary(newValue == null ? null : newValue.toString());
				return true;
			}

		});

		final EditTextPreference syncPassPreference = (EditTextPreference) findPreference("syncPass");
		// The summary only says whether a password is set and never shows the text; null or empty
		// counts as not set.
		syncPassPreference.setSummary(syncPassStatus(syncPassPreference.getText()));
		syncPassPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				syncPassPreference.setSummary(syncPassStatus(newValue == null ? null : newValue.toString()));
				return true;
			}

		});

		final CheckBoxPreference doorRefDimPreference = (CheckBoxPreference) findPreference("doorDimAll");
		doorRefDimPreference.setSummary(doorRefDimPreference.isChecked()
				? R.string.settings_dimensions_door_ref_summary_on
				: R.string.settings_dimensions_door_ref_summary_off);
		doorRefDimPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The checkbox passes its new state as a Boolean, so the cast and unboxing hold.
				doorRefDimPreference.setSummary((Boolean) newValue
						? R.string.settings_dimensions_door_ref_summary_on
						: R.string.settings_dimensions_door_ref_summary_off);
				return true;
			}

		});

		bindSummary("exportRoomTransparency");

		final LengthPreference gridSizePreference = (LengthPreference) findPreference("gridSize");
		gridSizePreference.setFractionalDisplay(true);
		// A grid type of "0" disables grid size and grid export, and any other value enables both;
		// the call at bind time makes the initial state match the stored value.
		bindListPreference("gridType", new OnPreferenceChangeListener() {

			final CheckBoxPreference gridExportPreference = (CheckBoxPreference) findPreference("gridExport");

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = !"0".equals(newValue);
				gridSizePreference.setEnabled(enabled);
				gridExportPreference.setEnabled(enabled);
				return true;
			}

		});

		bindSummary("pdfPageOrientation");
		bindSummary("pdfPageSize");

		final LengthPreference scalePreference = (LengthPreference) findPreference("scale");
		final MultiSelectListPreference scalesPreference = (MultiSelectListPreference) findPreference("scales");
		// The RAW unit keeps the scale value unconverted so the formatter below receives the plain
		// number.
		scalePreference.applyUnit(Plan.LengthUnit.RAW, false);
		scalePreference.setFormatter(new LengthPreference.PlainLengthFormat() {
			// The quoted prefix is literal and up to five decimals are kept, so 100 shows as "1 :
			// 100" and 250.5 as "1 : 250.5".
			DecimalFormat formatter = new DecimalFormat("'1 : '#.#####");

			@Override
			public String format(double v, Plan.LengthUnit lengthUnit, Context context) {
				// shown as a ratio
				return formatter.format(v);
			}
		});

		// "fixed" enables only the single scale, "auto" only the scales list, and any other value
		// disables both.
		bindListPreference("pageScaling", new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				scalePreference.setEnabled("fixed".equals(newValue));
				scalesPreference.setEnabled("auto".equals(newValue));
				return true;
			}
		});

		final RingtonePreference ringtonePreference = (RingtonePreference) findPreference("bluetoothNotificationRingtone");
		ringtonePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is cast to String; a missing or unparsable ringtone, or a title
				// lookup that throws, leaves an empty summary.
				Ringtone ringtone = getRingtone((String) newValue, SettingsActivity.this);

				try {
					ringtonePreference.setSummary(ringtone == null ? "" : ringtone.getTitle(SettingsActivity.this));
				} catch (Exception e) {
					ringtonePreference.setSummary("");
				}

				return true;
			}
		});
		// apply default value to summary
		Ringtone ringtone = getRingtone(
				ringtonePreference.getSharedPreferences().getString(ringtonePreference.getKey(),
						Settings.System.DEFAULT_NOTIFICATION_URI.toString()),
				this);
		// Initial summary comes from the stored URI, or from the system default notification sound
		// when nothing is stored.
		try {
			ringtonePreference.setSummary(ringtone == null ? "" : ringtone.getTitle(this));
		} catch (Exception e) {
			ringtonePreference.setSummary("");
		}

		// The banner needs the app to be active, the consent exemption to hold for these
		// preferences, and the entitlements to show ads.
		if (PlanikApplication.isActive(this)
				&& EulaActivity.isConsentExempt(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this), SettingsActivity.this)
				&& Entitlements.getInstance(PreferencesStore.getInstance(this)).showsAds()) {
			// Loading starts 150 ms after creation; getDelay of 1000 keeps a loaded ad invisible
			// for one more second, and onDone does nothing. AdBanner itself loads nothing outside
			// its fixed package or on test devices.
			adBanner = new AdBanner(150, this, R.id.adList, "", new AdBanner.BannerCallback() {
				@Override
				public int getDelay() {
					return 1000;
				}

				@Override
				public void onDone() {
				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adBanner != null)
			adBanner.destroy();
	}

	private void bindSummary(final String preferenceKey) {
		bindListPreference(preferenceKey, null);
	}

	/**
	 * Wraps the extra listener in a summary updater, installs it, then runs it once with the
	 * current value so summaries and dependent enabled states are set at creation; the key must
	 * name a ListPreference or the cast fails.
	 */
	private ListPreference bindListPreference(final String preferenceKey, OnPreferenceChangeListener additionalListener) {
		ListPreference preference = (ListPreference) findPreference(preferenceKey);
		additionalListener = summaryUpdater(additionalListener);
		preference.setOnPreferenceChangeListener(additionalListener);
		additionalListener.onPreferenceChange(preference, preference.getValue());
		return preference;
	}

	private void showToast(final int stringToShow) {
		Toast.makeText(this, stringToShow, Toast.LENGTH_LONG).show();
	}

	/**
	 * The summary is the entry label at the value's index, or null when the value is not found
	 * (index -1); '%' is doubled so a literal percent in a label is not read as a format
	 * specifier. The extra listener, when present, decides whether the change is accepted.
	 */
	private static OnPreferenceChangeListener summaryUpdater(final OnPreferenceChangeListener additionalListener) {
		return new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				ListPreference lp = (ListPreference) preference;
				int index = lp.findIndexOfValue((String) value);
				lp.setSummary(index < 0 ? null : lp.getEntries()[index].toString().replace("%", "%%"));
				return (additionalListener == null ? true : additionalListener.onPreferenceChange(preference, value));
			}
		};
	}

	private static int syncPassStatus(final String value) {
		return value == null || value.length() == 0 ? R.string.settings_sync_pass_undefined
				: R.string.settings_sync_pass_defined;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not; only Home finishes the activity.
		if (item.getItemId() == android.R.id.home) {
			// back
			finish();
			return true;
		}

		return true;
	}

	/**
	 * A missing "value" extra defaults to -1, and zero or negative values are ignored; a positive
	 * value is written into the plan view before listeners are notified.
	 */
	private BroadcastReceiver valueReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && planView != null) {
				double value = intent.getDoubleExtra("value", -1);
				if (value > 0) {
					planView.setValue(value, RenderDefaults.antialias);
					BluetoothNotifier.notifyValueChanged(SettingsActivity.this);
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (adBanner != null) {
			adBanner.pause();
		}
		// Unregistered here and registered in onResume, so Bluetooth values only reach the plan
		// view while the activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(valueReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-checks entitlements on every resume; if ads are no longer shown the banner is
		// destroyed and hidden, otherwise resumed.
		if (adBanner != null)
			adBanner.applyLicense(Entitlements.getInstance(PreferencesStore.getInstance(this)));

		LocalBroadcastManager.getInstance(this).registerReceiver(valueReceiver, BluetoothService.VALUE_FILTER);
	}
}
