package com.ml.planik.android;

import android.content.Context;

import app.render.AppServices;

/** Forwards messages to the crash reporting of the application, using the current context. */
public class ContextMessenger implements AppServices.MessageSink {
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Sends warning or error message, if a context is set.
	 *
	 * @param message message to deliver.
	 */
	@Override
	public void accept(String message) {
		// Messages that arrive before a context is set, or after it is set to null, are dropped.
		if (context != null) {
			PlanikApplication.reportCrash(message, context);
		}
	}
}
