/*
 * Presents two purchase buttons, basic and full, whose label and tag come from the current
 * Entitlements; the tag holds the SKU to buy, or null when that tier is already owned. A click
 * hands the tag to PurchaseManager, which reports back through the PurchaseListener methods, each
 * of which rebuilds the buttons. finish returns RESULT_OK only when an unlock counted as a
 * purchase. The static helpers open the shop for a feature and show a one-time welcome dialog.
 */
package com.ml.planik.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.Entitlements;
import app.core.Geometry;

import com.ml.planik.android.ads.PurchaseManager;

import pl.logic.houseplancreator.R;

/**
 * In app purchase capability.
 */
public class ShopActivity extends AppCompatActivity implements PurchaseManager.PurchaseListener, View.OnClickListener {
	/**
	 * Created in onCreate, asked to restore on each resume, and its connection ended in onDestroy.
	 */
	private PurchaseManager billingHelper;
	/**
	 * The SKU the shop was opened for; it decides whether a basic unlock counts as a purchase.
	 */
	private String requestedSku;
	private boolean purchaseMade;
	private TextView basicButton;
	private TextView fullButton;

	/**
	 * The last argument is passed as the request code, so the caller's onActivityResult receives
	 * it back.
	 */
	public static void startShop(Activity from, final Entitlements.Feature featureToUpgradeTo, int successResultCode) {
		Intent i = new Intent(from, ShopActivity.class);
		i.putExtra("sku", featureToUpgradeTo.key);
		from.startActivityForResult(i, successResultCode);
	}

	/** Shows basic mode welcome dialog if not yet shown. */
	public static void showWelcomeIfNeeded(final Activity activity, Entitlements ent) {
		// No welcome when any access is already held or when ads or full mode are free.
		if (ent.hasBasicAccess() || ent.hasPaidFeatures() ||
				ent.isFreeFeature(Entitlements.Feature.NOADS) ||
				ent.isFreeFeature(Entitlements.Feature.FULL))
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// The flag is saved before the dialog shows, so it is offered once even if dismissed;
		// finishing activities and configuration changes are skipped.
		if (!prefs.getBoolean("welcomeShown", false) && !activity.isFinishing() && !activity.isChangingConfigurations()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("welcomeShown", true);
			editor.apply();

			new AlertDialog.Builder(activity).setTitle(R.string.shop_welcome).setMessage(R.string.shop_welcome_message)
					.setPositiveButton(R.string.shop_welcome_message_show, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Activity.RESULT_OK is -1, and a negative request code delivers no
							// result to the caller.
							startShop(activity, Entitlements.Feature.BASIC, Activity.RESULT_OK);
						}
					}).setNegativeButton(R.string.shop_welcome_message_skip, null).show();
		}
	}

	/**
	 * Enables shop buttons according to license.
	 * 
	 * @return license.
	 */
	private Entitlements refreshButtons() {
		// items to be bought
		Entitlements ent = Entitlements.getInstance(PreferencesStore.getInstance(this));
		// Prices may be blank before billing is ready; blank prices leave the layout's labels, and
		// onBillingReady refreshes again.
		String basicPrice = ent.getPrice(Entitlements.Feature.BASIC);
		String fullUpgradePrice = ent.getPrice(Entitlements.Feature.FULLUPGRADE);
		String fullPrice = ent.getPrice(Entitlements.Feature.FULL);

		// Three states: paid features mark both buttons active, basic access leaves only the full
		// upgrade to buy, and no access offers basic and full at their prices.
		if (ent.hasPaidFeatures()) {
			basicButton.setText(R.string.shop_active);
			fullButton.setText(R.string.shop_active);
			basicButton.setTag(null);
			fullButton.setTag(null);
		} else if (ent.hasBasicAccess()) {
			basicButton.setText(R.string.shop_active);
			if (!Geometry.isBlank(fullUpgradePrice))
				fullButton.setText(fullUpgradePrice);
			basicButton.setTag(null);
			fullButton.setTag(Entitlements.Feature.FULLUPGRADE.key);
		} else {
			if (!Geometry.isBlank(basicPrice))
				basicButton.setText(basicPrice);
			if (!Geometry.isBlank(fullPrice))
				fullButton.setText(fullPrice);
			basicButton.setTag(Entitlements.Feature.BASIC.key);
			fullButton.setTag(Entitlements.Feature.FULL.key);
		}
		// The ads note is hidden when full mode is free.
		findViewById(R.id.shop_ads).setVisibility(
				ent.isFreeFeature(Entitlements.Feature.FULL) ? View.GONE : View.VISIBLE);
		return ent;
	}

	@Override
	public void onClick(View view) {
		// A null tag means the tier is owned, so a tip is shown instead of a purchase.
		String sku = (String) view.getTag();
		if (sku == null) {
			Toast.makeText(this, R.string.shop_active_tip, Toast.LENGTH_SHORT).show();
		} else {
			billingHelper.launchPurchaseFlow(sku);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActivityHelper.applyLanguage(this, null);
		setContentView(R.layout.shop);
		basicButton = (TextView) findViewById(R.id.shop_button_left);
		fullButton = (TextView) findViewById(R.id.shop_button_right);
		basicButton.setOnClickListener(this);
		fullButton.setOnClickListener(this);

		// Buttons are filled before the purchase manager exists, and the same entitlements are
		// handed to it.
		Entitlements ent = refreshButtons();

		billingHelper = new PurchaseManager(this, ent, false);

		requestedSku = getIntent().getStringExtra("sku");
		purchaseMade = false;
		// The PDF entry is hidden below API level 19.
		if (Build.VERSION.SDK_INT < 19) {
			findViewById(R.id.shop_pdf).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shop, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		billingHelper.endConnection();
	}

	@Override
	public void finish() {
		// Every exit path, Home or back, goes through here, so the result always reflects
		// purchaseMade.
		setResult(purchaseMade ? RESULT_OK : RESULT_CANCELED);

		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.shop_menu_help:
				startActivity(new Intent(this, HelpActivity.class).putExtra("page", "pricing.html"));
				break;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restoration completes through onPurchaseRestored, which refreshes the buttons.
		billingHelper.restore();
	}

	@Override
	public void onBillingReady() {
		// update prices
		refreshButtons();
	}

	@Override
	public void onItemUnlocked(Entitlements.Feature feature) {
		// Each unlock replaces the flag, so the last unlocked feature decides; a basic unlock
		// counts only when the shop was opened for basic.
		refreshButtons();

		// a purchase counts if it is full, an upgrade, or the requested basic one
		purchaseMade = feature == Entitlements.Feature.FULL
				|| feature == Entitlements.Feature.FULLUPGRADE
				|| (feature == Entitlements.Feature.BASIC && Entitlements.Feature.BASIC.key.equals(requestedSku));
	}

	@Override
	public void onPurchaseFailed(String sku, String error) {
		// No failure dialog while the activity is closing.
		if (isFinishing())
			return;

		PurchaseManager.showPurchaseFailed(this, sku, error);
	}

	@Override
	public void onPurchaseRestored() {
		refreshButtons();
	}

}
