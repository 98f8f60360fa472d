/*
 * Verifies one completed purchase off the UI thread and, if it is accepted, grants its features
 * and acknowledges it. doInBackground returns 2 when the catalog already holds the purchase as
 * verified. It returns 1 for a free feature, or whatever ApiConnection.verifyPurchase returned.
 * onPostExecute reports 0 as a failure and acknowledges and unlocks on 1 or -1. The context must
 * implement PurchaseManager.PurchaseListener, because results are delivered by casting it.
 */
package com.ml.planik.android.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.core.Entitlements;

import com.android.billingclient.api.Purchase;
import com.ml.planik.android.activity.list.ApiConnection;

import java.util.List;

import pl.logic.houseplancreator.R;

/**
 * Activation procedure of a purchase.
 */
public class PurchaseActivationTask extends AsyncTask<Void, Void, Integer> {

	private final Context context;
	private final Entitlements catalog;
	private final Purchase purchase;
	private final PurchaseManager manager;
	private final Entitlements.Feature purchasedItem;

	PurchaseActivationTask(final Purchase purchase, final Entitlements catalog, final Context context,
			final PurchaseManager manager) {
		super();
		this.purchase = purchase;
		this.catalog = catalog;
		this.context = context;
		this.manager = manager;
		this.purchasedItem = Entitlements.Feature.fromKey(purchase.getSku());
	}

	/**
	 * Set on the background thread by resolveActivation and read in onPostExecute; it stays null
	 * unless exactly one feature was granted.
	 */
	private Entitlements.Feature matchedItem;

	@Override
	protected Integer doInBackground(final Void... voids) {
		if (catalog.isVerified(purchasedItem, purchase.getPurchaseToken())) {
			return 2;
		}
		if (catalog.isFreeFeature(purchasedItem)) {
			return resolveActivation(1);
		}
		// The activation toast is shown through onProgressUpdate only when a network verification
		// is about to run.
		publishProgress();
		return resolveActivation(ApiConnection.verifyPurchase(purchase.getSku(), purchase.getPurchaseToken(), context));
	}

	@Override
	protected void onPostExecute(final Integer result) {
		// Codes other than 0, 1 and -1, including 2 for an already verified purchase, leave the
		// purchase unacknowledged and fire no callback.
		if (result == 0) {
			((PurchaseManager.PurchaseListener) context).onPurchaseFailed(purchase.getSku(), purchase.getPurchaseToken());
		} else if (result == 1 || result == -1) {
			manager.acknowledgePurchase(purchase, 0);
			if (matchedItem != null) {
				((PurchaseManager.PurchaseListener) context).onItemUnlocked(matchedItem);
			}
		}
	}

	@Override
	protected void onProgressUpdate(final Void... values) {
		Toast.makeText(context, R.string.purchase_activation, Toast.LENGTH_LONG).show();
	}

	private int resolveActivation(final int verified) {
		if (verified == 1 || verified == -1) {
			// The last flag is true only for code 1, so a code of -1 grants the features with that
			// flag false.
			final List<Entitlements.Feature> result = catalog.grantFeatures(purchase.getSku(),
					purchase.getPurchaseToken(), false, verified == 1);
			if (result.size() == 1) {
				matchedItem = result.get(0);
			}
		}
		return verified;
	}
}
