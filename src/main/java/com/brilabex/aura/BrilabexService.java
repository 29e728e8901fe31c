package com.brilabex.aura;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brilabex.aura.embedded.EmbeddedProperties;

/**
 * The service an embedding app binds to; it runs in the foreground with the notification the
 * fragment set.
 */
public class BrilabexService extends Service
{
	private final BrilabexSdkService mSdkService = new BrilabexSdkService();

	@Override
	public void onCreate()
	{
		super.onCreate();
		final EmbeddedProperties properties = EmbeddedProperties.getInstance();
		final Notification notification = properties.getServiceNotification();
		if (notification != null)
		{
			startForeground(properties.getServiceId(), notification);
		}
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mSdkService;
	}
}
