/*
 * Sets up a drawing session that renders the plan into an image for the exporter's stream, at half
 * the size of the drawing's bounds and with cache mode enabled.
 */
package com.ml.planik.android.export;

import android.content.Context;

import app.drawing.RenderStyle;
import app.floorplan.edge.Plan;
import app.render.DrawingSession;
import app.plan.core.render.ImageCanvas;
import app.plan.core.render.StreamTarget;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

class PreviewExporter extends Exporter
{
	PreviewExporter(Context androidContext, OutputStream stream, Plan floorPlan)
	{
		super(androidContext, stream, floorPlan, new RenderStyle.OutlineStyle());
	}

	@Override
	Exporter export() throws UnsupportedEncodingException
	{
		int width = (int) (bounds.getWidth() * 0.5);
		int height = (int) (bounds.getHeight() * 0.5);
		// Zero-sized bounds, or bounds under 2 units, are raised to 1 pixel per side.
		if (width == 0)
			width = 1;
		if (height == 0)
			height = 1;
		
		DrawingSession session = new DrawingSession(new ImageCanvas(new 
			StreamTarget(stream), width, height, fontSize),
			width, height, project, new RenderStyle.OutlineStyle());
		session.getCanvas().setDataSource(getRenderer(session));
		session.setCacheMode(true);
		return this;
	}
}
