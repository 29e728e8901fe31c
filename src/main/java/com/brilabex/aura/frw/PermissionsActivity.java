package com.brilabex.aura.frw;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brilabex.aura.R;
import com.brilabex.aura.helpers.FlurryHelper;
import com.brilabex.aura.utils.PermissionsUtils;
import com.brilabex.aura.utils.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Shown to ask for the startup permissions. The activity result is RESULT_OK only when every
 * permission has been granted.
 */
public class PermissionsActivity extends Activity {

	private static final int RC_APP_SETTINGS = 1;
	private static final String KEY_CONTROLS_STATE = "key.controlsState";

	private Set<String> rejectedPermissions = new HashSet<String>();
	private long askPermissionsTime = 0;
	private boolean hasRejectedPermissions = false;
	private boolean allPermissionsGranted = false;
	private boolean layoutControlsState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryHelper.start(this);
		FlurryHelper.onCreate();

		// Starts as cancelled, so finishing by any route other than a full grant reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		//initialize views
		setContentView(R.layout.permissions);
		// Keeps the "denied" wording after recreation, for example on rotation.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTROLS_STATE)) {
			layoutControlsState = savedInstanceState.getBoolean(KEY_CONTROLS_STATE);
		} else {
			layoutControlsState = false;
		}
		findViewById(R.id.btnAllowAccess).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestPermissions();
			}
		});

		setLayoutControls(layoutControlsState);
	}

	@Override
	protected void onDestroy() {
		logFlurryEvent();
		FlurryHelper.onDestroy(this);
		FlurryHelper.stop(this);

		super.onDestroy();
	}

	private void setLayoutControls(boolean bIsPermissionsDenied) {
		layoutControlsState = bIsPermissionsDenied;
		TextView tvText = findViewById(R.id.tvPermissionsText);
		if (bIsPermissionsDenied) {
			tvText.setText(_getString(R.string.message_permissions_denied));
		} else {
			tvText.setText(_getString(R.string.message_permissions_ask));
		}
	}

	/*
	 * Permission request result has occurred;
	 * 
	 * collect rejected permissions;
	 * if none was rejected, set result ok for activity and finish this activity
	 * 
	 * @param requestCode - result code for request permissions
	 * 
	 * @param permissions - set permissions requested
	 * 
	 * @param grantResults - set grant result for requested permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request hands no results: nothing was granted, the user may ask again.
		if (grantResults.length == 0) {
			return;
		}

		// Cleared on every callback with results, so the set and the event logged in onDestroy
		// reflect only the latest round.
		rejectedPermissions.clear();

		// Denials are collected only for request codes 0 and 1. Any other code leaves the set
		// empty and takes the all-granted branch.
		if (requestCode == 0 ||
			requestCode == 1) {
			for (int i = 0; i < grantResults.length; i++) {
				int result = grantResults[i];
				if (result == PackageManager.PERMISSION_DENIED) {
					rejectedPermissions.add(permissions[i]);
					setResult(RESULT_CANCELED);
					setLayoutControls(true);
				}
			}
			if (!rejectedPermissions.isEmpty() && Math.abs(System.currentTimeMillis() - askPermissionsTime) < 400) // if permission is denied and dialog is closed fastly, it is likely that user checked "never ask again" checkbox -> open setting instead
				goToSettings();
		}

		if (rejectedPermissions.isEmpty()) {
			allPermissionsGranted = true;
			setResult(RESULT_OK);
			finish();
		} else
			hasRejectedPermissions = true;
	}

	private void requestPermissions() {
		// Taken just before the dialog opens, so the callback can measure how fast it was closed.
		askPermissionsTime = System.currentTimeMillis();
		// Any non-zero response keeps the activity open until onRequestPermissionsResult arrives.
		int permissionRequestResponse = PermissionsUtils.requestStartupPermissions(this);
		// 0 means all startup permissions are already granted
		if (permissionRequestResponse == 0) {
			allPermissionsGranted = true;
			setResult(RESULT_OK);
			finish();
		}
	}

	/*
	 * Start 'setting' with this application permissions list
	 */
	private void goToSettings() {
		Intent myAppSettings = new Intent();
		int apiLevel = Build.VERSION.SDK_INT;

		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
			myAppSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			myAppSettings.setData(uri);
		} else { // below 2.3
			// Before API 9 the extra key differs: "pkg" on API 8, the long name on older levels.
			final String appPackageName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");

			myAppSettings.setAction(Intent.ACTION_VIEW);
			myAppSettings.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			myAppSettings.putExtra(appPackageName, getPackageName());
		}
		// If no settings screen can be started, the activity finishes as cancelled instead of
		// waiting.
		try {
			startActivityForResult(myAppSettings, RC_APP_SETTINGS);
		} catch (Exception ex) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/*
	 * Get original string and format html text and return html string
	 */
	private CharSequence _getString(int id) {
		// The placeholder is substituted before HTML parsing, so any markup in the app name is
		// parsed as well.
		return Html.fromHtml(Utils.getBrilabexString(this, id));
	}

	/*
	 * Process result from started Settings activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Asking again on return finishes with RESULT_OK if everything was granted in Settings.
		if (requestCode == RC_APP_SETTINGS) {
			requestPermissions();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the text mode is kept. The rejected set and the grant flags start fresh after
		// recreation.
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_CONTROLS_STATE, layoutControlsState);
	}

	/**
	 * Builds "key:value" pairs that FlurryHelper.logEvent splits on ':', for example
	 * "display:portrait:approvedAll:no:rejected:phone+loc". No value may contain ':'.
	 */
	private void logFlurryEvent() {
		StringBuilder sbParams = new StringBuilder();

		sbParams.append("display:");
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			sbParams.append("portrait");
		} else {
			sbParams.append("landscape");
		}

		// "exit" means the activity closed without any result ever being collected.
		if (!hasRejectedPermissions) {
			if (allPermissionsGranted) {
				sbParams.append(":approvedAll:first_time_yes");
			} else {
				sbParams.append(":approvedAll:exit");
			}
		} else if (allPermissionsGranted) {
			sbParams.append(":approvedAll:repeated_yes");
		} else {
			sbParams.append(":approvedAll:no");

			sbParams.append(":rejected:");
			// A size of 3 is reported as "all", matching the three permissions named below.
			if (rejectedPermissions.size() == 3) {
				sbParams.append("all");
			} else {
				StringBuilder sbRejected = new StringBuilder();
				if (rejectedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					sbRejected.append("files+");
				}
				if (rejectedPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
					sbRejected.append("phone+");
				}
				if (rejectedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
					sbRejected.append("loc");
				}
				String strRejected = sbRejected.toString();
				// "N/A" means none of the three known permissions is among the rejected ones.
				if (strRejected.isEmpty()) {
					strRejected = "N/A";
				} else if (strRejected.endsWith("+")) {
					strRejected = strRejected.substring(0, strRejected.length() - 1);
				}
				sbParams.append(strRejected);
			}
		}

		FlurryHelper.logEvent("permissions", sbParams.toString(), 0);
	}
}
