/*
 * Reads a saved project in the background and turns it into a PlanParser command that onResult
 * applies to the activity. The project is read from the file path in the "file" extra, or
 * otherwise from the intent's data URI. A missing source, a missing activity, null project data or
 * any exception yields null, so nothing is applied.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.command.PlanParser;
import app.command.Tool;

import com.ml.planik.android.ProgressTask;
import com.ml.planik.android.activity.list.ImportActivity;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
class ProjectImportTask extends ProgressTask<Intent, Void, Tool> {

	ProjectImportTask(Activity context) {
		super(context, "Importing project...", true, false);
	}

	@Override
	protected Tool doInBackground(Intent... intent) {
		PlanParser parser = null;
		final Uri uri = intent[0].getData();
		// The file extra takes precedence over the data URI when both are present.
		final String dataFile = intent[0].getStringExtra("file");
		DataInputStream reader = null;
		try {
			if (dataFile != null) {
				reader = new DataInputStream(new FileInputStream(dataFile));
			} else if (uri != null) {
				Context context = getActivity();
				if (context == null) {
					return null;
				}
				reader = new DataInputStream(context.getContentResolver().openInputStream(uri));
			}
			if (reader == null) {
				return null;
			}
			String planData = ImportActivity.readProjectData(getActivity(), reader, null, null, null);
			if (planData == null) {
				return null;
			}
			// If parsing throws, parser stays null and the task returns null.
			parser = new PlanParser(planData);
		} catch (Exception e) {
			// do nothing
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return parser;
	}

	@Override
	protected void onResult(Tool plan, Activity context) {
		if (context != null && plan != null) {
			((PlanMieszkaniaActivity) context).applyTool(plan);
		}
	}
}
