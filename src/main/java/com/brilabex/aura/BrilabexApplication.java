/*
 * Application subclass that, at startup, creates a BrilabexUncaughtExceptionHandler from the
 * application context and initializes the shared TrafficCounter.
 */
package com.brilabex.aura;

import android.app.Application;

import com.brilabex.aura.feature.http.TrafficCounter;

public class BrilabexApplication extends Application
{
	BrilabexUncaughtExceptionHandler mExcHandler;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mExcHandler = new BrilabexUncaughtExceptionHandler(getApplicationContext());

		TrafficCounter.getInstance().init();
	}
}
