/*
 * Android view that acts as a PaletteBox's Surface. It owns the tile bitmap that the box fills,
 * stretches it over the view with bitmap filtering and draws the cursor lines on top. It forwards
 * presses and drags to the box in view-local coordinates, and setBox links the two in both
 * directions.
 */
package com.ml.planik.view.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PaletteView extends View implements PaletteBox.Surface
{
	private Bitmap bitmap;
	private final Rect srcRect = new Rect();
	private final RectF dstRect = new RectF();
	private final Paint fillPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Paint lightPaint = new Paint();
	private PaletteBox box;

	public PaletteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		fillPaint.setFilterBitmap(true);
		linePaint.setColor(Color.BLACK);
		// Cursor lines are drawn twice, a wide black stroke under a thin white one, so that they
		// stay visible on any color.
		linePaint.setStrokeWidth(6);
		lightPaint.setColor(Color.WHITE);
		lightPaint.setStrokeWidth(2);
	}

	// surface implementation  

	@Override
	public void setPixel(int x, int y, int argbColor)
	{
		bitmap.setPixel(x, y, argbColor);
	}

	@Override
	public void ensureSize(int width, int height)
	{
		// Reallocates only when the tile grid size changes, so repeated renders reuse the bitmap.
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public boolean hasBitmap()
	{
		return bitmap != null;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (box == null || canvas == null)
			return;
		final int w = getWidth(), h = getHeight();
		if (w > 0 && h > 0)
		{
			// Rendering happens lazily during draw, at the current view size.
			box.render(w, h);
			if (bitmap != null)
			{
				srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				dstRect.set(0, 0, w, h);
				canvas.drawBitmap(bitmap, srcRect, dstRect, fillPaint);
			}
			final float[] lines = box.computeLines(w, h);
			canvas.drawLines(lines, linePaint);
			canvas.drawLines(lines, lightPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();
		// Masking with 0xff strips the pointer index bits, so down and move events match for any
		// pointer.
		if ((action & 0xff) == MotionEvent.ACTION_DOWN || (action & 0xff) == MotionEvent.ACTION_MOVE)
		{
			int w = getWidth(), h = getHeight();
			if (box != null && w != 0 && h != 0)
				box.handleTouch(ev.getX(), ev.getY(), w, h);
		}
		// Returns true for every event so that the view keeps receiving the rest of the gesture.
		return true;
	}

	void setBox(PaletteBox box)
	{
		this.box = box;
		box.attach(this);
	}
}
