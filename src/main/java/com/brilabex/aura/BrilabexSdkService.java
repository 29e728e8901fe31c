/*
 * Delivers SDK notifications from any thread to the callbacks clients registered. The callback
 * list is static, so a registration made through any instance receives what the static send
 * methods post. Each send wraps one callback method in a Call and posts it to the main looper,
 * where it runs against each registered callback in turn. A RemoteException from one callback is
 * logged and the remaining callbacks are still called.
 */
package com.brilabex.aura;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.brilabex.sdk.aidl.IRemoteServiceCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The binder that BrilabexService hands to an SDK client in this process. SDK events (1010 started,
 * 1100 exit, 2000 API callback), sound and TTS calls reach every registered callback on the main
 * thread.
 */
public class BrilabexSdkService extends Binder
{
	private static final String LOG_TAG = BrilabexSdkService.class.getCanonicalName();

	/**
	 * CopyOnWriteArrayList lets clients register and unregister from other threads while the main
	 * thread iterates, because the loop walks a snapshot taken when it begins.
	 */
	private static final CopyOnWriteArrayList<IRemoteServiceCallback> mCallbacks = new CopyOnWriteArrayList<>();

	public void registerCallback(IRemoteServiceCallback callback)
	{
		// addIfAbsent keeps one entry per callback, so registering twice does not deliver events
		// twice.
		mCallbacks.addIfAbsent(callback);
	}

	public void unregisterCallback(IRemoteServiceCallback callback)
	{
		mCallbacks.remove(callback);
	}

	private interface Call
	{
		void to(IRemoteServiceCallback callback) throws RemoteException;
	}

	private static void post(final Call call)
	{
		// Delivery happens later on the main thread, not in the caller. The recipients are the
		// callbacks registered when the Runnable runs, not when sendEvent was called.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (IRemoteServiceCallback callback : mCallbacks)
				{
					try
					{
						call.to(callback);
					}
					catch (RemoteException e)
					{
						Log.e(LOG_TAG, "Callback failed", e);
					}
				}
			}
		});
	}

	public static void sendEvent(final int evt, final String jparam)
	{
		post(new Call()
		{
			@Override
			public void to(IRemoteServiceCallback callback) throws RemoteException
			{
				callback.sendEvent(evt, jparam);
			}
		});
	}

	public static void soundMutex(final boolean bMute)
	{
		post(new Call()
		{
			@Override
			public void to(IRemoteServiceCallback callback) throws RemoteException
			{
				callback.soundMutex(bMute);
			}
		});
	}

	public static void ttsData(final String message)
	{
		post(new Call()
		{
			@Override
			public void to(IRemoteServiceCallback callback) throws RemoteException
			{
				callback.ttsData(message);
			}
		});
	}
}
