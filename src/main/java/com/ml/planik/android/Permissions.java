package com.ml.planik.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import pl.logic.houseplancreator.R;

public class Permissions {

	/**
	 * Request codes must be unique; handleRequestResult maps a code back to its entry and unknown
	 * codes become NONE.
	 */
	public static enum PermissionRequest {
		NONE(0, null, 0, 0, false),
		SHARE(1, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_share, R.string.permission_share_denied, true),
		SAVE(2, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_save, R.string.permission_save_denied, false),
		IMPORT_BACKGROUND(3, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_import_background, R.string.permission_import_background_denied, false),
		SEND_VIA_EMAIL(5, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_send_via_email, R.string.permission_send_via_email_denied, true),
		SHARE_BACKGROUNDS(6, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_send_via_email, R.string.permission_send_via_email_denied, true),
		IMPORT(7, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_import, R.string.permission_import_denied, false),
		/**
		 * A rationale id of 0 skips the explanation dialog and requests straight away.
		 */
		LOCATION(8, Manifest.permission.ACCESS_COARSE_LOCATION,  0, R.string.permission_ble_location_denied, false),
		FILE_OPEN(9, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_load, R.string.permission_load_denied, false),
		LOCATION_FINE(10, Manifest.permission.ACCESS_FINE_LOCATION, 0, R.string.permission_ble_location_fine_denied, false),
		;
		public final int requestCode;
		public final String permission;
		private final int rationaleResId;
		private final int deniedResId;
		/**
		 * True for entries that share through FileProvider URIs from API 24 on, which need no
		 * storage permission.
		 */
		private final boolean notNeededFromApi24;

		PermissionRequest(int requestCode, String permission, int rationaleResId, int deniedResId, boolean notNeededFromApi24) {
			this.requestCode = requestCode;
			this.permission = permission;
			this.rationaleResId = rationaleResId;
			this.deniedResId = deniedResId;
			this.notNeededFromApi24 = notNeededFromApi24;
		}

		private static PermissionRequest fromRequestCode(int requestCode) {
			for (PermissionRequest pr : values()) {
				if (pr.requestCode == requestCode) {
					return pr;
				}
			}
			return NONE;
		}
	}

	/**
	 * Returns true only when the action may proceed now; false means a request is under way and
	 * the result arrives through the activity's permission callback.
	 */
	public static boolean ensurePermission(final Activity activity, final PermissionRequest request) {
		if (request.notNeededFromApi24 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			return true;
		}
		if (!hasPermission(activity, request.permission)) {
			// The rationale dialog is shown only when the system asks for one, and its OK button
			// issues the request.
			if (request.rationaleResId != 0 && ActivityCompat.shouldShowRequestPermissionRationale(activity, request.permission)) {
				new AlertDialog.Builder(activity).setTitle(R.string.permission_title).setMessage(request.rationaleResId)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(activity, new String[] { request.permission }, request.requestCode);
							}
						}).show();
			} else {
				ActivityCompat.requestPermissions(activity, new String[] { request.permission }, request.requestCode);
			}
			return false;
		}
		return true;
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @return <code>true</code> if location is enabled and application has run-time permission
	 * {@link android.Manifest.permission#ACCESS_COARSE_LOCATION} or
	 * {@link android.Manifest.permission#ACCESS_FINE_LOCATION}
	 */
	public static boolean isLocationEnabled(Context context) {
		// Stays 0 if the setting cannot be read; whether that reads as enabled depends on how 0
		// compares with LOCATION_MODE_OFF.
		int locationMode = 0;
		String locationProviders;
		boolean isEnabled;
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
		} else {
			locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// Before API 19 location counts as on when any provider is listed.
			isEnabled = !TextUtils.isEmpty(locationProviders);
		}

		return isEnabled && (ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Only the first grant result is checked, matching the single-permission requests sent here;
	 * an empty array counts as denied.
	 */
	public static PermissionRequest handleRequestResult(final Activity activity, View maybeContainer, int requestCode,
			int[] grantResults) {
		final PermissionRequest request = PermissionRequest.fromRequestCode(requestCode);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			return request;
		} else {
			if (request.deniedResId != 0) {
				// With no view for a Snackbar, a dialog offering the settings screen is shown
				// instead.
				if (maybeContainer == null) {
					new AlertDialog.Builder(activity).setMessage(request.deniedResId)
							.setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openAppSettings(activity);
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
				} else {
					// Duration 0 is passed as a literal.
					Snackbar s = Snackbar.make(maybeContainer, request.deniedResId, 0);
					s.setAction(R.string.permission_settings, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openAppSettings(activity);
						}
					});
					s.show();
				}
			}
			return PermissionRequest.NONE;
		}
	}

	private static void openAppSettings(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
				context.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
