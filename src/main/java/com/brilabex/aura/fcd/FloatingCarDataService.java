/*
 * Feeds GPS positions to the engine while the service runs. launchIfAllowed starts it only when
 * the shared settings exist, INTERNET is on and fine location is granted; shutdown stops it.
 * onCreate subscribes to GPS updates and stops the service again if the subscription is refused.
 * Each fix is passed to the native SetPosition, and onDestroy unsubscribes. The service cannot be
 * bound.
 */
package com.brilabex.aura.fcd;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.settings.SettingsShared;

/**
 * Floating car data: while it runs, the GPS positions go to the engine.
 */
public class FloatingCarDataService extends Service implements LocationListener
{
	/**
	 * Requested at most once per 1000 ms, with a minimum distance of 0, so standing still still
	 * gives updates.
	 */
	private static final long MIN_TIME_MS = 1000;

	/** Starts the service when internet use is allowed and location permission is granted. */
	public static boolean launchIfAllowed(Context context)
	{
		SettingsShared settings = SettingsShared.getInstance();
		// Null settings, that is before BrilabexMain.initInstance, count as not allowed.
		if (settings == null || !settings.getBoolean(SettingsShared.KeyName.INTERNET)
			|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return false;
		}
		context.startService(new Intent(context, FloatingCarDataService.class));
		return true;
	}

	public static void shutdown(Context context)
	{
		context.stopService(new Intent(context, FloatingCarDataService.class));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try
		{
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
		}
		catch (SecurityException e)
		{
			// Permission withdrawn between the check in launchIfAllowed and this request ends the
			// service without updates.
			stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Fixes that arrive before the library is loaded or before initInstance are dropped, not
		// queued.
		if (BrilabexMain.isAuraLoaded() && BrilabexMain.exists())
		{
			BrilabexMain.getInstance().SetPosition(location.getLatitude(), location.getLongitude(),
					location.getSpeed(), location.getTime());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}
}
