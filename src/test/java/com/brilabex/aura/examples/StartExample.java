/*
 * Launches the app's main activity the way the launcher does. It then plays through the permission
 * screen that the app opens, grants the startup permissions, and prints what the app showed and
 * what it told the engine.
 */
package com.brilabex.aura.examples;

import static com.brilabex.aura.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brilabex.aura.BrilabexNaviActivity;
import com.brilabex.aura.BrilabexNaviService;
import com.brilabex.aura.R;
import com.brilabex.aura.frw.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Starts the app from its launcher in Robolectric, doing only Android's part, and prints what the
 * app did: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		reset();
		// The returned directory's path is what the engine's Run call is expected to carry below.
		File dir = dataDir("; written by the example", "onBackBtn = exit");
		bindableNaviService();
		ActivityController<BrilabexNaviActivity> app = Robolectric.buildActivity(BrilabexNaviActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

		// Robolectric records the screen the app asked for instead of opening it; its intent is
		// kept so the result can be delivered back to it.
		Intent shown = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		System.out.println("Screen shown: " + shown.getComponent().getShortClassName());
		// The permission screen is built by hand because Robolectric does not start activities
		// from recorded intents.
		PermissionsActivity ask = Robolectric.setupActivity(PermissionsActivity.class);
		// Permissions are granted before the click, so the screen ends with RESULT_OK, which is
		// then returned to the main activity as its result.
		grantStartupPermissions();
		ask.findViewById(R.id.btnAllowAccess).performClick();
		shadowOf(app.get()).receiveResult(shown, shadowOf(ask).getResultCode(), null);
		System.out.println("Permissions: " + (shadowOf(ask).getResultCode() == Activity.RESULT_OK ? "granted" : "denied"));

		// Waits until the engine was told to run from the data directory, which means navigation
		// started.
		waitFor(engineLogged("Run " + dir.getAbsolutePath()));
		System.out.println("Dialog shown: " + (ShadowDialog.getLatestDialog() == null ? "none"
				: ShadowDialog.getLatestDialog().isShowing() ? "open" : "closed"));
		System.out.println("Navigation running: " + BrilabexNaviService.isNaviRunning());
		System.out.println("Navi path: " + dir.getAbsolutePath());

		// Destroying the launcher activity shows whether navigation outlives it.
		app.pause().stop().destroy();
		System.out.println("Destroyed; navigation running: " + BrilabexNaviService.isNaviRunning());
		System.out.print("The engine was told:\n" + engineLog());
	}
}
