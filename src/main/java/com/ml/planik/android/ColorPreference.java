/*
 * Dialog preference that stores a color as a persisted int, shows it as a swatch in the preference
 * row, and lets the user pick one from a ColorPickerPopup or from a palette of ColorPalette.LABEL
 * colors. onCreateDialogView builds the popup when picker mode is on, and onBindDialogView loads
 * the persisted color and either feeds it to the popup or fills the palette. Both selection paths
 * write only the color field, and onDialogClosed persists it on a positive result.
 * setUseColorPicker must be called before the dialog opens so that both hooks take the same
 * branch.
 */
package com.ml.planik.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ml.planik.android.picker.PickerPalette;
import com.ml.planik.android.picker.PickerSwatch;
import com.ml.planik.android.picker.PickerSwatch.SelectionListener;
import com.ml.planik.android.picker.swatch.SwatchDrawable;
import com.ml.planik.view.colorpicker.ColorPickerPopup;
import com.ml.planik.view.colorpicker.HsvColorModel;

import app.drawing.ColorPalette;

import pl.logic.houseplancreator.R;

/**
 * Preference for choosing color. May use ColorPickerPopup or PickerPalette.
 */
public class ColorPreference extends DialogPreference {
	private Context context;
	private boolean useColorPicker = false;
	private ColorPickerPopup colorPicker;
	private PickerPalette palette;
	private int color;
	/** Listens on color selection */
	private SelectionListener<Integer> colorSelectionListener = new SelectionListener<Integer>() {
		@Override
		public void onSelected(Integer val) {
			color = val.intValue();
			palette.populate();
		};
	};

	public ColorPreference(Context context) {
		super(context, null);
		initialize(context);
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}

	private void initialize(Context context) {
		this.context = context;
		setWidgetLayoutResource(R.layout.preference_widget_color);
	}

	public int getColor() {
		return color;
	}

	public void setUseColorPicker(boolean colorPicker) {
		useColorPicker = colorPicker;
	}

	/**
	 * Changes only the in-memory value, which is written to preferences only when the dialog
	 * closes with a positive result.
	 */
	public void setColor(int value) {
		color = value;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (isPersistent()) {
			// -1 is the fallback when nothing is stored yet, and it is drawn as the grey outline
			// swatch.
			color = getPersistedInt(-1);
		}
		if (useColorPicker) {
			colorPicker.setColor(color);
	}
	else {
			palette = (PickerPalette) view.findViewById(R.id.pickerPalette);
			palette.configure(false, 4, new PickerPalette.SwatchProvider() {
				@Override
				public View createView(int position, int state) {
					int color = ColorPalette.LABEL.colors[position];
					// A swatch starts selected when its color equals the current value.
					return new PickerSwatch<Integer>(getContext(), color, color == ColorPreference.this.color,
							colorSelectionListener) {
						@Override
						protected void setValue(Integer v) {
							// These are the same special values as in onBindView: -1, -2 and -3
							// get outline drawables with a translucent grey border, and any other
							// value becomes a filled swatch.
							if (v == -1) {
								this.swatchImage.setImageDrawable(SwatchDrawable.createWithBorder(getContext(),
										R.drawable.picker_swatch_outline, 0x80808080, true));
							}
							else if (v == -2) {
								this.swatchImage.setImageDrawable(SwatchDrawable.createWithBorder(getContext(),
										R.drawable.picker_swatch_white_outline, 0x80808080, true));
							}
							else if (v == -3) {
								this.swatchImage.setImageDrawable(SwatchDrawable.createWithBorder(getContext(),
										R.drawable.picker_swatch_yellow_outline, 0x80808080, true));
							}
							else {
								this.swatchImage.setImageDrawable(SwatchDrawable.create(getContext(),
										R.drawable.picker_swatch, v));
							}
						}
					};
				}
				@Override
				public int getCount() {
					return ColorPalette.LABEL.colors.length;
				}
			});
			palette.populate();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// A persistent preference shows the stored value, so an unsaved dialog choice does not
		// appear in the row.
		int c = isPersistent()? getPersistedInt(-1): color;
		ImageView image = (ImageView) view.findViewById(R.id.colorPreferenceImage);
		if (c == -1) {
			image.setImageDrawable(SwatchDrawable.createWithBorder(getContext(),
					R.drawable.picker_swatch_outline, 0x80808080, true));
		}
		else if (c == -2) {
			image.setImageDrawable(SwatchDrawable.createWithBorder(getContext(),
					R.drawable.picker_swatch_white_outline, 0x80808080, true));
		}
		else if (c == -3) {
			image.setImageDrawable(SwatchDrawable.createWithBorder(getContext(),
					R.drawable.picker_swatch_yellow_outline, 0x80808080, true));
		}
		else {
			image.setImageDrawable(SwatchDrawable.create(getContext(),
					R.drawable.picker_swatch, c));
		}
	}

	@Override
	protected View onCreateDialogView() {
		if (useColorPicker) {
			colorPicker = new ColorPickerPopup(context, null, new HsvColorModel.SelectionListener() {
				@Override
				public void onDismissed() {
				}

				@Override
				public void onColorSelected(int color) {
					// Picker changes stay in the field until onDialogClosed persists them.
					ColorPreference.this.color = color;
				}
			});
			return colorPicker.getView();
		}
		return super.onCreateDialogView();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistInt(color);
			// notifyChanged makes the row rebind, so onBindView redraws the swatch from the new
			// value.
			notifyChanged();
		}
	}
}
