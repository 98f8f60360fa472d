/*
 * Implements ExportWriter so that each write call returns an object that configures or formats
 * Android preferences. The list calls return a ListConfigurer lambda that fills the entries and
 * keeps the summary on the selected entry. The length-style calls return LengthPreference
 * formatters, and writeTable returns a TableConfigurer for TablePreference. The arguments are
 * captured and used only when the caller later runs configure or the formatter methods.
 */
package com.ml.planik.android.properties;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

import app.core.Geometry;
import app.floorplan.edge.Plan;
import app.render.AppServices;
import app.render.ExportWriter;

import com.ml.planik.android.LengthPreference;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import pl.logic.houseplancreator.R;

/**
 * ExportWriter producing preference specific objects.
 */
public class PreferenceFactory implements ExportWriter {

	/**
	 * Shown as the summary is the label of the chosen entry, or nothing when the value is not
	 * among the entry values; the change is always accepted. The listener casts to ListPreference,
	 * so it must be attached only to list preferences.
	 */
	private final Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(final Preference preference, final Object value) {
			final ListPreference listPreference = (ListPreference) preference;
			final int index = listPreference.findIndexOfValue((String) value);
			preference.setSummary(index < 0 ? null : listPreference.getEntries()[index]);
			return true;
		}

	};

	/**
	 * Each id is resolved through AppServices.Labels in array order, so the entries stay aligned
	 * with entryValues.
	 */
	private CharSequence[] toCharSequences(final int[] entriesId) {
		final CharSequence entries[] = new CharSequence[entriesId.length];
		for (int i = 0; i < entriesId.length; i++) {
			entries[i] = AppServices.Labels.getString(entriesId[i]);
		}
		return entries;
	}

	/**
	 * Callback configuring a ListPreference
	 */
	public interface ListConfigurer {
		/**
		 * Applies settings to Preference
		 */
		void configure(ListPreference listPreference);
	}

	/**
	 * Callback configuring a TablePreference
	 */
	public interface TableConfigurer {
		/**
		 * Applies settings to Preference
		 */
		void configure(TablePreference tablePreference);
	}

	@Override
	public Object begin() {
		return new LengthPreference.PlainLengthFormat();
	}

	@Override
	public Object writeHeader(final int[] entriesId, final String[] entryValues) {
		return (ListConfigurer) listPreference -> {
			listPreference.setEntries(toCharSequences(entriesId));
			listPreference.setEntryValues(entryValues);
			// A blank stored value, or one not found in entryValues, is replaced by the first
			// entry; with values {"a","b"}, a stored "x" becomes "a". This needs entryValues to be
			// non-empty.
			if (Geometry.isBlank(listPreference.getValue())) {
				listPreference.setValueIndex(0);
			} else {
				boolean found = false;

				for (final String entryValue : entryValues) {
					found = listPreference.getValue().equals(entryValue);
					if (found) {
						break;
					}
				}
				if (!found) {
					listPreference.setValueIndex(0);
				}
			}

			listPreference.setOnPreferenceChangeListener(summaryListener);
			// The listener is run once by hand so the summary is already set on first display, not
			// only after a change.
			summaryListener.onPreferenceChange(listPreference, listPreference.getValue());
		};
	}

	@Override
	public Object writeRange(final int entriesIds, final int valuesIds, final PairVisitor visitor) {
		return (ListConfigurer) listPreference -> {
			// Ids of zero or less leave any entries or values set elsewhere untouched.
			if (entriesIds > 0) {
				listPreference.setEntries(entriesIds);
			}
			if (valuesIds > 0) {
				listPreference.setEntryValues(valuesIds);
			}
			if (visitor == null) {
				listPreference.setOnPreferenceChangeListener(summaryListener);
			} else {
				listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(final Preference p, final Object newValue) {
						// The visitor gets the new value first and the current value second, since
						// the preference stores newValue only after the listener returns true.
						visitor.visit((String) newValue, listPreference.getValue());
						return summaryListener.onPreferenceChange(p, newValue);
					}

				});
			}
			summaryListener.onPreferenceChange(listPreference, listPreference.getValue());
		};
	}

	@Override
	public Object writePoint(final double low, final double high) {
		return new LengthPreference.PlainLengthFormat() {

			@Override
			public boolean hasFraction() {
				// A fraction is allowed only when the range includes zero: low -1 with high 5
				// gives true, and low 1 gives false.
				return low <= 0 && high >= 0;
			}

			@Override
			public boolean isOptionEnabled() {
				return low < 0;
			}
		};
	}

	@Override
	public Object writeNumber(final double defaultValue) {
		return new LengthPreference.LengthFormatter() {

			@Override
			public String format(final double value, final Plan.LengthUnit unit, final Context ctx) {
				// Zero means use the default: format shows the as-level text, convert returns
				// defaultValue and the icon is hidden. With a default of 2.5, 0 converts to 2.5
				// and 3 stays 3.
				final String defLengthStr = unit.formatLengthWithUnit(defaultValue, true);
				return Geometry.isZero(value) ? ctx.getResources().getString(R.string.props_wall_height_value_as_level,
						defLengthStr)
						: ctx.getResources().getString(R.string.props_wall_height_value,
								unit.formatLengthWithUnit(value, true), defLengthStr);
			}

			@Override
			public boolean showIcon(final double v) {
				return !Geometry.isZero(v);
			}

			@Override
			public double convert(final double v) {
				return Geometry.isZero(v) ? defaultValue : v;
			}

			@Override
			public boolean onIconClick(final LengthPreference lengthPreference) {
				// The remove icon sets the value to zero, which puts the field back on the
				// default.
				lengthPreference.limit(0);
				return true;
			}

			@Override
			public int getWidgetLayout() {
				return R.layout.preference_widget_icon;
			}

			@Override
			public int getIcon() {
				return R.drawable.ic_action_content_remove;
			}

			@Override
			public boolean hasFraction() {
				return false;
			}

			@Override
			public boolean isOptionEnabled() {
				return false;
			}
		};
	}

	@Override
	public Object writeText(final String format, final String def, final double zoomCutoff, final double updateLimit) {
		return new LengthPreference.LengthFormatter() {

			// Built once from the given pattern and reused by every format call of this formatter.
			final NumberFormat numberFormat = new DecimalFormat(format);

			@Override
			public String format(final double value, final Plan.LengthUnit unit, final Context context) {
				return numberFormat.format(value);
			}

			@Override
			public int getWidgetLayout() {
				return 0;
			}

			@Override
			public boolean showIcon(final double v) {
				return false;
			}

			@Override
			public boolean onIconClick(final LengthPreference lengthPreference) {
				return false;
			}

			@Override
			public int getIcon() {
				return 0;
			}

			@Override
			public double convert(final double v) {
				return v;
			}

			@Override
			public boolean hasFraction() {
				// Applies the same range rule as writePoint, with zoomCutoff and updateLimit in
				// place of low and high.
				return zoomCutoff <= 0 && updateLimit >= 0;
			}

			@Override
			public boolean isOptionEnabled() {
				return zoomCutoff < 0;
			}
		};
	}

	@Override
	public Object writeTable(final int[] headers, final String[][] data, final IntVisitor visitor) {
		// setData only stores the arguments; the table itself is built when the preference view
		// binds.
		return (TableConfigurer) tablePreference -> tablePreference.setData(headers, data, visitor);
	}

	@Override
	public Object end() {
		return new LengthPreference.PlainLengthFormat() {

			@Override
			public String format(final double value, final Plan.LengthUnit unit, final Context ctx) {
				// Zero or negative values show the "set all" text instead of a length.
				return value > 0 ? super.format(value, unit, ctx) : ctx.getResources()
						.getString(R.string.project_settings_wall_thickness_set_all);
			}

		};
	}
}
