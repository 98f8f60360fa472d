/*
 * Shows bundled HTML help pages in a WebView and intercepts their links. The page name comes from
 * the "page" extra and is loaded from the help asset folder; every link is routed through
 * handleUrl, which turns bracketed markers into actions, opens mail and YouTube links in other
 * apps and loads anything else into the same view, remembering the part after '#' as an anchor
 * that the page reads back through the "Android" JavaScript interface. The pricing page gets
 * entitlement data injected once it has loaded, and an ad banner, created only when ads apply,
 * follows the activity lifecycle.
 */
package com.ml.planik.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.Entitlements;

import com.ml.planik.android.activity.list.ApiConnection;

import pl.logic.houseplancreator.R;

/**
 * Activity to render the help pages.
 */
public class HelpActivity extends AppCompatActivity {
	/**
	 * Fragment from the last loaded link; the page reads it through getAnchor.
	 */
	private String anchor;
	/**
	 * Kept so the inner task can show its progress dialog with this activity.
	 */
	private Context context;
	private WebView webView;
	private AdBanner adBanner;

	/**
	 * Returns the text after the first occurrence of separator, or null when str is null or lacks
	 * it; e.g. "x[youtube]abc" with "[youtube]" gives "abc".
	 */
	private String substringAfter(String str, String separator) {
		if (str == null)
			return null;
		int idx = str.indexOf(separator);
		if (idx < 0)
			return null;
		return str.substring(idx + separator.length());
	}

	/**
	 * Opens a YouTube video.
	 */
	private void openVideo(String videoId) {
		// Tries the YouTube app scheme first; if that cannot be started the web URL is tried, and
		// if that also fails a toast is shown.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
			intent.putExtra("VIDEO_ID", videoId);
			startActivity(intent);
		} catch (Exception e) {
			try {
				// if the native YouTube app isn't available open the video in the browser
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/watch?v=" + videoId)));
			} catch (Exception e2) {
				Toast.makeText(HelpActivity.this, R.string.help_novideo, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Callback from the WebView to get the anchor (start position) to use.
	 */
	@JavascriptInterface
	public String getAnchor() {
		return anchor;
	}

	/**
	 * Looks up a video id in the background and opens the video.
	 */
	class HelpContentTask extends AsyncTask<String, Void, String> {
		private ProgressDialog progressBar;

		/**
		 * args[0] is the topic key ("tutorial" or "capture") sent through ApiConnection; the
		 * response text is used as the video id, and any failure yields null, so no video opens.
		 */
		@Override
		protected String doInBackground(String... args) {
			try {
				return new ApiConnection(args[0], HelpActivity.this).readResponse();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progressBar.dismiss();
			} catch (Exception e) {
				// ignore nested exceptions
			}
			if (result != null)
				openVideo(result);
		}

		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(context, null, context.getResources().getString(R.string.help_wait), true);
		}
	}

	/**
	 * Handles URL activation (links).
	 * 
	 * @param url
	 *            URL to handle
	 * @return <code>true</code> if the link was handled by the activity
	 */
	private boolean handleUrl(String url) {
		// Markers are tested with contains before the mailto and YouTube cases, so a marker wins
		// over a "[youtube]" in the same URL. Every non-null URL is reported as handled, so the
		// WebView never follows a link itself; other links are loaded through loadUrl.
		if (url == null)
			return false;
		if (url.contains("[tutorial]")) {
			// look up the video in the background and open it afterwards
			new HelpContentTask().execute("tutorial");
		} else if (url.contains("[capture]")) {
			// look up the video in the background and open it afterwards
			new HelpContentTask().execute("capture");
		} else if (url.contains("[settings]")) {
			// shortcut to the settings
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (url.contains("[shop]")) {
			// shortcut to the shop
			ShopActivity.startShop(this, Entitlements.Feature.BASIC,
					-1);
		} else if (url.startsWith("mailto:")) {
			// this opens the email client
			String[] slices = url.split(":", 3); // get the e-mail address
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { slices[1] });
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(HelpActivity.this, R.string.help_noemail, Toast.LENGTH_LONG).show();
			}
		} else {

			String ytVideoId = substringAfter(url, "[youtube]");
			if (ytVideoId != null) {
				// this starts the YouTube app
				openVideo(ytVideoId);
			} else {
				// this is usually a local link or any other known link to embed into the web view
				// use "#" to signal that we should position into that part
				String[] slices = url.split("#");
				anchor = slices.length == 2 ? slices[1] : null;
				webView.loadUrl(slices[0]);
			}
		}
		return true;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ActivityHelper.applyLanguage(this, null);

		// Inflating this layout fails when the system WebView is unavailable; the activity then
		// shows a message and closes.
		try {
			setContentView(R.layout.help);
		} catch (Exception e) {
			Toast.makeText(this, "WebView component is not installed or not available. Please install it or try again later.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		webView = (WebView) findViewById(R.id.help_view);
		final Entitlements entitlements = Entitlements.getInstance(PreferencesStore.getInstance(this));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once the pricing page has loaded, the entitlement JSON is passed to its
				// setPrices function; backslashes are escaped before quotes so the added quote
				// escapes are not doubled.
				if (url.endsWith("pricing.html")) {
					// prepare some pricing data for the web page to display
					String js = entitlements.toJsonString();
					if (js == null)
						// no pricing data available
						return;
					// inject the pricing data, escaped for a single-quoted JavaScript string
					js = js.replace("\\", "\\\\").replace("'", "\\'");
					view.loadUrl("javascript:setPrices('" + js + "')");
				}
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// When the WebView's renderer process dies the activity closes; returning true
				// reports the loss as handled so the app process is not ended.
				finish();
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}

		});
		// JavaScript must be on for the anchor callback and the pricing injection.
		if (webView.getSettings() != null)
			webView.getSettings().setJavaScriptEnabled(true);
		// add our JavaScript interface to the web page
		webView.addJavascriptInterface(this, "Android");
		// get the page to load into the web view
		String file = getIntent().getStringExtra("page");
		if (file == null) {
			finish();
			return;
		}
		// The first page also goes through handleUrl, so a '#' in the page extra sets the anchor.
		handleUrl("file:///android_asset/help/" + file);
		// show ads where they are enabled
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The banner exists only when all three checks pass, which is why every lifecycle method
		// tests adBanner for null.
		if (PlanikApplication.isActive(this) && EulaActivity.isConsentExempt(sharedPreferences, this)
				&& Entitlements.getInstance(PreferencesStore.getInstance(sharedPreferences)).showsAds()) {
			adBanner = new AdBanner(150, this, R.id.adList, "", new AdBanner.BannerCallback() {
				@Override
				public int getDelay() {
					return 1000;
				}

				@Override
				public void onDone() {
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adBanner != null)
			adBanner.destroy();
	}

	/**
	 * Back steps through the WebView history first and leaves the activity only when there is
	 * none.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history. In that case go back in the web view.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adBanner != null)
			adBanner.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Entitlements are read and applied to the banner again on every resume.
		if (adBanner != null)
			adBanner.applyLicense(Entitlements.getInstance(PreferencesStore.getInstance(this)));
	}
}
