/*
 * Runs BrilabexNaviActivity end to end through four cases: a launcher start where permissions are
 * granted on PermissionsActivity, the recorded origin of a start, a settings flag reaching the
 * engine, and a denied permission request. Each run writes settings.ini lines to a data dir and
 * makes the navigation service bindable. It then waits until the engine log holds Run with that
 * dir's path before checking further.
 */
package com.brilabex.aura;

import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.brilabex.aura.frw.PermissionsActivity;
import com.brilabex.aura.helpers.FlurryHelper;
import com.brilabex.aura.settings.SettingsShared;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrilabexNaviActivityTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void startsFromLauncherAndRunsNavigation() throws Exception {
		File dir = dataDir("onBackBtn = minimize");
		bindableNaviService();
		ActivityController<BrilabexNaviActivity> controller = Robolectric.buildActivity(BrilabexNaviActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		BrilabexNaviActivity activity = controller.get();

		// the user grants the startup permissions on PermissionsActivity
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
		PermissionsActivity permissions = Robolectric.setupActivity(PermissionsActivity.class);
		// Granted before the button press so PermissionsActivity finishes with RESULT_OK.
		// Robolectric doesn't pass that result between the two activities, so it is handed back by
		// hand.
		grantStartupPermissions();
		permissions.findViewById(R.id.btnAllowAccess).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);

		waitFor(engineLogged("Run " + dir.getAbsolutePath()));
		assertTrue(BrilabexNaviService.isNaviRunning());
		assertTrue(FlurryAgent.getEvents().contains("event app_started {origin=manual}"));

		// After a full pause/stop/start/resume, BACK must be consumed and, with onBackBtn =
		// minimize, move the task to the back rather than finish.
		controller.pause().stop().start().resume();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// Any other key is only checked by its KeyDown line in the log below.
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

		// Destroying the activity must end navigation; each listed engine call must then be in the
		// log, in any order.
		controller.pause().stop().destroy();
		assertFalse(BrilabexNaviService.isNaviRunning());
		String log = engineLog();
		for (String call : new String[]{"ActivityMethod 5", "ActivityMethod 6", "ActivityMethod 3", "ActivityMethod 4",
				"KeyDown " + KeyEvent.KEYCODE_A, "Quit", "Run ended"}) {
			assertTrue(call, log.contains(call));
		}
	}

	/** Starts the app with its permissions granted and Flurry started by an earlier run. */
	private BrilabexNaviActivity startWithPermissions(Intent intent, String... settings) throws Exception {
		File dir = dataDir(settings);
		grantStartupPermissions();
		bindableNaviService();
		SettingsShared.initInstance(app());
		FlurryHelper.start(app());
		BrilabexNaviActivity activity = Robolectric.buildActivity(BrilabexNaviActivity.class, intent).setup().get();
		waitFor(engineLogged("Run " + dir.getAbsolutePath()));
		return activity;
	}

	@Test
	public void logsOriginOfStart() throws Exception {
		startWithPermissions(new Intent(Intent.ACTION_VIEW, Uri.parse("brilabex://route")));
		assertTrue(FlurryAgent.getEvents().contains("event app_started {origin=url}"));
		assertTrue(engineLog().contains("SetWebLink brilabex://route"));

		// reset() quits the first run's navigation and clears the static state, so the second
		// start is logged as a new one.
		reset();
		startWithPermissions(new Intent(Intent.ACTION_MAIN).putExtra(BrilabexActivityCore.EXTRA_SDK_START, true));
		assertTrue(FlurryAgent.getEvents().contains("event app_started {origin=sdk}"));
	}

	@Test
	public void forces3DBlitWhenSettingsAskForIt() throws Exception {
		// The extra argument becomes a line of settings.ini.
		startWithPermissions(new Intent(Intent.ACTION_MAIN), "m_bForce3DBlit = 1");
		assertTrue(engineLog().contains("Force3DBlit"));
	}

	@Test
	public void deniedPermissionsFinishTheActivity() throws Exception {
		bindableNaviService();
		// No permissions are granted, so the activity asks for them; cancelling must finish it
		// without running navigation.
		BrilabexNaviActivity activity = Robolectric.buildActivity(BrilabexNaviActivity.class).setup().get();
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertFalse(engineLog().contains("Run"));
	}
}
