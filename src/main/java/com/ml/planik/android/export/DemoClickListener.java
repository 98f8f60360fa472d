/*
 * Handles the demo button of the upgrade prompt by starting the export with the format listener's
 * settings; on the direct path, exportToStream then swaps in the default plan because the
 * entitlement is still missing.
 */
package com.ml.planik.android.export;

import android.content.DialogInterface;

import com.ml.planik.android.export.ExportManager.ExportFormat;

class DemoClickListener implements DialogInterface.OnClickListener {
    final FormatClickListener outer;
    final ExportFormat format;

    DemoClickListener(FormatClickListener formatClickListener, ExportFormat format) {
        this.outer = formatClickListener;
        this.format = format;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ExportManager.startExport(outer.plan, outer.activity, format, outer.entitlements, outer.share, outer.createDocument);
    }
}
