/*
 * Tests two things the engine asks of Android. One is the HUD feature's route notification,
 * inflated from its RemoteViews and checked for sign, distance and instruction. The other is the
 * main activity handing a deep link to the engine, showing the soft keyboard, and placing a phone
 * call only once CALL_PHONE is granted.
 */
package com.brilabex.aura.feature;

import static com.brilabex.aura.TestApp.*;
import static com.brilabex.aura.feature.http.LowHttpFeatureTest.startEngine;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.BrilabexNaviActivity;
import com.brilabex.aura.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private static NotificationManager nm() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The route notification is posted under id 1; null means it is not shown.
	 */
	private static Notification route() {
		return shadowOf(nm()).getNotification(1);
	}

	/**
	 * Checks both the collapsed and the expanded layout by inflating each one. A null distance
	 * means the distance view is hidden rather than empty, and the sign is compared by the
	 * resource id its drawable was created from.
	 */
	private static void assertRoute(int drawable, String distance, String text) {
		for (RemoteViews views : new RemoteViews[]{route().contentView, route().bigContentView}) {
			View v = views.apply(app(), null);
			TextView d = v.findViewById(R.id.routeNotificationDistance);
			assertEquals(distance, d.getVisibility() == View.VISIBLE ? d.getText().toString() : null);
			assertEquals(text, ((TextView) v.findViewById(R.id.routeNotificationInstruction)).getText().toString());
			assertEquals(drawable, shadowOf(((ImageView) v.findViewById(R.id.routeNotificationSign)).getDrawable())
					.getCreatedFromResId());
		}
	}

	@Test
	public void routeInstructionShowsInNotification() throws Exception {
		// Loads the engine the way LowHttpFeatureTest does, which the HUD feature needs.
		startEngine();
		HudFeature hud = BrilabexMain.getFeature().getHudFeature();
		hud.enableRouteNotification(true);
		// The bold tags are rendered rather than shown, so the text reads "Take the 3rd exit";
		// with 25 and exit 3 the sign is direction_round_135_3.
		hud.setRouteInstruction(25, 3, "Take the <b>3rd</b> exit", "300 m");
		assertRoute(R.drawable.direction_round_135_3, "300 m", "Take the 3rd exit");
		hud.setRouteInstruction(25, 9, "Go on", ""); // an exit past 8 has no icon
		// An empty distance hides the distance view, hence null.
		assertRoute(R.drawable.brilabex_bar, null, "Go on");
		nm().cancel(1);
		hud.setRouteInstruction(25, 9, "Go on", ""); // unchanged: not shown again
		assertNull(route());
		hud.enableRouteNotification(true);
		hud.enableRouteNotification(false);
		// Disabling removes the notification even right after enabling it.
		assertNull(route());
	}

	@Test
	public void activityHandsEngineLinkKeyboardAndCall() throws Exception {
		dataDir();
		grantStartupPermissions();
		bindableNaviService();
		ActivityController<BrilabexNaviActivity> controller = Robolectric.buildActivity(BrilabexNaviActivity.class).setup();
		BrilabexNaviActivity activity = controller.get();
		waitFor(engineLogged("Run "));
		// The link goes to the already running activity; the log check includes the newline, so
		// the whole URL with its query must match, not just a prefix.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brilabex://go?to=home")));
		assertTrue(engineLog().contains("SetWebLink brilabex://go?to=home\n"));

		BrilabexMain.getFeature().getCommonFeature().showKeyboard(true);
		assertTrue(shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

		// a call waits for CALL_PHONE (request 2)
		BrilabexMain.getFeature().getPhoneFeature().call("123");
		// 2 is the request code the call uses to ask for the permission.
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Cleared so that only an activity started after the permission answer can be seen.
		shadowOf(activity).clearNextStartedActivities();
		String[] phone = {Manifest.permission.CALL_PHONE};
		activity.onRequestPermissionsResult(2, phone, new int[]{PackageManager.PERMISSION_DENIED});
		// A denied answer places no call.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Granted in the shadow too, so a permission check by the app also passes before the
		// granted answer arrives.
		shadowOf(app()).grantPermissions(phone);
		activity.onRequestPermissionsResult(2, phone, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:123", call.getAction() + " " + call.getDataString());
	}
}
