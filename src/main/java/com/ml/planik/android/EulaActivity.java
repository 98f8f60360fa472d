/*
 * Shows the license screen before the plan list, offers turning off banner ads through the shop,
 * and supplies static guesses of the device's region from SIM country, network country and time
 * zone. Tapping accept stores eulaAccepted in the default shared preferences, where
 * isEulaSatisfied reads it, then opens ListActivity and finishes after 500 ms. PurchaseManager
 * restores purchases on every resume and reports back through the PurchaseListener methods. A shop
 * result with request code 1000 goes through the same onPurchaseRestored check, which hides the
 * ads button and swaps the message once ads are off.
 */
package com.ml.planik.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ml.planik.android.activity.list.ListActivity;
import com.ml.planik.android.ads.PurchaseManager;
import com.ml.planik.android.ads.PurchaseManager.PurchaseListener;

import app.core.Entitlements;
import app.core.Entitlements.Feature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import pl.logic.houseplancreator.R;

public class EulaActivity extends Activity implements PurchaseListener
{
	/**
	 * Codes are matched upper-cased. The set also holds non-EU codes such as CH, NO, TR and BR, so
	 * membership here means this list, not the EU.
	 */
	private static final Set<String> euCountryCodes = new HashSet<String>(
			Arrays.asList("AT", "BE", "BG", "HR", "CH", "CY", "CZ",
					"DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
					"LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI",
					"ES", "SE", "GB", "GF", "PF", "TF", "IS", "LI", "NO", "EL", "UK", "ME", "IS", "AL", "RS", "TR", "MK",
					"BR"));

	private static final Set<String> gbUsCountryCodes = new HashSet<String>(Arrays.asList("GB", "UK", "US"));

	/**
	 * True when the license was accepted earlier or the device is not guessed to be in the listed
	 * countries.
	 */
	public static boolean isEulaSatisfied(SharedPreferences settings, Activity activity) {
		return settings.getBoolean("eulaAccepted", false) || ! isInEuropeanUnion(activity);
	}

	/**
	 * Guesses from SIM, network and time zone whether the device may be located in Europe.
	 */
	public static boolean isInEuropeanUnion(Activity activity) {
		// Starts true, so when no source gives a clear answer the device counts as in Europe.
		boolean inEurope = true;
		boolean telephonyError = true;
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tm.getSimCountryIso();
			// A two-letter SIM code in the list returns true at once, but a code outside the list
			// does not return false, and the network check still runs.
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available 
				simCountry = simCountry.toUpperCase(Locale.ENGLISH);
				if (euCountryCodes.contains(simCountry)) {
					return true;
				}
			}
			telephonyError = false;
		}
		catch (Throwable e) {
		}
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The network country is skipped on CDMA devices and on devices without a phone radio.
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					networkCountry = networkCountry.toUpperCase(Locale.ENGLISH);
					if (euCountryCodes.contains(networkCountry)) {
						return true;
					}
				}
			}
		}
		catch (Throwable e) {
			// A failure here counts as a telephony error even if the SIM lookup worked.
			telephonyError = true;
		}
		try {
			String timeZone = TimeZone.getDefault().getID().toLowerCase(Locale.ENGLISH);
			// a short time zone id or a failed telephony lookup counts as possibly in Europe
			if (timeZone.length() >= 10) {
				if (timeZone.contains("euro")) {
					return true;
				}
				// For a long, non-European zone the answer depends on telephony: with both lookups
				// working, "america/new_york" (16 chars, no "euro") gives false, and if either
				// lookup failed the result stays true.
				inEurope = telephonyError;
			}
		}
		catch (Throwable e) {
		}
		return inEurope;
	}

	/**
	 * Unlike isInEuropeanUnion, a valid SIM or network code decides the answer both ways,
	 * returning whether it is GB, UK or US.
	 */
	public static boolean isInGbOrUs(Context context) {
		boolean inGbOrUs = true;
		boolean simError = true;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available 
				simCountry = simCountry.toUpperCase(Locale.ENGLISH);
				return gbUsCountryCodes.contains(simCountry);
			}
			simError = false;
		}
		catch (Throwable e) {
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					networkCountry = networkCountry.toUpperCase(Locale.ENGLISH);
					return gbUsCountryCodes.contains(networkCountry);
				}
			}
			// Reached with no usable network code: the result is false only when the SIM lookup
			// ran without throwing. If that lookup threw, the default true is kept, as it is when
			// this block throws.
			inGbOrUs = simError;
		}
		catch (Throwable e) {
		}
		return inGbOrUs;
	}

	public static boolean isConsentExempt(SharedPreferences settings, Activity activity) {
		// True under the same conditions as isEulaSatisfied.
		return isEulaSatisfied(settings, activity) || ! isInEuropeanUnion(activity);
	}

	private TextView messageView;
	private Button disableAdsButton;
	private PurchaseManager adManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 is the request code that the ads button passes to startShop, and a successful shop
		// visit rechecks the entitlements.
		if (requestCode == 1000) { // shop
			if (resultCode == RESULT_OK) {
				onPurchaseRestored();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setContentView(R.layout.eula);
	    if (Build.VERSION.SDK_INT >= 19) { // android.os.Build.VERSION_CODES.KITKAT
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    }

		final Button eulaButton = (Button) findViewById(R.id.eula_button);
		eulaButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
			    // Hiding the button stops a second tap during the delay before the list opens.
			    eulaButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.eula_progress).setVisibility(View.VISIBLE);
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(EulaActivity.this);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putBoolean("eulaAccepted", true);
				edit.apply();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent newIntent = new Intent(EulaActivity.this, ListActivity.class);
						startActivity(newIntent);
						// Finishing removes this screen, so pressing back from the list does not
						// return here.
						finish();
					}
				}, 500);
			}
		});
		messageView = (TextView) findViewById(R.id.eula_message);
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
		// The EU variant of the message is chosen by the region guess, not by whether the license
		// was accepted.
		setMessage2(isInEuropeanUnion(this)? R.string.eula_message_eu: R.string.eula_message);
		
		// disable ads
		Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(PreferenceManager.getDefaultSharedPreferences(this)));
		adManager = new PurchaseManager(this, entitlements, true);
		disableAdsButton = (Button) findViewById(R.id.disable_ads_button);
		disableAdsButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				ShopActivity.startShop(EulaActivity.this, Feature.BASIC, 1000);
			}
		});
		
		// 200 ms after creation, the plan store is opened and closed at once on this thread's
		// looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PlanStore.getInstance().open(EulaActivity.this).close();
			}
		}, 200); 
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		adManager.restore();
	}

	private void setMessage2(int messageId) {
		messageView.setText(Html.fromHtml(getResources().getString(messageId)));
	}

	@Override
	public void onBillingReady() {
	}
	
	@Override
	public void onItemUnlocked(Feature item) {
		onPurchaseRestored();
	}

	@Override
	public void onPurchaseRestored() {
		// Acts only when the entitlements no longer show ads, and otherwise leaves the screen
		// unchanged.
		if (! Entitlements.getInstance(PreferencesStore.getInstance(this)).showsAds()) {
			disableAdsButton.setVisibility(View.INVISIBLE);
			setMessage2(R.string.eula_message_no_ads);
			Toast.makeText(this, "Banner ads disabled", Toast.LENGTH_LONG).show();
		}
	}

	@Override
    public void onPurchaseFailed(String title, String body) {
		// No failure dialog is shown once the activity is finishing.
		if (isFinishing()) {return;}
		PurchaseManager.showPurchaseFailed(this, title, body);
	}
}
