package com.ml.planik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import app.core.Entitlements;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Ads banner management.
 */
public final class AdBanner {
	private AdView adView;

	/**
	 * Constructor. Loads the banner, after the given delay if it is positive. Ads are
	 * only loaded for the pl.planmieszkania.android package.
	 */
	public AdBanner(int delay, final Activity activity, int containerId, String adUnitId, final BannerCallback callback) {
		// With zero or a negative delay the banner loads at once. Otherwise it loads later on the
		// main thread, which is required for adding views.
		if (delay <= 0) {
			load(activity, containerId, adUnitId, callback);

		} else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					load(activity, containerId, adUnitId, callback);
				}
			}, delay);
		}
	}

	private static AdRequest buildAdRequest(Activity activity) {
		AdRequest.Builder builder = new AdRequest.Builder();
		if (EulaActivity.isInGbOrUs(activity)) {
			// request non-personalized ads only
			Bundle extrasLimitedTracking = new Bundle();
			// The "npa" extra set to "1" asks AdMob for non-personalized ads.
			extrasLimitedTracking.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extrasLimitedTracking);
		}
		return builder.build();
	}

	private AdSize getAdSize(Activity context) {
		// Determine the screen width to use for the ad width.
		Display display = context.getWindowManager().getDefaultDisplay();

		// Get adaptive ad size for the ad view.
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;

		float adWidthPixels = outMetrics.widthPixels;

		// ad width in dp (device independent pixels)
		int adWidth = (int) (adWidthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
	}

	private void load(Activity activity, int containerId, String adUnitId, final BannerCallback callback) {
		try {
			// Automated test runs never load ads.
			if (ActivityManager.isUserAMonkey() ||
					(Build.VERSION.SDK_INT >= 29 && ActivityManager.isRunningInUserTestHarness()))
				return;

			if ("true".equals(Settings.System.getString(activity.getContentResolver(), "firebase.test.lab"))) {
				// Ignore Firebase Test Lab devices
				return;
			}

			// ads are only shown in this app id
			if (!"pl.planmieszkania.android".equalsIgnoreCase(activity.getPackageName())) {
				return;
			}

			adView = new AdView(activity);
			adView.setAdUnitId(adUnitId);
			adView.setAdSize(getAdSize(activity));
			// The view stays invisible until an ad loads, so an empty slot is never shown. Without
			// a callback the view is never made visible.
			adView.setVisibility(View.INVISIBLE);
			if (callback != null) {
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(LoadAdError errorCode) {
						adView.setVisibility(View.GONE);
						callback.onDone();
					}

					@Override
					public void onAdLoaded() {
						if (callback.getDelay() <= 0) {
							adView.setVisibility(View.VISIBLE);
						} else {
							// This Handler uses the looper of the thread it is created on, which
							// is the one calling the ad listener.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									adView.setVisibility(View.VISIBLE);
								}
							}, callback.getDelay());
						}
						callback.onDone();
					}
				});
			}
			// add ad view to the layout
			LinearLayout layout = activity.findViewById(containerId);
			layout.addView(adView);

			// bind ad to the view
			try {
				adView.loadAd(buildAdRequest(activity));
			} catch (Exception e) {
			}
		} catch (Throwable t) {
		}
	}

	public void destroy() {
		if (adView != null)
			try {
				adView.destroy();
			} catch (Throwable th) {
			}
	}

	public void pause() {
		if (adView != null)
			adView.pause();
	}

	/**
	 * Applies licence, showing or hiding the banner as needed.
	 * 
	 * @param entitlements entitlements to apply.
	 * @return <code>true</code> if there is a banner and ads are to be shown.
	 */
	public boolean applyLicense(final Entitlements entitlements) {
		if (adView == null)
			return false;
		// Returns true only if a banner exists and ads are allowed; otherwise the ad view is
		// released and hidden.
		if (entitlements.showsAds()) {
			// ads are shown, resume the banner
			adView.resume();
			return true;
		} else {
			// no ads, release and hide the banner
			adView.destroy();
			adView.setVisibility(View.GONE);
			return false;
		}
	}

	public void hideAndStop() {
		if (adView != null) {
			// hide empty banner when no ads shown
			adView.pause();
			adView.destroy();
			adView.setVisibility(View.GONE);
		}
	}

	public interface BannerCallback {
		void onDone();

		int getDelay();
	}
}
