package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's SkuDetails, read from the product's JSON as the real one is.
 */
public class SkuDetails {
	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.json = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getPrice() {
		return json.optString("price");
	}

	public long getPriceAmountMicros() {
		return json.optLong("price_amount_micros");
	}
}
