/*
 * Edits one moisture measurement point that is held as a JSON document. The document has point
 * settings (material, materialOther, method, place, depth, height) and an "m" array of dated
 * measurement records. The mode value makes bind show one of three pages: the point page with its
 * history table (0), a new-measurement form (1), or an edit form for the record at selectedIndex
 * (2). onFieldChanged moves between modes on add, save and delete, and each move rebuilds the page
 * through bind. The material and method pair picks a FieldSpec from the static tables, and that
 * spec sets both the form's inputs and the history table's columns.
 */
package app.document.model;

import app.core.Geometry;
import app.floorplan.edge.Plan;
import app.render.ExportWriter;
import app.render.Actions;
import app.render.AppServices;
import plan.export.HumidityCalculator;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.logic.houseplancreator.R;

/**
 * One instance serves one point, and its working state lives in data, mode and selectedIndex.
 * Every page change goes through bind, which rebuilds all fields from data.
 */
public class MoisturePointPresenter implements PageHandler {
	/**
	 * Method choices for each material key, filled once in the static block. bind uses them for
	 * the "method" select, and saveMethod uses them to swap the options when another material is
	 * picked.
	 */
	private static final Map<String, FieldValue.SelectValue> methodsByMaterial = new HashMap<>();
	/**
	 * Keyed by material and method joined with a hyphen, e.g. "wood-bollman". Only pairs listed in
	 * the static block have an entry, so Map.get returns null for any other pair.
	 */
	public static final Map<String, FieldSpec> fieldSpecs = new HashMap<>();
	/**
	 * Read from the "n" input field and shown in the mode 0 page title.
	 */
	private String pointName;

	/**
	 * Both accessors pass straight through to the writer stored by the latest bind call.
	 */
	@Override
	public void setValue(String fieldName, Object value) {
		view.setProperty(fieldName, value);
	}

	@Override
	public Object getValue(String fieldName) {
		return view.getProperty(fieldName);
	}

	/**
	 * Holds the point's settings keys and "m", the measurement array that saveRecord keeps ordered
	 * newest first.
	 */
	private JSONObject data;
	/**
	 * Set only in bind, so setValue and getValue need bind to have run first.
	 */
	private DocumentWriter view;
	/**
	 * Position in the "m" array of the record being edited, or -1 while adding. A history row tap
	 * sets it.
	 */
	private int selectedIndex;
	/**
	 * 0 shows settings and history, 1 the add form and 2 the edit form. bind and refresh both
	 * switch on it.
	 */
	private int mode = 0;

