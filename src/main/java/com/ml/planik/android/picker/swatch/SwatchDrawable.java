package com.ml.planik.android.picker.swatch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import pl.logic.houseplancreator.R;

/**
 * A multi-layer drawable that is responsible for drawing a color swatch. It
 * consists of the swatch drawable with a border drawable on top.
 */
public class SwatchDrawable extends LayerDrawable {
	/**
	 * The color used by the state filter: an overlay when bordered, a fill otherwise.
	 */
	private int color;
	private Drawable baseDrawable;
	private boolean bordered;

	private SwatchDrawable(Drawable[] layers, int color, boolean bordered) {
		super(layers);
		// Only the first layer is tinted; the border layer above it is never filtered.
		baseDrawable = layers[0];
		this.color = color;
		this.bordered = bordered;
	}

	/**
	 * Creates a swatch
	 * @param context drawing context
	 * @param colorSwatch base swatch drawable
	 * @param color swatch color
	 * @return the swatch drawable
	 */
	public static SwatchDrawable create(Context context, int colorSwatch, int color) {
		Resources res = context.getResources();
		Drawable colorSwatchDrawable = res.getDrawable(colorSwatch);
		Drawable backgroundDrawable = res.getDrawable(R.drawable.picker_swatch_border);

        // Not bordered, so the base layer is always filled with the color and darkened when
        // pressed.
        return new SwatchDrawable(new Drawable[]{colorSwatchDrawable, backgroundDrawable}, color, false);
    }

    /**
	 * Creates a swatch
	 * @param context drawing context
	 * @param colorSwatch base swatch drawable
	 * @param color swatch color
     * @param bordered swatch uses border for color indicator
	 * @return the swatch drawable
	 */
	public static SwatchDrawable createWithBorder(Context context, int colorSwatch, int color, boolean bordered) {
		Resources res = context.getResources();
		Drawable colorSwatchDrawable = res.getDrawable(colorSwatch);
		Drawable backgroundDrawable = res.getDrawable(R.drawable.picker_swatch_border);

        // When bordered is true the color only shows while pressed or focused.
        return new SwatchDrawable(new Drawable[]{colorSwatchDrawable, backgroundDrawable}, color, bordered);
    }

	@SuppressWarnings("SameParameterValue")
	private static int darken(int color) {
		float[] hsvComponents = new float[3];
		Color.colorToHSV(color, hsvComponents);
		// Scales brightness to 70 %; for example HSV value 1.0 becomes 0.7, while hue and
		// saturation stay the same.
		hsvComponents[2] *= 0.7F;
		return Color.HSVToColor(hsvComponents);
	}

	@Override
	public boolean isStateful() {
		// Always true, so the drawable gets onStateChange calls for pressed and focused states.
		return true;
	}

	@Override
	protected boolean onStateChange(int[] stateSet) {
        boolean pressedOrFocused = false;
        for (int state : stateSet) {
            // Pressed and focused look the same; any other state counts as normal.
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
                pressedOrFocused = true;
                break;
            }
        }


        if(bordered) {
            if (pressedOrFocused) {
                // Show the swatch color as an overlay on the swatch drawable when it's selected.
                baseDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                // Clear the color filter when not selected.
                baseDrawable.clearColorFilter();
            }
        } else {
            if (pressedOrFocused) {
                // Show a translucent white overlay or a darkened color when it's selected.
                if(color == 0) {
                    // A color of 0 cannot be darkened into anything visible, so a half-transparent
                    // white overlay is used instead.
                    baseDrawable.setColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Alpha is forced to full before darkening, so a color given without alpha
                    // bits still renders opaque.
                    baseDrawable.setColorFilter(darken(0xFF000000 | color), PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                // Show the opaque swatch color when not selected.
                baseDrawable.setColorFilter(0xFF000000 | color, PorterDuff.Mode.SRC_ATOP);
            }
        }

		// Lets the LayerDrawable pass the state on to its layers and report whether anything
		// changed.
		return super.onStateChange(stateSet);
	}
}
