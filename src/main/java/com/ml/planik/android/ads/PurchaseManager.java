/*
 * Connects to the billing library, loads prices for paid features, restores owned purchases into
 * the Entitlements catalog and starts new purchase flows. The constructor opens a connection that
 * fetches both prices and owned purchases. When billingReady is false, launchPurchaseFlow and
 * restore reconnect, unless an attempt is already running. New purchases from onPurchasesUpdated
 * go to PurchaseActivationTask, which calls back into acknowledgePurchase. The activity must
 * implement PurchaseListener, because every result is reported by casting it.
 */
package com.ml.planik.android.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.core.Entitlements;
import app.render.AppServices;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ml.planik.android.PlanikApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.logic.houseplancreator.R;

/**
 * Manager of in app purchases and their activations.
 */
public class PurchaseManager implements PurchasesUpdatedListener {

	private final Activity activity;

	private final BillingClient billingClient;

	private final Entitlements catalog;

	/**
	 * True from the start of startConnection until setup finishes or the service disconnects;
	 * launchPurchaseFlow and restore check it so they don't open a second connection.
	 */
	private boolean queryInProgress = false;
	/**
	 * Set only after a successful setup and cleared on disconnect; it decides whether
	 * launchPurchaseFlow and restore may use billingClient directly.
	 */
	private boolean billingReady = false;
	/**
	 * Filled by the price query; launchPurchaseFlow needs an entry here for the SKU, so no flow
	 * can start before prices have loaded.
	 */
	private final Map<String, SkuDetails> skuDetailsById = new HashMap<>();
	/**
	 * Silences the toasts in showBillingError; startConnection takes its own quiet flag, which
	 * covers only the setup's unavailable message.
	 */
	private final boolean quiet;

	/**
	 * Allows to track changes in payment list.
	 */
	public interface PurchaseListener {

		/**
		 * Invoked when an item has been unlocked
		 *
		 * @param item
		 *            Item which has been unlocked
		 */
		void onItemUnlocked(Entitlements.Feature item);

		/**
		 * Invoked after owned purchases have been applied.
		 */
		void onPurchaseRestored();

		/**
		 * Invoked when purchase activation failed.
		 */
		void onPurchaseFailed(String id, String purchaseToken);

		/**
		 * Invoked when prices of items have been loaded.
		 */
		void onBillingReady();
	}

	/**
	 * Create new manager
	 *
	 * @param activity
	 *            to be used as UI anchor
	 * @param catalog
	 *            to be updated
	 */
	public PurchaseManager(final Activity activity, final Entitlements catalog, final boolean quiet) {
		super();
		this.activity = activity;
		this.catalog = catalog;
		this.quiet = quiet;
		// initialize connection with BillingClient
		this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		// The first connection asks for prices and owned purchases, and starts no purchase.
		startConnection(true, true, null, quiet);
	}

	private void showBillingError(final int responseCode) {
		// Unavailable billing shows the long message, and service, configuration or item errors
		// show the try-later one; OK, cancellation and any other code show nothing.
		if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
			if (!quiet) {
				Toast.makeText(activity, R.string.error_iap_not_available, Toast.LENGTH_LONG).show();
			}
		} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
				|| responseCode == BillingClient.BillingResponseCode.ERROR
				|| responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR
				|| responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
				|| responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
			if (!quiet) {
				Toast.makeText(activity, R.string.error_iap_later, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Reads owned purchases from Google Play and applies them to catalog.
	 */
	private void queryOwnedPurchases() {
		// queryPurchases returns its result directly rather than through a listener, so the
		// catalog is updated before this method returns.
		final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			final Map<String, String> purchases = new HashMap<>();
			final List<Purchase> purchaseList = purchasesResult.getPurchasesList();
			if (purchaseList != null) {
				for (final Purchase p : purchaseList) {
					// Pending and other non-purchased states are skipped, so they are neither
					// acknowledged nor applied to the catalog.
					if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						// Source 1 marks acknowledgements made during a restore in the failure
						// report; PurchaseActivationTask passes 0.
						acknowledgePurchase(p, 1);
						// If a SKU appears twice, the token of the later purchase in the list
						// wins.
						purchases.put(p.getSku(), p.getPurchaseToken());
					}
				}
			}
			// Called even when the map is empty, and the listener is notified afterwards in either
			// case.
			catalog.applyPurchases(purchases, null);
			((PurchaseListener) activity).onPurchaseRestored();
		} else {
			showBillingError(purchasesResult.getResponseCode());
		}
	}