	/**
	 * Reads the "data" field as JSON and the "n" field as the point name, and ignores other
	 * fields. Blank text gives an empty object, while malformed JSON is rethrown unchecked, so
	 * construction fails.
	 */
	MoisturePointPresenter(ArrayList<? extends FormField> fields) {
		for (FormField field : fields) {
			if ("data".equals(field.name)) {
				String s = (String) field.value;
				try {
					data = Geometry.isBlank(s) ? new JSONObject() : new JSONObject(s);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			} else if ("n".equals(field.name)) {
				pointName = (String) field.value;
			}
		}
		// When no "data" field is passed, data is still null here; an empty object keeps the later
		// opt calls valid.
		if (data == null) {
			data = new JSONObject();
		}
	}

	/**
	 * Builds the add/edit form: the FieldSpec's input fields come first, then date, sign and note.
	 * With selectedIndex at -1 an empty record is used, so every field takes its default: the date
	 * becomes the current time, rh and temp start at 20, and the other numbers start at 0.
	 */
	private void addRecordFields(List<FormField> outFields) {
		JSONObject objMeasurement = null;
		try {
			if (selectedIndex != -1) {
				objMeasurement = data.getJSONArray("m").getJSONObject(selectedIndex);
			} else {
				objMeasurement = new JSONObject();
			}
		} catch (JSONException ex) {
		}
		// The names come from the current material and method, so a different method changes which
		// inputs appear.
		addValueFields(outFields, objMeasurement, getFieldSpec().names);

		FormField field;

		// optLong falls back to the current time only when the record has no date, so editing
		// keeps the stored timestamp.
		field = new FormField(FieldType.DATE, "date",
				objMeasurement.optLong("date", new Date().getTime()),
				R.string.poly_date, new FieldValue.NullValue());
		outFields.add(field);

		field = new FormField(FieldType.TEXT, "sign",
				objMeasurement.optString("sign"),
				R.string.poly_sign, new FieldValue.NullValue());
		outFields.add(field);

		field = new FormField(FieldType.TEXT, "note",
				objMeasurement.optString("note"),
				R.string.poly_note, new FieldValue.NullValue());
		outFields.add(field);
	}

	/**
	 * Writes the open form into data. Mode 1 appends a new record, while mode 2 updates the record
	 * at selectedIndex in place. The array is then reordered by date, newest first, and stored
	 * back under "m".
	 */
	private void saveRecord(DocumentWriter view) {
		JSONArray arr = data.optJSONArray("m");
		if (arr == null) {
			arr = new JSONArray();
		}
		try {
			// In mode 2 the existing object is filled directly, so any keys that are not on the
			// form keep their old values.
			JSONObject record = mode == 1 ? new JSONObject() : arr.getJSONObject(selectedIndex);
			fillRecord(record, view.getFields());
			if(mode == 1) {
				arr.put(record);
			}
			// Sorting a single record would change nothing, so that case is skipped.
			if(arr.length() > 1) {
				List<JSONObject> list = new ArrayList<>();
				for(int i = 0; i < arr.length(); i++) {
					list.add(arr.getJSONObject(i));
				}
				// newest measurement first
				Collections.sort(list, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject recordA, JSONObject recordB) {
						// A record with no date counts as 0 and sinks to the end. Collections.sort
						// is stable, so records with equal dates keep their order. Example: dates
						// 100, 300, 200 come out as 300, 200, 100.
						long lha = recordA.optLong("date", 0);
						long lhb = recordB.optLong("date", 0);
						if(lha < lhb) {
							return 1;
						} else if(lha > lhb) {
							return -1;
						}
						return 0;
					}
				});
				// The sorted list is copied into a new array, which replaces arr before it is
				// stored.
				JSONArray arrSorted = new JSONArray();
				for(JSONObject obj : list) {
					arrSorted.put(obj);
				}
				arr = arrSorted;
			}
			// This also stores the array when it was newly created for the first record.
			data.put("m", arr);
		} catch (JSONException ex) {
		}
	}

	/**
	 * Appends one form field per name, each taking its value from record or from a default for
	 * that key. The field name equals the record key, so fillRecord can copy values back by name.
	 * Every name used in fieldSpecs has a case here; any other name throws IllegalStateException.
	 */
	private void addValueFields(List<FormField> outFields, JSONObject record, String... names) {
		for (String name : names) {
			switch (name) {
				// cm is a percentage field limited to 0–100.
				case "cm": {
					FormField field = new FormField(FieldType.NUMBER, "cm",
						record.optDouble("cm", 0.0), R.string.poly_cm,
						FieldValue.FormattedRangeValue.percentValue(0.0, 100.0));
					outFields.add(field);
					break;
				}
				case "digit": {
					FormField field = new FormField(FieldType.NUMBER, "digit",
						record.optDouble("digit", 0.0), R.string.poly_digit,
						new FieldValue.FormattedRangeValue(true, "#"));
					outFields.add(field);
					break;
				}
				case "rh": {
					FormField field = new FormField(FieldType.NUMBER, "rh",
						record.optDouble("rh", 20.0), R.string.poly_rh,
						new FieldValue.FormattedRangeValue("#.#'%'", 0.0, 100.0));
					outFields.add(field);
					break;
				}
				// Temperature accepts values from -100 up to 373, that is 273 + 100.
				case "temp": {
					FormField field = new FormField(FieldType.NUMBER, "temp",
						record.optDouble("temp", 20.0), R.string.poly_temp,
						new FieldValue.FormattedRangeValue("#.#'°C'", -100.0, 273.0 + 100));
					outFields.add(field);
					break;
				}
				case "wme": {
					FormField field = new FormField(FieldType.NUMBER, "wme",
						record.optDouble("wme", 0.0), R.string.poly_wme,
						new FieldValue.FormattedRangeValue("#.#'%'", 0.0, 100.0));
					outFields.add(field);
					break;
				}
				case "hcl": {
					FormField field = new FormField(FieldType.NUMBER, "hcl", record.optDouble("hcl", 0.0),
						R.string.poly_hcl,
						new FieldValue.FormattedRangeValue(false, "#.#'µg/cm²'"));
					outFields.add(field);
					break;
				}
				case "speed": {
					FormField field = new FormField(FieldType.NUMBER, "speed", record.optDouble("speed", 0.0), R.string.poly_airspeed,
						new FieldValue.FormattedRangeValue(false, "#.#'m/s'"));
					outFields.add(field);
					break;
				}
				// unit is free text that goes with value in the "other" method specs.
				case "unit": {
					FormField field = new FormField(FieldType.TEXT, "unit", record.optString("unit"), R.string.poly_unit,
						new FieldValue.NullValue());
					outFields.add(field);
					break;
				}
				case "value": {
					FormField field = new FormField(FieldType.NUMBER, "value", record.optDouble("value", 0.0),
						R.string.poly_value,
						new FieldValue.FormattedRangeValue(true, "#.###"));
					outFields.add(field);
					break;
				}
				default:
					throw new IllegalStateException();
			}
		}
	}

	/**
	 * Renders one history cell by key, using a DecimalFormat pattern with a quoted unit suffix.
	 * For example, temp 21.456 gives "21.46°C" and rh 45.27 gives "45.3%". ah and dewTemp have
	 * cases because fillRecord stores them. Keys without a case, such as unit, use toString, and
	 * null gives an empty string.
	 */
	private static String formatValue(String key, Object object) {
		switch (key) {
			case "cm":
			case "rh":
			case "wme":
				return new DecimalFormat("#.#'%'").format(object);
			case "temp":
			case "dewTemp":
				return new DecimalFormat("#.##'°C'").format(object);
			case "ah":
				return new DecimalFormat("#.###'g/m³'").format(object);
			case "hcl":
				return new DecimalFormat("#.#'µg/cm²'").format(object);
			case "speed":
				return new DecimalFormat("#.#'m/s'").format(object);
			case "digit":
				return new DecimalFormat("#").format(object);
			case "value":
				return new DecimalFormat("#.####").format(object);
			default:
				return object == null ? "" : object.toString();
		}
	}

	/**
	 * An unset material falls back to concrete; together with getMethod's rhtemp default, a new
	 * point gets the "concrete-rhtemp" spec.
	 */
	private String getMaterial() {
		return data.optString("material", "concrete");
	}

	private String getMaterialOther() {
		return data.optString("materialOther", "");
	}

	/**
	 * Material select whose visitor reacts to a pick. Picking "other" stores the page's settings,
	 * records the material and rebinds, so the materialOther text field appears. Any other pick
	 * only replaces the method options.
	 */
	private FormField createMaterialField(String material, final DocumentWriter view) {
		return new FormField(FieldType.SELECT_ONE, "material",
			material, R.string.poly_material,
			new FieldValue.IndexValue(R.array.polyMaterialLabels, R.array.polyMaterialValues,
				new ExportWriter.PairVisitor() {
					@Override
					public void visit(String key, String value) {
						// storeSettings runs before saveMaterial, so the picked key overwrites
						// whatever material the fields held. It must also run before bind, because
						// bind rebuilds every field from data and would drop unsaved edits.
						if ("other".equals(key) || "other".equals(value)) {
							storeSettings(view.getFields());
							saveMaterial(key);
							bind(view);
						} else {
							// key is a material key, used only to look up method options. The
							// material itself reaches data later, when storeSettings reads the
							// fields.
							saveMethod(view, key);
						}
					}
				}));
	}

	private String getMethod() {
		return data.optString("method", "rhtemp");
	}

	private String getPlace() {
		return data.optString("place", "floor");
	}

	/**
	 * Builds the history table. Its columns are date, sign, the FieldSpec's labelIds and note, so
	 * there are three more columns than spec labels. Each row formats one record; for
	 * "concrete-rhtemp" a row reads date, sign, rh, temp, ah, dewTemp, note. Tapping a row opens
	 * that record in edit mode.
	 */
	private FieldValue.TableValue createHistoryTable(JSONArray arr, final DocumentWriter view) {
		FieldSpec spec = getFieldSpec();
		int[] labelIds = new int[spec.labelIds.length + 3];
		labelIds[0] = R.string.poly_date;
		labelIds[1] = R.string.poly_sign;
		System.arraycopy(spec.labelIds, 0, labelIds, 2, spec.labelIds.length);
		labelIds[labelIds.length - 1] = R.string.poly_note;

		String[][] labels = new String[arr.length()][];
		// The date column shows the day only, formatted in the default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			for (int i = 0; i < arr.length(); i++) {
				labels[i] = new String[spec.keys.length + 3];
				JSONObject objMeasurement = arr.getJSONObject(i);
				labels[i][0] = df.format(new Date(objMeasurement.getLong("date")));
				labels[i][1] = objMeasurement.optString("sign");
				int index = 2;
				for (String key : spec.keys) {
					// Each spec key is expected in the record, because get throws JSONException
					// for an absent key.
					labels[i][index++] = formatValue(key, objMeasurement.get(key));
				}
				labels[i][index] = objMeasurement.optString("note");
			}
		} catch (JSONException ignored) {
		}
		// The row index equals the record's position in "m", because rows are built in the array's
		// stored order.
		return new FieldValue.TableValue(labelIds, labels, new ExportWriter.IntVisitor() {
			@Override
			public void visit(int index) {
				// Unsaved settings are stored first, because bind rebuilds the page from data.
				storeSettings(view.getFields());
				mode = 2;
				selectedIndex = index;
				bind(view);
			}
		});
	}

	/**
	 * Returns null for a material and method pair that has no fieldSpecs entry.
	 */
	private FieldSpec getFieldSpec() {
		return fieldSpecs.get(getMaterial() + "-" + getMethod());
	}

	/**
	 * Copies the six settings fields from the page into data by name, with values as the fields
	 * hold them. Other fields, such as the history table or record inputs, are skipped.
	 */
	private void storeSettings(List<? extends FormField> fields) {
		try {
			for (FormField field : fields) {
				if ("material".equals(field.name)) {
					data.put("material", field.value);
				} else if ("materialOther".equals(field.name)) {
					data.put("materialOther", field.value);
				} else if ("method".equals(field.name)) {
					data.put("method", field.value);
				} else if ("place".equals(field.name)) {
					data.put("place", field.value);
				} else if ("depth".equals(field.name)) {
					data.put("depth", field.value);
				} else if ("height".equals(field.name)) {
					data.put("height", field.value);
				}
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Copies every form field into record under its own name, then derives absolute humidity and
	 * dew point when the form had both rh and temp. Double.MAX_VALUE marks a value as not seen, so
	 * methods without rh and temp, such as carbid, write no derived keys.
	 */
	private void fillRecord(JSONObject record, List<? extends FormField> fields) {
		try {
			double rh = Double.MAX_VALUE, temp = Double.MAX_VALUE;
			for (FormField field : fields) {
				record.put(field.name, field.value);
				if ("rh".equals(field.name)) {
					// The cast expects these NUMBER fields to hold Double values.
					rh = (Double) field.value;
				} else if ("temp".equals(field.name)) {
					temp = (Double) field.value;
				}
			}
			// derived values are stored only when both rh and temp were entered
			if (rh != Double.MAX_VALUE && temp != Double.MAX_VALUE) {
				final HumidityCalculator humidityCalculator = new HumidityCalculator(rh, temp);
				record.put("ah", humidityCalculator.absoluteHumidity);
				record.put("dewTemp", humidityCalculator.dewPoint);
			}
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Writes only the material key; the other settings are written by storeSettings.
	 */
	private void saveMaterial(String material) {
		try {
			data.put("material", material);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Replaces the options of the page's "method" field with those listed for the given material
	 * key, without rebinding.
	 */
	private void saveMethod(final DocumentWriter view, String material) {
		view.putField("method", methodsByMaterial.get(material));
	}

	/**
	 * In mode 0 the settings are stored and the whole JSON is written into the "data" field
	 * through updateFields. In modes 1 and 2 the open form is left unsaved and the point page is
	 * shown again.
	 */
	@Override
	public void refresh(DocumentWriter view) {
		switch (mode) {
			case 0:
				storeSettings(view.getFields());
				List<FormField> fields = new ArrayList<>();
				FormField dataField = new FormField(FieldType.TEXT, "data", data.toString(), 0,
					new FieldValue.NullValue());
				fields.add(dataField);
				view.updateFields(fields);
				break;
			case 1:
			case 2:
				mode = 0;
				bind(view);
				break;
		}
	}

	/**
	 * Handles the page's section actions. "add" stores settings and opens an empty form, and
	 * "save" writes the form and returns to the point page. "delete" on the add form just cancels;
	 * on the edit form it asks for confirmation first.
	 */
	@Override
	public void onFieldChanged(String name, final DocumentWriter writer) {
		if ("add".equals(name)) {
			storeSettings(writer.getFields());
			mode = 1;
			selectedIndex = -1;
			bind(writer);
		} else if ("save".equals(name)) {
			saveRecord(writer);
			mode = 0;
			bind(writer);
		} else if ("delete".equals(name)) {
			if (mode == 1) {
				mode = 0;
				bind(writer);
			} else if (mode == 2) {
				// Cancelling the dialog, or answering false, leaves the edit form open and the
				// mode unchanged.
				AppServices.codec.showConfirmDialog(R.string.poly_delete_message, R.string.poly_delete_ok, R.string.poly_delete_cancel,
					new Actions.Callback<Boolean>() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onResult(Boolean confirm) {
						if (confirm) {
							try {
								JSONArray arr = data.getJSONArray("m");
								// The record is dropped by rebuilding the array without index
								// selectedIndex, which keeps the remaining records newest first.
								JSONArray arrNew = new JSONArray();
								for (int i = 0; i < arr.length(); i++) {
									if (i != selectedIndex) {
										arrNew.put(arr.getJSONObject(i));
									}
								}
								data.put("m", arrNew);
							} catch (JSONException ignored) {
							}
							mode = 0;
							bind(writer);
						}
					}
				});
			}
		}
	}

	/**
	 * Rebuilds the page for the current mode and keeps the writer for setValue and getValue.
	 * Fields are rebuilt from data each time, so callers store pending page edits before calling
	 * this.
	 */
	@Override
	public void bind(final DocumentWriter writer) {
		view = writer;
		List<FormField> fields = new ArrayList<>();
		List<DocumentWriter.Section> sections = new ArrayList<>();
		FormField field;
		switch (mode) {
			case 0:
				writer.setTitle("Measurement point " + pointName);
				JSONArray arr = data.optJSONArray("m");
				// While no measurement exists, the material can still be picked from the select
				// list.
				boolean firstRecord = arr == null || arr.length() == 0;
				String material = getMaterial();
				String materialOther = getMaterialOther();
				boolean editOther = "other".equals(getMaterial());
				if (firstRecord) {
					fields.add(createMaterialField(material, writer));
					if (editOther) {
						fields.add(createMaterialOtherField(materialOther));
					}
				} else {
					// Once records exist and a named other material is set, only its text field is
					// shown; otherwise the select appears.
					if (editOther && !Geometry.isBlank(materialOther)) {
						fields.add(createMaterialOtherField(materialOther));
					} else {
						fields.add(createMaterialField(material, writer));
					}
				}

				// The method options depend on the stored material, and getMethod's value is the
				// preselected choice.
				fields.add(new FormField(FieldType.SELECT_ONE, "method", getMethod(), R.string.poly_method,
					methodsByMaterial.get(material)));

				field = new FormField(FieldType.SELECT_ONE, "place", getPlace(), R.string.poly_place,
					new FieldValue.IndexValue(R.array.polyPlaceLabels, R.array.polyPlaceValues, null));
				fields.add(field);

				field = new FormField(FieldType.LENGTH, "depth",
					data.optDouble("depth", 0.0), R.string.poly_depth, new FieldValue.NullValue());
				fields.add(field);

				field = new FormField(FieldType.LENGTH, "height",
					data.optDouble("height", 0.0), R.string.poly_height, new FieldValue.NullValue());
				fields.add(field);

				// The history table is added only when records exist.
				if (!firstRecord) {
					fields.add(new FormField(FieldType.TABLE, null, null, 0, createHistoryTable(arr, writer)));
				}

				writer.setFields(fields);

				// Every settings flag equals firstRecord, so the flags are set only while no
				// measurement exists.
				writer.setFlag("material", firstRecord);
				writer.setFlag("materialOther", firstRecord);
				writer.setFlag("method", firstRecord);
				writer.setFlag("place", firstRecord);
				writer.setFlag("depth", firstRecord);
				writer.setFlag("height", firstRecord);

				sections.add(new DocumentWriter.Section("add", R.string.poly_add, R.drawable.ic_action_content_new_light));
				writer.setLayout(Plan.LengthUnit.CM);
				break;
			case 1:
				writer.setTitle("Add measurement");
				// Modes 1 and 2 share the same form and differ only in their section buttons;
				// delete appears only when editing.
				addRecordFields(fields);
				writer.setFields(fields);
				sections.add(new DocumentWriter.Section("save", R.string.poly_save, R.drawable.ic_save_light));
				break;
			case 2:
				writer.setTitle("Edit measurement");
				addRecordFields(fields);
				writer.setFields(fields);
				sections.add(new DocumentWriter.Section("delete", R.string.command_deleteDim, R.drawable.ic_delete_light));
				sections.add(new DocumentWriter.Section("save", R.string.poly_save, R.drawable.ic_save_light));
				break;
		}
		// Sections are replaced on each bind, so no action stays over from the previous mode.
		writer.setSections(sections);
	}

	/**
	 * Free-text field for a material outside the list; it reuses the material label.
	 */
	private FormField createMaterialOtherField(String materialOther) {
		return new FormField(FieldType.TEXT, "materialOther", materialOther,
			R.string.poly_material, new FieldValue.NullValue());
	}

	static {
		// Labels and values are parallel arrays of equal length. The "other" material offers every
		// method.
		methodsByMaterial.put("concrete", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann, R.string.poly_method_aquaboy,
				R.string.poly_method_rhtemp, R.string.poly_method_other},
			new String[]{"carbid", "gann", "aquaboy", "rhtemp", "other"}));
		methodsByMaterial.put("air", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_rhtemp, R.string.poly_method_other},
			new String[]{"rhtemp", "other"}));
		methodsByMaterial.put("insulation", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_rhtemp, R.string.poly_method_airspeed, R.string.poly_method_other},
			new String[]{"rhtemp", "airspeed", "other"}));
		methodsByMaterial.put("chloride", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_hcl, R.string.poly_method_other},
			new String[]{"hcl", "other"}));
		methodsByMaterial.put("wood", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_bollman, R.string.poly_method_protimeter, R.string.poly_method_other},
			new String[]{"bollman", "protimeter", "other"}));
		methodsByMaterial.put("cementscreed", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("anhydritefloor", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("aeratedconcrete", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("giboblock", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("masonrystone", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("gypsum", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("plaster", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("linoleum", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_gann},
			new String[]{"gann"}));
		methodsByMaterial.put("marmoleum", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_gann},
			new String[]{"gann"}));
		methodsByMaterial.put("castfloor", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann},
			new String[]{"carbid", "gann"}));
		methodsByMaterial.put("other", new FieldValue.SelectValue(
			new int[]{R.string.poly_method_carbid, R.string.poly_method_gann, R.string.poly_method_aquaboy,
				R.string.poly_method_rhtemp, R.string.poly_method_airspeed, R.string.poly_method_hcl,
				R.string.poly_method_bollman, R.string.poly_method_protimeter, R.string.poly_method_other},
			new String[]{"carbid", "gann", "aquaboy", "rhtemp", "airspeed", "hcl", "bollman", "protimeter", "other"}));

		// Each entry holds the input names for the form, then parallel labelIds and keys for the
		// history columns. The rhtemp specs add ah and dewTemp columns, which fillRecord computes
		// instead of taking them as input.
		fieldSpecs.put("concrete-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("concrete-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));
		fieldSpecs.put("concrete-aquaboy", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));
		fieldSpecs.put("concrete-rhtemp", new FieldSpec(new String[]{"rh", "temp"},
			new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
			new String[]{"rh", "temp", "ah", "dewTemp"}));
		fieldSpecs.put("concrete-other", new FieldSpec(new String[]{"value", "unit"},
			new int[]{R.string.poly_value, R.string.poly_unit},
			new String[]{"value", "unit"}));

		fieldSpecs.put("air-rhtemp", new FieldSpec(new String[]{"rh", "temp"},
			new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
			new String[]{"rh", "temp", "ah", "dewTemp"}));
		fieldSpecs.put("air-other", new FieldSpec(new String[]{"value", "unit"},
			new int[]{R.string.poly_value, R.string.poly_unit},
			new String[]{"value", "unit"}));

		fieldSpecs.put("insulation-rhtemp", new FieldSpec(new String[]{"rh", "temp"},
			new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
			new String[]{"rh", "temp", "ah", "dewTemp"}));
		fieldSpecs.put("insulation-airspeed", new FieldSpec(new String[]{"speed"},
			new int[]{R.string.poly_airspeed},
			new String[]{"speed"}));
		fieldSpecs.put("insulation-other", new FieldSpec(new String[]{"value", "unit"},
			new int[]{R.string.poly_value, R.string.poly_unit},
			new String[]{"value", "unit"}));

		fieldSpecs.put("chloride-hcl", new FieldSpec(new String[]{"hcl"}, new int[]{R.string.poly_hcl}, new String[]{"hcl"}));
		fieldSpecs.put("chloride-other", new FieldSpec(new String[]{"value", "unit"},
			new int[]{R.string.poly_value, R.string.poly_unit},
			new String[]{"value", "unit"}));

		fieldSpecs.put("wood-bollman", new FieldSpec(new String[]{"wme"}, new int[]{R.string.poly_wme}, new String[]{"wme"}));
		fieldSpecs.put("wood-protimeter", new FieldSpec(new String[]{"wme"}, new int[]{R.string.poly_wme}, new String[]{"wme"}));
		fieldSpecs.put("wood-other", new FieldSpec(new String[]{"value", "unit"},
			new int[]{R.string.poly_value, R.string.poly_unit},
			new String[]{"value", "unit"}));

		fieldSpecs.put("cementscreed-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("cementscreed-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("anhydritefloor-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("anhydritefloor-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("aeratedconcrete-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("aeratedconcrete-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("giboblock-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("giboblock-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("masonrystone-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("masonrystone-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("gypsum-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("gypsum-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("plaster-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("plaster-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("linoleum-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));
		fieldSpecs.put("marmoleum-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		fieldSpecs.put("castfloor-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("castfloor-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));

		// These specs give each method listed under the "other" material an entry, reusing the
		// field layouts of the specific materials.
		fieldSpecs.put("other-carbid", new FieldSpec(new String[]{"cm"}, new int[]{R.string.poly_cm}, new String[]{"cm"}));
		fieldSpecs.put("other-gann", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));
		fieldSpecs.put("other-aquaboy", new FieldSpec(new String[]{"digit"}, new int[]{R.string.poly_digit}, new String[]{"digit"}));
		fieldSpecs.put("other-rhtemp", new FieldSpec(new String[]{"rh", "temp"},
			new int[]{R.string.poly_rh, R.string.poly_temp, R.string.poly_humidity, R.string.poly_dew},
			new String[]{"rh", "temp", "ah", "dewTemp"}));
		fieldSpecs.put("other-airspeed", new FieldSpec(new String[]{"speed"},
			new int[]{R.string.poly_airspeed},
			new String[]{"speed"}));
		fieldSpecs.put("other-hcl", new FieldSpec(new String[]{"hcl"}, new int[]{R.string.poly_hcl}, new String[]{"hcl"}));
		fieldSpecs.put("other-bollman", new FieldSpec(new String[]{"wme"}, new int[]{R.string.poly_wme}, new String[]{"wme"}));
		fieldSpecs.put("other-protimeter", new FieldSpec(new String[]{"wme"}, new int[]{R.string.poly_wme}, new String[]{"wme"}));
		fieldSpecs.put("other-other", new FieldSpec(new String[]{"value", "unit"},
			new int[]{R.string.poly_value, R.string.poly_unit},
			new String[]{"value", "unit"}));
	}

	/**
	 * Layout for one material and method pair. names are the form inputs built by addValueFields,
	 * while labelIds and keys give, in the same order, the history table headers and the record
	 * keys read for each column.
	 */
	public static final class FieldSpec {

		private final String[] names;
		private final int[] labelIds;
		public final String[] keys;

		private FieldSpec(String[] names, int[] labelIds, String[] keys) {
			this.names = names;
			this.labelIds = labelIds;
			this.keys = keys;
		}
	}

}
