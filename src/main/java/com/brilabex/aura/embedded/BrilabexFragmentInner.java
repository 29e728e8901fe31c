/*
 * Hosts the navigation view inside a fragment and keeps a binding to BrilabexService across the
 * fragment's lifecycle. The wrappers call setAndroidActivity and onCreateView first, which build
 * the texture view and the BrilabexActivityCore that later lifecycle, dialog and key calls are
 * forwarded to. startNavi starts navigation in the core and binds the service. Once connected, the
 * remote callback is registered and service events go to the API callback manager, the
 * IApiCallback, or the sound and text-to-speech listeners. Teardown runs from onDestroy or from
 * shutdownNavigation depending on the auto-shutdown flag, and an unexpected disconnect makes the
 * next onResume bind again.
 */
package com.brilabex.aura.embedded;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.BrilabexActivityCore;
import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.BrilabexSdkService;
import com.brilabex.aura.BrilabexService;
import com.brilabex.aura.BrilabexTextureView;
import com.brilabex.sdk.aidl.IRemoteServiceCallback;
import com.brilabex.sdk.api.Api;
import com.brilabex.sdk.api.callback.CallbacksManager;

/**
 * Shared implementation behind both fragment classes. It owns the texture view, the activity core
 * and the binding to BrilabexService.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class BrilabexFragmentInner {
	/**
	 * Local service object, set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private BrilabexSdkService mService;
private Activity mAndroidActivity = null;
private BrilabexActivityCore mActivity = null;
private BrilabexTextureView mSygTexView = null;
/**
 * Set after an unexpected disconnect so that onResume binds again, and cleared when a connection
 * arrives.
 */
private boolean mReconnect;
/**
 * True while no bind is outstanding; it starts true so unbindSdk does nothing before the first
 * bindSdk.
 */
private boolean mDisconnected;
private IApiCallback mCallback;
private OnSoundListener mSoundListener;
private OnTtsListener mTtsListener;
/**
 * Decides whether onDestroy or shutdownNavigation performs teardown; true by default.
 */
