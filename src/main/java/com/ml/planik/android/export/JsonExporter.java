/*
 * Writes the measurements of the plan's selected level to the stream as UTF-8 encoded JSON text;
 * it needs no render style, so it passes null.
 */
package com.ml.planik.android.export;

import android.content.Context;

import app.floorplan.edge.Plan;

import java.io.IOException;
import java.io.OutputStream;

final class JsonExporter extends Exporter
{
	JsonExporter(Context androidContext, OutputStream stream, Plan floorPlan)
	{
		super(androidContext, stream, floorPlan, null);
	}

	@Override
	Exporter export() throws IOException
	{
		stream.write(plan.export.JsonExporter.measurementsToJson(project.getSelectedLevel()).toString().getBytes("UTF8"));
		return this;
	}
}
