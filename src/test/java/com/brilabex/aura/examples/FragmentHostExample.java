/*
 * Shows a host app embedding navigation through the platform BrilabexFragment and provides the
 * helpers the other tests import. HEARD records, in call order, every listener call a host
 * receives, and start() prepares Android's side and brings a host up to running navigation. Host
 * wires the fragment's callbacks to a Heard and to hear() in onCreate, then starts navigation on
 * its first resume. It forwards the dialogs, new intents and key events the fragment does not
 * receive by itself. The run test destroys the host and prints what the engine was told.
 */
package com.brilabex.aura.examples;

import static com.brilabex.aura.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;

import com.brilabex.aura.BrilabexNaviService;
import com.brilabex.aura.BrilabexService;
import com.brilabex.aura.R;
import com.brilabex.aura.embedded.BrilabexFragment;
import com.brilabex.aura.embedded.IApiCallback;
import com.brilabex.sdk.api.callback.CallbacksManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A host app embedding the navigation with BrilabexFragment: mvn -B test -Dtest=FragmentHostExample */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostExample {
	/**
	 * Static and shared by every test that imports it; start() clears it, and tests compare it as
	 * a whole ordered list.
	 */
	public static final List<String> HEARD = new ArrayList<>();
	/**
	 * Set by start() to the SDK service built for that run; its binder is what binding to
	 * BrilabexService delivers.
	 */
	public static BrilabexService sdk;

	public static class Host extends Activity {
		public final BrilabexFragment navi = new BrilabexFragment();
		/**
		 * Makes navigation start only on the first resume, so a later pause and resume (as in the
		 * reconnect test) does not start it again.
		 */
		private boolean mStarted;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getFragmentManager().beginTransaction().add(android.R.id.content, navi).commit();
			Heard heard = new Heard();
			navi.setCallback(heard);
			// The SDK's JSON callbacks reach the host through this listener and are recorded as
			// "callback ...".
			CallbacksManager.getInstance().setListener(heard);
			navi.setOnSoundListener(mute -> hear("sound " + mute));
			navi.setOnTtsListener(text -> hear("tts " + text));
			// Id 7 is the one the tests expect as the SDK service's last foreground notification.
			navi.setServiceNotification(7, notification(this));
		}

		@Override
		protected void onResume() {
			super.onResume();
			if (!mStarted) {
				mStarted = true;
				navi.startNavi();
			}
		}

		// Fragment gets none of these: the host hands them on
		@Override
		protected Dialog onCreateDialog(int id) {
			return navi.onCreateDialog(id);
		}

		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			navi.onPrepareDialog(id, dialog);
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			navi.onNewIntent(intent);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The fragment's answer is returned as is, and super is not called, so the activity's
			// own default key handling does not run.
			return navi.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return navi.onKeyUp(keyCode, event);
		}
	}

	/** What a host hears from the navigation, printed. */
	public static class Heard implements IApiCallback, CallbacksManager.OnCallbackListener {
		/**
		 * Only the event number is recorded, so entries read "event 1010", "event 1100" and so on,
		 * whatever jparam holds.
		 */
		public void onEvent(int evt, String jparam) {
			hear("event " + evt);
		}

		public void onServiceConnected() {
			hear("connected");
		}

		public void onServiceDisconnected() {
			hear("disconnected");
		}

		public void onCallback(String json) {
			hear("callback " + json);
		}
	}

	/**
	 * Prints each entry and appends it to HEARD, so the order of HEARD is the order of the
	 * listener calls.
	 */
	public static void hear(String what) {
		System.out.println("host heard: " + what);
		HEARD.add(what);
	}

	/**
	 * Builds the notification on the "navi" channel that hosts hand to setServiceNotification.
	 */
	public static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "navi").setSmallIcon(R.drawable.app_icon)
				.setContentTitle("Navigation").build();
	}

	/** Android's part: data, permissions and both services bindable; returns once navigation runs. */
	public static <T extends Activity> ActivityController<T> start(Class<T> host) throws Exception {
		// Cleared first so that each test's expected list starts from this run.
		HEARD.clear();
		dataDir();
		grantStartupPermissions();
		bindableNaviService();
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: only when it dies
		// The host is only created here; it starts and resumes after the SDK binding is
		// registered, because navigation starts on its first resume and must find BrilabexService
		// bindable.
		ActivityController<T> controller = Robolectric.buildActivity(host).create();
		sdk = Robolectric.buildService(BrilabexService.class).create().get();
		Intent intent = new Intent(app(), BrilabexService.class);
		// Maps the BrilabexService intent to the service's own binder, so the fragment's
		// bindService gets this sdk instance.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), BrilabexService.class), sdk.onBind(intent));
		controller.start().resume();
		// "event 1010" is what the tests take as navigation running, so every caller gets a host
		// past this point.
		waitFor(() -> HEARD.contains("event 1010"));
		return controller;
	}

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void run() throws Exception {
		ActivityController<Host> host = start(Host.class);
		host.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// The host is destroyed without ending navigation first; with auto shutdown on, that ends
		// it, and "event 1100" marks the end.
		host.pause().stop().destroy();
		waitFor(() -> HEARD.contains("event 1100"));
		System.out.println("Host destroyed; navigation running: " + BrilabexNaviService.isNaviRunning());
		System.out.print("The engine was told:\n" + engineLog());
	}
}
