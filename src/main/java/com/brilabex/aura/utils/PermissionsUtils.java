/*
 * Counts and requests the startup permissions that are still missing. Both public methods build
 * that list afresh on each call, so a result of 0 means all three are granted and nothing is
 * requested.
 */
package com.brilabex.aura.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils
{
	private static final String[] STARTUP_PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION};

	private static List<String> getMissingStartupPermissions(Activity activity)
	{
		List<String> missing = new ArrayList<>();
		for (String permission : STARTUP_PERMISSIONS)
		{
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(permission);
			}
		}
		return missing;
	}

	/** How many startup permissions are not granted. */
	public static int checkStartupPermissions(Activity activity)
	{
		return getMissingStartupPermissions(activity).size();
	}

	/** Requests the startup permissions not granted (request code 0); returns how many. */
	public static int requestStartupPermissions(Activity activity)
	{
		List<String> missing = getMissingStartupPermissions(activity);
		if (!missing.isEmpty())
		{
			// The user's answer arrives later in the activity's onRequestPermissionsResult, so the
			// count returned is how many were asked for, not how many were granted.
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 0);
		}
		return missing.size();
	}
}
