package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for Play Billing's Purchase, read from the purchase's JSON as the real one is.
 */
public class Purchase {

	public interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	private final JSONObject json;

	/**
	 * The signature is dropped in this stub, unlike Play Billing's Purchase, which keeps it.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public int getPurchaseState() {
		switch (json.optInt("purchaseState", 1)) {
		case 0:
			return PurchaseState.PURCHASED;
		case 4:
			return PurchaseState.PENDING;
		default:
			return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", true);
	}

	public static class PurchasesResult {
		private final BillingResult result;
		private final List<Purchase> purchases;

		public PurchasesResult(BillingResult result, List<Purchase> purchases) {
			this.result = result;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return result.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}
