package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingResult: a response code and a debug message.
 */
public final class BillingResult {
	private int responseCode;
	/**
	 * Always empty in this stub, whose builder has no setter for it, unlike Play Billing's.
	 */
	private final String debugMessage = "";

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final BillingResult result = new BillingResult();

		public Builder setResponseCode(int responseCode) {
			result.responseCode = responseCode;
			return this;
		}

		public BillingResult build() {
			return result;
		}
	}
}
