/*
 * Starts the navigation engine once its preconditions hold. A client first sets the data path
 * (initialize or setNaviPath), the activity, the surface and the web link, then calls runNavi.
 * runNavi checks library, storage, ini directory, write access and GPS in that order. On the first
 * failure it broadcasts an action instead of starting. Otherwise one NaviThread launches floating
 * car data, sends SDK event 1010, passes the web link and blocks in Run. After Run returns it
 * clears the running flag and sends 1100. The static mInstance lets finishApp stop the service
 * from any caller. Binding returns a LocalBinder holding this service.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.brilabex.aura.helpers.FcdHelper;
import com.brilabex.aura.utils.Utils;

import java.io.File;

/**
 * Runs the engine's main loop on the navigation thread, after the checks of runNavi.
 */
public class BrilabexNaviService extends Service
{
	private static final String LOG_TAG = BrilabexNaviService.class.getCanonicalName();

	private static BrilabexNaviService mInstance = null;
	/**
	 * volatile because NaviThread writes it while other threads read it, for example
	 * CommonFeature.handleWebLink.
	 */
	private static volatile boolean mNaviRunning = false;

	private final IBinder mBinder = new LocalBinder(this);
	private String mNaviPath = null;
	private Activity mActivity = null;
	private Thread mNaviThread = null;
	private String mWebLink = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
	}

	@Override
	public void onDestroy()
	{
		// Cleared only when it still points at this object, so a newer instance recorded by its
		// own onCreate is not lost.
		if (mInstance == this)
		{
			mInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public void initialize()
	{
		mNaviPath = Utils.getBrilabexDirPath();
	}

	public void setNaviPath(String naviPath)
	{
		mNaviPath = naviPath;
	}

	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	public void setSurface(View surface)
	{
		BrilabexMain.setSurface(surface);
	}

	public void setWebLink()
	{
		mWebLink = BrilabexMain.getFeature().getCommonFeature().getWebLink();
	}

	public void runNavi()
	{
		// The first failing check sets the action and skips the rest. Example: library loaded and
		// storage mounted, but no ini directory gives "noDir", and GPS is never checked.
		String action = null;
		if (!BrilabexMain.isAuraLoaded())
		{
			action = "auraNotLoaded";
		}
		else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			action = "noSdcard";
		}
		else if (mNaviPath == null || !new File(mNaviPath, Utils.getIniFilesDir()).isDirectory())
		{
			action = "noDir";
		}
		else if (!new File(mNaviPath).canWrite())
		{
			action = "notWritable";
		}
		else if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			action = "closedGps";
		}

		if (action == null)
		{
			startNaviThread();
		}
		else
		{
			Log.w(LOG_TAG, "Navigation not started: " + action);
			// The action is appended to the prefix, for example
			// "com.brilabex.intent.action.closedGps".
			sendBroadcast(new Intent("com.brilabex.intent.action." + action));
		}
	}

	public void startNaviThread()
	{
		// Once a thread has been created the field is never reset, so every later call returns
		// here, even after Run has finished.
		if (mNaviThread != null)
		{
			return;
		}
		// Copied into finals so the thread uses the values of this moment; later setNaviPath or
		// setWebLink calls do not reach a running thread.
		final String naviPath = mNaviPath;
		final String webLink = mWebLink;
		// Set before the thread starts so isNaviRunning reports true at once.
		mNaviRunning = true;
		mNaviThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				FcdHelper.launch(BrilabexNaviService.this);
				BrilabexSdkService.sendEvent(1010, "");
				// A link known at start is handed over before Run. Links that arrive while the
				// engine runs go through CommonFeature.handleWebLink.
				if (webLink != null)
				{
					BrilabexMain.getInstance().SetWebLink(webLink);
				}
				BrilabexMain.getInstance().Run(naviPath);
				// Reached only when Run returns, that is after Quit.
				mNaviRunning = false;
				BrilabexSdkService.sendEvent(1100, "");
			}
		}, "NaviThread");
		mNaviThread.start();
	}

	public Thread getNaviThread()
	{
		return mNaviThread;
	}

	public static boolean isNaviRunning()
	{
		return mNaviRunning;
	}

	public static void finishApp()
	{
		// With no live service, nothing is shut down.
		if (mInstance != null)
		{
			FcdHelper.shutdown(mInstance);
			mInstance.stopSelf();
		}
	}
}