private boolean mAutoCloseNavigation;
	private static final String LOG_TAG = Api.class.getCanonicalName();
	
	BrilabexFragmentInner() {
		mService = null;
		mReconnect = false;
		mDisconnected = true;
		mAutoCloseNavigation = true;
	}

	private IRemoteServiceCallback mRemoteCallback = new IRemoteServiceCallback.Stub() {		
		// Event 1100 unbinds the service but still falls through to the forwarding below, so
		// mCallback also receives it; only event 2000 skips mCallback and goes to CallbacksManager
		// instead.
		public void sendEvent(int evt, String jparam)
				throws RemoteException {
			switch (evt) {
				case 1010:{
					Log.d(LOG_TAG, "EVENT_APP_STARTED (EMBDED)");
				}
				break;
				case 1100:{
					Log.d(LOG_TAG, "EVENT_APP_EXIT (EMBDED)");
					try {
						unbindSdk();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
			// 2000 carries an API callback payload
			if(evt == 2000)
				CallbacksManager.getInstance().processCallback(jparam);
			else if(mCallback != null)
				mCallback.onEvent(evt, jparam);
		}
		
		public void soundMutex(boolean bMute) throws RemoteException {
			if(mSoundListener != null)
				mSoundListener.onSound( bMute);
		}
		
		public void ttsData(String messageInspeach) throws RemoteException {
			if(mTtsListener != null)
				mTtsListener.onTts( messageInspeach);
		}
	};
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast requires the binder to be a local BrilabexSdkService, so the service must run
			// in this process.
			mService = (BrilabexSdkService) service;
			try {
				Log.d(LOG_TAG, "The service is now connected (EMBDED)!");
				mService.registerCallback(mRemoteCallback);
				mReconnect = false;
				mDisconnected = false;
				if (mCallback != null)
					mCallback.onServiceConnected();
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}

		// mReconnect is set so the next onResume rebinds, and mService is cleared after the try
		// block, so it is reset even if unregistering or the callback throws.
		public void onServiceDisconnected(ComponentName componentName) {
			try {
				Log.d(LOG_TAG, "The connection to the service got disconnected unexpectedly (EMBDED)!");
				mService.unregisterCallback(mRemoteCallback);
				mReconnect = true;
				if (mCallback != null)
					mCallback.onServiceDisconnected();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mService = null;
		}
	};

	/**
	 * Does nothing until setAndroidActivity has supplied an activity; BIND_AUTO_CREATE starts the
	 * service if it is not already running.
	 */
	private void bindSdk() {
		if (mAndroidActivity != null){
		Intent i = new Intent(mAndroidActivity, BrilabexService.class);
		mAndroidActivity.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		mDisconnected = false;
		}
	}
	
	private void unbindSdk() {
		// unbindService throws for a connection that is not bound, so mDisconnected blocks calls
		// before bindSdk and repeated ones. A bind whose connection has not arrived yet is undone too.
		if (mAndroidActivity != null && !mDisconnected) {
			mAndroidActivity.unbindService(mConnection);
			mDisconnected = true;
		}
	}
	
	public void setAndroidActivity( Activity activity)
	{
		mAndroidActivity = activity;
	}
	
	/**
	 * Relies on onCreateView having run first, since mActivity and mSygTexView are only created
	 * there.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		mActivity.onCreate(mSygTexView);
	}
	
	/**
	 * Builds the view and core only on the first call, so a recreated fragment view reuses the
	 * same texture view and BrilabexActivityCore, both tied to the activity passed before that
	 * first call.
	 */
	public View onCreateView() {
		if (mSygTexView == null) {
			mSygTexView = new BrilabexTextureView( mAndroidActivity);
			mSygTexView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mActivity = new BrilabexActivityCore( mAndroidActivity);
			mSygTexView.init( mActivity);
		}
		return mSygTexView;
	}
	
	public void onStart() {
		mActivity.onStart();
	}
	
	public void onStop() {
		mActivity.onStop();
	}
	
	public void onPause() {
		mActivity.onPause();
	}
	
	/**
	 * Rebinds only after an unexpected disconnect; onPause does not unbind, so a normal pause and
	 * resume keeps the existing binding.
	 */
	public void onResume() {
		mActivity.onResume();
		if (mReconnect)
			bindSdk();
	}
	
	/**
	 * With auto shutdown off, this leaves the binding and the core running, and teardown is left
	 * to shutdownNavigation.
	 */
	public void onDestroy() {
		if (mAutoCloseNavigation) {
			unbindSdk();
			if (mActivity != null)
				mActivity.onDestroy();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mActivity.onActivityResult(requestCode, resultCode, data);
	}
	
	public Dialog onCreateDialog(int id) {
		return mActivity.onCreateDialog( id);
	}
	
	public void onPrepareDialog(int id, Dialog dialog) {
		mActivity.onPrepareDialog( id, dialog);
	}
	
	public void onNewIntent(Intent intent) {
		mActivity.onNewIntent(intent);
	}

	/**
	 * Binding happens here and not at view creation, so no service connection exists until
	 * navigation is started.
	 */
	public void startNavi() {
		mActivity.startNavi();
		bindSdk();
	}
	
	/**
	 * Failures from Api.endApplication are printed and not rethrown to the caller.
	 */
	public void endApplication(int maxTime) {
		try {
			Api.endApplication(maxTime);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void onLowMemory() {
		mActivity.onLowMemory();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mActivity.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mActivity.onKeyUp(keyCode, event);
	}
	
	public void setCallback(IApiCallback callback){
		mCallback = callback;
	}
	
	public void setOnSoundListener(OnSoundListener listener){
		mSoundListener = listener;
	}
	
	public void setOnTtsListener(OnTtsListener listener){
		mTtsListener = listener;
	}
	
	void setAutoShutdownNavigation(boolean bAutoClose) {
		mAutoCloseNavigation = bAutoClose;
	}
	
	/**
	 * Stored in the process-wide EmbeddedProperties rather than in this instance, so the last call
	 * from any fragment wins.
	 */
	void setServiceNotification(int id, Notification notification) {
		EmbeddedProperties.getInstance().setServiceProperties(id, notification);
	}
	
	/**
	 * Counterpart of onDestroy that acts only when auto shutdown is off, so exactly one of the two
	 * teardown paths applies for each setting of the flag.
	 */
	void shutdownNavigation() {
		if (!mAutoCloseNavigation) {
			unbindSdk();
			if (mActivity != null)
				mActivity.onDestroy();
		}
	}
	
	void enableRouteNotification(boolean enabled) {
		BrilabexMain.getFeature().getHudFeature().enableRouteNotification( enabled);
	}
	
	public interface OnTtsListener{
		public void onTts( String msg);
	}
	
	public interface OnSoundListener{
		public void onSound( boolean bMute);
	}
}
