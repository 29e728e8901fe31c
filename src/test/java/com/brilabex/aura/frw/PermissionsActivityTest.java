/*
 * Tests the permission screen: its text, the three startup permissions it requests, and how it
 * handles the system dialog's answer. All granted returns OK and finishes. Any denial shows the
 * denied text and sets RESULT_CANCELED, and a quick denial also opens the app's details settings.
 * On destroy the screen logs a Flurry event. answer() plays the user by clicking, waiting, and
 * feeding results back as the system dialog's result intent.
 */
package com.brilabex.aura.frw;

import static com.brilabex.aura.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.brilabex.aura.R;
import com.brilabex.aura.settings.SettingsShared;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void asksWithAppNameAndRequestsStartupPermissions() {
		PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);

		TextView text = activity.findViewById(R.id.tvPermissionsText);
		assertEquals("Aura needs access to files, phone state and location.", text.getText().toString());

		activity.findViewById(R.id.btnAllowAccess).performClick();
		// The three startup permissions are requested in this order.
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	/** The user answers the system's permission dialog after the given time. */
	private static void answer(PermissionsActivity activity, long millis, int... results) throws Exception {
		activity.findViewById(R.id.btnAllowAccess).performClick();
		// Robolectric records the permission request as a started activity; its intent is used to
		// deliver the answer back.
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		Thread.sleep(millis);
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STARTUP_PERMISSIONS)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@Test
	public void allGrantedInTheSystemDialogReturnsOk() throws Exception {
		PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);
		answer(activity, 0); // interrupted: no results
		assertFalse(activity.isFinishing());
		// Three zeros mean all three permissions were granted.
		answer(activity, 0, 0, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void denialShowsDeniedTextCancelsLogsAndQuickDenialOpensAppSettings() throws Exception {
		SettingsShared.initInstance(app()); // as BrilabexMain left it: analytics on
		ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
		PermissionsActivity activity = controller.get();
		// After 450 ms, with location denied, the screen shows the denied text, stays open and
		// opens no settings.
		answer(activity, 450, 0, 0, -1);
		assertEquals("Aura cannot work without access to files, phone state and location. Please grant the permissions in the settings.",
				((TextView) activity.findViewById(R.id.tvPermissionsText)).getText().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// denied at once: "never ask again" is likely, so the app's settings open
		answer(activity, 0, 0, 0, -1);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.brilabex.aura", settings.getDataString());

		// The event is logged on destroy; "rejected=loc" matches the location denial given in both
		// answers.
		controller.destroy();
		assertTrue(FlurryAgent.getEvents().contains("event permissions {rejected=loc, display=portrait, approvedAll=no}"));
	}

	@Test
	public void quickDenialOfTwoOpensSettingsOnceAndGrantingThereReturnsOk() throws Exception {
		SettingsShared.initInstance(app());
		ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
		PermissionsActivity activity = controller.get();
		// Two permissions denied at once still open the settings only once.
		answer(activity, 0, 0, -1, -1);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());

		grantStartupPermissions();
		// The settings screen's result code is not what decides the outcome: with the permissions
		// now held, the screen returns OK and finishes.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertTrue(FlurryAgent.getEvents().contains("event permissions {display=portrait, approvedAll=repeated_yes}"));
	}
}
