package com.ml.planik.android.activity.plan;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.command.PlanController;
import app.command.PlanParser;
import app.command.PropertiesCommand;
import app.command.StyleListCommand;
import app.command.Tool;
import app.core.Entitlements;
import app.document.model.FormField;
import app.drawing.RenderDefaults;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;
import app.measure.label.LabelFormatter;
import app.planner.core.ui.io.LineBuilder;
import app.render.AppServices;

import com.ml.planik.android.FilePickerActivity;
import com.ml.planik.android.PreferencesStore;
import com.ml.planik.android.Throttle;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothNotifier;
import com.ml.planik.android.activity.plan.bluetooth.BluetoothService;
import com.ml.planik.android.activity.tour3d.Tour3dActivity;
import com.ml.planik.android.export.ExportManager;
import com.ml.planik.android.properties.PropertiesActivity;
import com.ml.planik.android.properties.PropertyParcel;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import pl.logic.houseplancreator.R;

/**
 * The plan editor: the plan of its PlanSource in a DrawView driven by a PlanController, with the
 * toolbars, levels, symbol palette, property panel and keypad around it. The plan is saved through
 * its source when the screen is left.
 */
public class PlanMieszkaniaActivity extends AppCompatActivity implements PlanController.ControllerListener,
		AppServices.DocumentHost {
	/** Package that holds the strings looked up by name. */
	public static final String RESOURCE_PACKAGE = "pl.logic.houseplancreator";
	private static final int REQUEST_PROPERTIES = 1001;
	private static final int REQUEST_TOUR3D = 1005;
	private static final int REQUEST_IMPORT = 1007;
	private static final int REQUEST_IMAGE = 1008;

	private SharedPreferences prefs;
	private PlanSource source;
	private Plan plan;
	private PlanController controller;
	private DrawView drawView;
	private ToolbarController toolbar;
	private LevelAdapter levelAdapter;
	private CategorySpinnerController categories;
	private TipOverlay tips;
	private Intent tour3dResult;
	private MenuAdapter userLibrary;

	/**
	 * Reads the settings the drawing code keeps in RenderDefaults.
	 */
	public static void loadSettings(SharedPreferences prefs, Context context) {
		RenderDefaults.drawMode = Plan.LengthUnit.fromCode(prefs.getString("units", Plan.LengthUnit.CM.code));
		RenderDefaults.showSymbols = prefs.getBoolean("symbolsVisible", true);
		RenderDefaults.zoomMode = Integer.parseInt(prefs.getString("gridType", "0"));
		RenderDefaults.defaultZoom = Throttle.getFloatPreference(prefs, "gridSize", 100);
		RenderDefaults.forceShow = prefs.getBoolean("gridExport", false);
		RenderDefaults.dashed = prefs.getBoolean("doorDimAll", false);
		RenderDefaults.rotationAngle = Integer.parseInt(prefs.getString("exportRoomTransparency", "0"));
		RenderDefaults.setScalePercent(prefs.getString("labelfontsize", null));
		RenderDefaults.fontFamily = prefs.getString("roomName", LabelFormatter.MeasureKind.AREA.label);
	}

	/**
	 * Applies the view settings to a plan view.
	 */
	public static void applyPreferences(DrawView view, SharedPreferences prefs) {
		loadSettings(prefs, view.getContext());
		view.configure(prefs.getString("input", "finger"), null, true, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppServices.init(this);
		AppServices.documents = this;
		userLibrary = AppServices.planView;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		loadSettings(prefs, this);
		setContentView(R.layout.plan);

		source = PlanSource.create(getIntent(), this);
		plan = new Plan(PreferencesStore.getInstance(prefs));
		InputStream stream = source.isEmpty() ? null : source.openStream();
		if (stream != null) {
			PlanParser.parseStream(stream, plan, new IdGenerator());
		}
		source.applyToPlan(plan);
		setTitle(plan.getTitle());

		drawView = findViewById(R.id.plan_view);
		controller = new PlanController(PreferencesStore.getInstance(prefs), plan, drawView, source, this);
		drawView.bindController(controller, plan);
		toolbar = new ToolbarController(this, controller);
		controller.setSelectionHandler(toolbar);
		controller.setToolbarHandler(new PropertyPanel(this, drawView.getCanvas(), plan, controller));

		SlidingContainer symbols = findViewById(R.id.symbol_container);
		symbols.setListener((ImageView) findViewById(R.id.symbol_toggle));
		controller.setMoveHandler(symbols);
		Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(prefs));
		categories = new CategorySpinnerController((Spinner) findViewById(R.id.symbol_spinner), this, savedInstanceState, entitlements);
		((SymbolListView) findViewById(R.id.symbol_list)).attach(controller, symbols, categories);

		levelAdapter = new LevelAdapter(this, plan, drawView.getCanvas());
		ListView levels = findViewById(R.id.level_list);
		levels.setAdapter(levelAdapter);
		levels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				controller.redraw(id, true);
				refreshLevels();
			}
		});

		tips = new TipOverlay(findViewById(R.id.tip_overlay), findViewById(R.id.tip_text), findViewById(R.id.tip_prev),
				findViewById(R.id.tip_next), findViewById(R.id.tip_close), drawView, symbols);
		applyPreferences(prefs);
		source.applyBackground(this);
		if (!prefs.getBoolean("tourShown", false)) {
			prefs.edit().putBoolean("tourShown", true).apply();
			startTour(false);
		}
		controller.checkRoom();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		categories.saveState(outState);
	}

	/**
	 * A distance measured by the laser meter goes to the keypad of the edited dimension.
	 */
	private final BroadcastReceiver valueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (controller.scrollBy(intent.getDoubleExtra("value", -1))) {
				BluetoothNotifier.notifyValueUsed(PlanMieszkaniaActivity.this);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(valueReceiver, BluetoothService.VALUE_FILTER);
		if (AppServices.planView != userLibrary) {
			// the properties and 3D screens point the services at themselves; the editor takes them back
			AppServices.init(this);
			AppServices.planView = userLibrary;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// back from the settings
		applyPreferences(prefs);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(valueReceiver);
		save();
	}

	private void save() {
		if (controller.isChanged()) {
			String error = source.save(this, plan);
			if (error != null) {
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
			controller.markSaved();
		}
	}

	@Override
	public void onBackPressed() {
		if (!controller.cancelAction()) {
			save();
			source.returnResult(this);
			super.onBackPressed();
		}
	}

	public void saveAndQuit() {
		save();
		source.returnResult(this);
		finish();
	}

	public void applyTool(Tool tool) {
		if (tool != null) {
			controller.setMode(tool);
		}
	}

	public void applyPreferences(SharedPreferences prefs) {
		applyPreferences(drawView, prefs);
		plan.snapEnabled = prefs.getBoolean("magnet", true);
		plan.gridSize = Throttle.getFloatPreference(prefs, "snapSpacing", 20);
		plan.setMultiLevel(prefs.getBoolean("lowerVisible", true));
		controller.setUnit(RenderDefaults.drawMode);
		drawView.getCanvas().invalidate(true);
	}

	public void refreshLevels() {
		levelAdapter.notifyDataSetChanged();
	}

	public void share(boolean save, boolean createDocument) {
		save();
		ExportManager.showExportDialog(plan, this, Entitlements.getInstance(PreferencesStore.getInstance(prefs)), save, false,
				createDocument && ExportManager.canCreateDocument());
	}

	public void onCreateDocumentFailed(boolean share, boolean createDocument) {
		share(share, false);
	}

	public void print(boolean preview) {
		((PrintManager) getSystemService(Context.PRINT_SERVICE)).print(plan.getTitle(),
				new PlanPrintAdapter(this, new Plan(plan, new IdGenerator()), drawView.getCanvas()), null);
	}

	public void showProjectSettings() {
		controller.setMode(PropertiesCommand.forProject(plan, Entitlements.getInstance(PreferencesStore.getInstance(prefs)),
				PreferencesStore.getInstance(prefs), RenderDefaults.drawMode));
	}

	public void startTour(boolean fromStart) {
		tips.setSteps(Arrays.asList(
				new TipStep(R.string.tip_welcome, false, TipStep.TipType.WELCOME, null),
				new TipStep(R.string.tip_select, true, TipStep.TipType.STEP, DrawView.TouchMode.SELECT_FINGER),
				new TipStep(R.string.tip_context, true, TipStep.TipType.STEP, DrawView.TouchMode.CONTEXT_FINGER),
				new TipStep(R.string.tip_edge, true, TipStep.TipType.STEP, DrawView.TouchMode.SELECT_EDGE),
				new TipStep(R.string.tip_move, true, TipStep.TipType.STEP, DrawView.TouchMode.MOVE),
				new TipStep(R.string.tip_zoom, true, TipStep.TipType.STEP, DrawView.TouchMode.ZOOM)));
	}

	public void show3d() {
		save();
		Intent intent = source.fillIntent(new Intent(this, Tour3dActivity.class));
		if (tour3dResult != null) {
			// the last tour's camera and shown levels
			intent.putExtra("camera", tour3dResult.getFloatArrayExtra("camera")).putExtra("visible", tour3dResult.getStringExtra("visible"));
		}
		startActivityForResult(intent.putExtra("level", plan.getSelectedLevel().getId()), REQUEST_TOUR3D);
	}

	public void showImport() {
		startActivityForResult(FilePickerActivity.createIntent(this, FilePickerActivity.FileType.PROJECT), REQUEST_IMPORT);
	}

	/**
	 * Lets the user pick a background image from a gallery or the camera.
	 */
	public void showImageChooser() {
		Intent chooser = ImageImportTask.createImageChooserIntent(this, R.string.command_background);
		if (chooser != null) {
			startActivityForResult(chooser, REQUEST_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(prefs));
		if (requestCode == 1004) {
			AppServices.planView.invalidate();
			categories.refreshRows();
		} else if (resultCode != RESULT_OK) {
			return;
		} else if (requestCode == REQUEST_PROPERTIES) {
			PropertiesActivity.ActivityRequest request = PropertiesActivity.parseRequest(data, source);
			if (request != null) {
				ArrayList<PropertyParcel> props = data.getParcelableArrayListExtra("props");
				controller.setMode(new PropertiesCommand(props, request.type, request.id));
				setTitle(plan.getTitle());
			}
		} else if (requestCode == REQUEST_IMPORT) {
			new ProjectImportTask(this).execute(data);
		} else if (requestCode == REQUEST_IMAGE) {
			new ImageImportTask(data, this).execute();
		} else if (requestCode == REQUEST_TOUR3D) {
			tour3dResult = data;
			controller.setMode(new StyleListCommand(data.getStringArrayExtra("changes")));
			controller.redraw(data.getIntExtra("level", plan.getSelectedLevel().getId()), true);
		} else {
			ExportManager.handleResult(plan, this, requestCode, entitlements, data);
		}
	}

	// PlanController.ControllerListener

	@Override
	public void onChanged() {
		refreshLevels();
	}

	@Override
	public boolean onToggle(boolean clear) {
		// the keypad's Bluetooth key: connect a laser meter
		startService(new Intent(this, BluetoothService.class));
		return true;
	}

	@Override
	public void onControllerSet(PlanController controller) {
		toolbar.clearSelection();
	}

	@Override
	public void onPagesAdded(ArrayList<FormField> fields, String type, int id, int titleRes, int pageType) {
		ArrayList<PropertyParcel> props = new ArrayList<>(fields.size());
		for (FormField field : fields) {
			props.add(new PropertyParcel(field));
		}
		Intent intent = new Intent(this, PropertiesActivity.class).putParcelableArrayListExtra("props", props);
		PropertiesActivity.putRequestExtras(intent, source, type, id, titleRes, pageType);
		startActivityForResult(intent, REQUEST_PROPERTIES);
	}

	// AppServices.DocumentHost: copy and paste through the system clipboard, as the element's XML

	@Override
	public boolean isEditable(XmlElement element) {
		StringWriter xml = new StringWriter();
		LineBuilder.writeElement(element, new BufferedWriter(xml));
		((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(RESOURCE_PACKAGE, xml.toString()));
		return true;
	}

	@Override
	public boolean hasDocument() {
		ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		return clip != null && RESOURCE_PACKAGE.equals(String.valueOf(clip.getDescription().getLabel()));
	}

	@Override
	public XmlElement createDocument(Plan plan, IdGenerator ids) {
		ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		return PlanParser.parseLevelStream(new ByteArrayInputStream(clip.getItemAt(0).getText().toString().getBytes()), plan, ids);
	}
}
