/*
 * Opens the shop for the missing feature from the upgrade prompt, using the format listener's
 * activity and share flag.
 */
package com.ml.planik.android.export;

import android.content.DialogInterface;

import app.core.Entitlements;

import com.ml.planik.android.ShopActivity;

class UnlockClickListener implements DialogInterface.OnClickListener {
    final FormatClickListener outer;
    final Entitlements.Feature plan;

    UnlockClickListener(FormatClickListener formatClickListener, Entitlements.Feature plan) {
        this.outer = formatClickListener;
        this.plan = plan;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // request code depends on whether the export saves or shares
        ShopActivity.startShop(outer.activity, plan, outer.share ? 1102 : 1101);
    }
}
