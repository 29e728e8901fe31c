/*
 * Ties an activity's lifecycle to a bound BrilabexNaviService and the BrilabexMain native layer.
 * onCreate builds the broadcast filter, initializes BrilabexMain and calls startNavi, which loads
 * the "Aura" library, registers receivers and checks startup permissions; the service is bound
 * from onStart or after PermissionsActivity returns. On connection a background task checks for
 * the app directory, then either initializes the service or offers a storage choice, and
 * serviceConnection_postInit runs the downloader or the navigator. While mStopped is false,
 * lifecycle, key and result callbacks are forwarded to BrilabexMain, and onDestroy quits, waits
 * for the navi thread, unloads the library and unbinds.
 */
package com.brilabex.aura;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brilabex.aura.downloader.Downloader;
import com.brilabex.aura.downloader.DownloaderActivity;
import com.brilabex.aura.feature.PhoneFeature;
import com.brilabex.aura.feature.http.TrafficCounter;
import com.brilabex.aura.frw.PermissionsActivity;
import com.brilabex.aura.receivers.Receivers;
import com.brilabex.aura.settings.SettingsIni;
import com.brilabex.aura.utils.CopyBrilabexDirAsyncTask;
import com.brilabex.aura.utils.FileUtils;
import com.brilabex.aura.utils.FormatUtils;
import com.brilabex.aura.utils.PermissionsUtils;
import com.brilabex.aura.utils.Utils;

import java.io.File;

public class BrilabexActivityCore
{

