/*
 * Shows the colour picker dialog over a bare activity and checks that clicking a swatch reports
 * that swatch's colour to the slider listener.
 */
package com.ml.planik.android.picker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;

import com.ml.planik.android.picker.swatch.ColorPickerHelper;
import com.ml.planik.view.colorpicker.SliderListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerHelperTest {
	@Test
	public void clickedSwatchGivesItsColour() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener write the result back.
		final double[] chosen = {0};
		ColorPickerHelper.show(activity, new int[] {0xff0000, 0x00ff00, 0x0000ff}, 0xff0000, new SliderListener() {
			@Override
			public void onValueChanged(double v) {
				chosen[0] = v;
			}

			@Override
			public void onReset() {
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		PickerPalette palette = dialog.findViewById(pl.logic.houseplancreator.R.id.pickerPalette);
		((android.view.ViewGroup) palette.getChildAt(0)).getChildAt(2).performClick();
		// The colour arrives as a double and is cast back to int for the comparison.
		assertEquals(0x0000ff, (int) chosen[0]);
	}
}
