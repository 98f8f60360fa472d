/*
 * Callback for a slider: receives each new numeric value, and a reset.
 */
package com.ml.planik.view.colorpicker;

public interface SliderListener
{
	void onValueChanged(double v);
	void onReset();
}
