/*
 * Shows a modal palette built from an int array of colors and reports the choice to a
 * SliderListener. An anonymous PickerDialog supplies the count, the swatches and the selection
 * listener, and PickerDialog lays them out four to a row. A swatch shows a checkmark when its
 * color equals the initial one. Tapping a swatch passes its color on and dismisses the dialog.
 * Cancelling the dialog calls onReset instead.
 */
package com.ml.planik.android.picker.swatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.ml.planik.android.picker.PickerDialog;
import com.ml.planik.android.picker.PickerSwatch;
import com.ml.planik.view.colorpicker.SliderListener;

import pl.logic.houseplancreator.R;

public class ColorPickerHelper {
    /**
     * @param colors colors to use
     * @param initial initial color
     * @param listener listener to update
     */
    public static void show(final Activity activity, final int colors[], final int initial, final SliderListener listener) {
        // show() first asks this subclass for createListener(dialog), then calls createSwatch once
        // for each index from 0 to colors.length - 1.
        new PickerDialog<Integer>() {
            @Override
            protected PickerSwatch.SelectionListener<Integer> createListener(final AlertDialog dialog) {
                return new PickerSwatch.SelectionListener<Integer>() {
                    @Override
                    public void onSelected(Integer value) {
                        {
                            // The value is reported before dismiss; dismissing is not a cancel, so
                            // onReset is not also called after a selection.
                            listener.onValueChanged(value);
                            dialog.dismiss();
                        }
                    }
                };
            }

            @Override
            protected int getItemCount() {
                return colors.length;
            }

            @Override
            protected void onCancelled() {
                // Reached only through the dialog's cancel listener, when the dialog closes
                // without a swatch being chosen.
                listener.onReset();
            }

            @Override
            protected View createSwatch(int index, int size, PickerSwatch.SelectionListener listener) {
                // Inside this method, listener is the selection listener parameter and shadows the
                // outer SliderListener; passing it on is what lets a tap close the dialog.
                final int color = colors[index];
                // Only a swatch whose color equals initial starts checked; if initial appears
                // twice in the array, both are checked.
                PickerSwatch swatch = new PickerSwatch<Integer>(activity, color, color == initial, listener) {
                    @Override
                    protected void setValue(Integer value) {
                        // value is unboxed, so this compares numbers. -1, -2 and -3 are not
                        // painted as fills: each gets its own outline drawable, with bordered set
                        // to true and the same fixed overlay color.
                        if(value == -1) {
                            swatchImage.setImageDrawable(SwatchDrawable.createWithBorder(getContext(), R.drawable.picker_swatch_outline, 0x80808080, true));
                        } else if(value == -2) {
                            swatchImage.setImageDrawable(SwatchDrawable.createWithBorder(getContext(), R.drawable.picker_swatch_white_outline, 0x80808080, true));
                        } else if(value == -3) {
                            swatchImage.setImageDrawable(SwatchDrawable.createWithBorder(getContext(), R.drawable.picker_swatch_yellow_outline, 0x80808080, true));
                        } else {
                            // Any other value is a real color: create() sets bordered to false, so
                            // the base layer is tinted with the color made fully opaque and
                            // darkened while pressed.
                            swatchImage.setImageDrawable(SwatchDrawable.create(getContext(), R.drawable.picker_swatch,
                                    value));
                        }
                    }
                };
                return swatch;
            }
        }.show(activity, R.string.command_color_title);
    }

}
