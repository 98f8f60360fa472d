/*
 * Drives the property strip for the current plan selection. It shows a title and optional detail
 * chosen by the selection's type, an edit button bound to a PropertiesCommand, up to two dimension
 * buttons for Renderable owners, and a font-size picker for DimTextSettings owners. The
 * ToolbarHandler methods are the entry points. setSelection stores the hit and ends in setEnabled,
 * which fills the views, while attach and setMode route into DimensionEditor.activateDimension to
 * open the keyboard for one dimension. Views exist only after initViews has run, so each entry
 * point that touches them checks the initialized flag first.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import app.core.Geometry;
import app.command.PlanController;
import app.command.PropertiesCommand;
import app.command.SetValueCommand;
import app.command.Tool;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.DimTextSettings;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Plan.LengthUnit;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Renderable;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.chart.shape.Furniture;
import app.chart.shape.SymbolRegistry;

import com.ml.planik.android.ThrottledAction;

import pl.logic.houseplancreator.R;

/**
 * Dialog for editing properties of a selected plan element.
 */
public final class PropertyPanel implements PlanController.ToolbarHandler {
	/**
	 * All view fields stay null until initViews runs, and they belong to the layout inflated from
	 * the property_dialog stub.
	 */
	private TextView titleView;
	private TextView fullDetailView;
	private Button dim1Button;
	private Button dim2Button;
	private Button customPickerButton;
	private NumberPicker customPicker;
	private View labelSeparator;
	private View propertyView;
	private ImageButton editButton;

	private final PlanController planController;
	private final Activity activity;
	/**
	 * Created in initViews together with the views, so it is null until then.
	 */
	private PlanKeyboardController dimensionInput;
	private final Plan model;
	/**
	 * Current hit. Its owner's runtime type decides which controls appear, and dimension editing
	 * applies only when the owner is a Renderable with getCount above zero.
	 */
	private PlanHit selection;
	/**
	 * Command the edit button hands to planController.setMode; null hides the button.
	 */
	private PropertiesCommand selectedProperty;
	/**
	 * Set at the start of initViews so the ViewStub is inflated once, since a stub cannot be
	 * inflated a second time.
	 */
	private boolean initialized;
	private final MapRenderer controller;
	private final DimensionEditor dimensionEditor = new DimensionEditor();
	private final Resources resources;
	/**
	 * Throttles setEnabled: when requestRun reports true, setEnabled returns without updating, and
	 * runAction re-enters setEnabled(true) to do the update.
	 */
	private ThrottledAction refreshDelay = new ThrottledAction(250L) {
		@Override
		protected void runAction() {
			setEnabled(true);
		}
	};

	/**
	 * Per-dimension editing for a Renderable selection, where index 0 maps to dim1Button and index
	 * 1 to dim2Button; the instance is passed to PlanKeyboardController in initViews.
	 */
	public class DimensionEditor {
		/**
		 * Activate edit of dimension at index.
		 */
		public void activateDimension(final int index) {
			// Does nothing unless the selection is a Renderable with at least one dimension.
			if (!hasDimensions())
				return;
			// LOCKED and LOCKED_OTHER only show a toast and leave mode and keyboard unchanged; any
			// other state opens editing.
			switch (((Renderable) selection.owner).getState(index)) {
			case LOCKED:
				Toast.makeText(propertyView.getContext(), R.string.command_resize_locked, Toast.LENGTH_LONG).show();
				break;
			case LOCKED_OTHER:
				Toast.makeText(propertyView.getContext(), R.string.command_resize_locked_other, Toast.LENGTH_LONG).show();
				break;
			default:
				final Tool mode = planController.getMode();
				// The current tool is replaced only if none is set or it cannot select this index,
				// and then findMatch supplies the tool for this dimension.
				if ((mode == null) || !mode.isSelectable(index)) {
					final Renderable dimWall = (Renderable) selection.owner;
					planController.setMode(dimWall.findMatch(dimWall, index));
				}
				final Renderable wall = (Renderable) selection.owner;

				// refresh the other button
				if (index == 1) {
					final LengthUnit unit = wall.getStatus(0);
					// A null unit from getStatus falls back to RenderDefaults.drawMode, the same
					// rule used for every dimension button.
					setDimensionButton(dim1Button, wall.getProgress(0), unit == null ? RenderDefaults.drawMode : unit);
				} else {
					if (wall.getCount() > 1) {
						final LengthUnit unit = wall.getStatus(1);
						setDimensionButton(dim2Button, wall.getProgress(1), unit == null ? RenderDefaults.drawMode : unit);
					}
				}
				final LengthUnit unit = wall.getStatus(index);
				// Opens the keyboard for this dimension with its unit and lock flag.
				dimensionInput.show(index, unit == null ? RenderDefaults.drawMode : unit, wall.isLocked(index), false);
			}
		}