	/**
	 * Turns broadcasts matching mFilter, registered in startNavi, into dialog ids handled by
	 * onCreateDialog, or into minimizing or finishing the activity.
	 */
	private class ServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (action.equals("com.brilabex.intent.action.closedGps"))
			{
				mActivity.showDialog(DIALOG_GPS);
			}
			else if (action.equals("com.brilabex.intent.action.finish"))
			{
				intentFinish();
			}
			else if (action.equals("com.brilabex.intent.action.noDir"))
			{
				mActivity.showDialog(DIALOG_DIR);
			}
			else if (action.equals("com.brilabex.intent.action.noSdcard"))
			{
				mActivity.showDialog(DIALOG_SDCARD);
			}
			else if (action.equals("com.brilabex.intent.action.minimize_local"))
			{
				mActivity.moveTaskToBack(false);
			}
			else if (action.equals("com.brilabex.intent.action.notWritable"))
			{
				mActivity.showDialog(DIALOG_NOT_WRITABLE);
			}
			else if (action.equals("com.brilabex.intent.action.auraNotLoaded"))
			{
				// The service is unbound before the reinstall dialog appears; every way out of
				// that dialog then ends in finishActivity.
				doUnbindService();
				mActivity.showDialog(DIALOG_AURA_NOT_LOADED);
			}
		}
	};

	private static final String LOG_TAG = BrilabexActivityCore.class.getCanonicalName();
	/**
	 * Ids passed to Activity.showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GPS = 1;
	private static final int DIALOG_SDCARD = 2;
	private static final int DIALOG_DIR = 3;
	private static final int DIALOG_NOT_WRITABLE = 4;
	private static final int DIALOG_AURA_NOT_LOADED = 5;
	private static final int DIALOG_PERMISSIONS_DENIED = 6;
	/**
	 * Launch-intent extra that makes serviceConnection_postInit log the origin as "sdk".
	 */
	static final String EXTRA_SDK_START = "intent.extra.sdk_start";

	/**
	 * Static, so every instance and the static embeddedStartFix2 see the same service; set in
	 * onServiceConnected and cleared on disconnect or in doUnbindService.
	 */
	private static BrilabexNaviService mService = null;
	/**
	 * Created on first use by doBindService or doStartService and reused for both calls.
	 */
	private Intent mBindIntent = null;
	/**
	 * Built once in onCreate; its being non-null is also what stops onCreate's setup from running
	 * twice on one instance.
	 */
	private IntentFilter mFilter = null;
	private BroadcastReceiver mReceiver = null;
	private View mSurface = null;
	private Handler mHandler = new Handler();
	private Activity mActivity = null;
	/**
	 * True until startNavi and again at the end of onDestroy; while true the lifecycle, key,
	 * dialog-prepare and activity-result callbacks do nothing.
	 */
	private boolean mStopped = true;
	/**
	 * Written by the background task in doInBackground and read on the main thread in
	 * asynctask_onpostexecute.
	 */
	private boolean brilabexDirExist = false;
	private static boolean mEmbdedStartFix2 = false;
	/**
	 * Set when onPostExecute finds the TextureView without a surface texture; onStart then reruns
	 * the deferred step through embeddedStartFix1.
	 */
	private boolean mEmbdedStartFix1 = false;
	/**
	 * Set as soon as bindService is called, not when the connection arrives, so doUnbindService
	 * can unbind before onServiceConnected runs.
	 */
	private boolean mIsServiceBound = false;
	private Receivers mReceivers = null;
	/**
	 * Set by checkPermissionsAtStartup and by the result for request code 227; onStart binds and
	 * onDestroy calls Quit only when it is true.
	 */
	private boolean bPermissionsGranted;

	public BrilabexActivityCore(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * Returns false, so each getEmbded() check in this class takes its non-embedded branch.
	 */
	private boolean getEmbded()
	{
		return false;
	}

	static void setEmbdedStartFix2()
	{
		mEmbdedStartFix2 = true;
	}

	/**
	 * Unregisters both receiver sets before finishing; nulling them lets a later onDestroy or a
	 * second call skip them, since unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private void finishActivity()
	{
		if (mReceiver != null)
		{
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mReceivers != null)
		{
			mReceivers.unregister();
			mReceivers = null;
		}
		if (mActivity != null && !getEmbded())
		{
			mActivity.finish();
		}
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{

			Log.d(LOG_TAG, "Service connected...");

			// The binder must be the service's LocalBinder; the cast is how the connection reaches
			// the service object.
			mService = (BrilabexNaviService) ((LocalBinder) service).getService();

			if (mService != null)
			{
				// onPreExecute shows a non-cancelable spinner on the main thread, doInBackground
				// checks storage off it, and onPostExecute dismisses the spinner and continues
				// startup.
				AsyncTask<Void, Void, Void> initServiceAsync = new AsyncTask<Void, Void, Void>()
				{
					ProgressDialog mProgressDlg = null;

					@Override
					protected void onPreExecute()
					{
						if (!getEmbded())
						{
							mProgressDlg = new ProgressDialog(mActivity);
							mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

							String sMessage = Utils.getBrilabexString(mActivity, R.string.title_processing);
							mProgressDlg.setMessage(sMessage);
							mProgressDlg.setCancelable(false);
							mProgressDlg.show();
						}
					}

					@Override
					protected Void doInBackground(Void... params)
					{
						if (mService != null)
						{
							String appDirName = Utils.getBrilabexDirName();
							// Checks every external files directory of the app, one per storage
							// volume, for the app directory and its ini files.
							brilabexDirExist = FileUtils.brilabexDirExist(ContextCompat.getExternalFilesDirs(mActivity, null),
									appDirName, Utils.getIniFilesDir());
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						// Dismiss is skipped once the activity is finishing.
						if (mProgressDlg != null && !mActivity.isFinishing())
						{
							mProgressDlg.dismiss();
						}

						// In embedded mode startup waits for the surface texture: the flag is set
						// and onStart finishes the work later.
						if (getEmbded() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							if (((TextureView) mSurface).getSurfaceTexture() == null)
							{
								mEmbdedStartFix1 = true;
								return;
							}
						}
						asynctask_onpostexecute();
					}
				};
				initServiceAsync.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{

			Log.d(LOG_TAG, "Service disconnected...");

			mService = null;
		}
	};

	/**
	 * If the directory exists the service is initialized and postInit follows; otherwise the
	 * storage chooser runs and postInit follows it.
	 */
	private void asynctask_onpostexecute()
	{
		if (brilabexDirExist)
		{
			mService.initialize();
			serviceConnection_postInit();
		}
		else
		{
			serviceConnection_createStorageChooser();
		}
	}

	private static String serviceConnection_getSizeInfo(long size)
	{
		// A size of zero or below yields an empty suffix, so a list item reads just "SD card"; a
		// positive size adds the formatted size in parentheses.
		return (size <= 0) ? "" : " (" + FormatUtils.formatFileSize(size) + ")";
	}

	/**
	 * Hands the activity and surface to the service, applies settings and web links, logs the
	 * start origin, then either launches DownloaderActivity with request code 222 or runs the
	 * navigator.
	 */
	private void serviceConnection_postInit()
	{
		mService.setActivity(mActivity);
		mService.setSurface(mSurface);

		if (SettingsIni.getInstance().getForce3DBlit())
		{
			BrilabexMain.getInstance().Force3DBlit();
		}
		boolean bWeblink = BrilabexMain.getFeature().getCommonFeature().handleWebLink(mActivity.getIntent());
		if (bWeblink)
		{
			mService.setWebLink();
		}

		String origin;
		final Intent intent = mActivity.getIntent();
		// Origin is picked in this order: integrated, sdk extra, url, manual; a VIEW intent with a
		// Uri gives "url", while a MAIN intent with data still gives "manual".
		if (getEmbded())
		{
			origin = "integrated";
		}
		else if (intent.hasExtra(EXTRA_SDK_START))
		{
			origin = "sdk";
		}
		else if ((intent.getData() != null) && !Intent.ACTION_MAIN.equals(intent.getAction()))
		{
			origin = "url";
		}
		else
		{
			origin = "manual";
		}
		BrilabexMain.getFeature().getSystemFeature().logEvent("app_started", "origin:" + origin, 0);

		// Request code 222 is handled in onActivityResult: RESULT_OK posts runNavi, anything else
		// unbinds and finishes.
		if (Downloader.isDownloaderNeeded() && Downloader.shouldUpdateResources(mActivity))
		{
			final Intent intentDownloader = new Intent(mActivity.getBaseContext(), DownloaderActivity.class);
			mActivity.startActivityForResult(intentDownloader, 222);
		}
		else
		{
			mService.runNavi();
		}
	}

	private void serviceConnection_createStorageChooser()
	{
		// check if external brilabex folder can be created
		String extDir = Utils.getSecondaryStorage();
		final String intDir = FileUtils.getSDCardPath();
		File appSandboxDir = Utils.getExternalSandboxDir(mActivity);

		// Falls back to the app's sandbox directory when there is no secondary storage, the SD
		// card is not writable, or one path is a prefix of the other.
		if (extDir == null || !Utils.isSdCardWritable() || extDir.startsWith(intDir) || intDir.startsWith(extDir))
		{
			if (appSandboxDir == null)
			{
				// app's external storage directory is not available
				extDir = null;
			}
			else
			{
				extDir = appSandboxDir.getAbsolutePath();
			}
		}

		// With no external directory, postInit runs without setNaviPath being called.
		if (extDir == null)
		{
			// no external storage available
			serviceConnection_postInit();
		}
		else
		{
			final long extSizeFree = FileUtils.getFreeDriveSpace(extDir);
			final long intSizeFree = FileUtils.getFreeDriveSpace(intDir);
			// The choice is offered only when the external free space exceeds
			// EXT_SIZE_FREE_REQUIRED, the two paths are not nested, and the free spaces differ by
			// more than 1000000; a sandbox directory under intDir fails the prefix test, so the
			// default path is used.
			if (extSizeFree > FileUtils.EXT_SIZE_FREE_REQUIRED && !extDir.startsWith(intDir)
				&& !intDir.startsWith(extDir) && Math.abs(extSizeFree - intSizeFree) > 1000000)
			{
				// Index 0 is internal and index 1 the SD card; setSingleChoiceItems preselects
				// index 0.
				final CharSequence[] items = new CharSequence[]{
						"Internal memory" + serviceConnection_getSizeInfo(intSizeFree),
						"SD card" + serviceConnection_getSizeInfo(extSizeFree)};
				final String extDirPath = extDir;
				new AlertDialog.Builder(mActivity)
						.setTitle("Please select storage to install.")
						.setSingleChoiceItems(items, 0, null)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								AlertDialog alertDialog = (AlertDialog) dialog;
								// With no item listener, the choice is read from the list view
								// when OK is pressed.
								int selItem = alertDialog.getListView().getCheckedItemPosition();
								if (selItem == 0)
								{
									mService.setNaviPath(Utils.getBrilabexDirPath());
								}
								else
								{
									// The chosen path is saved through Utils.setBrilabexDirPath as
									// well as given to the service.
									final String appPath = extDirPath + "//" + Utils.getBrilabexDirName();
									Utils.setBrilabexDirPath(appPath);
									mService.setNaviPath(appPath);
								}
								serviceConnection_postInit();
							}
						}).show();
			}
			else
			{
				mService.setNaviPath(Utils.getBrilabexDirPath());
				serviceConnection_postInit();
			}
		}
	}

	private void embeddedStartFix1()
	{
		// Clearing the flag first makes the deferred step run only once per deferral.
		if (mEmbdedStartFix1)
		{
			mEmbdedStartFix1 = false;
			asynctask_onpostexecute();
		}
	}

	public static void embeddedStartFix2()
	{
		// Starts the navi thread only when setEmbdedStartFix2 was called and a service is
		// connected, then clears the flag so it happens once.
		if (mEmbdedStartFix2 && mService != null)
		{
			mEmbdedStartFix2 = false;
			mService.startNaviThread();
		}
	}

	public void startNavi()
	{
		// Runs once until onDestroy sets mStopped back to true.
		if (mStopped)
		{
			mStopped = false;
			// The load result is stored; BrilabexMain.isAuraLoaded later gates Quit and the thread
			// wait in onDestroy.
			BrilabexMain.setIsAuraLoaded(BrilabexMain.loadNativeLib(mActivity, "Aura"));

			mReceiver = new ServiceReceiver();
			mActivity.registerReceiver(mReceiver, mFilter);

			mReceivers = new Receivers(mActivity);
			mReceivers.register();

			// Passing false only starts the service; binding is left to onStart, which binds when
			// permissions were granted and no service is set.
			checkPermissionsAtStartup(false);
			if (getEmbded())
			{
				onStart();
				onResume();
			}
		}
	}

	void initWnd()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// Android requires requestWindowFeature before the content view is set, so this must run
		// before the activity calls setContentView.
		mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (BrilabexPreferences.getFullscreen(mActivity))
		{
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void onCreate(View surfView)
	{
		if (mFilter == null)
		{
			mSurface = surfView;
			mFilter = new IntentFilter();
			mFilter.addAction("com.brilabex.intent.action.finish");
			mFilter.addAction("com.brilabex.intent.action.closedGps");
			mFilter.addAction("com.brilabex.intent.action.noDir");
			mFilter.addAction("com.brilabex.intent.action.noSdcard");
			mFilter.addAction("com.brilabex.intent.action.onDestroy");
			mFilter.addAction("com.brilabex.intent.action.minimize_local");
			mFilter.addAction("com.brilabex.intent.action.notWritable");
			mFilter.addAction("com.brilabex.intent.action.auraNotLoaded");

			// BrilabexMain must be initialized before the getFeature calls below.
			BrilabexMain.initInstance(mActivity, mHandler);

			BrilabexMain.getFeature().getSystemFeature().setLibrary(getEmbded());
			BrilabexMain.getFeature().getHudFeature().enableRouteNotification(true);

			if (!getEmbded())
			{
				startNavi();
			}
		}
	}

	public void onStart()
	{
		if (!mStopped && mService != null)
		{
			BrilabexMain.getInstance().delegateActivityMethod(3);
		}

		if (!mStopped)
		{
			embeddedStartFix1();

			// Binds on the first start after permissions were granted, and again on a later start
			// if the service was cleared.
			if ((mService == null) && bPermissionsGranted)
			{
				doBindService();
			}

			if (BrilabexMain.exists() && BrilabexMain.getSurface() != null)
			{
				if (BrilabexMain.getFeature().getGlFeature().isSurfaceCreated())
				{
					BrilabexMain.getFeature().getGlFeature().setupSurface();
				}

				// The keyboard is hidden 40 ms later through the handler, not inside onStart
				// itself.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						BrilabexMain.getFeature().getCommonFeature().showKeyboard(false);
					}
				}, 40);
			}
		}
	}

	public void onStop()
	{
		if (!mStopped && mService != null)
		{
			BrilabexMain.getInstance().delegateActivityMethod(6);
		}

		// Background mode is set only when both the service and the surface exist.
		if (!mStopped && (!getEmbded() || BrilabexMain.getSurface() != null))
		{
			if (mService != null && BrilabexMain.getSurface() != null)
			{
				BrilabexMain.getInstance().SysSetRunningBackground(true);
				BrilabexMain.getFeature().getCommonFeature().showKeyboard(false);
			}
		}
	}

	public void onPause()
	{

		if (!mStopped && mService != null)
		{
			BrilabexMain.getInstance().delegateActivityMethod(5);
		}
	}

	public void onResume()
	{
		if (!mStopped && mService != null)
		{
			BrilabexMain.getInstance().delegateActivityMethod(4);
		}
	}

	public void onDestroy()
	{
		TrafficCounter.getInstance().update();

		if (!mStopped)
		{
			// initInstance is called again so Quit has an instance even if it was not set at this
			// point.
			if (BrilabexMain.isAuraLoaded() && bPermissionsGranted)
			{
				BrilabexMain.initInstance(mActivity, mHandler);
				BrilabexMain.getInstance().Quit();
			}

			// wait for the navi thread to finish
			if (BrilabexNaviService.isNaviRunning() && BrilabexMain.isAuraLoaded() && mService != null
				&& mService.getNaviThread() != null)
			{
				try
				{
					// Waits at most 4000 ms; if the thread is still alive after that, teardown
					// goes on anyway.
					mService.getNaviThread().join(4000L);
				}
				catch (Exception e)
				{
					// An interrupt or other failure while waiting is printed and teardown
					// continues.
					e.printStackTrace();
				}
			}

			BrilabexMain.setIsAuraLoaded(false);
			BrilabexMain.unloadNativeLib("Aura");
			BrilabexNaviService.finishApp();

			// released here too, for a destroy that did not go through finishActivity
			if (mReceiver != null)
			{
				mActivity.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
			if (mReceivers != null)
			{
				mReceivers.unregister();
				mReceivers = null;
			}
			// Unbinding also stops the service when one is connected.
			doUnbindService();

			// Resetting the flag makes further calls skip everything but the traffic update, and
			// lets startNavi run again.
			mStopped = true;
		}
	}

	public void onNewIntent(Intent intent)
	{
		// New intents' web links are handled only while running with a connected service.
		if (!mStopped && intent != null && mService != null)
		{
			BrilabexMain.getFeature().getCommonFeature().handleWebLink(intent);
		}
	}

	/**
	 * Returns null for unknown ids, and for the SD card and directory ids when embedded.
	 */
	public Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;

		switch (id)
		{
			case DIALOG_GPS:

				OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								// Request code 211 leads to no action in onActivityResult.
								mActivity.startActivityForResult(intent, 211);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel, and the cancel listener below, start the navi thread
								// without changing GPS settings.
								mService.startNaviThread();
						}
					}
				};
				dialog = new AlertDialog.Builder(mActivity)
						.setTitle(R.string.title_gps_warning)
						.setMessage(R.string.message_gps_warning)
						.setPositiveButton(R.string.button_settings, listener)
						.setNegativeButton(R.string.button_cancel, listener).setOnCancelListener(
								new OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										mService.startNaviThread();
									}
								}).create();
				break;

			case DIALOG_SDCARD:
			case DIALOG_DIR:
				Log.e(LOG_TAG, "Failed to start navigation. Error: Necessary app resources are missing.");
				// When embedded the failure is only logged and no dialog is built.
				if (!getEmbded())
				{
					int strId;

					if (id == DIALOG_SDCARD)
					{
						strId = R.string.message_sdcard_missing;
					}
					else if (id == DIALOG_DIR)
					{
						strId = R.string.message_inifiles_missing;
					}
					else
					{
						break;
					}

					dialog = new AlertDialog.Builder(mActivity)
							.setTitle(R.string.app_name)
							.setMessage(strId)
							.setPositiveButton(R.string.button_cancel, new OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finishActivity();
								}
							}).create();
				}

				break;
			case DIALOG_NOT_WRITABLE:
				String strMsg = Utils.getBrilabexString(mActivity, R.string.message_not_writable);

				dialog = new AlertDialog.Builder(mActivity)
						.setMessage(strMsg)
						.setNegativeButton(R.string.button_cancel, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Cancel unbinds and finishes; OK instead copies the app directory
								// through copyBrilabexDir.
								doUnbindService();
								finishActivity();
							}
						}).setPositiveButton(R.string.button_ok, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								copyBrilabexDir();
							}
						}).create();

				break;
			case DIALOG_AURA_NOT_LOADED:
				dialog = new AlertDialog.Builder(mActivity).setMessage(R.string.message_error_reinstall)
						.setPositiveButton(R.string.button_ok, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								final Intent intent = new Intent(Intent.ACTION_VIEW);
								final String sUri = "market://details?id=" + mActivity.getApplicationInfo().packageName;
								intent.setData(Uri.parse(sUri));

								mActivity.startActivity(intent);
							}
						}).setNegativeButton(R.string.button_cancel, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finishActivity();
							}
						}).create();
				// The dismiss listener finishes the activity after either button; repeated
				// finishActivity calls skip the already-cleared receivers.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						finishActivity();
					}
				});
				break;
			case DIALOG_PERMISSIONS_DENIED:
				dialog = new AlertDialog.Builder(mActivity).setMessage(R.string.message_error_permissions_denied)
						.setPositiveButton(R.string.button_ok, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Retries with bBindService true, so a now-granted check starts
								// and binds the service at once; otherwise PermissionsActivity is
								// launched again.
								checkPermissionsAtStartup(true);
							}
						}).setNegativeButton(R.string.button_cancel, new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finishActivity();
							}
						}).create();
				break;
		}

		return dialog;
	}

	public void onPrepareDialog(int id, Dialog dialog)
	{
		// The message is reset each time the dialog is shown again.
		if (!mStopped)
		{
			switch (id)
			{
				case DIALOG_SDCARD:
					((AlertDialog) dialog).setMessage(mActivity.getString(R.string.message_sdcard_missing));
					break;
				case DIALOG_DIR:
					((AlertDialog) dialog).setMessage(Utils
							.getBrilabexString(mActivity, R.string.message_inifiles_missing));
					break;
			}
		}
	}

	public boolean isKeyDown(int keyCode, final KeyEvent event)
	{
		// Reports whether onKeyDown would forward this event to the event service.
		return !mStopped && BrilabexMain.getInstance() != null && event.getAction() == KeyEvent.ACTION_DOWN;
	}

	public boolean onKeyDown(int keyCode, final KeyEvent event)
	{
		// Returns true without forwarding when stopped, when BrilabexMain has no instance, or when
		// the action is not ACTION_DOWN.
		return !mStopped && BrilabexMain.getInstance() != null && event.getAction() == KeyEvent.ACTION_DOWN ? BrilabexMain.getInstance().getEventService().onKeyDown(keyCode, event) : true;
	}

	public boolean isKeyUp(final int keyCode, final KeyEvent event)
	{
		return !mStopped && BrilabexMain.getInstance() != null && event.getAction() == KeyEvent.ACTION_UP;
	}

	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		// Same rule as onKeyDown, for ACTION_UP.
		return !mStopped && BrilabexMain.getInstance() != null && event.getAction() == KeyEvent.ACTION_UP ? BrilabexMain.getInstance().getEventService().onKeyUp(keyCode, event) : true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (!mStopped)
		{
			// Re-initialized before any result is handled, since the default branch calls
			// getInstance.
			BrilabexMain.initInstance(mActivity, mHandler);

			switch (requestCode)
			{
				case 211:
					 // setting GPS
					break;
				case 222: // check files
					if (resultCode == Activity.RESULT_OK)
					{
						// Posted to the handler so runNavi runs after this callback returns, and
						// only if a service is still connected.
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (mService != null)
								{
									mService.runNavi();
								}
							}
						});
					}
					else
					{
						doUnbindService();
						finishActivity();
					}
					break;

				case 227:
					// On refusal the activity is finished directly; its receivers stay registered
					// until onDestroy releases them.
					bPermissionsGranted = resultCode == Activity.RESULT_OK;
					if(bPermissionsGranted)
					{
						doStartService();
						doBindService();
					}
					else
					{
						mActivity.finish();
					}
					break;

				case 1001:
					if (mService != null)
					{
						// Starts the navi thread only when a service is connected.
						mService.startNaviThread();
					}
					break;
				default:
					// Any other request code is passed to BrilabexMain.
					BrilabexMain.getInstance().delegateResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	private void copyBrilabexDir()
	{
		new CopyBrilabexDirAsyncTask(mActivity)
		{
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);

				// A null result means the copy failed; the user is told and the activity is closed
				// after unbinding.
				if (result == null)
				{
					new AlertDialog.Builder(mActivity).setMessage(R.string.message_error_transfer)
							.setPositiveButton(R.string.button_ok, new OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									doUnbindService();
									finishActivity();
								}
							}).create().show();
				}
				else
				{
					// On success the new path is given to the service and runNavi is posted to run
					// after this callback.
					mService.setNaviPath(result);
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mService.runNavi();
						}
					});
				}
			}
		}.execute();
	}

	public void onLowMemory()
	{
		Log.e(LOG_TAG, "!!! Low memory !!!");
	}

	void intentFinish()
	{
		finishActivity();
		doUnbindService();
	}

	/**
	 * Only the call-phone request is handled; the call is retried only when at least one result
	 * came back and none was denied.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PhoneFeature.RC_CALL_PHONE:
				// an interrupted request hands no results: nothing was granted
				if (grantResults.length == 0)
				{
					return;
				}
				for (int result : grantResults)
				{
					if (result == PackageManager.PERMISSION_DENIED)
					{
						return;
					}
				}
				BrilabexMain.getFeature().getPhoneFeature().retryCall();
				break;
		}
	}

	private void doBindService()
	{
		if (mBindIntent == null)
		{
			mBindIntent = new Intent(mActivity, BrilabexNaviService.class);
		}
		// mIsServiceBound is set without checking bindService's return value.
		mActivity.bindService(mBindIntent, mConnection, Context.BIND_AUTO_CREATE);
		mIsServiceBound = true;
	}

	private void doUnbindService()
	{
		// unbinds also while the connection has not arrived yet
		if (mIsServiceBound)
		{
			mActivity.unbindService(mConnection);
			if (mService != null)
			{
				// A service started with startService keeps running after unbind, so it is stopped
				// here too.
				mService.stopSelf();
				mService = null;
			}
			mIsServiceBound = false;
		}
	}

	private void doStartService()
	{
		if (mBindIntent == null)
		{
			mBindIntent = new Intent(mActivity, BrilabexNaviService.class);
		}
		// Starting the service as well as binding it keeps it alive independently of the binding.
		mActivity.startService(mBindIntent);
	}

	private void checkPermissionsAtStartup(boolean bBindService)
	{
		// A status of 0 from checkStartupPermissions counts as granted; embedded mode always
		// counts as granted.
		boolean permissionsGranted = getEmbded() || (PermissionsUtils.checkStartupPermissions(mActivity) == 0);
		bPermissionsGranted = permissionsGranted;
		if (permissionsGranted)
		{
			doStartService();
			if(bBindService)
			{
				doBindService();
			}
		}
		else if (!getEmbded())
		{
			// The PermissionsActivity result arrives in onActivityResult under request code 227.
			Intent intent = new Intent(mActivity, PermissionsActivity.class);
			mActivity.startActivityForResult(intent, 227);
		}
	}
}
