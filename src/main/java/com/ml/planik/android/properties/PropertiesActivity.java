/*
 * Edits a list of form fields passed in through an Intent and serves as the DocumentWriter that a
 * PageHandler drives. onCreate unparcels the fields, picks a handler from the controller type id
 * and binds it. setFields then builds one non-persistent preference for each field, and
 * setSections builds the action menu. Back, Up and menu actions go to the handler, which reads
 * values through getFields or getProperty. It ends the screen through updateFields, which puts the
 * parcelled list, the plan key, the type and the id into the result. While resumed, the activity
 * also takes measured values from local broadcasts into the keypad controller.
 */
package com.ml.planik.android.properties;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.Entitlements;
import app.floorplan.edge.Plan;
import app.document.model.DocumentWriter;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.document.model.PageHandler;
import app.drawing.RenderDefaults;
import app.render.AppServices;

import com.ml.planik.android.ActivityHelper;
import com.ml.planik.android.BaseActivity;
import com.ml.planik.android.ColorPreference;
import com.ml.planik.android.DatePreference;
import com.ml.planik.android.LengthPreference;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.RoomNameEditPreference;
import com.ml.planik.android.activity.plan.KeypadController;
import com.ml.planik.android.activity.plan.PlanSource;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothNotifier;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;

import java.util.ArrayList;
import java.util.List;

import pl.logic.houseplancreator.R;

/**
 * Edit properties activity.
 */
public class PropertiesActivity extends BaseActivity implements LengthPreference.LengthChangeListener, DocumentWriter {
	/**
	 * Holds the type and id extras that updateFields copies into the result; a missing id reads as
	 * -1 here.
	 */
	public static final class ActivityRequest {
		private ActivityRequest(Intent intent) {
			type = intent.getStringExtra("type");
			id = intent.getIntExtra("id", -1);
		}

		public final String type;
		public final int id;
	}

	/** keep track of length preferences */
	private List<LengthPreference> lengthPreferences = new ArrayList<LengthPreference>();

	/** Current properties */
	private List<? extends FormField> properties;

	/**
	 * Actions from setSections; each menu item's id is its index in this list.
	 */
	private List<DocumentWriter.Section> menuActions;

	/**
	 * Handler chosen in onCreate; every DocumentWriter callback and user action goes through it.
	 */
	private PageHandler controller;

	/**
	 * Set through onPlanViewChanged; broadcast values are ignored while this is still null.
	 */
	private KeypadController planController;

