package com.brilabex.aura.embedded;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Framework fragment that forwards every lifecycle, dialog and key call to a BrilabexFragmentInner.
 * BrilabexFragmentSupportV4 mirrors it for the support library.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BrilabexFragment extends Fragment {
	private BrilabexFragmentInner mFragment = new BrilabexFragmentInner();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, which creates the core object this call relies on.
		mFragment.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity must be set before the inner view is built, because the texture view and
		// core are created with it.
		mFragment.setAndroidActivity(getActivity());
		return mFragment.onCreateView();
	}

	@Override
	public void onStart() {
		super.onStart();
		mFragment.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mFragment.onStop();
	}

	@Override
	public void onPause() {
		// The inner core is paused before the fragment itself, the reverse of onResume.
		mFragment.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mFragment.onResume();
	}

	@Override
	public void onDestroy() {
// The inner part tears down, and unbinds the service when auto shutdown is on, before the fragment
// is destroyed.
mFragment.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mFragment.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLowMemory() {
		mFragment.onLowMemory();
	}

	/**
	 * Fragment has no dialog, intent or key callbacks of its own. The hosting activity must
	 * forward these calls itself.
	 */
	public Dialog onCreateDialog(int id) {
		return mFragment.onCreateDialog(id);
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		 mFragment.onPrepareDialog(id, dialog);
	}

	public void onNewIntent(Intent intent) {
		mFragment.onNewIntent(intent);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mFragment.onKeyDown( keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mFragment.onKeyUp( keyCode, event);
	}

	/**
	 * Starts navigation for the current fragment.
	 */
	public void startNavi() {
		// This also binds the SDK service. Call it again after shutdownNavigation to reconnect.
		mFragment.startNavi();
	}
	
	/**
	 * Shuts down application.
	 * @param maxTime Time given to the application to finish.
	 */
	public void endApplication(int maxTime) {
		mFragment.endApplication(maxTime);
	}

	/**
	 * Sets callback for SDK events.
	 * @param callback Object implementing IApiCallback.
	 */
	public void setCallback(IApiCallback callback) {
		mFragment.setCallback(callback);
	}
	
	/**
	 * Sets OnSoundListener for audio callbacks.
	 * @param listener Listener to receive data from the SDK.
	 */
	public void setOnSoundListener(BrilabexFragmentInner.OnSoundListener listener) {
		mFragment.setOnSoundListener( listener);
	}
	
	/**
	 * Sets OnTtsListener for Text to speech callbacks.
	 * @param listener Listener to receive data from the SDK.
	 */
	public void setOnTtsListener(BrilabexFragmentInner.OnTtsListener listener) {
		mFragment.setOnTtsListener(listener);
	}
	
	/**
	 * Set automatic shutdown of navigation when fragment/activity is destroyed(default true). If set to false then please take care of calling shutdownNavigation, and to reconnect navigation in onResume method call startNavi. 
	 * @param bAutoShutdown Set false to disable auto shutdown, true otherwise
	 */
	public void setAutoShutdownNavigation(boolean bAutoShutdown) {
		mFragment.setAutoShutdownNavigation(bAutoShutdown);
	}
	
	/**
	 * Sets service Notification Id and instance.
	 * @param id Id which identifies this Notification
	 * @param notification Notification that will be running as a part of the service	
	 */
	public void setServiceNotification(int id, Notification notification) {
		mFragment.setServiceNotification(id, notification);
	}
	
	/**
	 * Shuts down navigation and unbinds Brilabex service.
	 */
	public void shutdownNavigation() {
		mFragment.shutdownNavigation();
	}
	
	/**
	 * Enables or disables route notification of the Head-Up Display feature.
	 * @param enabled Set to true to enable, false otherwise
	 */
	public void enableRouteNotification(boolean enabled) {
		mFragment.enableRouteNotification(enabled);
	}
}
