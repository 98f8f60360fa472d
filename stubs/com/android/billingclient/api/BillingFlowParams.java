package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingFlowParams.
 */
public class BillingFlowParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The product is dropped in this stub, unlike Play Billing, which keeps it for the
		 * purchase screen.
		 */
		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}
}