	private BroadcastReceiver propertyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || planController == null) {
				return;
			}
			// The -1 default makes a missing extra fall into the same case as zero and negative
			// values, which are dropped; only a positive value is applied and then reported as
			// used.
			double value = intent.getDoubleExtra("value", -1);
			if (value > 0) {
				planController.setValue(value, RenderDefaults.antialias);
				BluetoothNotifier.notifyValueUsed(PropertiesActivity.this);
			}
		}
	};

	/**
	 * Reads current value of the property.
	 * 
	 * @param property property.
	 * @return current value of the preference.
	 */
	private Object readPreferenceValue(FormField property) {
		// Each case casts the preference to the class that setFields created for that field type,
		// so the two switches must stay in step; a type with no case here throws.
		switch (property.type) {
			case COLOR:
			    return ((ColorPreference)findPreference(property.name)).getColor();
			case BOOL:
				return ((CheckBoxPreference) findPreference(property.name)).isChecked();
			case LENGTH:
			case NUMBER:
				return ((LengthPreference) findPreference(property.name)).getValue(false);
			case TEXT:
				return ((RoomNameEditPreference) findPreference(property.name)).getText();
			// List values are strings. A numeric one becomes an Integer, so "3" becomes 3, and any
			// other value is returned as the raw string. This undoes the string concatenation in
			// setFields.
			case SELECT_ONE:
				ListPreference listPref = ((ListPreference) findPreference(property.name));
				try {
					return Integer.valueOf(listPref.getValue());
				} catch (NumberFormatException e) {
					return listPref.getValue();
				}
			// Table fields are not read back here, so getFields sets their value to null.
			case TABLE:
				return null;
			case DATE:
				return ((DatePreference) findPreference(property.name)).getDate();
			default:
				throw new IllegalStateException();
		}
	}

	/**
	 * Writes value to the property defined by given preference.
	 * 
	 * @param property property to write to
	 * @param value new property value.
	 */
	private void writePreferenceValue(FormField property, Object value) {
		// Only length and number fields can be written from the handler; any other type throws.
		switch (property.type) {
			case LENGTH:
			case NUMBER:
				LengthPreference preference = (LengthPreference) findPreference(property.name);
				preference.limit((Double) value);
				preference.setSummary(preference.getSummary());
				break;
			default:
				throw new IllegalStateException("Not implemented");
		}
	}

	@Override
	public void setProperty(String key, Object value) {
		// Linear search by name; only the first match is written, and an unknown key is silently
		// ignored.
		for (FormField property : properties) {
			if (key.equals(property.name)) {
				writePreferenceValue(property, value);
				break;
			}
		}
	}

	@Override
	public void updateFields(List<? extends FormField> newList) {
		// Fields that are not already parcelable are wrapped so that the list fits in an Intent
		// extra, the same way PropertyParcel.toParcelList does it.
		ArrayList<PropertyParcel> updated = new ArrayList<>(newList.size());
		for (FormField p : newList) {
			updated.add(p instanceof PropertyParcel ? (PropertyParcel) p : new PropertyParcel(p));
		}
		Intent data = new Intent().putParcelableArrayListExtra("props", updated);
		// Copying the request's plan key into the result lets parseRequest match it to the
		// caller's plan.
		PlanSource.create(getIntent(), null).fillIntent(data);
		data.putExtra("type", getIntent().getStringExtra("type"));
		// A missing id is written as 0 here, while ActivityRequest reads a missing id as -1.
		data.putExtra("id", getIntent().getIntExtra("id", 0));
		// The result must be set before finish so the caller receives RESULT_OK with this data.
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void setSections(List<DocumentWriter.Section> newActions) {
		menuActions = newActions;
		// This makes the system call onCreateOptionsMenu again, which rebuilds the items from the
		// new list.
		invalidateOptionsMenu();
	}

	@Override
	public List<? extends FormField> getFields() {
		// Overwrites each field's value with its preference's current value and returns the same
		// list object, so the caller sees unsaved edits.
		for (FormField p : properties) {
			p.value = readPreferenceValue(p);
		}
		return properties;
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity directly; the controller decides through refresh().
		controller.refresh(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppServices.init(this);
		ActivityHelper.applyLanguage(this, null);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		// Fields as parcelled by PropertyParcel, handed unchanged to the handler factory.
		ArrayList<PropertyParcel> props = intent.getParcelableArrayListExtra("props");

		// The handler type comes from the controller extra, 0 when absent, and is given the user's
		// entitlements. The title extra is a resource id.
		controller = PageHandler.HandlerType
				.forTypeId(intent.getIntExtra("controller", 0), Entitlements.getInstance(PreferencesStore.getInstance(this)))
				.create(props, intent.getIntExtra("title", 0));

		// bind() is expected to call back into setFields and setSections, which build the screen
		// and the menu.
		controller.bind(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Until setSections has run there are no actions, so no menu is shown.
		if (menuActions == null)
			return false;
		// The menu is cleared first so that rebuilding after invalidateOptionsMenu does not
		// duplicate items.
		menu.clear();

		int orderInCategory = 0;
		for (DocumentWriter.Section action : menuActions) {
			// Items go in group 1 with id and order equal to the list index. For example, the
			// third action gets id 2, which onOptionsItemSelected maps back to menuActions.get(2).
			// start is the title and end the icon.
			MenuItem item = menu.add(1, orderInCategory, orderInCategory++, action.start)
					.setIcon(action.end);
			if (Build.VERSION.SDK_INT >= 14)
				item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM + MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Group 1 holds only section actions, so the item id is a valid index into menuActions.
		if (item.getGroupId() == 1) {
			controller.onFieldChanged(menuActions.get(item.getItemId()).name, this);
		} else if (item.getItemId() == android.R.id.home) {
			// Up is routed like back, through refresh.
			controller.refresh(this);
		}
		// Every item counts as handled, including those matched by neither branch.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is active only between onResume and onPause, so values that arrive while
		// the screen is in the background are lost.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(propertyReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(propertyReceiver, BluetoothService.VALUE_FILTER);
	}

	@Override
	public void setFields(List<? extends FormField> properties) {
		// The list is kept so that getFields, getProperty and setProperty can map keys back to
		// field types.
		this.properties = properties;
		// A fresh screen is built on each call and replaces the previous one as a whole at the
		// end.
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		for (final FormField property : properties) {
			if (property.codec != null) {
				// The handler is attached to each field's codec before that field's preference is
				// created.
				property.codec.attachHandler(controller);
			}
			switch (property.type) {
				case TEXT: {
					final RoomNameEditPreference textPreference = new RoomNameEditPreference(this);
					textPreference.setKey(property.name);
					// Not persisted: values come from the field list and go back through the
					// handler, not through SharedPreferences.
					textPreference.setPersistent(false);
					textPreference.setTitle(property.id);
					textPreference.setDialogTitle(property.id);
					textPreference.setText((String) property.value);
					textPreference.setSummary((String) property.value);
					textPreference.getEditText().setSelectAllOnFocus(true);
					textPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// TEXT fields need a codec here. Returning false rejects the edit, so
							// the text only changes when the codec accepts it, and the summary
							// shows the codec's value, or empty for null.
							FieldValue.ApplyResult result = property.codec.apply(newValue);
							if (result.changed) {
								textPreference.setSummary(result.value == null ? "" : result.value.toString());
							}
							return result.changed;
						}
					});
					root.addPreference(textPreference);
					break;
				}
				case LENGTH: {
					LengthPreference lengthPreference = new LengthPreference(this);
					lengthPreference.setDialogLayoutResource(R.layout.keyboard_dialog);
					lengthPreference.setKey(property.name);
					lengthPreference.setPersistent(false);
					lengthPreference.setTitle(property.id);
					// The value must be a Double. Only LENGTH preferences are added to
					// lengthPreferences, so only they follow unit changes.
					lengthPreference.limit((Double) property.value);
					lengthPreference.setLengthModel(property.codec);
					lengthPreference.setChangeListener(this);
					lengthPreferences.add(lengthPreference);
					root.addPreference(lengthPreference);
					break;
				}
				case NUMBER: {
					LengthPreference lengthPreference = new LengthPreference(this);
					lengthPreference.setDialogLayoutResource(R.layout.keyboard_dialog);
					lengthPreference.setKey(property.name);
					lengthPreference.setPersistent(false);
					lengthPreference.setTitle(property.id);
					lengthPreference.limit((Double) property.value);
					lengthPreference.setLengthModel(property.codec);
					lengthPreference.setChangeListener(this);
					// NUMBER preferences are fixed to the RAW unit and left out of
					// lengthPreferences, so setLayout and onUnitsChanged never change them.
					lengthPreference.applyUnit(Plan.LengthUnit.RAW, false);
					root.addPreference(lengthPreference);
					break;
				}
				case BOOL: {
					CheckBoxPreference checkPreference = new CheckBoxPreference(this);
					checkPreference.setPersistent(false);
					checkPreference.setKey(property.name);
					checkPreference.setTitle(property.id);
					checkPreference.setChecked((Boolean) property.value);
					root.addPreference(checkPreference);
					break;
				}

				case SELECT_ONE: {
					ListPreference listPreference = new ListPreference(this);
					listPreference.setPersistent(false);
					listPreference.setKey(property.name);
					listPreference.setTitle(property.id);
					listPreference.setDialogTitle(property.id);
					// Stored as a string, so 3 becomes "3"; readPreferenceValue converts numeric
					// strings back to Integer.
					listPreference.setValue("" + property.value);
					((PreferenceFactory.ListConfigurer) property.codec.describe()).configure(listPreference);
					root.addPreference(listPreference);
					break;
				}

				case DATE: {
					DatePreference datePreference = new DatePreference(this);
					datePreference.setPersistent(false);
					datePreference.setKey(property.name);
					datePreference.setTitle(property.id);
					datePreference.setDate((Long) property.value);
					root.addPreference(datePreference);
					break;
				}

				// No title is set in this case; the codec's table description configures the
				// preference instead.
				case TABLE: {
					TablePreference tablePreference = new TablePreference(this);
					tablePreference.setPersistent(false);
					tablePreference.setKey(property.name);
					((PreferenceFactory.TableConfigurer) property.codec.describe()).configure(tablePreference);
					root.addPreference(tablePreference);
					break;
				}

				case COLOR: {
					ColorPreference colorPreference = new ColorPreference(this);
					colorPreference.setPersistent(false);
					colorPreference.setKey(property.name);
					colorPreference.setTitle(property.id);
					colorPreference.setColor((Integer) property.value);
					colorPreference.setUseColorPicker(true);
					root.addPreference(colorPreference);
					break;
				}
			}
		}
		// The screen is installed only after every preference has been added.
		setPreferenceScreen(root);
	}

	@Override
	public void setLayout(Plan.LengthUnit unit) {
		// Applies only to LENGTH preferences; NUMBER ones keep RAW.
		for (LengthPreference preference : lengthPreferences) {
			preference.applyUnit(unit, false);
		}
	}

	@Override
	public void onUnitsChanged(Plan.LengthUnit unit, LengthPreference source) {
		// The preference whose unit just changed is skipped and the others follow it, so all
		// length fields end up with the same unit.
		for (LengthPreference preference : lengthPreferences) {
			if (preference != source) {
				preference.applyUnit(unit, false);
			}
		}
	}

	@Override
	public Object getProperty(String key) {
		// Returns null for an unknown key, the same as for a TABLE field, so a caller cannot tell
		// the two apart.
		for (FormField property : properties) {
			if (key.equals(property.name)) {
				return readPreferenceValue(property);
			}
		}

		return null;
	}

	@Override
	public void putField(String propertyId, FieldValue value) {
	    // propertyId must name a SELECT_ONE preference; its entries are reconfigured from the new
	    // value's description.
	    ListPreference preference = (ListPreference) findPreference(propertyId);
	    ((PreferenceFactory.ListConfigurer) value.describe()).configure(preference);
	}

	@Override
	public void setFlag(String flagId, boolean enabled) {
		// Unknown flag ids are ignored rather than failing.
		Preference preference = findPreference(flagId);
		if (preference != null) {
			preference.setEnabled(enabled);
		}
	}

	/**
	 * Writes the extras that onCreate and updateFields read back: the plan source, type, id, title
	 * resource and controller type id.
	 */
	public static void putRequestExtras(Intent intent, PlanSource planSource, String type, int id, int titleRes,
			int controller) {
		planSource.fillIntent(intent);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("title", titleRes);
		intent.putExtra("controller", controller);
	}

	/**
	 * Returns the request only when the result's plan key matches planSource's key; a result meant
	 * for another plan gives null.
	 */
	public static ActivityRequest parseRequest(Intent data, PlanSource planSource) {
		PlanSource requestSource = PlanSource.create(data, null);
		if (requestSource.getKey().equals(planSource.getKey())) {
			return new ActivityRequest(data);
		}

		return null;
	}

    @Override
    public void onPlanViewChanged(KeypadController controller) {
        // Keeps the keypad controller that broadcast measured values are sent to.
        planController = controller;
    }
}
