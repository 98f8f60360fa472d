package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's BillingClient. There is no Play Store here: it connects, knows no
 * product, owns no purchase and can sell nothing, so the app stays unpaid. Answers come on the main
 * thread, as the real client's do. A purchase is reported only by a test's own call to the app's
 * PurchasesUpdatedListener.
 */
public class BillingClient {

	public interface BillingResponseCode {
		int FEATURE_NOT_SUPPORTED = -2;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private BillingClient() {
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	private static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	public void startConnection(final BillingClientStateListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(result(BillingResponseCode.OK));
			}
		});
	}

	public void endConnection() {
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<Purchase>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(result(BillingResponseCode.OK), new ArrayList<SkuDetails>());
			}
		});
	}

	/**
	 * This stub always returns ITEM_UNAVAILABLE at once and shows no screen, unlike Play Billing,
	 * which opens the purchase flow.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return result(BillingResponseCode.ITEM_UNAVAILABLE);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
			}
		});
	}

	public static final class Builder {
		private Builder() {
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		/**
		 * The listener is dropped in this stub, unlike Play Billing, where it hears each purchase
		 * update.
		 */
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}
}
