/*
 * Base for every exporter: it holds the plan, the target stream, the context and the style, and
 * computes the selected level's bounds from the style and the global render settings. Subclasses
 * call createSurface, whose ExportSurface builds the MapRenderer and assigns it to canvas, then
 * implement export() and return themselves. The active flag becomes the export result's success.
 */
package com.ml.planik.android.export;

import android.content.Context;
import android.preference.PreferenceManager;

import app.command.PlanController;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Plan;
import app.render.Canvas2.Host;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Super class of all exporters.
 */
public abstract class Exporter {

	protected final Context context;

	protected final Plan project;

	protected final OutputStream stream;

	/**
	 * Assigned only by ExportSurface, so it stays null until createSurface is called.
	 */
	protected MapRenderer canvas;

	protected final RenderStyle settings;

	/**
	 * Null when no style is given; otherwise it is the level area, with axes, background and
	 * labels included as the global settings choose.
	 */
	public BoundingBox bounds;

	private PlanController renderer;

	/**
	 * Read from the 'fontsize' preference, defaulting to 's'.
	 */
	protected final String fontSize;

	/**
	 * to cancel export
	 */
	protected boolean active = true;

	private int sizeMode;

	protected Exporter(Context context, OutputStream stream, Plan project,
					   RenderStyle settings) {
		this.context = context;
		this.stream = stream;
		this.project = project;
		this.settings = settings;
		bounds = settings == null ? null
				: project.getSelectedLevel().getLevelArea(RenderDefaults.showAxes,
				RenderDefaults.needsBackground(settings, project),
				RenderDefaults.showLabels,
				RenderDefaults.drawMode);

		fontSize = PreferenceManager.getDefaultSharedPreferences(context).getString("fontsize", "s");
	}

	/**
	 * Gets data source for rendering.
	 */
	protected PlanController getRenderer(Host surface) {
		// Created once and reused, so every surface of this exporter shares one controller, bound
		// to the first surface passed in.
		if (renderer == null)
			renderer = new PlanController(null, project, surface, null, null);
		return renderer;
	}

	/**
	 * Creates and initializes a surface.
	 */
	protected Host createSurface(int width, int height) {
		return new ExportSurface(width, height, settings);
	}

	/**
	 * Starts actual export.
	 */
	abstract Exporter export() throws IOException;

	/**
	 * @return <code>false</code> if export should be canceled
	 */
	public final boolean getActive() {
		return active;
	}

	protected class ExportSurface implements Host {
		private final int width;
		private final int height;

		private ExportSurface(int width, int height, RenderStyle style) {
			this.width = width;
			this.height = height;
			// Assigns the outer canvas as a side effect and binds it to the shared controller.
			canvas = new MapRenderer(this, project, style);
			canvas.setDataSource(getRenderer(this));

			// Multi-level plans get a session on the default level, which DxfExporter reads for
			// mounted furniture.
			if (project.isMultiLevel())
				canvas.setSession(project.findDefaultLevel(), false);
		}

		/**
		 * UI callbacks are no-ops here, while isRendering reports true and the size comes from the
		 * constructor.
		 */
		@Override
		public void showToast(int resource, boolean del, String... replacement) {
		}

		@Override
		public void setKeepScreenOn(boolean on) {
		}

		@Override
		public boolean isRendering() {
			return true;
		}

		@Override
		public void showColorPicker(boolean undoable, int[] hints, int targetLevel,
							  PlanController command) {
		}

		@Override
		public void setCacheMode(boolean state) {
		}

		@Override
		public void startScribble() {
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public MapRenderer getCanvas() {
			return canvas;
		}

		@Override
		public void onSelectionChanged(Editable2 item, boolean control) {
		}

	}

	public final void setSizeMode(int sizeMode) {
		this.sizeMode = sizeMode;
	}
}
