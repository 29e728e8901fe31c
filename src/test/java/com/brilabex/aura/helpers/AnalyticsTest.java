/*
 * Checks under Robolectric that analytics calls end up as text entries in the FlurryAgent stub and
 * as Crashlytics log lines, and that nothing is recorded when the Flurry or Internet setting is
 * off. Each test starts from reset(), an empty event list and a BrilabexMain built on a fresh
 * activity.
 */
package com.brilabex.aura.helpers;

import static com.brilabex.aura.TestApp.*;
import static com.brilabex.aura.settings.SettingsShared.KeyName.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.brilabex.aura.BrilabexMain;
import com.brilabex.aura.frw.PermissionsActivity;
import com.brilabex.aura.settings.SettingsShared;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	/**
	 * The stub returns one static list that lives across tests, so setUp has to clear it.
	 */
	private final List<String> events = FlurryAgent.getEvents();

	@Before
	public void setUp() throws Exception {
		reset();
		events.clear();
		BrilabexMain.initInstance(Robolectric.setupActivity(Activity.class), null);
	}

	@Test
	public void permissionsEventReachesFlurry() {
		Robolectric.buildActivity(PermissionsActivity.class).setup().destroy();
		assertEquals(Arrays.asList("event permissions {display=portrait, approvedAll=exit}"), events);
	}

	@Test
	public void engineEventsSplitParamsByMode() {
		FlurryHelper.start(app());
		// Mode 0 splits "a:1:b:2:c" into the pairs a=1 and b=2 and drops the unpaired "c". Mode 1
		// gives a timed event, with no map when params are null. Six calls yield five entries, so
		// one of modes 2 to 4 records nothing.
		String[] params = {"a:1:b:2:c", "a:1", null, "x", "x", "x"};
		int[] modes = {0, 1, 1, 2, 3, 4};
		for (int i = 0; i < modes.length; i++) {
			BrilabexMain.getFeature().getSystemFeature().logEvent("e", params[i], modes[i]);
		}
		assertEquals(Arrays.asList("event e {a=1, b=2}", "timed e {a=1}", "timed e", "end e", "user e"), events);
	}

	@Test
	public void startOnlyWithFlurryAndInternetOn() {
		// Each pass turns off exactly one of the two settings, and neither Flurry nor Crashlytics
		// may record the call.
		for (int off : new int[]{FLURRY, INTERNET}) {
			SettingsShared.getInstance().setBoolean(FLURRY, off != FLURRY);
			SettingsShared.getInstance().setBoolean(INTERNET, off != INTERNET);
			FlurryHelper.start(app());
			CrashlyticsHelper.init(app());
			FlurryHelper.logEvent("e", null, 0);
			CrashlyticsHelper.log("off " + off);
			assertEquals(0, events.size());
			assertFalse(Crashlytics.getInstance().core.getLog().contains("off " + off));
		}
	}
}
