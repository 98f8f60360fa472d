/*
 * Turns the selected level into CSV text through the plan.export library and writes it to the
 * stream as UTF-8 bytes.
 */
package com.ml.planik.android.export;

import android.content.Context;

import app.floorplan.edge.Plan;

import java.io.IOException;
import java.io.OutputStream;

final class CsvExporter extends Exporter {

	CsvExporter(Context context, OutputStream stream, Plan project) {
		// A null style leaves bounds null, so this exporter must not use bounds or surfaces.
		super(context, stream, project, null);
	}

	@Override
	Exporter export() throws IOException {
		String exportFloor = new plan.export.CsvExporter().exportFloor(project.getSelectedLevel());
		stream.write(exportFloor.toString().getBytes("UTF8"));
		return this;
	}

}
