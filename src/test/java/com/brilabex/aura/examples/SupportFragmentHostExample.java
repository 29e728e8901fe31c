/*
 * The same host as in FragmentHostExample, built on FragmentActivity with the support-library
 * fragment, reusing that class's HEARD, Heard, hear(), notification() and start(). Its run test
 * ends navigation from the fragment with endApplication while the host is alive, and destroys the
 * host only afterwards.
 */
package com.brilabex.aura.examples;

import static com.brilabex.aura.TestApp.*;
import static com.brilabex.aura.examples.FragmentHostExample.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.brilabex.aura.BrilabexNaviService;
import com.brilabex.aura.embedded.BrilabexFragmentSupportV4;
import com.brilabex.sdk.api.callback.CallbacksManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A host app embedding the navigation with BrilabexFragmentSupportV4: mvn -B test -Dtest=SupportFragmentHostExample */
@RunWith(RobolectricTestRunner.class)
public class SupportFragmentHostExample {
	/**
	 * Wired like the platform Host, so tests can drive either one with the same expectations.
	 */
	public static class Host extends FragmentActivity {
		public final BrilabexFragmentSupportV4 navi = new BrilabexFragmentSupportV4();
		/**
		 * Makes navigation start only on the first resume.
		 */
		private boolean mStarted;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The support fragment must go through the support fragment manager.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, navi).commit();
			Heard heard = new Heard();
			navi.setCallback(heard);
			CallbacksManager.getInstance().setListener(heard);
			navi.setOnSoundListener(mute -> hear("sound " + mute));
			navi.setOnTtsListener(text -> hear("tts " + text));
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

		// the support Fragment gets none of these: the host hands them on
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
			// The fragment's answer is returned and super is not called, so the activity's default
			// key handling does not run.
			return navi.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return navi.onKeyUp(keyCode, event);
		}
	}

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void run() throws Exception {
		ActivityController<Host> host = start(Host.class);
		host.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// Ends navigation while the host is still alive; the "event 1100" awaited below marks the
		// end.
		host.get().navi.endApplication(3000);
		waitFor(() -> HEARD.contains("event 1100"));
		System.out.println("Application ended; navigation running: " + BrilabexNaviService.isNaviRunning());
		// Destroyed only after navigation ended, so the printed state reflects endApplication
		// alone.
		host.pause().stop().destroy();
		System.out.print("The engine was told:\n" + engineLog());
	}
}