		/**
		 * Applies a typed value through planController.onValueChanged and returns the value the
		 * owner holds afterwards, which can differ from the request; without a Renderable
		 * selection the input is returned unchanged.
		 */
		public double setDimensionValue(final int index, final double value, final boolean disableButtons) {
			if ((selection != null) && ((selection.owner instanceof Renderable))) {
				final Renderable dimWall = (Renderable) selection.owner;
				// Records the other dimension (1 - index, so 0 pairs with 1) before the change,
				// since one edit can move both; a single-dimension owner records 0.
				final double backupValue = dimWall.getCount() > 1 ? dimWall.getProgress(1 - index) : 0;
				planController.onValueChanged(value);
				// When asked, and the active tool is set but not selectable, both buttons are
				// redrawn from the owner.
				if (disableButtons && (planController.getMode() != null) && !planController.getMode().isSelectable() && hasDimensions())
					updateDimensionButtons(((Renderable) selection.owner));
				if (dimWall.getCount() > 1) {
					final double backup2 = dimWall.getProgress(1 - index);
					// Only a real change to the other dimension redraws its button, formatted with
					// RenderDefaults.drawMode; e.g. editing index 0 so that index 1 moves from 200
					// to 210 updates dim2Button.
					if (!Geometry.isZero(backupValue - backup2)) {
						if (index == 0)
							setDimensionButton(dim2Button, backup2, RenderDefaults.drawMode);
						else
							setDimensionButton(dim1Button, backup2, RenderDefaults.drawMode);
					}
				}
				return getDimensionValue(index);
			}
			return value;
		}

		/**
		 * Reads progress at index from a Renderable owner, or 0.0 when there is none.
		 */
		public double getDimensionValue(final int index) {
			return ((selection != null) && (selection.owner != null) && (selection.owner instanceof Renderable))
					? ((Renderable) (selection.owner)).getProgress(index)
					: 0.0;
		}

		/**
		 * Acts only when the active tool is selectable: it applies style with the owner's paint
		 * hit if there is one, else with the selection itself, and reports true; false means
		 * nothing was done.
		 */
		public boolean editSelection() {
			if ((planController.getMode() != null) && planController.getMode().isSelectable()) {
				final PlanHit paint = (selection != null) && (selection.owner instanceof Renderable)
						? ((Renderable) (selection.owner)).getPaint()
						: null;
				planController.applyStyle(paint == null ? selection : paint, true);
				return true;
			}
			return false;
		}
	}

	/**
	 * Arguments are stored as given and resources come from the Activity; all views wait for
	 * initViews.
	 */
	public PropertyPanel(final Activity wall, final MapRenderer wall2, final Plan statusLabel, final PlanController dimWall) {
		activity = wall;
		controller = wall2;
		planController = dimWall;
		model = statusLabel;
		resources = wall.getResources();
	}

	/**
	 * Uses a string resource and always hides the detail line.
	 */
	private void setTitle(final int titleRes) {
		titleView.setText(titleRes);
		fullDetailView.setVisibility(View.GONE);
	}

