/*
 * Handles a tap in the format list by closing the format dialog and then either starting the
 * export or, when the entitlement is missing, showing an upgrade prompt. The prompt offers a demo
 * export through DemoClickListener, the shop through UnlockClickListener, and the pricing help
 * page. Both listeners read the fields kept here.
 */
package com.ml.planik.android.export;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.core.Entitlements;
import app.floorplan.edge.Plan;

import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.ItemListAdapter;
import com.ml.planik.android.activity.plan.PlanMieszkaniaActivity;
import com.ml.planik.android.export.ExportManager.ExportFormat;

import pl.logic.houseplancreator.R;

final class FormatClickListener implements AdapterView.OnItemClickListener {
    /**
     * Shared with showExportDialog; element 0 holds the format dialog once it is shown.
     */
    final AlertDialog[] dialogs;
    final ItemListAdapter<ExportFormat> adapter;
    final Entitlements entitlements;
    final PlanMieszkaniaActivity activity;
    final Plan plan;
    final boolean share;
    final boolean createDocument;

    FormatClickListener(AlertDialog[] dialogs, ItemListAdapter<ExportFormat> adapter, Entitlements entitlements, PlanMieszkaniaActivity activity, Plan project, boolean share, boolean createDocument) {
        this.dialogs = dialogs;
        this.adapter = adapter;
        this.entitlements = entitlements;
        this.activity = activity;
        this.plan = project;
        this.share = share;
        this.createDocument = createDocument;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        dialogs[0].dismiss();
        // The format comes from the tapped adapter item.
        final ExportFormat format = adapter.getItem(position).value;
        // Same gate as the first two clauses of exportToStream: DXF, SVG, PDF and CSV need paid
        // features, while PNG and JPEG need basic access or paid features. IMAGE_FREE and JSON
        // always pass.
        if (((format == ExportFormat.DXF
                || format == ExportFormat.SVG
                || format == ExportFormat.PDF
                || format == ExportFormat.CSV) && !entitlements.hasPaidFeatures())
                || ((format == ExportFormat.IMAGE_PNG
                || format == ExportFormat.IMAGE_JPEG) && !entitlements.hasBasicAccess() && !entitlements.hasPaidFeatures())) {
            // PNG and JPEG ask for BASIC and the other gated formats for FULL; the shop is opened
            // with this feature.
            Entitlements.Feature plan = (format == ExportFormat.IMAGE_PNG
                    || format == ExportFormat.IMAGE_JPEG
            ) ? Entitlements.Feature.BASIC : Entitlements.Feature.FULL;
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.fullversion_title)
                    .setMessage(R.string.plan_share_full_message)
                    .setNeutralButton(R.string.plan_share_full_demo, new DemoClickListener(this, format))
                    .setPositiveButton(R.string.plan_share_full_enable, new UnlockClickListener(this, plan))
                    .setNegativeButton(R.string.buy_help, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Opens the help screen on its pricing page.
                            activity.startActivity(new Intent(activity, HelpActivity.class).putExtra("page", "pricing.html"));
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Cancelling does nothing further.
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .show();
        } else {
            // Allowed formats export with the stored settings.
            ExportManager.startExport(plan, activity, format, entitlements, share, createDocument);
        }

    }
}