	/**
	 * Shows receipt report with the error to user.
	 *
	 * @param context
	 *            a context for dialog
	 * @param id
	 *            of item
	 * @param purchaseToken
	 *            purchase identifier from Google Play
	 */
	public static void showPurchaseFailed(final Context context, final String id, final String purchaseToken) {
		final SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The flag key is the item id joined directly with the token, and it is saved before the
		// dialog appears.
		pref.putBoolean(id + purchaseToken, true);
		pref.apply();
		new AlertDialog.Builder(context).setTitle(R.string.purchase_failed_title)
				.setMessage(R.string.purchase_failed_message).setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.purchase_failed_contact, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( final DialogInterface dialog, final int which) {
						dialog.dismiss();
						// The receipt is "g:" plus the id and token, encoded with
						// AppServices.BytesEncoder and sent in the mail body; getBytes uses the
						// platform default charset.
						final String token = "g:" + id + purchaseToken;
						final String base64Token = AppServices.BytesEncoder.encode(token.getBytes());
						final Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My purchase was not activated");
						emailIntent.putExtra(Intent.EXTRA_TEXT, "Receipt: " + base64Token);
						try {
							context.startActivity(Intent.createChooser(emailIntent,
									context.getResources().getString(R.string.purchase_failed_mailer)));
						} catch (final ActivityNotFoundException ex) {
							// Shown when starting the chooser throws ActivityNotFoundException, so
							// the dialog action fails with a message instead of an exception.
							Toast.makeText(context, "No email application found", Toast.LENGTH_LONG).show();
						}
					}
				}).show();
	}

	/**
	 * The flags choose what runs after a successful setup: a price query, an owned-purchase query,
	 * and a flow for newPurchaseSku when it is non-null.
	 */
	private void startConnection(final boolean queryPrices, final boolean queryPurchases, final String newPurchaseSku,
			final boolean quiet) {
		queryInProgress = true;
		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(final BillingResult billingResult) {
				// Other non-OK setup codes leave billingReady false and show nothing, so the next
				// launchPurchaseFlow or restore tries again.
				queryInProgress = false;
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
					if (!quiet) {
						Toast.makeText(activity, R.string.error_iap_not_available, Toast.LENGTH_LONG).show();
					}
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					billingReady = true;
					if (queryPrices) {
						final List<String> skuList = new ArrayList<>();
						for (Entitlements.Feature f : Entitlements.Feature.values()) {
							// Only features with a positive price are queried, so free features
							// never get SkuDetails and cannot go through launchPurchaseFlow.
							if (f.price > 0) {
								skuList.add(f.key);
							}
						}
						final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
						params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
						billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {

							@Override
							public void onSkuDetailsResponse(final BillingResult billingResult,
									final List<SkuDetails> skuDetails) {
								// On failure, the previous map and the catalog prices stay
								// unchanged and onBillingReady is not called.
								if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
										|| skuDetails == null) {
									return;
								}
								final List<Entitlements.SkuPrice> prices = new ArrayList<>();
								// The map is cleared before it is refilled, so a SKU missing from
								// the newest answer can no longer launch a flow.
								skuDetailsById.clear();
								for (SkuDetails d : skuDetails) {
									// The price is kept as the formatted string and as micros,
									// millionths of the currency unit, so 1.99 arrives as 1990000.
									prices.add(new Entitlements.SkuPrice(d.getSku(), d.getPrice(), d.getPriceAmountMicros()));
									skuDetailsById.put(d.getSku(), d);
								}
								catalog.updatePrices(prices);
								((PurchaseListener) activity).onBillingReady();
							}
						});
					}
					if (queryPurchases) {
						queryOwnedPurchases();
					}
					// The price query runs asynchronously, so this flow uses whatever
					// skuDetailsById already holds; launchPurchaseFlow reconnects with queryPrices
					// false.
					if (newPurchaseSku != null) {
						launchPurchaseFlow(newPurchaseSku);
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Clearing billingReady makes the next launchPurchaseFlow or restore reconnect.
				queryInProgress = false;
				billingReady = false;
			}
		});
	}

	@Override
	public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
		// Each purchased item gets its own PurchaseActivationTask; pending ones only get a notice
		// and are handled when a later update reports them as purchased.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase p : purchases) {
				if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					new PurchaseActivationTask(p, catalog, activity, this).execute();
				} else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					Toast.makeText(activity, "Pending purchase will be activated once it is paid.", Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			// An item that is already owned is reapplied through restore instead of being reported
			// as an error.
			restore();
		} else {
			showBillingError(billingResult.getResponseCode());
		}
	}

	/**
	 * Acknowledges a purchase.
	 *
	 * @param purchase
	 *            to be acknowledged
	 * @param source
	 *            caller code included in the failure report
	 */
	public void acknowledgePurchase(final Purchase purchase, final int source) {
		// Returning early means calling this again for an acknowledged purchase makes no library
		// call.
		if (purchase.isAcknowledged()) {
			//already acknowledged
			return;
		}
		AcknowledgePurchaseParams acknowledgePurchaseParams =
			AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
		billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
				final int code = billingResult.getResponseCode();
				// A failed acknowledgement is only reported, never retried; no report is sent when
				// the SKU maps to a free feature.
				if (code != BillingClient.BillingResponseCode.OK) {
					final Entitlements.Feature matchedItem = Entitlements.Feature.fromKey(purchase.getSku());
					boolean forFreeFeature = matchedItem != null && catalog.isFreeFeature(matchedItem);
					if (!forFreeFeature) {
						PlanikApplication.reportCrash("Purchase ack failed: " + code + "|"
								+ billingResult.getDebugMessage() + "|" + source + "|" + purchase.getSku() + "|"
								+ purchase.getPurchaseToken() + "|" + forFreeFeature, activity);
					}
				}
			}
		});
	}

	/**
	 * Initiates a purchase flow from an activity.
	 *
	 * @param sku
	 *            of item to buy
	 */
	public void launchPurchaseFlow(final String sku) {
		// Without a ready client, this either starts a non-quiet connection that launches the flow
		// for this SKU after setup, or, if a connection is already pending, tells the user to try
		// later.
		if (billingReady) {
			final SkuDetails details = skuDetailsById.get(sku);
			if (details == null) {
				Toast.makeText(activity, R.string.error_iap_later, Toast.LENGTH_SHORT).show();
				return;
			}
			final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
			// A successful launch returns OK and shows nothing; the flow's outcome arrives later
			// in onPurchasesUpdated.
			final int responseCode = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();
			showBillingError(responseCode);
		} else {
			if (queryInProgress) {
				Toast.makeText(activity, R.string.error_iap_later, Toast.LENGTH_SHORT).show();
			} else {
				startConnection(false, false, sku, false);
			}
		}
	}

	/**
	 * Closes connection with the provider.
	 */
	public void endConnection() {
		billingClient.endConnection();
	}

	/**
	 * Triggers check of items bought by user.
	 */
	public void restore() {
		// Reconnects quietly and only for owned purchases; it does nothing while a connection
		// attempt is pending.
		if (billingReady) {
			queryOwnedPurchases();
		} else {
			if (!queryInProgress) {
				startConnection(false, true, null, true);
			}
		}
	}
}
