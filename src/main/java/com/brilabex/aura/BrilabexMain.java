/*
 * Holds the process-wide state that the activity core, the services and the features share: one
 * BrilabexMain instance, its Feature set, the current Activity and Handler, the drawing view and
 * whether the native library loaded. initInstance must run first, since getInstance and getFeature
 * return null until then. Later calls to it only swap in the new activity and handler. Instance
 * methods start the FlurryHelper and FacebookHelper work for some lifecycle codes, then pass the
 * code or result to native entry points. Other classes, among them the navigation thread that
 * blocks in Run, call the remaining native methods.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.brilabex.aura.clazz.UploadData;
import com.brilabex.aura.feature.Feature;
import com.brilabex.aura.helpers.CrashlyticsHelper;
import com.brilabex.aura.helpers.FacebookHelper;
import com.brilabex.aura.helpers.FlurryHelper;
import com.brilabex.aura.receivers.eco.EcoDriving;
import com.brilabex.aura.settings.SettingsShared;

/**
 * The bridge to the native navigation engine libAura. One instance; the engine's calls are the
 * native methods below.
 */
public class BrilabexMain
{
	private static final String LOG_TAG = BrilabexMain.class.getCanonicalName();

	private static BrilabexMain mInstance = null;
	private static Feature mFeature = null;
	private static Activity mActivity = null;
	private static Handler mHandler = null;
	private static View mSurface = null;
	/**
	 * volatile so a value written on one thread is seen by reads on others, such as the location
	 * callback of FloatingCarDataService and runNavi.
	 */
	private static volatile boolean mIsAuraLoaded = false;

	private final EventService mEventService = new EventService();

	private BrilabexMain()
	{
	}

	public static void initInstance(Activity activity, Handler handler)
	{
		// Only the first call creates the instance, the features and the settings. A later call,
		// for example from a recreated activity, keeps them and only updates mActivity and
		// mHandler below.
		if (mInstance == null)
		{
			mInstance = new BrilabexMain();
			// The application context lets the features outlive the activity passed in.
			mFeature = new Feature(activity.getApplicationContext());
			SettingsShared.initInstance(activity);
			CrashlyticsHelper.init(activity.getApplication());
		}
		mActivity = activity;
		mHandler = handler;
	}

	public static boolean exists()
	{
		return mInstance != null;
	}

	public static BrilabexMain getInstance()
	{
		return mInstance;
	}

	public static Activity getActivity()
	{
		return mActivity;
	}

	public static Feature getFeature()
	{
		return mFeature;
	}

	public static View getSurface()
	{
		return mSurface;
	}

	static void setSurface(View surface)
	{
		mSurface = surface;
	}

	public static boolean isAuraLoaded()
	{
		return mIsAuraLoaded;
	}

	public static void setIsAuraLoaded(boolean loaded)
	{
		mIsAuraLoaded = loaded;
	}

	/**
	 * A missing or incompatible library is caught and reported as false with a log line, so the
	 * caller decides what happens instead of the app crashing.
	 */
	public static boolean loadNativeLib(Context context, String name)
	{
		try
		{
			System.loadLibrary(name);
			return true;
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(LOG_TAG, "Failed to load native library " + name + ": " + e.getMessage());
			return false;
		}
	}

	public static void unloadNativeLib(String name)
	{
		// the JVM keeps a loaded library until its class loader goes; the engine was told to quit
		Log.d(LOG_TAG, "Native library " + name + " released");
	}

	public EventService getEventService()
	{
		return mEventService;
	}

	/*
	 * method: 3 - onStart, 4 - onResume, 5 - onPause, 6 - onStop
	 */
	public void delegateActivityMethod(int method)
	{
		// Codes 3, 4 and 6 first start FlurryHelper, activate FacebookHelper or stop FlurryHelper.
		// Code 5 (onPause) and any other value take no helper step.
		switch (method)
		{
			case 3:
				FlurryHelper.start(mActivity);
				break;
			case 4:
				FacebookHelper.activateApp(mActivity);
				break;
			case 6:
				FlurryHelper.stop(mActivity);
				break;
		}
		// Every code, handled above or not, reaches the engine after the helper step.
		ActivityMethod(method);
	}

	public void delegateResult(int requestCode, int resultCode, Intent data)
	{
		ActivityResult(requestCode, resultCode);
	}

	// engine
	public native void Force3DBlit();

	public native void SysSetRunningBackground(boolean background);

	public native void Quit();

	public native void SetEcoDriving(EcoDriving ecoDriving);

	/**
	 * The engine fills the UploadData passed in; the boolean comes from the native side.
	 */
	public native boolean GetUploadData(int id, UploadData data);

	public native void AddDataTraffic(int module, int sent, int received);

	public native void SetHttpResultCode(int id, int code);

	public native void UpdateHttpRequestState(int id, int state, int error);

	public native void HttpOnReceive(int id, byte[] data, int len);

	/** The engine's main loop: returns after Quit(). */
	native void Run(String naviPath);

	/**
	 * Package-private; EventService passes the key codes the back-key rules do not swallow.
	 */
	native boolean KeyDown(int keyCode);

	native boolean KeyUp(int keyCode);

	public native void SetBatteryState(int percent, boolean charging);

	public native void SetWebLink(String link);

	/**
	 * GlFeature.setupSurface wraps the stored texture in a new Surface and passes it here.
	 */
	public native void SetSurface(Surface surface);

	public native void SetPosition(double latitude, double longitude, float speed, long time);

	private native void ActivityMethod(int method);

	private native void ActivityResult(int requestCode, int resultCode);
}