	/**
	 * Line breaks (LF or CRLF) in the name become spaces and the result is trimmed, so a
	 * multi-line name fits one title line; the detail view is hidden when Geometry.isBlank reports
	 * the detail blank.
	 */
	private void setTitleAndDetail(String name, String detail) {
		if (name != null)
			name = name.replaceAll("\\r?\\n", " ").trim();
		titleView.setText(name);
		fullDetailView.setText(detail);
		fullDetailView.setVisibility(Geometry.isBlank(detail) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Writes the length formatted with its unit and makes the button visible; every dimension
	 * button update goes through here.
	 */
	private static void setDimensionButton(final Button button, final double value, final LengthUnit unit) {
		boolean stickToRange = true;
		button.setText(unit.formatLengthWithUnit(value, stickToRange));
		button.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns defaultText if the geometry has no labels; otherwise the first primary label's text
	 * at the selected level, or the first label's when none is primary, e.g. labels A, B
	 * (primary), C give B.
	 */
	private String findLabel(final RoomGeometry drawable, final String defaultText, final LengthUnit unit) {
		if (drawable.getFeatures().isEmpty())
			return defaultText;
		String label = drawable.getFeatures().get(0).getDisplayText(unit, model.getSelectedLevel());
		for (final StyledLabel l : drawable.getFeatures()) {
			if (l.isPrimary()) {
				label = l.getDisplayText(unit, model.getSelectedLevel());
				break;
			}
		}
		return label;
	}

	private String getLocalizedString(String key) {
		// Dots become underscores to form a resource name, so "a.b" looks up a_b; getIdentifier
		// returns 0 when nothing matches, and then the key itself is returned.
		int id = resources.getIdentifier(key.replace('.', '_'), "string", PlanMieszkaniaActivity.RESOURCE_PACKAGE);
		return id > 0 ? resources.getString(id) : key;
	}

	private void initViews() {
		initialized = true;
		// Inflating replaces the stub with its layout; the keyboard container is made visible and
		// the keyboard controller built here, both only once.
		final ViewStub dialog = (ViewStub) activity.findViewById(R.id.property_dialog);
		propertyView = dialog.inflate();
		titleView = (TextView) propertyView.findViewById(R.id.property_title);
		fullDetailView = (TextView) propertyView.findViewById(R.id.property_full_detail);
		labelSeparator = propertyView.findViewById(R.id.property_label_sep);
		editButton = (ImageButton) propertyView.findViewById(R.id.property_edit);
		activity.findViewById(R.id.keyboard).setVisibility(View.VISIBLE);
		dimensionInput = new PlanKeyboardController(activity, planController, dimensionEditor);

		dim1Button = (Button) propertyView.findViewById(R.id.property_button_dim1);
		dim2Button = (Button) propertyView.findViewById(R.id.property_button_dim2);
		// Tags hold the dimension index so one listener serves both buttons.
		dim1Button.setTag(Integer.valueOf(0));
		dim2Button.setTag(Integer.valueOf(1));
		final View.OnClickListener dimListener = new View.OnClickListener() {
			@Override
			public void onClick(final View src) {
				dimensionEditor.activateDimension(((Integer) src.getTag()).intValue());
			}
		};
		dim1Button.setOnClickListener(dimListener);
		dim2Button.setOnClickListener(dimListener);
		customPickerButton = (Button) propertyView.findViewById(R.id.property_customPickerButton);
		customPickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Swaps the summary button for the picker; for DimTextSettings owners it also sets
				// a SetValueCommand as the mode before any picker value is forwarded.
				if ((selection != null) && (selection.owner != null)) {
					customPickerButton.setVisibility(View.GONE);
					customPicker.setVisibility(View.VISIBLE);

					if (selection.owner instanceof DimTextSettings)
						planController.setMode(new SetValueCommand((DimTextSettings) selection.owner));
				}
			}
		});
		customPicker = (NumberPicker) propertyView.findViewById(R.id.property_customPicker);
		customPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				// Forwards the new picker index, not its label, to the controller.
				planController.onValueChanged(newVal);
			}
		});
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when the selection type set no edit target.
				if (selectedProperty != null) {
					planController.setMode(selectedProperty);
				}
			}
		});
	}

	/**
	 * Shows dim1 only when getCount is above 0 and dim2 only when it is above 1, hiding the rest;
	 * units fall back to drawMode when getStatus is null.
	 */
	private void updateDimensionButtons(final Renderable dimWall) {
		final LengthUnit unit1 = dimWall.getStatus(0);
		if (dimWall.getCount() > 0)
			setDimensionButton(dim1Button, dimWall.getProgress(0), unit1 == null ? RenderDefaults.drawMode : unit1);
		else
			dim1Button.setVisibility(View.GONE);
		final LengthUnit unit2 = dimWall.getStatus(1);
		if (dimWall.getCount() > 1)
			setDimensionButton(dim2Button, dimWall.getProgress(1), unit2 == null ? RenderDefaults.drawMode : unit2);
		else
			dim2Button.setVisibility(View.GONE);
	}

	private boolean hasDimensions() {
		// True only for a Renderable owner with at least one dimension; guards every dimension
		// path.
		return (selection != null) && (selection.owner instanceof Renderable) && (((Renderable) selection.owner).getCount() > 0);
	}

	/**
	 * Sets which element property will be edited when edit button is clicked.
	 */
	private void setEditTarget(PropertiesCommand command) {
		selectedProperty = command;
		editButton.setVisibility(command == null ? View.GONE : View.VISIBLE);
	}


	@Override
	public void attach(final PlanController controller) {
		// Needs a Renderable selection; with two dimensions and getSize reporting -1, no dimension
		// is chosen, so the controller shows a prompt and nothing opens.
		if (selection == null || selection.owner == null || !(selection.owner instanceof Renderable))
			return;
		final Renderable dimWall = (Renderable) selection.owner;
		final int availableDim = dimWall.getSize();
		if ((dimWall.getCount() > 1) && (availableDim == -1)) {
			controller.showMessage(R.string.property_select_dimension, false);
			return;
		}
		if (!initialized)
			initViews();

		// activate the second dimension only when it is the reported one, the first otherwise
		if (availableDim == 1)
            dimensionEditor.activateDimension(1);
		else
            dimensionEditor.activateDimension(0);
	}

	@Override
	public void setMode(final int index) {
		// Indices other than 0 and 1 are ignored, though views are still built.
		if (!initialized)
			initViews();
		if (index == 0)
			dimensionEditor.activateDimension(0);
		else if (index == 1)
			dimensionEditor.activateDimension(1);
	}

	@Override
	public boolean onScroll(final double scrNum) {
		if (!initialized)
			initViews();
		// Hands the scrolled number to the keyboard controller and returns its result.
		return dimensionInput.applyValue(scrNum);
	}

	@Override
	public boolean hideKeyboard() {
		// Short-circuits to false before views exist, so dimensionInput is never touched while
		// null.
		return initialized && (selection != null) && dimensionInput.hide(true);
	}

	@Override
	public void reset() {
		// Rebuilds the whole panel for the current selection.
		this.setSelection(selection);
	}

	@Override
	public void refresh() {
		// Without dimensions nothing is redrawn or built.
		if (hasDimensions()) {
			if (!initialized)
				initViews();
			updateDimensionButtons(((Renderable) selection.owner));
		}
	}

	@Override
	public void setSelection(final PlanHit selection) {
		this.selection = selection;
		// A null selection before any views exist needs nothing built; once built, even null
		// continues so setEnabled hides the panel.
		if ((selection == null) && !initialized)
			return;
		if (!initialized)
			initViews();
		// An open keyboard is closed on every selection change; false is passed here, unlike the
		// true in hideKeyboard.
		dimensionInput.hide(false);

		if (hasDimensions()) {
			final Renderable wall = (Renderable) selection.owner;
			// The separator appears only with two dimensions; the buttons themselves are set later
			// in setEnabled.
			labelSeparator.setVisibility(wall.getCount() > 1 ? View.VISIBLE : View.GONE);
		} else {
			dim1Button.setVisibility(View.GONE);
			dim2Button.setVisibility(View.GONE);
			labelSeparator.setVisibility(View.GONE);
		}

		if ((selection != null) && (selection.owner instanceof DimTextSettings)) {
			final DimTextSettings dimTools = (DimTextSettings) selection.owner;
			// Value and minimum go to 0 before the labels and maximum are replaced, then the
			// stored index is restored; e.g. three labels give a range of 0 to 2.
			customPicker.setMinValue(0);
			customPicker.setValue(0);
			customPicker.setDisplayedValues(dimTools.getFontSizeLabels());
			customPicker.setMaxValue(dimTools.getFontSizeLabels().length - 1);
			customPicker.setValue(dimTools.getFontSizeIndex());
			customPicker.setWrapSelectorWheel(false);

			customPickerButton.setVisibility(View.VISIBLE);
			// Button text is the height label resource, a colon and the current size label.
			customPickerButton
					.setText(resources.getString(dimTools.getHeightLabelRes()) + ": " + dimTools.getFontSizeLabels()[dimTools.getFontSizeIndex()]);

		} else {
			customPickerButton.setVisibility(View.GONE);
		}
		// The picker always starts hidden; the summary button reveals it.
		customPicker.setVisibility(View.GONE);
		// Runs the title and visibility update, which refreshDelay may hold back.
		setEnabled(true);
	}

	@Override
	public void setEnabled(final boolean visibility) {
		// The argument only reaches refreshDelay; the update below shows or hides the panel by
		// selection alone.
		if (refreshDelay.requestRun(visibility))
			return;

		// A null selection leaves visible false, so the panel is hidden.
		boolean visible = (selection != null);
		if (visible && !initialized)
			initViews();

		if (visible) {
			// Cleared first so types without a PropertiesCommand hide the edit button.
			setEditTarget(null);
			switch (selection.type) {
			case DOOR:
				// Several opening types share a title (pocket, folding, sliding); an unlisted type
				// keeps the previous title.
				switch (((Opening) selection.owner).getType()) {
				case DOOR:
					setTitle(R.string.selected_door);
					break;
				case POCKET:
					setTitle(R.string.selected_pocket);
					break;
				case HOLE:
					setTitle(R.string.selected_hole);
					break;
				case WINDOW:
					setTitle(R.string.selected_window);
					break;
				case DOUBLE_POCKET:
					setTitle(R.string.selected_pocket);
					break;
				case FOLDING_DOOR:
					setTitle(R.string.selected_folding);
					break;
				case GARAGE_DOOR:
					setTitle(R.string.selected_garage);
					break;
				case ROLLER_DOOR:
					setTitle(R.string.selected_roller);
					break;
				case SLIDING_DOOR:
					setTitle(R.string.selected_sliding);
					break;
				case DOUBLE_FOLDING_DOOR:
					setTitle(R.string.selected_folding);
					break;
				case SLIDING_HUNG_DOOR:
					setTitle(R.string.selected_sliding);
					break;
				case DOUBLE_DOOR:
					setTitle(R.string.selected_doubledoor);
					break;
				default:
					break;
				}
				setEditTarget(PropertiesCommand.forDoor((Opening) selection.owner));
				break;
			case WALL:
				setTitle(R.string.selected_internalWall);
				setEditTarget(PropertiesCommand.forWall((Wall) selection.owner));
				break;
			case CORNER:
				setTitle(R.string.selected_corner);
				break;
			case EDGE:
				final Edge w = (Edge) selection.owner;
				setTitle(R.string.selected_wall);
				setEditTarget(PropertiesCommand.forEdge(w));
				break;
			case LEVEL:
				final Level.LevelAdapter level = ((Level.LevelAdapter) selection.owner);
				// Floor area is divided by 10000.0 before formatting, and the level's text becomes
				// the title.
				setTitleAndDetail(level.level.getText(),
						" (" + RenderDefaults.drawMode.formatAreaDefault(level.level.getFloorArea() / 10000.0) + ")");
				setEditTarget(PropertiesCommand.forLevel(level.level));
				break;
			case ROOM: {
				final Room room = (Room) selection.owner;
				final String area = RenderDefaults.drawMode.formatAreaDefault(room.getFloorArea() / 10000.0);
				// Resource key name, resolved through getLocalizedString.
				final String balcony = room.isBalcony() ? "selected_balcony" : "selected_room";
				final String title = findLabel(room, getLocalizedString(balcony), RenderDefaults.drawMode);
				// The area detail is dropped when it equals the title, so the same text is not
				// shown twice.
				setTitleAndDetail(title, area.equals(title) ? null : " (" + area + ")");
				setEditTarget(PropertiesCommand.forRoom(room));
			}
				break;
			case FURNITURE: {
				final Furniture furniture = (Furniture) selection.owner;
				// Custom name first, then the symbol id used as a string resource id, then a
				// registry label or a command_stuff_ resource named from the shape with dots as
				// underscores.
				if (!Geometry.isBlank(furniture.getCustName()))
					setTitleAndDetail(furniture.getCustName(), null);
				else if (furniture.getSymbolId() > 0) {
					setTitle(furniture.getSymbolId());
				}
				else {
					final String defaultL = SymbolRegistry.labels.get(furniture.getShapeName());
					final String lab = findLabel(furniture,
							defaultL != null ? defaultL : getLocalizedString("command_stuff_" + furniture.getShapeName().replaceAll("[.]", "_")),
							RenderDefaults.drawMode);
					setTitleAndDetail(lab, null);
				}
				setEditTarget(PropertiesCommand.forFurniture(furniture));
			}
				break;
			case LABEL:
				setTitleAndDetail(((StyledLabel) selection.owner).getDisplayText(RenderDefaults.drawMode, model.getSelectedLevel()), null);
				break;
			case COPY_FORMAT:
				setTitle(R.string.command_copyColor_tip);
				break;
			case DRAWING:
				setTitle(R.string.command_draw_tip);
				break;
			case BACKGROUND:
				setTitle(R.string.command_stuff_background);
				break;
			case GROUPING:
				setTitle(R.string.command_stuff_symbolgroup_tip);
				break;
			case DIM:
			case DIM_LABEL:
				setTitle(R.string.selected_dim);
				break;
			case DRAWING_DIM:
				setTitle(R.string.command_draw_dim_tip);
				break;
			case DRAWING_ANNOTATION:
				setTitle(R.string.command_draw_annotation_tip);
				break;
			case DIM_LEVEL:
				setTitle(R.string.selected_dim_level);
				break;
			case MEASURING:
				setTitle(R.string.command_measureRoom_tip);
				break;
			case VERIFY_TAGS:
				setTitle(R.string.command_verify_tags_tip);
				break;
			default:
				// other selection types hide the panel
				visible = false;
				break;
			}
		}
		// Dimension buttons are refreshed after the title for any Renderable owner, even when the
		// type hid the panel.
		if (hasDimensions())
			updateDimensionButtons(((Renderable) selection.owner));
		// propertyView exists only after initViews, which a null selection never triggers here.
		if (initialized)
			propertyView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
