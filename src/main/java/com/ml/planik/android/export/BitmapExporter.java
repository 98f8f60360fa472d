/*
 * Renders the selected plan into an Android bitmap and compresses it as JPEG or PNG into the
 * exporter's stream. The constructor reads a size spec: either a single digit that indexes a table
 * of preset edge lengths, or an explicit "WxH" or "W" pixel size. export() derives the pixel
 * dimensions and hands them to renderBitmap, which draws through the shared plan canvas. For
 * presets, an attempt that throws is retried at the next smaller table entry.
 */
package com.ml.planik.android.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Paint;

import app.chart.shape.ShapePlot;
import app.drawing.RenderStyle;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.Canvas2;

import com.ml.planik.android.AndroidGraphics;
import com.ml.planik.android.export.ExportManager.ExportFormat;

import java.io.OutputStream;

public class BitmapExporter extends Exporter
{
	private final ExportFormat imageType;
	private int height;
	private final int width;
	private final int sizeIndex;
	private boolean failed;
	/**
	 * Preset edge lengths, largest first; a preset index picks the starting entry and export()
	 * walks towards the end of the table.
	 */
	private static final int[] SIZES = { 2048, 1600, 1024, 800, 640, 320 };

	public BitmapExporter(Context androidContext, OutputStream stream, Plan floorPlan, ExportFormat imageType, RenderStyle style, String size)
	{
		super(androidContext, stream, floorPlan, style);
		this.imageType = imageType;

		// "3" selects SIZES[3] = 800; a longer spec, such as "1200x900", is parsed as explicit
		// dimensions.
		sizeIndex = size.length() == 1 && Character.isDigit(size.charAt(0)) ? Integer.valueOf(size) : -1;
		if (sizeIndex >= 0)
		{
			width = height = 0;
		}
		else
		{
			String[] parts = size.split("x");
			width = Integer.valueOf(parts[0]);
			// A spec without a height, such as "1200", leaves height 0 so that export() derives it
			// from the drawing's aspect ratio.
			height = parts.length > 1 ? Integer.valueOf(parts[1]) : 0;
		}
	}

	/**
	 * Catches every Throwable, errors included, so one failing size only marks the export failed;
	 * failed is not cleared by a later success.
	 */
	private boolean tryExport(int width, int height, CompressFormat format, int quality)
	{
		try
		{
			renderBitmap(width, height, format, quality, null, false);
			project.getSelectedLevel().refreshItems();
			this.active = true;
			return true;
		}
		catch (Throwable e)
		{
			failed = true;
			return false;
		}
	}

	@Override
	Exporter export()
	{
		boolean isLandscape = bounds.getWidth() > bounds.getHeight();

		failed = false;
		active = false;

		CompressFormat format = imageType == ExportFormat.IMAGE_JPEG ? CompressFormat.JPEG : CompressFormat.PNG;
		int quality = imageType == ExportFormat.IMAGE_JPEG ? 85 : 100;
		if (sizeIndex >= 0)
		{
			// An empty bounds box falls back to a square ratio.
			double aspectRatio = bounds.isEmpty() ? 1 : bounds.ensureNonDegenerate().getAspectRatio();
			for (int i = sizeIndex; i < SIZES.length; ++i)
			{
				// Landscape fixes the width to the table entry and divides by the ratio for the
				// height; portrait fixes the height and multiplies for the width. For example,
				// entry 1024 with ratio 2 in landscape gives 1024x512.
				int fitWidth = isLandscape ? SIZES[i] : (int) (SIZES[i] * aspectRatio);
				int fitHeight = isLandscape ? (int) (SIZES[i] / aspectRatio) : SIZES[i];
				if (tryExport(fitWidth, fitHeight, format, quality))
				{
					break;
				}
			}
		}
		else
		{
			if (height == 0)
			{
				double aspectRatio = bounds.isEmpty() ? 1 : bounds.ensureNonDegenerate().getAspectRatio();
				height = (int) (width / aspectRatio);
			}
			tryExport(width, height, format, quality);
		}
		return this;
	}

	public void renderBitmap(int width, int height, CompressFormat format, int quality, Bitmap[] out, boolean debug)
	{
		// The surface and viewport must match the requested size before the canvas paints.
		createSurface(width, height);
		canvas.updateViewport();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas2 g = new AndroidGraphics(debug ? new Paint() : new Paint(Paint.ANTI_ALIAS_FLAG),
				new android.graphics.Canvas(bitmap), context, fontSize);
		// Normal exports get an opaque white background; debug renders skip it and use a paint
		// without anti-aliasing.
		if (!debug)
		{
			g.setStroke(1, true);
			g.setColor(0xffffff);
			g.drawRect(0, 0, width, height, true);
		}

		Level level = canvas.model.getSelectedLevel();
		level.refreshItems();
		// The static debug flag is switched on only around the paint call and reset right after
		// it.
		ShapePlot.debugMode= debug;
		canvas.paint(g);
		ShapePlot.debugMode= false;
		level.refreshItems();

		if (debug)
		{
			// Debug output is scaled down to half size, and the full-size bitmap is released.
			final Bitmap t = Bitmap.createScaledBitmap(bitmap, width / 2, height / 2, true);
			bitmap.recycle();
			bitmap = t;
		}
		// A null format skips compression, for a caller that only wants the bitmap back through
		// out.
		if (format != null)
			bitmap.compress(format, quality, stream);
		// When out is given, the caller receives the bitmap and becomes responsible for recycling
		// it.
		if (out == null)
			bitmap.recycle();
		else
			out[0] = bitmap;
	}

	boolean hasFailed()
	{
		return failed;
	}

}
