/*
 * Holds the picked hue, saturation and value and drives two PaletteBoxes: a circular hue ring, and
 * a square whose axes are saturation and value at the current hue. A touch on either box updates
 * the state, repaints the affected boxes and reports the new RGB color to both the selection
 * listener and the PickerView. setHsv sets the state from outside without notifying anyone.
 */
package com.ml.planik.view.colorpicker;

public class HsvColorModel
{
	private float hue;
	private float saturation;
	private float value;

	/**
	 * Scratch HSV triple reused by every color computation; getHsv returns this same array, so its
	 * contents change with the next call.
	 */
	private final float[] rgb = new float[3];
	private final PaletteBox hueRing;
	private final PaletteBox svBox;

	HsvColorModel(final PickerView picker, int paletteTileSize, SelectionListener selListener)
	{
		hueRing = new PaletteBox(new PaletteBox.PlaneModel()
		{
			private float angleOf(float x, float y)
			{
				// Angle of the point around the box centre, normalised to 0-360 degrees: (1, 0.5)
				// gives 0 and (0.5, 1) gives 90.
				double sadCos = (Math.atan2(y - 0.5, x - 0.5) % (2 * Math.PI));
				if (sadCos < 0)
					sadCos += 2 * Math.PI;
				return (float) Math.toDegrees(sadCos);
			}

			@Override
			public int colorAt(float x, float y)
			{
				rgb[0] = angleOf(x, y);
				rgb[1] = 1;
				rgb[2] = 1;
				return picker.toColor(rgb);
			}

			@Override
			public float getCursorX()
			{
				// Places the cursor 0.7071 (half the unit diagonal) from the centre, in the
				// direction of the hue.
				return ((float) -Math.sin(Math.toRadians(hue - 90))) * 0.7071f + 0.5f;
			}

			@Override
			public float getCursorY()
			{
				return ((float) Math.cos(Math.toRadians(hue - 90))) * 0.7071f + 0.5f;
			}

			@Override
			public void setCursor(float x, float y)
			{
				hue = angleOf(x, y);
				// The square's colors depend on the hue, so it must be refilled, not just redrawn.
				svBox.dirty = true;
				hueRing.invalidate2();
				svBox.invalidate2();
				// Near-gray or near-black colors are lifted to 0.15 so that a hue change stays
				// visible.
				if (saturation < 0.03)
					saturation = 0.15f;
				if (value < 0.15)
					value = 0.15f;

				rgb[0] = hue;
				rgb[1] = saturation;
				rgb[2] = value;
				int c = picker.toColor(rgb);
				selListener.onColorSelected(c);
				picker.onColorChanged(c);
			}
		}, paletteTileSize / 3, true);

		svBox = new PaletteBox(new PaletteBox.PlaneModel()
		{
			@Override
			public int colorAt(float x, float y)
			{
				rgb[0] = hue;
				// The top edge is full saturation and the left edge full value, so the top-left
				// corner is the pure hue.
				rgb[1] = 1 - y;
				rgb[2] = 1 - x;
				return picker.toColor(rgb);
			}

			@Override
			public float getCursorX()
			{
				return 1 - value;
			}

			@Override
			public float getCursorY()
			{
				return 1 - saturation;
			}

			@Override
			public void setCursor(float x, float y)
			{
				saturation = 1 - y;
				value = 1 - x;
				svBox.invalidate2();
				rgb[0] = hue;
				rgb[1] = saturation;
				rgb[2] = value;
				int c = picker.toColor(rgb);
				selListener.onColorSelected(c);
				picker.onColorChanged(c);
			}
		}, paletteTileSize * 2, false);


		picker.bindBoxes(hueRing, svBox);
	}

	float[] getHsv()
	{
		rgb[0] = hue;
		rgb[1] = saturation;
		rgb[2] = value;
		return rgb;
	}

	interface PickerView
	{
		int toColor(float[] hsv);

		void onColorChanged(int color);

		void bindBoxes(PaletteBox hueRing, PaletteBox svBox);
	}

	public interface SelectionListener
	{
		void onDismissed();
		void onColorSelected(int color);
	}

	void setHsv(float h, float s, float v)
	{
		this.hue = h;
		this.saturation = s;
		this.value = v;
		hueRing.invalidate2();
		// Only the square's pixels depend on the state; the ring is just redrawn to move its
		// cursor.
		svBox.dirty = true;
		svBox.invalidate2();
	}
}
