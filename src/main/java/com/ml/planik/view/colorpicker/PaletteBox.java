/*
 * Paints a color plane, supplied by a PlaneModel, into a coarse bitmap on an attached Surface. It
 * also turns touches and cursor positions into normalised 0-1 coordinates. Each bitmap pixel
 * stands for one tile of size screen pixels, so a larger tile means fewer colors to compute. A
 * Surface must be attached before render, invalidate2 or drawing.
 */
package com.ml.planik.view.colorpicker;

class PaletteBox
{

	/** How many pixels has a single tile (square) */
	private final int size;

	// local cache for the line coordinates
	private final float[] pixels;

	private Surface owner;

	private final PlaneModel model;
	private final boolean circular;
	boolean dirty = true;

	interface Surface
	{
		void setPixel(int x, int y, int argbColor);
		void ensureSize(int width, int height);
		boolean hasBitmap();
		void invalidate();
	}

	interface PlaneModel
	{
		int colorAt(float x, float y);
		float getCursorX();
		float getCursorY();
		void setCursor(float x, float y);
	}


	PaletteBox(PlaneModel means, int size, boolean circular)
	{
		this.model = means;
		this.size = size < 1 ? 1 : size;
		this.circular = circular;
		pixels = new float[circular ? 4 : 8];
	}

	void render(int w, int h)
	{
		// Skips the refill when the colors are unchanged and a bitmap already exists.
		if (!dirty && owner.hasBitmap())
			return;
		// how many tiles it is, at least once to prevent div/0
		int tw = w / size;
		if (tw <= 0)
			tw = 1;
		int th = h / size;
		if (th <= 0)
			th = 1;
		// For example, a 300x200 view with tile size 20 yields a 15x10 bitmap.
		owner.ensureSize(tw, th);
		// precache and fill
		for (int y = 0; y < th; ++y)
		{
			final float ny = ((float) y) / th;
			for (int x = 0; x < tw; ++x)
			{
				final float nx = ((float) x) / tw;
				// Alpha is forced opaque, since the models return RGB without it.
				owner.setPixel(x, y, model.colorAt(nx, ny) | 0xff000000);
			}
		}
		dirty = false;
	}

	/**
	 * Returns the shared pixels array, overwritten on each call: one centre-to-cursor segment for
	 * the ring, or two crosshair segments for the square.
	 */
	float[] computeLines(int w, int h)
	{
		int px = (int) (model.getCursorX() * w);
		int py = (int) (model.getCursorY() * h);
		if (circular)
		{
			// center - cursor
			pixels[0] = w / 2;
			pixels[1] = h / 2;
			pixels[2] = px;
			pixels[3] = py;
		}
		else
		{
			// horizontal and vertical line through the cursor
			pixels[0] = 0;
			pixels[1] = py;
			pixels[2] = w;
			pixels[3] = py;
			pixels[4] = px;
			pixels[5] = 0;
			pixels[6] = px;
			pixels[7] = h;
		}
		return pixels;
	}

	void handleTouch(float x, float y, int width, int height)
	{
		// Only the square clamps touches to its bounds; the ring takes the angle of any point,
		// even one outside it.
		if (!circular)
		{
			if (x < 0)
				x = 0;
			if (x > width)
				x = width;
			if (y < 0)
				y = 0;
			if (y > height)
				y = height;
		}
		model.setCursor(x / width, y / height);
	}
	
	void invalidate2()
	{
		owner.invalidate();
	}

	void attach(Surface view)
	{
		this.owner = view;
	}
}
