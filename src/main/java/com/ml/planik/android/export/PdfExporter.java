/*
 * Lays out the plan on a PDF page and renders it into the exporter's stream. export() reads page
 * margin, orientation and page size from the default shared preferences and builds the page
 * margins. It then calls applyScaling to give the label style a drawing scale and a caption before
 * a PDF renderer paints the plan. applyScaling supports no scale, a fixed user factor, or an
 * automatic choice from a user-selected set of scale denominators, made with isCloser.
 */
package com.ml.planik.android.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.RenderStyle;
import app.floorplan.edge.Plan;
import app.render.Margins;
import app.render.PlanPdfRenderer;

import com.ml.planik.android.MultiSelectListPreference;
import com.ml.planik.android.Throttle;

import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Set;

import pl.logic.houseplancreator.R;

public class PdfExporter extends Exporter
{
	/**
	 * Pick a viable scaling, based on the scales set user selected in
	 * preferences and the available draw area.
	 */
	public static void applyScaling(SharedPreferences preferences, Resources res, RenderStyle.LabelStyle style,
		Margins margins, BoundingBox drawingSize)
	{
		// determine scale
		String ps = preferences.getString("pageScaling", null);
		// A missing or blank setting configures scale 0 with no caption.
		if (Geometry.isBlank(ps))
			style.configure(margins, 0, null);
		else if ("fixed".equals(ps))
		{
			// For example, factor 100 gives a scale of about 0.2835 and the caption "1 : 100".
			float factor = Throttle.getFloatPreference(preferences, "scale", 100);
			// points per centimetre divided by the scale factor
			double scale = 28.34645669291339 / factor;
			style.configure(margins, scale, new DecimalFormat("'1 : '#.#").format(Double.valueOf(factor)));
		}
		else if ("auto".equals(ps))
		{
			// Each entry is parsed below as a scale denominator, so "100" stands for 1:100.
			Set<String> scaleValues = MultiSelectListPreference.parseValues(preferences.getString("scales", ""));
			if (scaleValues.isEmpty())
			{
				style.configure(margins, 0, null);
			}
			else
			{
				// find a fit
				double drawAreaHeight = margins.innerHeight() * 0.35277777777777775 / 10; // cm
				double drawAreaWidth = margins.innerWidth() * 0.35277777777777775 / 10; // cm
				double drawAreaProportion = drawAreaHeight / drawAreaWidth;
				// If the draw area is relatively taller than the drawing, width is the limiting
				// side; otherwise height is.
				double levelProportion = drawingSize.getHeight() / drawingSize.getWidth();
				double optimalScale;
				if (drawAreaProportion > levelProportion)
					optimalScale = drawAreaWidth / drawingSize.getWidth();
				else
					optimalScale = drawAreaHeight / drawingSize.getHeight();

				// pick closest scale from the list
				double bestScale = Double.MAX_VALUE, bestDiff = Double.MAX_VALUE;
				String bestSetting = null;
				for (String set : scaleValues)
				{
					double value = 1 / Double.valueOf(set);
					double diff = Math.abs(value - optimalScale);
					// With a target of 0.015 and entries 50, 100 and 200 (values 0.02, 0.01 and
					// 0.005), 0.02 is taken first. 0.01 replaces it because it lies below the
					// target, and 0.005 is rejected as farther away, giving 1:100.
					if (isCloser(optimalScale, value, diff, bestScale, bestDiff))
					{
						bestScale = value;
						bestDiff = diff;
						bestSetting = set;
					}
				}
				// find a pretty string
				String label = null;
				// The caption is the entry at the same index in the labels array; with no match it
				// stays null.
				CharSequence[] vals = res.getTextArray(R.array.scalesValues);
				for (int i = 0; i < vals.length; ++i)
					if (vals[i].equals(bestSetting))
					{
						label = res.getStringArray(R.array.scalesLabels)[i];
						break;
					}
				// Multiplying by 28.3465 points per centimetre turns the chosen centimetre ratio
				// into points per unit of the drawing size.
				style.configure(margins, bestScale * 28.34645669291339, label);
			}
		}
	}

	/**
	 * The closest candidate below the target wins, so the drawing shrinks to fit; only when no
	 * candidate lies below does the closest one above remain. The starting current value of
	 * Double.MAX_VALUE takes the second branch, so the first finite candidate is accepted.
	 */
	private static boolean isCloser(double target, double proposedValue, double proposedDiff, double currentValue,
		double currentDiff)
	{
		if (currentValue < target)
		{
			// allow shrinking only and prefer best value
			return proposedValue < target && proposedDiff < currentDiff;
		}
		else
		{
			// prefer shrinking and then best value
			return proposedValue < target || proposedDiff < currentDiff;
		}
	}

	PdfExporter(Context androidContext, OutputStream stream, Plan floorPlan)
	{
		super(androidContext, stream, floorPlan, new RenderStyle.OutlineStyle());
	}

	@Override
	Exporter export()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		float marginMM = Throttle.getFloatPreference(preferences, "pageMargins", 2.54f);
		// The default of 2.54 converts to 72 points.
		int margin = (int)(marginMM / 0.35277777777777775 * 10);
		RenderStyle.LabelStyle style = new RenderStyle.LabelStyle();
		// without an explicit orientation, landscape follows the drawing's proportions
		String pageOrientation = preferences.getString("pdfPageOrientation", "");
		// An explicit "landscape" wins, and a blank setting goes landscape when the bounds are
		// wider than tall; any other value keeps portrait.
		boolean landscape = "landscape".equals(pageOrientation)
			|| (Geometry.isBlank(pageOrientation) && bounds.getWidth() > bounds.getHeight());
		// Page size is given in points as "width x height", with A4 portrait 595x842 as the
		// default; landscape swaps the two for the margins.
		String[] pageSize = preferences.getString("pdfPageSize", "595x842").split("x");
		int width = Integer.parseInt(pageSize[0]), height = Integer.parseInt(pageSize[1]);
		Margins margins = new Margins(landscape ? height : width, landscape ? width : height, margin);
		applyScaling(preferences, context.getResources(), style, margins, bounds);
		PlanPdfRenderer pdfRenderer = new PlanPdfRenderer(stream, context,
			style, project, fontSize, margins);
		
		// The data source must be attached before render is called.
		pdfRenderer.getCanvas().setDataSource(getRenderer(pdfRenderer));
		pdfRenderer.render(true);
		return this;
	}
}
