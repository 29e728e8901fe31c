/*
 * Places phone calls for the engine. Without CALL_PHONE it keeps the number and asks for the
 * permission with request code 2. retryCall, run after the result, places the call again with the
 * kept number.
 */
package com.brilabex.aura.feature;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brilabex.aura.BrilabexMain;

/**
 * Places the phone calls the engine asks for; a call that needs CALL_PHONE waits for request 2.
 */
public class PhoneFeature
{
	public static final int RC_CALL_PHONE = 2;

	private String mPendingNumber = null;

	/** Called by the engine. */
	public void call(String number)
	{
		Activity activity = BrilabexMain.getActivity();
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		{
			// Only one number is kept; a second call before the permission answer replaces the
			// first.
			mPendingNumber = number;
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, RC_CALL_PHONE);
			return;
		}
		// Cleared before dialing so a later retryCall does not repeat a call already made.
		mPendingNumber = null;
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	public void retryCall()
	{
		if (mPendingNumber != null)
		{
			// call checks the permission again, so if it is still denied it asks once more instead
			// of dialing.
			call(mPendingNumber);
		}
	}
}
