/*
 * Prints the plan's selected level as a single PDF page through the platform print framework.
 * onStart converts the margin preference into marginUnits. onLayout turns the chosen paper size
 * and minimum margins into a Margins page layout and reports a one-page document. onWrite computes
 * the level's bounds, applies scaling to that layout, renders the plan into the given file
 * descriptor and reports page 0 as written. The framework calls onStart before onLayout and
 * onLayout before onWrite, which keeps this shared state filled in the needed order.
 */
package com.ml.planik.android.activity.plan;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.Margins;
import app.render.PlanPdfRenderer;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;

import com.ml.planik.android.Throttle;
import com.ml.planik.android.export.ExportManager;
import com.ml.planik.android.export.PdfExporter;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Exports the plan to a PDF file with Android printing API.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class PlanPrintAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final Plan plan;
    private final MapRenderer renderOptions;
    /**
     * Built in onLayout and read in onWrite, so a write needs a layout first.
     */
    private Margins pageLayout;
    /**
     * Filled in onStart and passed into the page layout in onLayout.
     */
    private int marginUnits;

    PlanPrintAdapter(Context context, Plan p, MapRenderer renderOptions) {
        this.context = context;
        this.plan = p;
        this.renderOptions = renderOptions;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, //
                         LayoutResultCallback callback, Bundle metadata) {
        // A cancelled request is reported and no page layout is computed.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        // Media sizes come in mils (1/1000 inch) and are converted to points at 72 per inch, so
        // 8268 mils becomes 595. Without a media size, 595 by 842 points (A4) is used.
        int pdfPageWidth = (int) (newAttributes.getMediaSize() == null ? 595 : newAttributes.getMediaSize().getWidthMils() * 0.072);
        int pdfPageHeight = (int) (newAttributes.getMediaSize() == null ? 842 : newAttributes.getMediaSize().getHeightMils() * 0.072);
        // The printer's minimum margins are taken in mils, or 0 when the printer reports none.
        int marginTop = newAttributes.getMinMargins() == null ? 0 : newAttributes.getMinMargins().getTopMils();
        int marginBottom = newAttributes.getMinMargins() == null ? 0 : newAttributes.getMinMargins().getBottomMils();
        int marginLeft = newAttributes.getMinMargins() == null ? 0 : newAttributes.getMinMargins().getLeftMils();
        int marginRight = newAttributes.getMinMargins() == null ? 0 : newAttributes.getMinMargins().getRightMils();
        pageLayout = new Margins(pdfPageWidth, pdfPageHeight, marginTop, marginBottom, marginLeft, marginRight, marginUnits);

        // The PDF's display name follows the plan's export file name, with ".pdf" appended.
        String displayName = ExportManager.getFileBaseName(plan) + ".pdf";
        // the plan is printed on a single page
        int PAGE_COUNT = 1;

        PrintDocumentInfo info = new PrintDocumentInfo.Builder(displayName) //
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT) //
                .setPageCount(PAGE_COUNT) //
                .build();

        // Passing true marks the layout as changed, so the framework asks for content to be
        // written again.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 2.54 when the preference is unset; 2.54 divided by 0.352777… and
        // multiplied by 10 gives 72.
        float margins = Throttle.getFloatPreference(prefs, "pageMargins", 2.54F);
        // centimetres to points
        marginUnits = (int) (margins / 0.35277777777777775 * 10.0);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {

        // A cancelled write returns before anything is rendered.
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }

        RenderStyle.LightStyle lightStyle = new RenderStyle.LightStyle();
        // Only the selected level is printed, in a light style, and its area is padded by the
        // style's padding.
        Level displayLevel = plan.getSelectedLevel();
        BoundingBox copyContentBounds = displayLevel.getLevelArea(RenderDefaults.showAxes,
            RenderDefaults.needsBackground(lightStyle, plan), RenderDefaults.showLabels, RenderDefaults.drawMode);
        copyContentBounds.expand(lightStyle.getPadding());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Scaling is derived from the preferences, the page layout from onLayout and the padded
        // bounds, so it has to run before the renderer is built.
        PdfExporter.applyScaling(prefs, this.context.getResources(), lightStyle, pageLayout, copyContentBounds);

        // The renderer writes straight into the descriptor supplied by the print framework, using
        // the "fontsize" preference (default "s").
        PlanPdfRenderer pdfWriter = new PlanPdfRenderer(new FileOutputStream(fd.getFileDescriptor()), //
            context, lightStyle, plan, prefs.getString("fontsize", "s"), pageLayout);
        // Shares the on-screen renderer's data source, so the printout draws from the same data.
        pdfWriter.getCanvas().setDataSource(this.renderOptions.dataSource);
        // I/O errors raised while rendering are reported to the framework as a failed write,
        // carrying the exception message.
        pdfWriter.setErrorListener(new PlanPdfRenderer.ErrorListener() {
            @Override public void onError(IOException ex) {
                callback.onWriteFailed(ex.getMessage());
            }
        });
        // After rendering, page 0 is reported as written, matching the single page announced in
        // onLayout.
        pdfWriter.render(true);

        // All good
        callback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
    }
}
