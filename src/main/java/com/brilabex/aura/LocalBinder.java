package com.brilabex.aura;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class LocalBinder extends Binder
{
	private final Service mService;

	public LocalBinder(Service service)
	{
		mService = service;
	}

	public Service getService()
	{
		return mService;
	}
}
